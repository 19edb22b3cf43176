/*
 * Logs into a web portal with a username and password, collects session cookies and scrapes HTML
 * pages for links to submission archives. doLogin must run first: it posts the form fields and
 * follows redirects by hand while gathering login cookies, then fetches the course site to obtain
 * its cookies. getAbgabeURLs reads the page left in the shared response field, picks a course,
 * lists its assignments and maps each assignment name to an archive link. downloadFile saves one
 * such link to disk. Requests go through postRequest or getRequest, which turn off automatic
 * redirects and send the given cookies as one header.
 */
package core;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.HttpsURLConnection;

public class TuwelAdapter {
    /**
     * Name=value pairs from the login host; only ticket and oid cookies are collected.
     */
    private List<String> zidCookies = new ArrayList<String>();
    /**
     * Name=value parts of the cookies the course site sets. A non-empty list means logged in, and
     * every later request sends them.
     */
    private List<String> tuwelCookies = new ArrayList<String>();
    /**
     * Form fields posted on every login step, including the credentials.
     */
    private Map<String, String> data = new HashMap<String, String>();
    /**
     * Last connection opened. readResponse and getAbgabeURLs read whatever page it holds, so the
     * order of requests matters.
     */
    private HttpsURLConnection response;

    private TuwelAdapter() {
        this.data.put("app", "36");
        this.data.put("submit", "OK");
    }

    public TuwelAdapter(String name, String password) {
        this();
        this.data.put("name", name);
        this.data.put("pw", password);
    }

    public boolean loggedIn() {
        return (!tuwelCookies.isEmpty());
    }

    public void doLogin() throws IOException {
        // Without credentials nothing is sent and both cookie lists stay empty, so loggedIn stays
        // false.
        if (!data.containsKey("name") || !data.containsKey("pw")) return;

        String newLocation = "";

        // Login
        response = postRequest("https://iu.zid.tuwien.ac.at/AuthServ.portal", data);

        // On each 302, any ticket or oid cookie is added and the form is posted again to the
        // Location, appended to the login host root. Nothing is deduplicated, so repeated cookies
        // pile up in zidCookies.
        while (response.getResponseCode() == 302) {
            // 302 -> Found - Moved Temporarily
            List<String> cookies = response.getHeaderFields().get("Set-Cookie");
            if (cookies != null) {
                for (String c : cookies) {
                    Pattern regex = Pattern.compile("(ticket|oid)=[^;]*");
                    Matcher m = regex.matcher(c);
                    if (m.find()) {
                        zidCookies.add(m.group());
                    }
                }
            }
            newLocation = response.getHeaderFields().get("Location").get(0);

            response = postRequest("https://iu.zid.tuwien.ac.at/" + newLocation, data, zidCookies);
        }

        // The last Location, relative to the login host root as well, is requested with the login
        // cookies, and that response sets the course site cookies.
        if (response.getResponseCode() == 200) {
            // 200 -> OK
            response = getRequest("https://iu.zid.tuwien.ac.at/" + newLocation, zidCookies);

            List<String> cookies = response.getHeaderFields().get("Set-Cookie");

            if (cookies != null) {
                for (String c : cookies) {
                    // [^;]* keeps only the text before the first semicolon, so attributes such as
                    // path are dropped and just name=value is sent back later.
                    Pattern regex = Pattern.compile("[^;]*");
                    Matcher m = regex.matcher(c);
                    if (m.find()) {
                        tuwelCookies.add(m.group());
                    }
                }
            }

            newLocation = response.getHeaderFields().get("Location").get(0);
        }

        // Follows responses with status 200 or 303 for as long as they carry a Location header.
        // The response left behind holds the page that getAbgabeURLs parses first.
        while (response.getResponseCode() == 200 || response.getResponseCode() == 303) {
            // Follow possible URLs
            response = getRequest(newLocation, tuwelCookies);
            if (response.getHeaderFields().get("Location") == null) break;
            newLocation = response.getHeaderFields().get("Location").get(0);
        }
    }

    /**
     * Reads the whole body of response as UTF-8 and ends every line with \n. On a read error it
     * logs and returns what was read so far, possibly "".
     */
    private String readResponse() {
        BufferedReader in = null;
        String line;
        String result = "";

        try {
            in = new BufferedReader(new InputStreamReader(response.getInputStream(), "UTF-8"));

            while ((line = in.readLine()) != null) {
                result += line + "\n";
            }
        } catch (IOException ex) {
            Logger.getLogger(TuwelAdapter.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(TuwelAdapter.class.getName()).log(Level.SEVERE, null, ex + "\nFUCK");
            }
        }

        return result;
    }

    /**
     * Returns null when not logged in, when no course matches or when no assignment is found.
     * Otherwise it maps assignment names to archive links. Two assignments with the same name keep
     * only the last link, as does a page with several archive links.
     */
    public Map<String, String> getAbgabeURLs() {
        if (tuwelCookies.isEmpty()) {
            return null;
        }

        Map<String, String> list = new HashMap<String, String>();
        List<Integer> matches = new ArrayList<Integer>();

        // Find all courses where 'Grundlagen Programmieren' is written
        try {
            // Matches a link whose text contains 307. plus three digits, then Grundlagen and
            // Programmieren in that order. Group 3 captures the id after ?id=.
            Pattern regex = Pattern.compile("<a\\s[^>]*?href=([\"']{0,1})([^\"'>?]*?)\\?id=([^\">]*?)\\1[^>]*?>[^<]*?307\\.\\d{3}[^<]*?Grundlagen[^<]*?Programmieren[^<]*?</a>",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher regexMatcher = regex.matcher(readResponse());

            while (regexMatcher.find()) {
                matches.add(Integer.valueOf(regexMatcher.group(3)));
            }
        } catch (PatternSyntaxException ex) {
        }

        // With course ids 4711 and 5023 found, Collections.max picks 5023, and that course's
        // assignment overview is loaded into response.
        if (matches.isEmpty()) {
            return null;
        } else {
            /*
             * Take the highest number of sereval selected courses in which
             * 'Grundlagen Programmieren' was found. (Example: both
             * 'Grundlangen Programmieren 1' and 'Grundlangen Programmieren 2'
             * contain text 'Grundlangen Programmieren')
             */
            response = getRequest("https://tuwel.tuwien.ac.at/mod/assignment/?id="
                    + Collections.max(matches), tuwelCookies);
        }

        /*
         * Find all assignments of the currently selected course that link
         * to a submissions page, mapping assignment id to assignment name
         */
        Map<String, String> submissions = new HashMap<String, String>();
        try {
            // Group 2 is the assignment id from a view.php link and group 3 is its text. The match
            // only counts when a later submissions.php link has the same id (backreference 2), the
            // same quote character (4) and text starting with a digit.
            Pattern regex = Pattern.compile("<a.*?href=(['\"]{0,1})view\\.php\\?id=(\\d*?)\\1>(.*?)</a>.*?<a href=(['\"]{0,1})submissions\\.php\\?id=\\2\\4>\\d{1,4}?.*</a>",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher regexMatcher = regex.matcher(readResponse());

            while (regexMatcher.find()) {
                submissions.put(regexMatcher.group(2), regexMatcher.group(3));
            }
        } catch (PatternSyntaxException ex) {
        }

        if (submissions.isEmpty()) {
            return null;
        }


        /*
         * Get ids e.g. from URL "https://tuwel.tuwien.ac.at/mod/assignment/submissions.php?id=24650"
         * to build up the URLs to let us download zip assignment files
         */
        for (String id : submissions.keySet()) {

            // Loads the submissions page with mode=zip and searches it for links whose text ends
            // in .zip; group 2 is the href.
            response = getRequest("https://tuwel.tuwien.ac.at/mod/assignment/submissions.php?id="
                    + id + "&mode=zip", tuwelCookies);

            try {
                Pattern regex = Pattern.compile("<a\\s[^>]*?href=([\"']{0,1})([^\">]*?)\\1[^>]*?>[^<]*?\\.zip</a>",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                Matcher regexMatcher = regex.matcher(readResponse());

                while (regexMatcher.find()) {
                    list.put(submissions.get(id), regexMatcher.group(2));
                }
            } catch (PatternSyntaxException ex) {
            }
        }

        return list;
    }

    /**
     * Takes the file name from the last path segment of strUrl when it ends in a dot and three
     * word characters, e.g. .../files/sub.zip gives sub.zip; otherwise the name stays "". Returns
     * the saved path, or "ERROR" after an I/O failure, which is only logged.
     */
    public String downloadFile(String strUrl, String destinationFolder) {
        try {
            URL url = new URL(strUrl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.addRequestProperty("Cookie", joinList(tuwelCookies, "; "));

            InputStream reader = connection.getInputStream();
            String zipFileName = "";
            try {
                Pattern regex = Pattern.compile("/([^/]*?\\.\\w{3})$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                Matcher regexMatcher = regex.matcher(strUrl);

                while (regexMatcher.find()) {
                    zipFileName = regexMatcher.group(1);
                }
            } catch (PatternSyntaxException ex) {
            }

            FileOutputStream writer = new FileOutputStream(destinationFolder + File.separator + zipFileName);
            // Copies the body in 150 KiB chunks until read reports the end of the stream.
            byte[] buffer = new byte[153600];
            int bytesRead = 0;

            while ((bytesRead = reader.read(buffer)) > 0) {
                writer.write(buffer, 0, bytesRead);
            }

            writer.close();
            reader.close();

            return destinationFolder + File.separator + zipFileName;
        } catch (IOException ex) {
            Logger.getLogger(TuwelAdapter.class.getName()).log(Level.SEVERE, null, ex);
        }

        return "ERROR";
    }

    /**
     * Appends each item followed by the delimiter, then cuts off the trailing delimiter: [a=1,
     * b=2] with "; " gives "a=1; b=2". The early return for an empty list keeps the cut from going
     * negative.
     */
    private String joinList(List<String> coll, String delimiter) {
        if (coll.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (String x : coll) {
            sb.append(x).append(delimiter);
        }

        sb.delete(sb.length() - delimiter.length(), sb.length());

        return sb.toString();
    }

    private HttpsURLConnection postRequest(String url, Map<String, String> data) {
        return postRequest(url, data, null);
    }

    /**
     * Sends the data as a form body of key=value pairs joined by &, in HashMap iteration order.
     * Values are URL-encoded as UTF-8 and keys are sent as they are. Errors are only logged, and
     * the connection is returned as far as it got, null if the URL was invalid.
     */
    private HttpsURLConnection postRequest(String url, Map<String, String> data, List<String> cookies) {
        URL siteUrl = null;
        // setFollowRedirects is static, so redirects stay off for every later HttpURLConnection;
        // the manual redirect loops in doLogin depend on that.
        HttpsURLConnection.setFollowRedirects(false);
        HttpsURLConnection conn = null;

        try {
            siteUrl = new URL(url);
            conn = (HttpsURLConnection) siteUrl.openConnection();
            if (cookies != null) {
                conn.setRequestProperty("Cookie", joinList(cookies, "; "));
            }
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            try {
                Iterator<String> keyIter = data.keySet().iterator();
                String content = "";
                for (int i = 0; keyIter.hasNext(); i++) {
                    String key = keyIter.next();

                    // The & goes before every pair but the first, e.g. app=36&submit=OK.
                    if (i != 0) {
                        content += "&";
                    }
                    content += key + "=" + URLEncoder.encode(data.get(key), "UTF-8");
                }
                out.writeBytes(content);
                out.flush();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } catch (ProtocolException ex) {
            Logger.getLogger(TuwelAdapter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            Logger.getLogger(TuwelAdapter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(TuwelAdapter.class.getName()).log(Level.SEVERE, null, ex);
        }

        return conn;
    }

    /**
     * Opens a GET with the cookies joined into one Cookie header and connects at once, so the
     * caller can read status and headers. On an error it logs and returns the connection as far as
     * it got, null if the URL was invalid.
     */
    private HttpsURLConnection getRequest(String url, List<String> cookies) {
        HttpsURLConnection conn = null;
        try {
            URL siteUrl = new URL(url);

            HttpsURLConnection.setFollowRedirects(false);
            conn = (HttpsURLConnection) siteUrl.openConnection();

            if (cookies != null) {
                conn.setRequestProperty("Cookie", joinList(cookies, "; "));
            }

            conn.setRequestMethod("GET");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.connect();
        } catch (IOException ex) {
            Logger.getLogger(TuwelAdapter.class.getName()).log(Level.SEVERE, null, ex);
        }

        return conn;
    }


}
