/*
 * Tests the command-line program end to end: each test copies a bundled JPEG into a temporary
 * folder with a fixed modified time, runs Main.main with a command word and that path, captures
 * standard output and parses it as a JSON object. Expected times assume a -04:00 offset, so
 * 16:17:15 UTC shows as 12:17:15.
 */
package com.amazon.safet.hackathon.creationdate;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The pom runs these in America/New_York under a German locale.
public class MainTest {

    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so copies never
     * collide across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Copies a test picture to a temp folder and sets its modified time to 2017-06-05 16:17:15 UTC.
    private String copy(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (InputStream in = MainTest.class.getResourceAsStream("/" + name)) {
            Files.copy(in, file.toPath());
        }
        // A fixed time keeps File Modified Date the same on every run and machine.
        Files.setLastModifiedTime(file.toPath(), FileTime.from(Instant.parse("2017-06-05T16:17:15Z")));
        return file.getPath();
    }

    // Runs the program as a user does and reads what it printed.
    private JSONObject run(String type, String name) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and UTF-8 match the decoding below, so all printed text is captured intact.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Main.main(new String[] {type, copy(name)});
        } finally {
            // Restoring in finally keeps a throwing main from leaving System.out redirected for
            // later tests.
            System.setOut(out);
        }
        return new JSONObject(printed.toString("UTF-8"));
    }

    @Test
    public void datesPrintsEachDateInTheJvmTimeZone() throws Exception {
        JSONObject json = run("dates", "photo.jpg");
        // Checking the count means any extra date key fails the test.
        assertEquals(3, json.length());
        assertEquals("2017-06-05 10:00:00 -04:00", json.get("Date/Time Original"));
        assertEquals("2017-06-05 10:30:00 -04:00", json.get("Date/Time Digitized"));
        assertEquals("2017-06-05 12:17:15 -04:00", json.get("File Modified Date"));
    }

    @Test
    public void softwaresPrintsTheSoftwareTag() throws Exception {
        // Comparing the whole serialized object also proves Software is the only key.
        assertEquals("{\"Software\":\"GIMP 2.10\"}", run("softwares", "photo.jpg").toString());
    }

    @Test
    public void otherTypePrintsEmptyObject() throws Exception {
        // An unknown command word must still print a parseable object, just empty.
        assertEquals(0, run("sizes", "photo.jpg").length());
    }

    @Test
    public void datesLeavesOutAnExifDateThatDoesNotParse() throws Exception {
        // blank.jpg holds a blank-filled Date/Time Original and a real Date/Time Digitized.
        JSONObject json = run("dates", "blank.jpg");
        // Two keys means the unparsable original date is dropped, not printed.
        assertEquals(2, json.length());
        assertEquals("2017-06-05 10:30:00 -04:00", json.get("Date/Time Digitized"));
        assertEquals("2017-06-05 12:17:15 -04:00", json.get("File Modified Date"));
    }
}
