package core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks entries of ZIP archives (the collective archive and a student's .jar or .zip) into a
 * directory.
 */
public class ZipTools {

    /**
     * Writes the first entry whose name contains matrNr into destination and returns the path of
     * the written file, or "ERROR" when nothing matches or on an I/O failure.
     */
    public static String extractZipFile(String archive, String destination, String matrNr) {
        try {
            ZipFile z = new ZipFile(archive);
            try {
                Enumeration<? extends ZipEntry> oEnm = z.entries();
                while (oEnm.hasMoreElements()) {
                    ZipEntry oEntry = oEnm.nextElement();
                    if (oEntry.getName().contains(matrNr)) {
                        return extractEntry(z, oEntry, destination);
                    }
                }
            } finally {
                z.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(ZipTools.class.getName()).log(Level.SEVERE, null, ex);
        }

        return "ERROR";
    }

    /**
     * Unpacks every entry of the archive into destination, sub-folders included, and returns
     * destination, or "ERROR" on an I/O failure.
     */
    public static String extractZipFile(String archive, String destination) {
        try {
            ZipFile z = new ZipFile(archive);
            try {
                Enumeration<? extends ZipEntry> oEnm = z.entries();
                while (oEnm.hasMoreElements()) {
                    extractEntry(z, oEnm.nextElement(), destination);
                }
            } finally {
                z.close();
            }

            return destination;
        } catch (IOException ex) {
            Logger.getLogger(ZipTools.class.getName()).log(Level.SEVERE, null, ex);
        }

        return "ERROR";
    }

    private static String extractEntry(ZipFile z, ZipEntry oEntry, String destination) throws IOException {
        File target = new File(destination, oEntry.getName());
        if (oEntry.isDirectory()) {
            target.mkdirs();
            return target.getPath();
        }
        target.getParentFile().mkdirs();

        InputStream reader = z.getInputStream(oEntry);
        Files.copy(reader, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        reader.close();

        return target.getPath();
    }
}
