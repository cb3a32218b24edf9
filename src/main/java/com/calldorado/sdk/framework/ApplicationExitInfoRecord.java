/*
 * Wraps one Android ApplicationExitInfo record (API 30 and up) in an object whose fields start at
 * defaults from QosDefaults and are overwritten by the constructor where the system supplies
 * usable values. The constructor reads the trace stream into a single string. hasTrace and
 * isTraceFromService inspect that string. toString emits the fields as JSON, with importance and
 * reason codes turned into names. The static loadAnrTimestamps and saveAnrTimestamps pair store a
 * list of ANR timestamps as one comma-separated string under a fixed key in a private
 * SharedPreferences file.
 */
package com.calldorado.sdk.framework;

import android.annotation.SuppressLint;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(30)
class ApplicationExitInfoRecord {

    static final String TAG = "TUApplicationExitInfo";
    /**
     * Names returned by getReasonName for reason codes 0 through 13.
     */
    static final String reasonUnknown = "REASON_UNKNOWN";
    static final String reasonExitSelf = "REASON_EXIT_SELF";
    static final String reasonSignaled = "REASON_SIGNALED";
    static final String reasonLowMemory = "REASON_LOW_MEMORY";
    static final String reasonCrash = "REASON_CRASH";
    static final String reasonCrashNative = "REASON_CRASH_NATIVE";
    static final String reasonAnr = "REASON_ANR";
    static final String reasonInitializationFailure = "REASON_INITIALIZATION_FAILURE";
    static final String reasonPermissionChange = "REASON_PERMISSION_CHANGE";
    static final String reasonExcessiveResourceUsage = "REASON_EXCESSIVE_RESOURCE_USAGE";
    static final String reasonUserRequested = "REASON_USER_REQUESTED";
    static final String reasonUserStopped = "REASON_USER_STOPPED";
    static final String reasonDependencyDied = "REASON_DEPENDENCY_DIED";
    static final String reasonOther = "REASON_OTHER";

    /**
     * The preferences file shared by loadAnrTimestamps and saveAnrTimestamps; getPrefsName exposes
     * it so other code can open the same file.
     */
    private static final String prefsName = "TUApplicationExitInfoV2";
    private static final String anrTimestampsPrefKey = "ANR_TIMESTAMPS_PREF_KEY";

    /**
     * These defaults stay in place wherever the constructor skips a value. hasTrace depends on
     * trace still holding the getHalfMinSentinelText value when no stream was read.
     */
    @NonNull private String description = QosDefaults.getHalfMinSentinelText();
    private int importance = QosDefaults.getHalfMinSentinel();
    private int packageUid = QosDefaults.getHalfMinSentinel();
    @NonNull private String processName = QosDefaults.getHalfMinSentinelText();
    private long pss = QosDefaults.getHalfMinSentinel();
    private int reason = QosDefaults.getHalfMinSentinel();
    private long timestamp = QosDefaults.getHalfMinSentinel();
    @NonNull private String trace = QosDefaults.getHalfMinSentinelText();

    static String getPrefsName() {
        return prefsName;
    }

    @SuppressLint("WrongConstant")
    ApplicationExitInfoRecord(@NonNull ApplicationExitInfo aei) {
        // The field is @NonNull, so a null description leaves the default text in place.
        if(aei.getDescription() != null) {
            description = aei.getDescription();
        }
        importance = aei.getImportance();
        packageUid = aei.getPackageUid();
        processName = aei.getProcessName();
        // A pss of zero or less keeps the default instead of storing the system value.
        if(aei.getPss() > 0) {
            pss = aei.getPss();
        }
        reason = aei.getReason();
        timestamp = aei.getTimestamp();

        // Try-with-resources closes the stream. Lines are joined with no separator, so "a\nb"
        // becomes "ab". A null stream leaves trace at its default.
        try (InputStream inputStream = aei.getTraceInputStream()) {
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder out = new StringBuilder();
                String line = reader.readLine();
                while (line != null) {
                    out.append(line);
                    line = reader.readLine();
                }
                trace = out.toString();
            }
        } catch (IOException e) {
            // A read failure stores a different default text than "no stream", but hasTrace
            // returns false for both.
            trace = QosDefaults.getMinSentinelText();
            LogManager.log(LogLevel.WARNING.code, TAG, "IOException reading trace stream: " + e.getMessage(), e);
        }
    }

    /**
     * Returns an empty list when nothing is stored, because the default "" yields no tokens. Any
     * exception, such as a malformed token, stops parsing but keeps what was already parsed, so
     * "10,x,30" returns [10].
     */
    static ArrayList<Long> loadAnrTimestamps(@NonNull Context c) {
        ArrayList<Long> anrTimestampsArrayList = new ArrayList<>();
        try {
            SharedPreferences sharedPreferences = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            String anrTimestamps = sharedPreferences.getString(anrTimestampsPrefKey, "");

            StringTokenizer timestampTokenizer = new StringTokenizer(anrTimestamps, ",");
            while(timestampTokenizer.hasMoreTokens()) {
                anrTimestampsArrayList.add(Long.parseLong(timestampTokenizer.nextToken()));
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Exception reading ANR prefs: " + e.getMessage(), e);
        }
        return anrTimestampsArrayList;
    }

    /**
     * Writes the list as "1,2,3", the format loadAnrTimestamps parses. An empty list writes "",
     * which reads back as an empty list. apply() commits asynchronously, and failures are only
     * logged.
     */
    static void saveAnrTimestamps(@NonNull Context c, @NonNull ArrayList<Long> arrayList) {
        try {
            SharedPreferences sharedPreferences = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

            StringBuilder sb = new StringBuilder();
            String separator = "";
            for(Long l : arrayList) {
                sb.append(separator).append(l);
                separator = ",";
            }
            sharedPreferences.edit().putString(anrTimestampsPrefKey, sb.toString()).apply();
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Exception writing ANR prefs: " + e.getMessage(), e);
        }
    }

    /**
     * If a put throws, the JSON still holds the keys added before the failure.
     */
    @NonNull @Override public String toString() {
        JSONObject json = new JSONObject();
        String key = "description";
        try {
            json.put(key, description);
            json.put("importance", getImportanceName());
            json.put("packageUid", packageUid);
            json.put("processName", processName);
            json.put("pss", pss);
            json.put("reason", getReasonName());
            json.put("timestamp", timestamp);
            json.put("trace", trace);
        } catch (JSONException e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Failed to serialize: " + e.getMessage(), e);
        }
        return json.toString();
    }

    long getTimestamp() { return timestamp; }

    /**
     * Several raw values share a name: 130 and 230 both give PERCEPTIBLE, and 150 and 325 both
     * give TOP_SLEEPING. Any other value falls back to its decimal text, for example 170 gives
     * "170".
     */
    String getImportanceName() {
        switch(importance) {
            case 100: return "IMPORTANCE_FOREGROUND";
            case 125: return "IMPORTANCE_FOREGROUND_SERVICE";
            case 130: return "IMPORTANCE_PERCEPTIBLE";
            case 230: return "IMPORTANCE_PERCEPTIBLE";
            case 150: return "IMPORTANCE_TOP_SLEEPING";
            case 325: return "IMPORTANCE_TOP_SLEEPING";
            case 200: return "IMPORTANCE_VISIBLE";
            case 300: return "IMPORTANCE_SERVICE";
            case 350: return "IMPORTANCE_CANT_SAVE_STATE";
            case 400: return "IMPORTANCE_CACHED";
            case 500: return "IMPORTANCE_EMPTY";
            case 1000: return "IMPORTANCE_GONE";
        }

        return String.valueOf(importance);
    }

    /**
     * Codes 0 through 13 map to the constants above. Anything else returns its number as text, for
     * example 14 gives "14".
     */
    String getReasonName() {
        switch(reason) {
            case 0: return reasonUnknown;
            case 1: return reasonExitSelf;
            case 2: return reasonSignaled;
            case 3: return reasonLowMemory;
            case 4: return reasonCrash;
            case 5: return reasonCrashNative;
            case 6: return reasonAnr;
            case 7: return reasonInitializationFailure;
            case 8: return reasonPermissionChange;
            case 9: return reasonExcessiveResourceUsage;
            case 10: return reasonUserRequested;
            case 11: return reasonUserStopped;
            case 12: return reasonDependencyDied;
            case 13: return reasonOther;
        }

        return String.valueOf(reason);
    }

    /**
     * Returns true only when the constructor actually read a stream, meaning trace differs from
     * both default texts.
     */
    boolean hasTrace() {
        return !(trace.equals(QosDefaults.getHalfMinSentinelText())) && !(trace.equals(QosDefaults.getMinSentinelText()));
    }

    /**
     * Cuts AnaSDKService's fully qualified name at the first '.' found from index 4. With the name
     * "com.calldorado.sdk.framework.AnaSDKService" that dot sits at index 14, giving
     * "com.calldorado", and the method then checks whether the trace contains that prefix. If no
     * dot exists, indexOf returns -1, substring throws, and the method returns false.
     */
    boolean isTraceFromService() {
        String serviceName = "";
        try {
            String fullyQualifiedName = AnaSDKService.class.getName();
            serviceName = fullyQualifiedName;
            String packagePrefix = fullyQualifiedName.substring(0, fullyQualifiedName.indexOf('.', 4));
            return trace.contains(packagePrefix);
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, TAG, "Programming error - wrong service class name: " + serviceName + " Exception: " + e.getMessage(), e);
            return false;
        }
    }

    @NonNull String getTrace() {
        return trace;
    }
}
