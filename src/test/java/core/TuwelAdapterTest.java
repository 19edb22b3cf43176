/*
 * Starts the HTTPS server from stubs/TuwelStub.java once for the class on a generated data folder.
 * It then checks that TuwelAdapter logs in, maps only the assignments of course 1000 to archive
 * links (not those of 999 or 2000), downloads a readable archive and refuses a wrong password.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TuwelAdapterTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static Process stub;

    /**
     * Starts the stand-in as the README does, on a data folder with the courses 999 and 1000 of
     * "Grundlagen Programmieren" and a newer course of another name.
     */
    static Process startStub(File data) throws IOException {
        // Folder names follow "<id> <title>", which the server splits at the first space.
        // Assignment 21 gets one uploaded jar, and 22 stays empty.
        File course = new File(data, "1000 307.010 Grundlagen Programmieren");
        AbgabenHandlerTest.write(new File(course, "21 Uebung 1/1234567_Max_1.jar"), AbgabenHandlerTest.zip("src/Max.java", "class Max {}"));
        new File(course, "22 Uebung 2").mkdirs();
        new File(data, "999 307.010 Grundlagen Programmieren (alt)/11 Alt 1").mkdirs();
        new File(data, "2000 186.866 Algorithmen und Datenstrukturen/31 Aufgabe 1").mkdirs();

        // The server is launched as a single-file source program, so the relative path only
        // resolves when the working folder is the project root.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TuwelStub.java",
                data.getPath(), "tutor", "geheim").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // Blocks until the server prints its line containing "listens", which it does only after
        // binding the port. End of output before that means the process died.
        do {
            line = out.readLine();
            if (line == null) throw new IOException("stand-in did not start");
        } while (!line.contains("listens"));
        return process;
    }

    @BeforeClass
    public static void start() throws IOException {
        stub = startStub(tmp.newFolder("data"));
    }

    @AfterClass
    public static void stop() throws InterruptedException {
        // destroy does not wait, so waitFor makes sure the process has ended before the class
        // finishes.
        stub.destroy();
        stub.waitFor();
    }

    @Test
    public void loginListsNewestCourseAndDownloadsArchive() throws IOException {
        TuwelAdapter tuwel = new TuwelAdapter("tutor", "geheim");
        tuwel.doLogin();
        assertTrue(tuwel.loggedIn());

        Map<String, String> expected = new HashMap<String, String>();
        // Each expected link carries the id of the assignment folder, so folder 21 Uebung 1 maps
        // to the archive under id 21.
        expected.put("Uebung 1", "https://tuwel.tuwien.ac.at/pluginfile.php/21/abgaben.zip");
        expected.put("Uebung 2", "https://tuwel.tuwien.ac.at/pluginfile.php/22/abgaben.zip");
        assertEquals(expected, tuwel.getAbgabeURLs());

        ZipFile archive = new ZipFile(tuwel.downloadFile(expected.get("Uebung 1"), tmp.newFolder().getPath()));
        assertNotNull(archive.getEntry("1234567_Max_1.jar"));
        archive.close();
    }

    @Test
    public void wrongPasswordIsNotLoggedIn() throws IOException {
        TuwelAdapter tuwel = new TuwelAdapter("tutor", "falsch");
        tuwel.doLogin();
        assertFalse(tuwel.loggedIn());
        // A failed login must give null, not an empty map, because Main tests for null.
        assertNull(tuwel.getAbgabeURLs());
    }
}
