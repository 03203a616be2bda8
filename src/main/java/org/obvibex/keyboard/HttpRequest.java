package org.obvibex.keyboard;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST to the app's backend. Fields, files and headers are collected first;
 * finish() sends them and returns the reply, one element per line.
 */
public class HttpRequest {
    private static final String LINE = "\r\n";
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final String url;
    private final String charset;
    private final List<String[]> headers = new ArrayList<>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public HttpRequest(String url, String charset) {
        this.url = url;
        this.charset = charset;
    }

    /**
     * The URL to fetch: with the system property keyboard.server set (a base such as
     * http://127.0.0.1:8765), it takes the place of https://host[:port]; unset, url stays as is.
     */
    public static String serverUrl(String url) {
        String base = System.getProperty("keyboard.server");
        if (base == null || base.isEmpty() || !url.startsWith("https://")) return url;
        int path = url.indexOf('/', "https://".length());
        return base.replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
    }

    /**
     * Opens a GET of url through serverUrl. An HTTP error status throws an IOException whose
     * message starts with url as written.
     */
    public static InputStream openStream(String url) throws IOException {
        return input((HttpURLConnection) new URL(serverUrl(url)).openConnection(), url);
    }

    private static InputStream input(HttpURLConnection connection, String url) throws IOException {
        int status = connection.getResponseCode();
        if (status >= 400) throw new FileNotFoundException(url + " (HTTP " + status + ")");
        return connection.getInputStream();
    }

    public void addHeaderField(String name, String value) {
        headers.add(new String[] {name, value});
    }

    public void addFormField(String name, String value) {
        write("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE
                + "Content-Type: text/plain; charset=" + charset + LINE + LINE + value + LINE);
    }

    public void addFilePart(String fieldName, File file) throws IOException {
        write("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
                + file.getName() + "\"" + LINE + "Content-Type: application/octet-stream" + LINE + LINE);
        body.write(Files.readAllBytes(file.toPath()));
        write(LINE);
    }

    /** Sends the request and returns the reply's lines. */
    public List<String> finish() throws IOException {
        write("--" + boundary + "--" + LINE);
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        for (String[] header : headers) connection.setRequestProperty(header[0], header[1]);
        try (OutputStream out = connection.getOutputStream()) {
            body.writeTo(out);
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input(connection, url), charset))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) lines.add(line);
        } finally {
            connection.disconnect();
        }
        return lines;
    }

    private void write(String text) {
        byte[] bytes = text.getBytes(java.nio.charset.Charset.forName(charset));
        body.write(bytes, 0, bytes.length);
    }
}
