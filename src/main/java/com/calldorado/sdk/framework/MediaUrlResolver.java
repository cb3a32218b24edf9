/*
 * Resolves a direct video URL for a video test from a configured web page, with a server fallback.
 * In QualityUrlResolver, resolveVideoUrl calls fetchPage (openConnection, then readResponse) to
 * download the page as one line-joined string. It runs extractGroup with the buildPattern regex,
 * cleans the match with urlDecode and decodeUrl, and checks it with isValidUrl. When that fails,
 * resolveRemotely zips the page, posts it with the test settings and reads the url field from the
 * JSON reply. The config values set in the constructor are shared by every step, and resultState
 * is written by resolveRemotely and read through getResultState.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

abstract class MediaUrlResolver
{
    private static final String logTag = "TUMediaURLResolver";
    /**
     * Fallback User-Agent for openConnection when the config supplies none.
     */
    private static final String defaultUserAgent = DataSender.getDefaultUserAgent();
    static final String charsetName = "UTF-8";

    private static final String jsonUrlKey = "url";

    final String videoPattern;
    final ArrayList<String[]> urlDecoderValues;

    private final String baseUrl;
    private final String userAgent;
    /**
     * Not final because openConnection writes the substituted cookie back here, so the
     * placeholders are replaced only on the first call and later calls resend that first date and
     * random number.
     */
    private String cookie;

    private static final String apiVersion = "v1";
    /**
     * Starts as READ_EXCEPTION and changes to UNABLE_TO_EXTRACT_URL as soon as resolveRemotely is
     * entered.
     */
    private TestStatus resultState = TestStatus.READ_EXCEPTION;

    MediaUrlResolver(final String baseURL, final VideoTestConfig videoConfig)
    {
        baseUrl = baseURL;
        userAgent = videoConfig.getUserAgent();
        urlDecoderValues = videoConfig.getUrlDecoderValues();
        videoPattern = videoConfig.getPattern();
        cookie = videoConfig.getCookie();
    }

    abstract String resolveVideoUrl(final Context context,
                                    final String serverUrl,
                                    final String dk);

    abstract String buildPattern();

    /**
     *
     * @return - the page body, or null if it could not be retrieved
     */

    String fetchPage()
    {
        // Returns null either when openConnection could not build a connection or when
        // readResponse rejected the body; the connection is disconnected on every path once it
        // exists.
        HttpsURLConnection connection = null;
        String response = null;
        try
        {
            connection = openConnection();
            if (connection == null)
                return null;
            // Retrieve response from web page
            response = readResponse(connection);
        } catch (Exception e)
        {
            LogManager.log(LogLevel.ERROR.code, logTag, "Ex thrown while retrieving video payload.", e);
        } finally
        {
            if (connection != null)
            {
                try
                {
                    connection.disconnect();
                } catch (Exception ignored)
                {
                }
            }
        }

        return response;
    }

    /**
     * return an HTTPS GET connection to the actual web page
     *
     * @return - the connection, or null if it could not be constructed
     */
    protected HttpsURLConnection openConnection()
    {
        HttpsURLConnection connection = null;
        try
        {
            final String userAgentString = (userAgent != null) ? userAgent : defaultUserAgent;
            connection = (HttpsURLConnection) new URL(baseUrl).openConnection();
            connection.setRequestProperty("User-Agent", userAgentString);
            if (cookie != null)
            {
                // nextInt(1000) yields 0 to 999, which is substituted for the rand placeholder
                // below.
                int rand = new Random().nextInt(1000);

                // The regex matches the literal text backslash, date, backslash and puts today's
                // date in yyyyMMdd form in its place; for example "x=\rand\" becomes "x=417" when
                // the random value is 417.
                cookie = cookie.replaceAll("\\\\date\\\\", new SimpleDateFormat("yyyyMMdd")
                        .format(new Date()));
                cookie = cookie.replaceAll("\\\\rand\\\\", String.valueOf(rand));
                connection.setRequestProperty("Cookie", cookie);
            }
            // No request is sent yet; the GET goes out when readResponse calls getInputStream.
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
        } catch (Exception e)
        {
            LogManager.log(LogLevel.WARNING.code, logTag, "Ex thrown while constructing connection - Video.", e);
            connection = null;
        }
        return connection;
    }

    private String readResponse(HttpsURLConnection connection)
    {
        StringBuilder builder = new StringBuilder();
        BufferedReader inputReader = null;
        // Connection's input stream
        InputStream inputStream;
        String response = null;
        // Read page content
        try
        {
            // getInputStream performs the request, and an error status makes it throw, which is
            // logged and leaves response null.
            inputStream = new BufferedInputStream(connection.getInputStream());
            inputReader = new BufferedReader(new InputStreamReader(inputStream, charsetName));

            // Read provided response data (web page)
            String line;
            // readLine drops line terminators, so the joined page has no newlines and the
            // extraction regexes work on a single line.
            while ((line = inputReader.readLine()) != null)
            {
                builder.append(line);
            }
            response = builder.toString();

        } catch (Exception e)
        {
            LogManager.log(LogLevel.WARNING.code, logTag, "Ex while retrieving payload for media.", e);
        } finally
        {
            if (inputReader != null)
            {
                try
                {
                    inputReader.close();
                } catch (Exception e)
                {
                    LogManager.log(LogLevel.WARNING.code, logTag, "Ex while closing inputStream.", e);
                }
            }
        }

        // Short bodies count as failures: a 99-character page yields null, exactly like a failed
        // download.
        return response != null && response.length() >= 100 ? response : null;
    }


    //----------------------------RESOLVE REMOTELY----------------------------------
    String resolveRemotely(Context context, String serverUrl, String testNumber,
                           String test_identifier, String pageResponse, String dk)
    {
        HttpsURLConnection connection = null;
        BufferedReader reader = null;
        InputStreamReader isReader = null;
        InputStream inputStream = null;
        File payloadZip = null;
        DataOutputStream dataOutputStream = null;
        // Set before any work so that every exit from this method, including the early null
        // returns, leaves this state.
        resultState = TestStatus.UNABLE_TO_EXTRACT_URL;

        // A missing page is uploaded as an empty payload, so the test metadata below is still
        // sent.
        if (pageResponse == null)
        {
            pageResponse = "";
        }

        try
        {
            // If no zip can be created the method returns null at once; the finally block then
            // only closes the null streams.
            payloadZip = UtilityFunctions.createPayloadZip(pageResponse, "_temp_", context);
            if (payloadZip == null)
            {
                return null;
            }
            inputStream = new FileInputStream(payloadZip);

            // serverUrl is joined directly to "v1" with no separator, so it must end in a slash;
            // with testNumber "2" and identifier "1" the path part becomes v1/2/1 followed by the
            // os, osVersion and sdkVersion query.
            final String uploadUrl = String.format(Locale.ENGLISH, "%s%s/%s/%s?os=android&osVersion=%s&sdkVersion=%s",
                    serverUrl,
                    apiVersion,
                    testNumber,
                    test_identifier,
                    Build.VERSION.RELEASE,
                    DatabaseConfig.getSdkVersion());
            connection = (HttpsURLConnection) new URL(uploadUrl).openConnection();
            Uploader.prepareConnection(connection);

            final String deviceId = QosDefaults.getNotApplicableValue();

            dataOutputStream = new DataOutputStream(connection.getOutputStream());

            // The file part goes first and every form field must be written before
            // writeClosingBoundary.
            Uploader.writeFilePart(dataOutputStream, inputStream, "payload", "payload", payloadZip);
            Uploader.writeFormField(dataOutputStream, "deployment", dk);
            Uploader.writeFormField(dataOutputStream, "deviceid", deviceId);
            // The hash covers the zip file and is keyed with the same dk and deviceId sent in the
            // fields above.
            Uploader.writeFormField(dataOutputStream, "hash", FileHasher.hashWithKeyAndDevId(payloadZip, dk, deviceId));
            Uploader.writeFormField(dataOutputStream, "videoTestLink", baseUrl);

            if (userAgent != null)
            {
                Uploader.writeFormField(dataOutputStream, "videoTestUserAgent", userAgent);
            }
            if (videoPattern != null)
            {
                Uploader.writeFormField(dataOutputStream, "videoTestPattern", videoPattern);
            }

            // Serialises the decoder pairs without quoting: pairs (a,b) and (c,d) build
            // "[[a,b],[c,d]," and the last comma is then replaced with "]" to give
            // "[[a,b],[c,d]]".
            if (urlDecoderValues.size() > 0)
            {
                StringBuilder builder = new StringBuilder();
                builder.append("[");
                for (String[] decoder : urlDecoderValues)
                {
                    builder.append("[").append(decoder[0]).append(",").append(decoder[1]).append("],");
                }
                int fromIndex = builder.lastIndexOf(",");
                builder.replace(fromIndex, fromIndex + 1, "]");

                Uploader.writeFormField(dataOutputStream, "videoURLDecoderValues", builder.toString());
            }

            Uploader.writeFormField(dataOutputStream, "latitude", String.valueOf(DeviceInfo.getLatitude()));
            Uploader.writeFormField(dataOutputStream, "longitude", String.valueOf(DeviceInfo.getLongitude()));
            Uploader.writeClosingBoundary(dataOutputStream);

            // Reading the status completes the upload; any code other than 200 skips to the final
            // return null.
            int serverResponseCode = connection.getResponseCode();
            if (serverResponseCode == HttpURLConnection.HTTP_OK)
            {
                InputStream inStream = connection.getInputStream();
                isReader = new InputStreamReader(inStream, charsetName);
                reader = new BufferedReader(isReader);
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    responseBuilder.append(line);
                }

                String response = responseBuilder.toString();

                // The substring test only screens the reply; the has check decides, and a reply
                // that is not JSON throws, is logged as an error and gives null.
                if (!response.contains(jsonUrlKey))
                {
                    return null;
                }
                JSONObject json = new JSONObject(response);
                if (!json.has(jsonUrlKey))
                {
                    return null;
                }

                String url = json.getString(jsonUrlKey);

                // success
                return url;
            }

        } catch (IOException e)
        {
            LogManager.log(LogLevel.DEBUG.code, logTag, "IO Ex thrown while resolving link remotely1.", e);
        } catch (Exception e)
        {
            LogManager.log(LogLevel.ERROR.code, logTag, "Ex thrown while resolving link remotely2.", e);
        } finally
        {

            // Closing the BufferedReader also closes the InputStreamReader it wraps, so the reader
            // is closed alone when it exists.
            if (reader != null)
            {
                try
                {
                    reader.close();
                } catch (Exception ignored)
                {

                }
            } else if (isReader != null)
            {
                try
                {
                    isReader.close();
                } catch (Exception ignored)
                {

                }
            }
            UtilityFunctions.closeQuietly(inputStream);
            UtilityFunctions.closeQuietly(dataOutputStream);
            if (connection != null)
            {
                try
                {
                    UtilityFunctions.closeQuietly(connection.getErrorStream());
                    connection.disconnect();
                } catch (Exception ignored)
                {

                }
            }
            // The temporary zip is deleted on every path once it has been created.
            if (payloadZip != null)
            {
                try
                {
                    if (payloadZip.exists())
                        payloadZip.delete();
                } catch (Exception ignored)
                {

                }
            }
        }

        return null;
    }


    //----------------------------REGEX METHODS---------------------------------

    /**
     * returns the first capture group of regex found in response, or null
     */
    String extractGroup(String response, String regex)
    {
        // A null page gives null without compiling the regex.
        if (response == null)
            return null;
        Pattern linkPattern;
        Matcher matcher;
        String linkUrl = null;
        try
        {
            linkPattern = Pattern.compile(regex);
            matcher = linkPattern.matcher(response);
            // Only the first match counts, and group 1 must exist; a bad regex or one with no
            // capture group throws, the exception is swallowed and the result is null.
            if (matcher.find())
            {
                linkUrl = matcher.group(1);
            }
        } catch (Exception e)
        {
        }

        return linkUrl;
    }

    //-------------------------UTILITY FUNCTIONS--------------------------------

    TestStatus getResultState()
    {
        return resultState;
    }

    String decodeUrl(String url)
    {
        // Configured pairs replace the default completely and run in list order, so each pair sees
        // the output of the previous ones.
        if (urlDecoderValues.size() > 0)
        {
            for (String[] replacementDetails : urlDecoderValues)
            {
                url = url.replace(replacementDetails[0], replacementDetails[1]);
            }
        } else
        {
            url = url.replace("\\u0026", "&");
        }
        return url;
    }

    String urlDecode(String url) {
        String decodedURL = null;
        if (url != null) {
            try{
                // Turns %XX escapes into characters and "+" into a space; a malformed escape such
                // as "%G1" throws, and the result stays null.
                decodedURL  = URLDecoder.decode(url, charsetName);
            }catch (Exception e){
                LogManager.log(LogLevel.WARNING.code, logTag, "Ex while decoding URL",e);
            }
        }
        return decodedURL;
    }

    /**
     * Checks only that the text parses as a URL with a known protocol, with no network access; a
     * null link returns false.
     */
    Boolean isValidUrl(String link)
    {
        try
        {
            new URL(link);
        } catch (Exception e)
        {
            return false;
        }
        return true;
    }
}
