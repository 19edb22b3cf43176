/*
 * Tests AbgabenHandler against an outer ZIP that holds three inner archives: one that passes and
 * two with faults. It checks the messages, the chosen entry and the unpacked files, and checks
 * that a run with no matching number leaves the work folder empty. It also checks that an archive
 * that cannot be read gives the initial message.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbgabenHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A ZIP of the given entries, each a name followed by its content (String or byte[]). */
    static byte[] zip(Object... nameThenContent) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        // Arguments alternate name and content, so an odd count throws
        // ArrayIndexOutOfBoundsException at i + 1. String content is written as UTF-8, and byte[]
        // content lets a nested zip(...) result become an inner archive.
        for (int i = 0; i < nameThenContent.length; i += 2) {
            out.putNextEntry(new ZipEntry((String) nameThenContent[i]));
            Object content = nameThenContent[i + 1];
            out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes("UTF-8"));
        }
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Creates missing parent folders before writing and returns the same file, so archive() can
     * chain getPath() onto it.
     */
    static File write(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file;
    }

    /**
     * Each inner entry name starts with the seven-digit number the tests pass to AbgabenHandler.
     * Anna's entry is a .zip without the _1 suffix, and Eva's jar holds only a .class file.
     */
    private String archive() throws IOException {
        return write(new File(tmp.getRoot(), "abgaben.zip"), zip(
                "2345678_Anna.zip", zip("Anna.java", "class Anna {}"),
                "1234567_Max_1.jar", zip("src/Max.java", "class Max {}"),
                "7654321_Eva_1.jar", zip("Eva.class", "no source"))).getPath();
    }

    @Test
    public void correctSubmissionIsUnpackedAndAccepted() throws IOException {
        String work = new File(tmp.getRoot(), "work").getPath();
        AbgabenHandler handler = new AbgabenHandler(archive(), work, "1234567");

        assertTrue(handler.getLastMessage(), handler.getLastMessage().endsWith("Abgabe in Ordnung"));
        assertEquals("1234567_Max_1.jar", handler.getLastFile());
        assertTrue(new File(handler.getWorkDir(), "src/Max.java").isFile());
    }

    @Test
    public void faultsAreReportedAndOldFilesCleared() throws IOException {
        String archive = archive();
        String work = new File(tmp.getRoot(), "work").getPath();

        String msg = new AbgabenHandler(archive, work, "2345678").getLastMessage();
        assertTrue(msg, msg.endsWith("Konvention nicht eingehalten! Grund/Gründe: Keine JAR-File, Benennung falsch. "));

        msg = new AbgabenHandler(archive, work, "7654321").getLastMessage();
        assertTrue(msg, msg.endsWith("KEINE *.java-Dateien vorhanden!!"));

        // The passing submission runs first so the work folder holds files; the unmatched number
        // must then leave it with zero entries.
        new AbgabenHandler(archive, work, "1234567");
        assertEquals("Nichts gefunden für 9999999!", new AbgabenHandler(archive, work, "9999999").getLastMessage());
        assertEquals(0, new File(work).list().length);

        // A file that is not a ZIP at all yields the initial message rather than a fault report.
        String broken = write(new File(tmp.getRoot(), "kaputt.zip"), "kein Archiv".getBytes("UTF-8")).getPath();
        assertEquals("Es wurde noch keine Abgabe analysiert...", new AbgabenHandler(broken, work, "1234567").getLastMessage());
    }
}
