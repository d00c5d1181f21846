/*
 * Exchanges data with an HTTP server and returns the reply as text lines. When fields is null it
 * sends a GET with the query in the URL. Otherwise it POSTs the fields, each written with
 * writeUTF, as a binary body. The reply is read line by line into a Vector until an end marker,
 * and fetchLinesWithRetry repeats the whole exchange on IOException. Two small helpers replace
 * substrings and show a text form.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public final class HttpUtil {
    /**
     * Replaces non-overlapping matches from left to right, so replaceAll("a b c", " ", "+") gives
     * "a+b+c". If any argument is null, text is returned unchanged.
     */
    public static String replaceAll(String text, final String target, final String replacement) {
        if (text != null && target != null && replacement != null) {
            if (text.indexOf(target) == -1) {
                return text;
            }
            final StringBuffer sb = new StringBuffer(text.length());
            int index;
            while ((index = text.indexOf(target)) != -1) {
                sb.append(text.substring(0, index));
                sb.append(replacement);
                text = text.substring(index + target.length());
            }
            sb.append(text);
            return sb.toString();
        }
        return text;
    }

    public static void showMessage(final String title, final String text, final Display display) {
        final Form form = new Form(title);
        form.append(text);
        display.setCurrent(form);
    }

    public static Vector fetchLinesWithRetry(final String url, final String query, final String[] fields, final int attempts) throws IOException {
        IOException lastError = null;
        // Only IOException triggers another attempt; any other exception propagates at once.
        for (int i = 0; i < attempts; ++i) {
            try {
                return fetchLines(url, query, fields);
            } catch (IOException e) {
                lastError = e;
            }
        }
        // After every attempt fails, the error from the last attempt is rethrown.
        throw lastError;
    }

    private static Vector fetchLines(final String url, final String query, final String[] fields) throws IOException {
        final Vector lines = new Vector(2);
        HttpConnection httpConnection = null;
        LineReader reader = null;
        OutputStream outputStream = null;
        try {
            if (fields == null) {
                String encodedQuery = query;
                if (query != null) {
                    // Only spaces are encoded, as '+'. The POST branch appends the query
                    // unchanged.
                    encodedQuery = replaceAll(query, " ", "+");
                }
                httpConnection = (HttpConnection)Connector.open(url + (encodedQuery != null ? "?" + encodedQuery : ""));
                httpConnection.setRequestMethod("GET");
                httpConnection.setRequestProperty("Connection", "close");
            } else {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                for (int i = 0; i < fields.length; ++i) {
                    // Each field becomes a two-byte length followed by modified UTF-8, so the
                    // server must read the fields in this same order.
                    dataOutputStream.writeUTF(fields[i]);
                }
                // Closing flushes the data stream into the byte array before it is copied.
                dataOutputStream.close();
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                httpConnection = (HttpConnection)Connector.open(url + (query != null ? "?" + query : ""));
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
                httpConnection.setRequestProperty("Connection", "close");
                // The length comes from the finished body, so the header matches the bytes
                // written.
                httpConnection.setRequestProperty("Content-Length", Integer.toString(byteArray.length));
                outputStream = httpConnection.openOutputStream();
                outputStream.write(byteArray);
                outputStream.flush();
            }
            reader = new LineReader(new InputStreamReader(httpConnection.openInputStream()));
            String line;
            // Reading stops at end of stream, at a line exactly one character long, or at an empty
            // line (checked below).
            for (int lineNumber = 1; (line = reader.readLine()) != null && line.length() != 1; ++lineNumber) {
                // Some devices hand over the raw response; skip its status line and headers
                if (lineNumber == 1 && line.startsWith("HTTP")) {
                    // Skips header lines up to the blank line that ends them, then reads the first
                    // body line in their place.
                    while ((line = reader.readLine()) != null) {
                        if (line.length() == 0) {
                            break;
                        }
                    }
                    // A body whose first line is "0" yields no lines.
                    if (line != null && "0".equals(line = reader.readLine())) {
                        line = null;
                    }
                }
                if (line == null || line.length() == 0) {
                    break;
                }
                lines.addElement(line);
            }
            return lines;
        } finally {
            // Each close has its own try, so a null or failing resource does not keep the others
            // from closing. The GET path never opens an output stream.
            try {
                outputStream.close();
            } catch (Exception e) {}
            try {
                reader.close();
            } catch (Exception e) {}
            try {
                httpConnection.close();
            } catch (Exception e) {}
        }
    }
}
