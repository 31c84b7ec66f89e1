/*
 * Reads image metadata from a file with the metadata-extractor library and prints one JSON object
 * to standard output, chosen by a mode argument. In "dates" mode it walks every tag of every
 * directory and keeps those whose names are in a fixed list of date tags. It parses each one's
 * description through a chain of date layouts and writes it in one output layout. In "softwares"
 * mode it copies the description of the Software tag. Directories and tags are visited in library
 * order, so a later match replaces an earlier one under the same JSON key.
 */
package com.amazon.safet.hackathon.creationdate;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Main {

    /**
     * Compared case-sensitively with tag names; the matching name also becomes the JSON key.
     */
    private static final List<String> dateTags =
        Arrays.asList("Date/Time Original", "Date/Time Digitized", "File Modified Date");

    private static final String[] dateFormats = {"yyyy:MM:dd HH:mm:ss", "E M d HH:mm:ss X yyyy"};

    private static final String SOFTWARE_TAG = "Software";

    private static List<SimpleDateFormat> simpleDateFormats = new ArrayList<SimpleDateFormat>();

    private static final SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss XXX");

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    static {
        // Formats are added in array order, which is the order getDate tries them, so the
        // colon-separated layout gets the first try.
        for (String dateFormat: dateFormats) {
            SimpleDateFormat simpleDateFormat =new SimpleDateFormat(dateFormat);
            simpleDateFormats.add(simpleDateFormat);
        }
    }

    public static void main(String[] args) throws ImageProcessingException, IOException {
        // Both arguments are required; a mode other than the two handled leaves the object empty,
        // so "{}" is printed.
        String type = args[0];
        String filename = args[1];

        File file = new File(filename);
        Metadata metadata = ImageMetadataReader.readMetadata(file);
        JSONObject jsonObject = new JSONObject();
        switch(type) {
            case "dates":
                jsonObject = getDateJson(metadata);
                break;
            case "softwares":
                jsonObject = getSoftwaresJson(metadata);
                break;
            default:
                break;
        }
        System.out.println(jsonObject.toString());
    }

    private static JSONObject getSoftwaresJson(Metadata metadata) {
        JSONObject jsonObject = new JSONObject();
        for (Directory directory : metadata.getDirectories()) {
            for (Tag tag : directory.getTags()) {
                // The name check ignores case, but the key written is always the constant, so
                // every Software tag lands on one key and the last non-null description visited
                // wins.
                boolean foundSoftwareTag = SOFTWARE_TAG.equalsIgnoreCase(tag.getTagName());
                if (!foundSoftwareTag) {
                    continue;
                }
                String softwareDescription = tag.getDescription();
                if (softwareDescription != null) {
                    jsonObject.put(SOFTWARE_TAG, softwareDescription);
                }
            }
        }
        return jsonObject;
    }

    private static JSONObject getDateJson(Metadata metadata) {
        JSONObject jsonObject = new JSONObject();
        for (Directory directory : metadata.getDirectories()) {
            for (Tag tag : directory.getTags()) {
                Optional<String> foundTag = dateTags.stream().filter(
                    dateTag -> dateTag.equals(tag.getTagName())).findFirst();
                if (!foundTag.isPresent()) {
                    continue;
                }
                // Descriptions that no layout accepts give null, and the tag is left out rather
                // than written empty.
                Date date = getDate(tag.getDescription());
                if (date != null) {
                    // Dates parsed without an offset are read in the JVM default zone, and all are
                    // printed in that zone. So "2017:06:28 16:17:15" comes out as "2017-06-28
                    // 16:17:15" followed by the local offset, such as "+02:00".
                    jsonObject.put(foundTag.get(), outputDateFormat.format(date));
                }
            }
        }
        return jsonObject;
    }

    // Returns the result of the first format that parses, falling back to the modified-date layout.
    private static Date getDate(String dateStr) {
        Date returnDate = null;
        for (SimpleDateFormat sdf : simpleDateFormats) {
            try {
                // Only a successful parse reaches the return, so the loop exits on the first
                // format that accepts the text; a failure resets the value and tries the next one.
                return (returnDate = sdf.parse(dateStr));
            } catch (ParseException e) {
                returnDate = null;
            }
        }
        // Reached only after every format has failed, so the regex fallback handles whatever text
        // is left.
        if (returnDate == null) {
            returnDate = getModifiedDateFromWeirdFormat(dateStr);
        }
        return returnDate;
    }

    // Parses dates laid out like "Wed Jun 28 16:17:15 +02:00 2017".
    private static Date getModifiedDateFromWeirdFormat(String dateStr) {
        // Weekday and month are any run of non-space characters and the offset may be + or -, but
        // only two-digit days match, so "Jun 5" yields null.
        // find() accepts this layout anywhere inside the string.
        Pattern pattern = Pattern.compile("(\\S+) (\\S+) (\\d{2}) (\\d{2}:\\d{2}:\\d{2}) ([+-]\\d{2}:\\d{2}) (\\d{4})");
        // MMM reads month names in the default locale, the one the library writes them in, so "Juni"
        // parses under German and "6月" under Japanese.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss XXX");
        Matcher matcher = pattern.matcher(dateStr);
        if (matcher.find()) {
            String dayOfMonth = matcher.group(3);
            String month = matcher.group(2);
            String year = matcher.group(6);
            String timeZone = matcher.group(5);
            String time = matcher.group(4);
            // With the sample above this builds "2017-Jun-28 16:17:15 +02:00", dropping the
            // weekday group so the text fits the yyyy-MMM-dd layout.
            String constructedDate = String.format("%s-%s-%s %s %s", year, month, dayOfMonth, time, timeZone);
            try {
                return sdf.parse(constructedDate);
            } catch (ParseException e) {
                // A month name the default locale doesn't recognise fails here and yields null, so
                // the caller skips the tag.
                return null;
            }
        }
        return null;
    }
}
