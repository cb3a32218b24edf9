package com.calldorado.sdk.framework;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Writes a multipart/form-data POST body (RFC 7578): the connection is prepared first, then each
 * part, then the closing boundary.
 */
final class Uploader {

    private static final String boundary = "----TUFormBoundary7MA4YWxkTrZu0gW";
    private static final String lineEnd = "\r\n";

    private Uploader() {
    }

    static void prepareConnection(HttpURLConnection connection) throws IOException {
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    static void writeFilePart(DataOutputStream out, InputStream in, String fieldName, String fileName, File file) throws IOException {
        writeText(out, "--" + boundary + lineEnd
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + lineEnd
                + "Content-Type: application/octet-stream" + lineEnd
                + "Content-Length: " + file.length() + lineEnd + lineEnd);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        writeText(out, lineEnd);
    }

    static void writeFormField(DataOutputStream out, String name, String value) throws IOException {
        writeText(out, "--" + boundary + lineEnd
                + "Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd
                + "Content-Type: text/plain; charset=UTF-8" + lineEnd + lineEnd
                + value + lineEnd);
    }

    static void writeClosingBoundary(DataOutputStream out) throws IOException {
        writeText(out, "--" + boundary + "--" + lineEnd);
        out.flush();
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
