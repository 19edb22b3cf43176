/*
 * Checks one student's submission inside a collective archive and unpacks it into a working
 * directory. The constructor fills the three-slot result list and calls run right away. run clears
 * the working directory and lets checkFilename find and judge the entry for the student number. It
 * then extracts that entry and its contents through ZipTools and looks for .java sources. The
 * getters only read the shared result list afterwards, so they report whatever the last run
 * stored.
 */
package core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AbgabenHandler {
    private String strWorkdir;
    private String strSource; // Archive containing all submissions
    private String strDestination;
    private String matrNr;
    /**
     * Slot 2 starts as true, so a submission counts as faulty until checkFilename finds a valid
     * name.
     */
    private ArrayList<Object> result; // strFile, strMessage, isEvil (in this order!)

    /* file and message get set during the process. additionally a boolean, indicating about important problems
     * like wrong names and so on get stored in this array. */

    public AbgabenHandler(String strArchivePath, String strWorkingDir, String matrNr) throws IOException {
        strSource = strArchivePath;
        strWorkdir = strWorkingDir;
        strDestination = strWorkingDir;
        this.matrNr = matrNr;
        result = new ArrayList<Object>(3);
        result.add(null);
        result.add(null);
        result.add(true);
        run();
    }

    /**
     * Entries are scanned in archive order, and the first whose name contains the number is kept
     * in slot 0 with a header line in slot 1. The name is then judged, and slot 2 is returned,
     * which is true whenever a problem remains.
     */
    private boolean checkFilename(String Source, String Matrikelnummer) {
        try (ZipFile z = new ZipFile(Source)) {
            Enumeration<? extends ZipEntry> oEnm = z.entries();
            result.set(1, "Nichts gefunden für " + Matrikelnummer + "!");
            result.set(2, true);
            while (oEnm.hasMoreElements()) {
                ZipEntry oEntry = oEnm.nextElement();
                result.set(0, oEntry.getName());
                if (((String) result.get(0)).contains(Matrikelnummer)) {
                    result.set(1, "MNr: " + Matrikelnummer + " - File: \"" + result.get(0) + "\":\n");
                    break;
                }
                // Reached only after the final entry failed to match. An archive without the
                // number therefore leaves slot 0 as "", and run then skips extraction.
                if (!oEnm.hasMoreElements()) {
                    result.set(0, "");
                    return (boolean) result.get(2);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Slot 0 stays null, so the submission counts as not analysed.
            return (boolean) result.get(2);
        }
        String name = (String) result.get(0);
        // An empty archive has no entries: as with no match, slot 0 becomes "".
        if (name == null) {
            result.set(0, "");
            return (boolean) result.get(2);
        }
        // For example, 1234567_Muster_2.jar passes: seven digits, an underscore, any text, an
        // underscore, one digit and .jar.
        if (name.matches("\\d{7}_.*?_\\d\\.jar")) {
            result.set(1, result.get(1) + "Abgabe in Ordnung");
            result.set(2, false);
        } else {
            result.set(1, result.get(1) + "Konvention nicht eingehalten! Grund/Gründe: ");
            if (!name.matches(".*?\\.jar")) result.set(1, result.get(1) + "Keine JAR-File, ");
            // A name like 1234567_Muster_2.zip fails both the whole pattern and the JAR check but
            // passes this one, so only the JAR reason is added.
            if (!name.matches("\\d{7}_.*?_\\d\\.\\w{3}"))
                result.set(1, result.get(1) + "Benennung falsch. ");
        }
        return (boolean) result.get(2);
    }

    /**
     * Removes everything below path depth-first, children before their directory, but keeps path
     * itself; a missing path is ignored.
     */
    private void deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                    files[i].delete();
                } else {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Searches subdirectories recursively for any file ending in .java. A matching subdirectory
     * adds root to found, which only serves to make the list non-empty.
     */
    private boolean hasJavaFiles(String directory) {
        File root = new File(directory);
        File[] list = root.listFiles();
        List<File> found = new ArrayList<File>();
        for (File f : list) {
            if (f.isDirectory()) {
                if (hasJavaFiles(f.getAbsolutePath())) found.add(root);
            } else {
                if (f.getName().endsWith(".java")) found.add(f);
            }
        }

        return !found.isEmpty();
    }

    public String getLastMessage() {
        // Slot 0 stays null until checkFilename has read the archive.
        if (result.get(0) != null) {
            return (String) result.get(1);
        } else {
            return "Es wurde noch keine Abgabe analysiert...";
        }
    }

    public String getLastFile() {
        if (result.get(0) != null) {
            return (String) result.get(0);
        } else {
            return "Es wurde noch keine Abgabe analysiert...";
        }
    }

    public String getWorkDir() {
        return this.strWorkdir;
    }

    public void run() {
        deleteDirectory(new File(strWorkdir));
        checkFilename(strSource, matrNr);
        String singleSubmission;
        // An entry name of "" from checkFilename means no matching entry was found.
        if (result.get(0) != "") {
            singleSubmission = ZipTools.extractZipFile(strSource, strDestination, matrNr);

            if (singleSubmission != "ERROR") {
                ZipTools.extractZipFile(singleSubmission, strDestination);

                // Only the success text is replaced, so the message for a wrongly named submission
                // stays unchanged even when no sources exist.
                if (!hasJavaFiles(strDestination))
                    result.set(1, ((String) result.get(1)).replaceFirst("Abgabe in Ordnung", "KEINE *.java-Dateien vorhanden!!"));
            }
        }
    }
}
