/*
 * Signs in through TuwelAdapter, then prints the assignment names when given two arguments. With
 * four or more arguments it downloads the named assignment's archive into the folder and prints
 * one AbgabenHandler message for each further argument.
 */
package core;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Start: logs in, lists the assignments of the newest course, or downloads the archive of one
 * assignment and checks the submissions of the given students.
 */
public class Main {

    public static void main(String[] args) throws IOException {
        // Three arguments would name an assignment without a folder, so they are rejected. Exactly
        // four arguments download the archive but check nobody.
        if (args.length < 2 || args.length == 3) {
            fail("Aufruf: java -jar abgaben.jar NAME PASSWORT [ABGABE ORDNER MATRNR...]");
        }

        TuwelAdapter tuwel = new TuwelAdapter(args[0], args[1]);
        tuwel.doLogin();
        if (!tuwel.loggedIn()) fail("Anmeldung fehlgeschlagen");

        Map<String, String> abgaben = tuwel.getAbgabeURLs();
        if (abgaben == null) fail("Keine Abgaben gefunden");

        if (args.length == 2) {
            for (String name : abgaben.keySet()) {
                System.out.println(name);
            }
            return;
        }

        String link = abgaben.get(args[2]);
        if (link == null) fail("Abgabe nicht gefunden: " + args[2]);

        new File(args[3]).mkdirs();
        String archive = tuwel.downloadFile(link, args[3]);
        if ("ERROR".equals(archive)) fail("Download fehlgeschlagen: " + link);

        for (int i = 4; i < args.length; i++) {
            // Each further argument gets its own sub-folder, so folder abgaben and argument
            // 1234567 give abgaben/1234567.
            AbgabenHandler handler = new AbgabenHandler(archive, args[3] + File.separator + args[i], args[i]);
            System.out.println(handler.getLastMessage());
        }
    }

    /**
     * Exits the JVM with status 1, so the null and "ERROR" checks above never fall through to the
     * next line.
     */
    private static void fail(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
