/*
 * Stand-in, not the real servers. It answers on this machine for the ZID login server
 * (iu.zid.tuwien.ac.at, a sign-in service: a plain stand-in that accepts one account) and for
 * TUWEL (tuwel.tuwien.ac.at: only the pages core.TuwelAdapter reads, computed from a data folder).
 *
 * Start from the project root: java stubs/TuwelStub.java DATADIR NAME PASSWORD
 * DATADIR holds one folder per course "<id> <title>", in it one folder per assignment
 * "<id> <name>", in that the files the students uploaded. It serves HTTPS on 127.0.0.1:443; the
 * self-signed certificate is made by keytool into stubs/tuwel.p12 (password tuwelstub) when
 * missing. Clients reach it with -Djdk.net.hosts.file=stubs/hosts and that file as trust store.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TuwelStub {
    static final String KEYSTORE = "stubs/tuwel.p12";
    static final String STOREPASS = "tuwelstub";
    static final String TUWEL = "https://tuwel.tuwien.ac.at";

    static File data;
    static String name;
    static String password;
    static Set<String> tickets = new HashSet<String>();
    static Set<String> sessions = new HashSet<String>();

    public static void main(String[] args) throws Exception {
        data = new File(args[0]);
        name = args[1];
        password = args[2];

        if (!new File(KEYSTORE).exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", KEYSTORE, "-storetype", "PKCS12", "-storepass", STOREPASS, "-alias", "tuwel",
                    "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=tuwel.tuwien.ac.at",
                    "-ext", "SAN=dns:tuwel.tuwien.ac.at,dns:iu.zid.tuwien.ac.at").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(KEYSTORE), STOREPASS.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STOREPASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        ServerSocket server = ssl.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 443));
        System.out.println("TuwelStub listens on https://127.0.0.1:443 for tuwel.tuwien.ac.at and iu.zid.tuwien.ac.at");

        // One request per connection, answered with Connection: close.
        while (true) {
            Socket socket = server.accept();
            try {
                serve(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException ex) {
                System.err.println(ex);
            } finally {
                socket.close();
            }
        }
    }

    static void serve(InputStream raw, OutputStream out) throws IOException {
        InputStream in = new BufferedInputStream(raw);
        String[] request = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<String, String>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        String length = headers.get("content-length");
        // Only a Content-Length body is read, so a chunked request body goes unread in this stub,
        // unlike an HTTP/1.1 server, which must accept chunked bodies.
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        new DataInputStream(in).readFully(body);

        String method = request[0];
        String path = request[1].split("\\?", 2)[0];
        Map<String, String> query = parse(request[1].contains("?") ? request[1].split("\\?", 2)[1] : null, "&");
        Map<String, String> cookies = parse(headers.get("cookie"), ";");
        boolean ticket = tickets.contains(cookies.get("ticket"));

        if (String.valueOf(headers.get("host")).startsWith("iu.zid.tuwien.ac.at")) {
            Map<String, String> form = parse(new String(body, "ISO-8859-1"), "&");
            // Redirects of the login server give a location relative to its root.
            if (!path.equals("/AuthServ.portal")) {
                if (!ticket) {
                    html(out, "403 Forbidden", "");
                } else if (method.equals("POST")) {
                    html(out, "200 OK", "<p>Angemeldet</p>");
                } else {
                    send(out, "303 See Other", "text/html", new byte[0], "Set-Cookie: MoodleSession=" + token(sessions) + "; path=/",
                            "Location: " + TUWEL + "/my/");
                }
            } else if (name.equals(form.get("name")) && password.equals(form.get("pw"))) {
                send(out, "302 Found", "text/html", new byte[0], "Set-Cookie: ticket=" + token(tickets) + "; path=/",
                        "Set-Cookie: oid=" + token(new HashSet<String>()) + "; path=/", "Location: weiter?app=36");
            } else {
                html(out, "403 Forbidden", "Anmeldung fehlgeschlagen");
            }
            return;
        }
        if (!sessions.contains(cookies.get("MoodleSession"))) {
            html(out, "403 Forbidden", "");
            return;
        }

        StringBuilder page = new StringBuilder();
        if (path.equals("/my/")) {
            for (File course : folders(data)) {
                page.append("<a href=\"" + TUWEL + "/course/view.php?id=" + id(course) + "\">" + title(course) + "</a>\n");
            }
            html(out, "200 OK", page.toString());
        } else if (path.equals("/mod/assignment/") && find(data, query.get("id")) != null) {
            for (File assignment : folders(find(data, query.get("id")))) {
                page.append("<tr><td><a href=\"view.php?id=" + id(assignment) + "\">" + title(assignment)
                        + "</a></td><td><a href=\"submissions.php?id=" + id(assignment) + "\">"
                        + assignment.listFiles().length + " Abgaben</a></td></tr>\n");
            }
            html(out, "200 OK", page.toString());
        } else if (path.equals("/mod/assignment/submissions.php") && "zip".equals(query.get("mode"))
                && assignment(query.get("id")) != null) {
            String link = TUWEL + "/pluginfile.php/" + query.get("id") + "/abgaben.zip";
            html(out, "200 OK", "<a href=\"" + link + "\">abgaben.zip</a>\n");
        } else if (path.matches("/pluginfile\\.php/\\d+/abgaben\\.zip") && assignment(path.split("/")[2]) != null) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            ZipOutputStream entries = new ZipOutputStream(zip);
            for (File upload : assignment(path.split("/")[2]).listFiles()) {
                entries.putNextEntry(new ZipEntry(upload.getName()));
                entries.write(Files.readAllBytes(upload.toPath()));
            }
            entries.close();
            send(out, "200 OK", "application/zip", zip.toByteArray());
        } else {
            html(out, "404 Not Found", "");
        }
    }

    static File[] folders(File parent) {
        File[] folders = parent.listFiles();
        return folders == null ? new File[0] : folders;
    }

    static String id(File folder) {
        return folder.getName().split(" ", 2)[0];
    }

    static String title(File folder) {
        return folder.getName().split(" ", 2)[1];
    }

    static File find(File parent, String id) {
        for (File folder : folders(parent)) {
            if (id(folder).equals(id)) return folder;
        }
        return null;
    }

    static File assignment(String id) {
        for (File course : folders(data)) {
            if (find(course, id) != null) return find(course, id);
        }
        return null;
    }

    static String token(Set<String> issued) {
        String token = UUID.randomUUID().toString().replace("-", "");
        issued.add(token);
        return token;
    }

    static Map<String, String> parse(String text, String separator) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (text == null) return values;
        for (String pair : text.split(separator)) {
            String[] parts = pair.split("=", 2);
            values.put(parts[0].trim(), parts.length < 2 ? "" : URLDecoder.decode(parts[1], "UTF-8"));
        }
        return values;
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("Verbindung vorzeitig beendet");
            if (c != '\r') line.write(c);
        }
        return line.toString("ISO-8859-1");
    }

    static void html(OutputStream out, String status, String body) throws IOException {
        send(out, status, "text/html; charset=UTF-8", body.getBytes("UTF-8"));
    }

    static void send(OutputStream out, String status, String type, byte[] body, String... headers) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + "\r\n");
        for (String header : headers) {
            head.append(header).append("\r\n");
        }
        head.append("Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }
}
