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
import java.util.Locale;

/**
 * Multipart (form-data) HTTP uploads: the log zip upload, and the parts MediaUrlResolver writes
 * for its own request.
 */
class Uploader {
    private static final String LOG_TAG = "TUUploader";
    private static final String BOUNDARY = "----TUFormBoundary";
    private static final String CRLF = "\r\n";

    static void prepareConnection(HttpURLConnection connection) throws IOException {
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Authorization", "YOUR_AUTHORIZATION_TOKEN");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
    }

    static void writeFormField(DataOutputStream out, String name, String value) throws IOException {
        out.writeBytes("--" + BOUNDARY + CRLF);
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
        out.writeBytes(CRLF);
        out.write(String.valueOf(value).getBytes("UTF-8"));
        out.writeBytes(CRLF);
    }

    static void writeFilePart(DataOutputStream out, InputStream in, String field, String fileName, File file) throws IOException {
        out.writeBytes("--" + BOUNDARY + CRLF);
        out.writeBytes("Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"" + CRLF);
        out.writeBytes("Content-Type: application/zip" + CRLF);
        out.writeBytes("Content-Length: " + file.length() + CRLF);
        out.writeBytes(CRLF);
        byte[] buffer = new byte[BufferConstants.BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.writeBytes(CRLF);
    }

    static void writeClosingBoundary(DataOutputStream out) throws IOException {
        out.writeBytes("--" + BOUNDARY + "--" + CRLF);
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
            LogManager.log(LogLevel.WARNING.code, LOG_TAG, "Upload of " + zip + " failed: " + e.getMessage(), e);
            return false;
        } finally {
            UtilityFunctions.closeQuietly(out);
            UtilityFunctions.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
