package com.calldorado.sdk.framework;

import android.content.Context;
import android.os.Build;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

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
        byte[] buffer = new byte[BufferConstants.BUFFER_SIZE];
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

    /**
     * Posts a zip to the log export URL (or, with isExport false, the default logging URL) with
     * the deployment key, device id and the key-and-device hash of the file. True on HTTP 200.
     */
    static boolean uploadFile(Context context, String dk, String reportingName, File zip, boolean isExport) {
        HttpURLConnection connection = null;
        InputStream in = null;
        DataOutputStream out = null;
        try {
            RemoteConfiguration remoteConfig = RemoteConfiguration.getInstance(context);
            String baseUrl = isExport ? remoteConfig.getExportLogServerUrl() : remoteConfig.getLogDefaultLoggingUrl();
            String url = String.format(Locale.ENGLISH, "%s?os=android&osVersion=%s&sdkVersion=%s",
                    baseUrl, Build.VERSION.RELEASE, DatabaseConfig.getSdkVersion());
            connection = (HttpURLConnection) new URL(url).openConnection();
            prepareConnection(connection);
            connection.setRequestProperty("Authorization", "YOUR_AUTHORIZATION_TOKEN");
            String deviceId = DataSender.getUid(context);
            in = new FileInputStream(zip);
            out = new DataOutputStream(connection.getOutputStream());
            writeFilePart(out, in, "payload", zip.getName(), zip);
            writeFormField(out, "deployment", dk);
            writeFormField(out, "deviceid", deviceId);
            writeFormField(out, "sdkReportingName", reportingName);
            writeFormField(out, "hash", FileHasher.hashWithKeyAndDevId(zip, dk, deviceId));
            writeClosingBoundary(out);
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, "TUUploader", "Upload of " + zip + " failed: " + e.getMessage(), e);
            return false;
        } finally {
            UtilityFunctions.closeQuietly(out);
            UtilityFunctions.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
