/*
 * Runs Main.main in the test JVM against the local HTTPS server from stubs/TuwelStub.java and
 * compares the captured standard output with the single expected message.
 */
package core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadsArchiveAndChecksSubmission() throws Exception {
        Process stub = TuwelAdapterTest.startStub(tmp.newFolder("data"));
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            // Any failing step would call System.exit and end the test JVM rather than fail the
            // assertion.
            Main.main(new String[] {"tutor", "geheim", "Uebung 1", new File(tmp.getRoot(), "abgaben").getPath(), "1234567"});
        } finally {
            // Runs even when main throws, so later output goes to the real console again and the
            // server process is gone.
            System.setOut(stdout);
            stub.destroy();
            stub.waitFor();
        }
        assertEquals("MNr: 1234567 - File: \"1234567_Max_1.jar\":\nAbgabe in Ordnung\n", printed.toString("UTF-8"));
    }
}
