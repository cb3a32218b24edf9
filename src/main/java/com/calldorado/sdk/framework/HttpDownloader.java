/*
 * Fetches a URL once and returns its status code, header map, body bytes and server Date header as
 * an HttpResponseImpl. It returns null for a null URL, for a connection that is not HTTP, or for
 * any exception, which is logged at debug level. The connection is disconnected in every case. The
 * single instance is created on the first getInstance call.
 */
package com.calldorado.sdk.framework;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

class HttpDownloader {

    private final static String TAG = "TUDSCDownloader";

    private static HttpDownloader instance;

    static HttpDownloader getInstance() {
        if (instance == null) {
            instance = new HttpDownloader();
        }
        return instance;
    }

    /**
     * Method to get the file behind the given URL
     */
    private HttpResponse downloadUrl(URL url) {
        HttpURLConnection conn = null;
        try {
            if (url != null) {
                URLConnection urlConnection = url.openConnection();
                if (!(urlConnection instanceof HttpURLConnection)) {
                    return null;
                }

                conn = (HttpURLConnection) urlConnection;
                int responseCode = conn.getResponseCode();
                Map<String, List<String>> headerList = conn.getHeaderFields();
                // Content length is -1 when the server does not give one, and it is passed to
                // readBytes unchanged.
                int streamLength = conn.getContentLength();

                InputStream returnStream;
                // error responses are read from the error stream
                if (isErrorCode(responseCode)) {
                    // getErrorStream can return null when there is no error body; any exception
                    // that follows is caught below and the result becomes null.
                    returnStream = conn.getErrorStream();
                } else {
                    returnStream = conn.getInputStream();
                }

                byte[] bytes = ByteProcessing.readBytes(returnStream, streamLength);
                returnStream.close();


                // getDate is milliseconds since the epoch, or 0 when there is no Date header, so
                // dividing by 1000 gives seconds, and 0 stays 0.
                return new HttpResponseImpl(responseCode, headerList, bytes,
                        (conn.getDate() / 1000));
            }
        } catch (Exception ex) {
            LogManager.log(LogLevel.DEBUG.code, TAG, "Exception: " + ex.getMessage(), ex);
        } finally {

            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    private boolean isErrorCode(int responseCode) {
        // Classifies by the first digit of the decimal text, e.g. 404 and 503 are errors, while
        // 302 and -1 are not.
        String codeStr = responseCode + "";
        return codeStr.startsWith("4") || codeStr.startsWith("5");
    }

    HttpResponse fetch(URL quickFile) {
        return downloadUrl(quickFile);
    }
}
