/*
 * Obtains and validates the deployment key that gates the framework. Registration posts an API key
 * to a remote registration URL and broadcasts the returned key or a failure. Validation first
 * checks the key's shape and hash against the app package without the network. It then asks a
 * remote check URL, accepting the answer only when the server clock is within tolerance and the
 * signature verifies, and persists the expiry, expired flag and SDK id list through
 * PreferenceStore. Static fields hold the last verified key, the expiry cache, an accumulated
 * error code and a re-request guard, shared by every caller and the executor thread that runs
 * checks.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class TokenChecker {
    private static final String LOG_TAG = "TURegistration";

    private static final int SECONDS_PER_DAY = 86400;

    /**
     * Key that last passed the full online check in this process; together with an unexpired
     * expiry it lets checkDeploymentKeyOnline return true without a request.
     */
    private static String cachedDeploymentKey = "";
    /**
     * Expiry in seconds since the epoch, compared with currentTimeMillis()/1000; the sentinel
     * means not yet loaded from preferences.
     */
    private static long dkExpirationTime = QosDefaults.NO_VALUE_SENTINEL;
    /**
     * Codes from recordError are appended to this string, and a successful check or registration
     * clears it.
     */
    private static String errorCode = "";
    private static int maxErrorCodeLength = 41;
    /**
     * Set when refreshDkIfExpired queues a check, so the next call does not queue another one.
     */
    private static boolean dkCheckAlreadyRequested = false;

    static void setDkCheckAlreadyRequested(boolean isDKCheckAlreadyRequested) {
        dkCheckAlreadyRequested = isDKCheckAlreadyRequested;
    }

    /**
     * Without a referrer, requestDeploymentKey sends the key as the registrationKey form field.
     */
    static void register(final Context context, final String registrationKey) {
        registerKey(context, registrationKey, null);
    }

    /**
     * With a referrer, the key goes out as apiKey, together with the package name and the
     * referrer.
     */
    static void registerWithReferrer(final Context context, final String registrationKey, final String referrer) {
        registerKey(context, registrationKey, referrer);
    }


    /**
     * The in-memory value is set before persisting, so it changes for this process even if the
     * write throws.
     */
    static void setDkExpirationTime(Context cont, long time) {
        try {
            dkExpirationTime = time;


            PreferenceStore.putString(cont, "GetDKExpirationTime", String.valueOf(dkExpirationTime));
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns 0 when the stored string is absent, empty or not a number.
     */
    static long loadDkExpirationTime(Context context) {
        long time = 0;
        try {

            String timeString = PreferenceStore.getString(context, "GetDKExpirationTime");

            if (timeString != null && !timeString.equals("")) {

                time = Long.parseLong(timeString);
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, LOG_TAG, e.getMessage(), e);
        }

        return time;
    }

    /**
     * Reads preferences only once; after that the cached value, which setDkExpirationTime keeps
     * current, is returned.
     */
    static long getDkExpirationTime(Context context) {
        if (dkExpirationTime == QosDefaults.NO_VALUE_SENTINEL) {
            dkExpirationTime = loadDkExpirationTime(context);
        }
        return dkExpirationTime;
    }

    /**
     * The online check passes seconds, not milliseconds.
     */
    static void setDkLastCheckTime(Context cont, long time) {
        try {
            PreferenceStore.putLong(cont, "DK_LAST_TIME", time);
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * A stored 0 and a failed read both come back as the minimum sentinel, so callers never see 0.
     */
    static long getDkLastCheckTime(Context cont) {
        try {
            long time = PreferenceStore.getLong(cont, "DK_LAST_TIME");
            if (time != 0) {
                return time;
            } else return QosDefaults.getMinSentinel();
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, LOG_TAG, e.getMessage(), e);
        }
        return QosDefaults.getMinSentinel();
    }

    static void setDkExpired(Context cont, boolean isExpired) {
        try {
            PreferenceStore.putString(cont, "GetDKExpired", String.valueOf(isExpired));
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * An absent flag means not expired, but an exception while reading counts as expired.
     */
    static boolean isDkExpired(Context cont) {
        try {
            String expiredString;

            if ((expiredString = PreferenceStore.getString(cont, "GetDKExpired")) != null) {
                return Boolean.valueOf(expiredString);
            }
        } catch (Exception e) {
            return true;
        }
        return false;

    }

    static void setDkDisabled(Context cont, boolean isDisabled) {
        try {
            PreferenceStore.putString(cont, "GetDKDisabled", String.valueOf(isDisabled));
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Boolean.valueOf is true only for "true" ignoring case, so an absent value reads as not
     * disabled.
     */
    static boolean isDkDisabled(Context cont) {
        return Boolean.valueOf(PreferenceStore.getString(cont, "GetDKDisabled"));
    }

    /**
     * The request object itself is the extra, so the receiver gets the key, success flag and
     * origin together.
     */
    private static void broadcastDkResult(InitRequest tutObject) {
        Intent intent = new Intent(BroadcastKeys.getDkResultAction());
        intent.putExtra(BroadcastKeys.getDkResultExtra(), tutObject);
        BroadcastDispatcher.getInstance(tutObject.getContext()).sendBroadcast(intent);
    }

    /**
     * The offline check runs first so a malformed or foreign key never reaches the network and is
     * removed from storage. The key is stored only when the online check gives a usable response.
     */
    static boolean verifyDeploymentKey(Context context, String deploymentKey, boolean isInit) {
        boolean offlineSuccess = verifyDeploymentKeyOffline(context, deploymentKey);

        if (!offlineSuccess) {
            PreferenceStore.remove(context, "DeploymentKey");
            return false;
        }


        boolean responsIsValuable = checkDeploymentKeyOnline(context, deploymentKey, isInit);

        if (!responsIsValuable) return false;

        PreferenceStore.setDeploymentKey(context, deploymentKey);
        return true;
    }

    /**
     * Runs the verification off the caller's thread on the general executor; sendDKResult decides
     * whether RegistrationTask broadcasts the result.
     */
    static void queueDkCheck(Context context, String deploymentKey, boolean sendDKResult, boolean isInit) {
        InitRequest tutObject = new InitRequest(context, deploymentKey, null, sendDKResult, null, isInit);
        try {
            FrameworkState.getGeneralExecutor().execute(new RegistrationTask(tutObject));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only on the call that queues a check. Any call that does not queue one clears
     * the guard, so a call made while a check is pending returns false and lets the following call
     * queue again.
     */
    static boolean refreshDkIfExpired(Context context) {

        long currentTime = System.currentTimeMillis();

        // Expiry is kept in seconds and scaled to milliseconds here, so a stored 1700000000 is
        // compared as 1700000000000.
        if (!dkCheckAlreadyRequested && currentTime > getDkExpirationMillis(context)) {
            if (!dkCheckAlreadyRequested) {
                dkCheckAlreadyRequested = true;
                NatManager.registerDkReceiver(context);
                // The check uses the framework's current deployment token, broadcasts its result
                // and is not treated as an init check.
                queueDkCheck(context, FrameworkState.getDeploymentToken(), true, false);
            }
            return true;
        } else {
            dkCheckAlreadyRequested = false;
            return false;
        }
    }

    static long getDkExpirationMillis(Context cont) {
        return getDkExpirationTime(cont) * 1000;
    }

    /**
     * A key has three hyphen-separated parts, apiKey-hash-salt, and is accepted only when the hash
     * equals the SHA-256 computed from apiKey, salt and this app's package name, ignoring case.
     */
    private static boolean verifyDeploymentKeyOffline(Context context, String deploymentKey) {

        try {
            if (deploymentKey != null) {
                String[] keyParts = deploymentKey.split("-");

                // For example "a-b" or "a-b-c-d" records 6851 here and then also 6757 below,
                // leaving "6851 6757" if errorCode started empty.
                if (keyParts.length != 3) {
                    recordError(getErrorCode() + String.valueOf(6851));
                } else {
                    String apiKey = keyParts[0];
                    String hash = keyParts[1];
                    String salt = keyParts[2];

                    String calculatedHash = Hashing.sha256Hash(apiKey, salt, context.getPackageName());

                    if (calculatedHash != null) {
                        boolean hashMatches = hash.toLowerCase().equals(calculatedHash.toLowerCase());
                        if (hashMatches) {
                            return true;
                        }
                    }
                }

            } else {
                // A null key returns here, so 6757 is not appended.
                recordError(getErrorCode() + String.valueOf(6951) + " DK is null");
                return false;
            }
        } catch (Exception e) {
            // Exceptions are only logged and fall through to the 6757 record and a false result.
            LogManager.log(LogLevel.WARNING.code, LOG_TAG, "Offline_DK_Check failed: " + e.getMessage(), e);
        }
        recordError(getErrorCode() + " " + String.valueOf(6757));


        return false;
    }

    /**
     * Returns true only for a signed "pass" answer or the cached shortcut. Every failure records
     * an error code, and only 4xx responses other than 400 persist the key as expired.
     */
    static boolean checkDeploymentKeyOnline(Context thisContext, String deploymentKey, boolean isMinuteThread) {
        boolean valuableResponse = false;    //Assume this is not a valuable error, until it is
        boolean isDeploymentKeyExpired = true;


        long oldTimeSec = getDkExpirationTime(thisContext);
        long newTimeSec = oldTimeSec;

        long currentTimeSeconds = System.currentTimeMillis() / 1000;

        // For example, a key equal to the cached one with expiry 1000 skips the request while the
        // current time in seconds is still 1000 or less.
        if (cachedDeploymentKey.equals(deploymentKey) && oldTimeSec >= currentTimeSeconds) {
            return true;
        }

        InputStreamReader isr;
        BufferedReader br = null;
        try {

            // The last parameter sent is the Android API level, not this SDK's own version.
            String queryString = String.format(Locale.ENGLISH, "deploymentKey=%s"
                            + "&credentialVersion=%d"
                            + "&algorithmVersion=%d"
                            + "&appVersion=%d"
                            + "&os=android"
                            + "&osVersion=%s"
                            + "&sdkVersion=%s"
                            + "&apiVersion=%d",

                    deploymentKey, 3, 1,
                    UtilityFunctions.getVersionCode(thisContext, (PackageInfo) null),
                    android.os.Build.VERSION.RELEASE,
                    DatabaseConfig.getSdkVersion(),
                    Build.VERSION.SDK_INT);

            URL url = new URL(RemoteConfiguration.getInstance(thisContext).getDeploymentCheckUrl()
                    + "?" + queryString);

            URLConnection urlConnection = url.openConnection();

            int responseCode;

            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(true);
            urlConnection.setRequestProperty("Authorization", "YOUR_AUTHORIZATION_TOKEN");
            // HttpsURLConnection extends HttpURLConnection, so both branches issue the same GET;
            // any other connection type would throw ClassCastException, which the generic catch
            // handles.
            if (urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) urlConnection).setRequestMethod("GET");
                responseCode = ((HttpsURLConnection) urlConnection).getResponseCode();
            } else {
                ((HttpURLConnection) urlConnection).setRequestMethod("GET");
                responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
            }


            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Server clock in seconds, taken from the Date header; it is 0 when that header is
                // absent.
                Long serverTime = urlConnection.getDate() / 1000;

                boolean isDeltaAcceptable = false;

                // The header carries the new expiry in encoded form; without it isDeltaAcceptable
                // stays false and the response takes the 5197 path.
                String timeString = urlConnection.getHeaderField("uTimeSecondsSalt");

                if (timeString != null) {
                    // A value that does not parse throws NumberFormatException, which only the
                    // generic catch below handles and which records no code.
                    newTimeSec = Long.parseLong(StringDecoder.decode(timeString));
                    currentTimeSeconds = System.currentTimeMillis() / 1000;

                    isDeploymentKeyExpired = newTimeSec < currentTimeSeconds;
                    // The device clock must be within the configured tolerance of the server
                    // clock: with tolerance 60, a device at 1000 and a server at 990 differ by 10
                    // and are accepted.
                    isDeltaAcceptable = Math.abs(currentTimeSeconds - serverTime) < FrameworkState.getConfig().timeTolerance;
                }

                // The body is read only when the clocks agree and the new expiry is not in the
                // past.
                if (isDeltaAcceptable) {
                    if (!isDeploymentKeyExpired) {


                        InputStream is = urlConnection.getInputStream();


                        isr = new InputStreamReader(is, "UTF-8");

                        br = new BufferedReader(isr);


                        final JSONObject jsonResponse;
                        String inputLine;
                        StringBuilder builder = new StringBuilder();

                        while ((inputLine = br.readLine()) != null) {
                            builder.append(inputLine);
                        }

                        String response = builder.toString();


                        String signatureHeader = urlConnection.getHeaderField("Signature");

                        // The signature covers the body, the key and the raw time header, so a
                        // changed expiry or body fails here with 9518.
                        if (CertificateVerifier.verifyResponse(response, deploymentKey, timeString, signatureHeader)) {
                            if (response.contains("pass")) {

                                String sdkIdList;
                                try {
                                    jsonResponse = new JSONObject(response);

                                    // A missing key or a value that is not an array throws, and
                                    // the catch falls back to the stored initialization id list.
                                    JSONArray jsonArray = (JSONArray) jsonResponse.get("prioritizedSdkIds");

                                    sdkIdList = jsonArray.toString();
                                    // Strips only the outer brackets and keeps the quotes:
                                    // ["x","y"] becomes "x","y".
                                    sdkIdList = sdkIdList.substring(1, sdkIdList.length() - 1);
                                } catch (Exception e) {
                                    sdkIdList = PreferenceStore.getString(thisContext, "InitializationSDKIdList");
                                }

                                PreferenceStore.putString(thisContext, "PrioritySDKIdList", sdkIdList);

                                PreferenceStore.refreshSdkIds(thisContext);
                                PreferenceStore.setLastDkFailureTime(thisContext, "");

                                // Caching the key here enables the shortcut at the top of this
                                // method until newTimeSec passes.
                                cachedDeploymentKey = deploymentKey;
                                errorCode = "";

                                valuableResponse = true;
                                isDeploymentKeyExpired = false;
                                // The expiry, the expired flag and the last check time are all
                                // written in seconds.
                                setDkExpirationTime(thisContext, newTimeSec);
                                setDkExpired(thisContext, isDeploymentKeyExpired);
                                setDkLastCheckTime(thisContext, currentTimeSeconds);

                            } else {
                                recordError(getErrorCode() + String.valueOf(9508));
                            }
                        } else {
                            LogManager.log(LogLevel.INFO.code, LOG_TAG, "DK check signature mismatch", null);
                            recordError(getErrorCode() + String.valueOf(9518));
                        }
                    } else {
                        LogManager.log(LogLevel.INFO.code, LOG_TAG, "Deployment Key Check Timestamp Expired", null);

                        recordError(getErrorCode() + String.valueOf(4896));
                    }

                } else {

                    // The delta error is recorded on every attempt, but the tolerance failure flag
                    // is set only when the retry count equals the number of retry delays.
                    recordError(getErrorCode() + String.valueOf(5197));

                    if (TokenCheckRetry.getDkRetryAttempts(FrameworkState.getAppContext()) == TokenCheckRetry.getRetryDelays().length) {
                        LogManager.log(LogLevel.INFO.code, LOG_TAG, "Deployment Key Check Delta Timestamp Error", null);
                        setTimeToleranceFailure(thisContext, true);
                    }
                }

            }

            // This second chain runs for every response code, including 200. 403, 400 and other
            // codes from 401 to 499 leave the key marked expired, so a 200, 5xx or any other code
            // never persists expiry.
            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                LogManager.log(LogLevel.INFO.code, LOG_TAG, "DK Check Server Error 403", null);
                recordError(getErrorCode() + String.valueOf(5112));
            } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                LogManager.log(LogLevel.INFO.code, LOG_TAG, "DK Check Error - incorrect param", null);
                recordError(getErrorCode() + String.valueOf(5113));
            } else if (responseCode > 400 && responseCode < 500) {
                LogManager.log(LogLevel.INFO.code, LOG_TAG, "DK Check Error - server error", null);
                recordError(getErrorCode() + String.valueOf(5114));
            } else {
                // Only client errors keep the key marked as expired
                isDeploymentKeyExpired = false;
            }


        } catch (MalformedURLException e) {
            // A request that fails before any response never marks the key expired, so network
            // trouble does not revoke a key.
            isDeploymentKeyExpired = false;
            LogManager.log(LogLevel.WARNING.code, LOG_TAG, "Deployment Key Check Error: " + e.getMessage(), e);
            recordError(getErrorCode() + String.valueOf(5636));
        } catch (UnknownHostException e) {
            isDeploymentKeyExpired = false;
            LogManager.log(LogLevel.INFO.code, LOG_TAG, "Deployment Key Check Error: " + e.getMessage(), e);
            recordError(getErrorCode() + String.valueOf(5651));
        } catch (IOException e) {
            isDeploymentKeyExpired = false;
            LogManager.log(LogLevel.INFO.code, LOG_TAG, "Deployment Key Check Unknown Server Error: " + e.getMessage(), e);
            recordError(getErrorCode() + String.valueOf(5668));
        } catch (TUException e) {
            isDeploymentKeyExpired = false;
            LogManager.log(LogLevel.WARNING.code, LOG_TAG, "Deployment Key Check Error: " + e.getMessage(), e);
            recordError(getErrorCode() + String.valueOf(5686));

        } catch (Exception e) {
            isDeploymentKeyExpired = false;
            LogManager.log(LogLevel.ERROR.code, LOG_TAG, "Exception in DK Check: " + e.getMessage(), e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, LOG_TAG, "DK Check Error while closing BR: " + e.getMessage(), e);
            }

        }

        // Persists the expired flag and, if more than one SDK id is stored, records the failure
        // time in milliseconds and empties the list before refreshing.
        if (isDeploymentKeyExpired) {

            setDkExpired(thisContext, isDeploymentKeyExpired);

            if (PreferenceStore.getSdkIdList(thisContext).size() > 1) {
                PreferenceStore.setLastDkFailureTime(thisContext, String.valueOf(System.currentTimeMillis()));
                PreferenceStore.setSdkIdList(thisContext, new ArrayList<>());
                PreferenceStore.refreshSdkIds(thisContext);
            }
        }

        return valuableResponse;
    }

    /**
     * Sends a registration request and always broadcasts the outcome, with success false when the
     * sentinel comes back; broadcastRegistrationResult does not consult the request's broadcast
     * flag.
     */
    private static void registerKey(final Context context, String apiKey, String referrer) {
        InitRequest object = new InitRequest(context, null, apiKey, false, referrer, true);
        try {
            String dkValue = requestDeploymentKey(context, object.getApiKey(), object.getReferrer());

            // requestDeploymentKey returns this sentinel text for every failure, so a plain string
            // comparison marks the result.
            if (dkValue.equals(QosDefaults.getMinSentinelText())) {  //Unsuccessful
                object.setSuccess(false);
            } else {
                object.setSuccess(true);
                object.setDeploymentKey(dkValue);
            }

            broadcastRegistrationResult(object);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns the deployment key from a response header on success, or the minimum sentinel text
     * for any failure, recording an error code for each failure.
     */
    static String requestDeploymentKey(Context cont, String apiKey, String referrer) {
        String output = "";
        boolean success = false;

        HttpURLConnection conn = null;

        OutputStream os = null;
        BufferedWriter writer = null;
        try {



            // The registration URL from remote configuration gets the OS and SDK parameters as its
            // query string; the body carries the key.
            String queryString = String.format(Locale.ENGLISH, "%s?"
                            + "os=android"
                            + "&osVersion=%s"
                            + "&sdkVersion=%s"
                            + "&apiVersion=%d",
                    RemoteConfiguration.getInstance(cont).getRegistrationUrl(),
                    android.os.Build.VERSION.RELEASE,
                    DatabaseConfig.getSdkVersion(),
                    Build.VERSION.SDK_INT);

            URL url = new URL(queryString);

            // An https URL opens an HttpsURLConnection; any other scheme is cast to
            // HttpURLConnection.
            if (url.getProtocol().toLowerCase().equals("https")) {

                conn = (HttpsURLConnection) url.openConnection();

            } else {

                conn = (HttpURLConnection) url.openConnection();

            }
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Connect and read each time out after 10 seconds, which surfaces as an IOException
            // and records 1868.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Authorization", "YOUR_AUTHORIZATION_TOKEN");

            conn.setRequestMethod("POST");


            String body;
            // With apiKey "k" and no referrer, the body starts "registrationKey=k&appVersion="
            // before the version fields are appended.
            if (referrer != null) {
                String packageName = cont.getPackageName();

                body = String.format(Locale.ENGLISH, "apiKey=%s&packageName=%s&referrer=%s", apiKey, packageName, referrer);

            } else {
                body = String.format(Locale.ENGLISH, "registrationKey=%s", apiKey);
            }

            body = String.format(Locale.ENGLISH, "%s&appVersion=%d&os=android&osVersion=%s&sdkVersion=%s", body, UtilityFunctions.getVersionCode(cont, (PackageInfo) null), android.os.Build.VERSION.RELEASE, DatabaseConfig.getSdkVersion());

            os = conn.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(body);
            writer.close();
            os.close();


            conn.connect();


            int responseCode = conn.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {

                // A missing header leaves output null, so matches throws NullPointerException and
                // the generic catch records 1869.
                output = conn.getHeaderField(StringDecoder.decode("VFVURUxBLURFUExPWU1FTlRLRVk="));

                // Requires the same three hyphen-separated parts that verifyDeploymentKeyOffline
                // splits, for example "ab-12-cd"; each part may also be empty.
                if (output.matches("[0-9a-zA-Z]*-[0-9a-zA-Z]*-[0-9a-zA-Z]*")) {
                    errorCode = "";
                    success = true;
                } else {
                    recordError(getErrorCode() + String.valueOf(1808));
                }
                conn.getInputStream().close();

            } else if (responseCode == HttpsURLConnection.HTTP_FORBIDDEN) {
                recordError(getErrorCode() + String.valueOf(5103));
                // Closing the error or input stream releases the response before the connection is
                // disconnected in finally.
                conn.getErrorStream().close();
            } else {
                LogManager.log(LogLevel.WARNING.code, LOG_TAG, "Registration Error Unknown server error:" + responseCode, null);
                recordError(getErrorCode() + String.valueOf(5177));
                conn.getErrorStream().close();
            }
        } catch (MalformedURLException exception) {
            LogManager.log(LogLevel.DEBUG.code, LOG_TAG, "Registration Error: " + exception.getMessage(), exception);
            recordError(getErrorCode() + String.valueOf(1836));
        } catch (UnknownHostException exception) {
            LogManager.log(LogLevel.DEBUG.code, LOG_TAG, "Registration Error: " + exception.getMessage(), exception);
            recordError(getErrorCode() + String.valueOf(1851));
        } catch (IOException iOexception) {
            LogManager.log(LogLevel.DEBUG.code, LOG_TAG, "Registration Error: " + iOexception.getMessage(), iOexception);
            recordError(getErrorCode() + String.valueOf(1868));
        } catch (Exception exception) {
            LogManager.log(LogLevel.DEBUG.code, LOG_TAG, "Registration Error: " + exception.getMessage(), exception);
            recordError(getErrorCode() + String.valueOf(1869));
        } finally {

            try {
                // Disconnect and the two closes are each guarded separately, so a failure in one
                // does not skip the others.
                if (conn != null) conn.disconnect();
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, LOG_TAG, e.getMessage(), e);
            }

            try {
                if (os != null) os.close();
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, LOG_TAG, e.getMessage(), e);
            }

            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, LOG_TAG, "Error while retrieving DK: " + e.getMessage(), e);
            }

        }


        // A header that fails the pattern is replaced by the sentinel here, even though output was
        // already set.
        if (!success) output = QosDefaults.getMinSentinelText();

        return output;
    }

    /**
     * The registration result is sent as an intent extra through the BroadcastDispatcher instance
     * for the request's context.
     */
    private static void broadcastRegistrationResult(InitRequest tutObject) {
        Intent intent = new Intent(BroadcastKeys.getRegistrationAction());
        intent.putExtra(BroadcastKeys.getRegistrationExtra(), tutObject);
        BroadcastDispatcher.getInstance(tutObject.getContext()).sendBroadcast(intent);
    }

    private static String getErrorCode() {
        return errorCode;
    }

    /**
     * Each code is logged, but errorCode is replaced only while its current length is 41 or less.
     * The check uses the old length, so a 40-character code can grow to 45 with " 6757" and then
     * stays fixed until cleared.
     */
    private static void recordError(String code) {
        LogManager.log(LogLevel.WARNING.code, LOG_TAG, "Token check failed with errorCode " + code, null);
        if (errorCode.length() <= maxErrorCodeLength) {
            errorCode = code;
        }
    }

    /**
     * Resets the accumulated code so that later failures start a new string.
     */
    static void clearErrorCode() {
        errorCode = "";
    }

    /**
     * Set by the online check after the last retry still finds the clocks too far apart.
     */
    static void setTimeToleranceFailure(Context cont, boolean isFailed) {
        try {
            PreferenceStore.putString(cont, "TimeToleranceFailure", String.valueOf(isFailed));
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * An absent flag or a failed read both count as no tolerance failure.
     */
    static boolean isTimeToleranceFailed(Context cont) {
        try {
            String isFailed;
            if ((isFailed = PreferenceStore.getString(cont, "TimeToleranceFailure")) != null) {
                return Boolean.valueOf(isFailed);
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, LOG_TAG, e.getMessage(), e);
        }
        return false;
    }


    /**
     * Runs one queued check: it verifies the request's key, stores the outcome on the request and
     * broadcasts the request only when asked.
     */
    static class RegistrationTask implements Runnable {
        private InitRequest request;

        RegistrationTask(InitRequest tutObject) {
            this.request = tutObject;
        }

        @Override
        public void run() {
            // The request's init flag is passed along, but the online check ignores it.
            boolean success = TokenChecker.verifyDeploymentKey(this.request.getContext(), request.getDeploymentKey(), request.isFromInit());
            this.request.setSuccess(success);


            try {
                // Exceptions from broadcasting are printed only; the success flag has already been
                // set on the request.
                if (request.shouldBroadcast()) {
                    TokenChecker.broadcastDkResult(this.request);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
