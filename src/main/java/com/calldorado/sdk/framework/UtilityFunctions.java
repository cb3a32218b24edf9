package com.calldorado.sdk.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

/**
 * Static helpers for files, archives, permissions and device data. The permission results and the
 * export hash are cached in static fields for the whole process.
 */
class UtilityFunctions {
    private static final String TAG = "TUUtilityFunctions";
    private static final long MIN_VALID_TIME = 1485823139000L;
    private static final long MAX_VALID_TIME = 7260712739000L;
    static final String TEMP_ZIP_NAME = "TEMPZIP.zip";
    private static int targetSdkVersion = QosDefaults.getMinSentinel();

    private static int fallbackInt = QosDefaults.getMinSentinel();
    private static String exportHash = null;
    private static boolean locationPermission = false;
    private static boolean backgroundLocationPermission = false;
    private static boolean storagePermission = false;
    private static boolean phoneStatePermission = false;
    private static boolean wifiStatePermission = false;
    private static Boolean cachedFlag = null;
    private static boolean networkStatePermission = false;
    /**
     * Written as a side effect of getPhoneStateFlags.
     */
    static boolean hasFineLocation = false;
    /**
     * Guards archiveDatabase so only one archive is built at a time.
     */
    private static final Object dbLock = new Object();


    /**
     * Zips a subfolder
     *
     * @param inputFolder  File object that should be archived
     * @param zipOutputName File object for the output of the function
     * @throws IOException if an error occurred
     */
    protected static void zipDirectory(File inputFolder, File zipOutputName) throws IOException {
        ZipOutputStream zipFile = null;
        try {
            zipFile = new ZipOutputStream(new FileOutputStream(zipOutputName));
            addFilesToZip(inputFolder, inputFolder, zipFile, zipOutputName);
        } catch (Exception e) {
            ArchivingLogger.logException(e);
            // The exception is rethrown after logging. The finally block closes the stream, which
            // writes out the archive's end.
            throw e;
        } finally {
            UtilityFunctions.closeQuietly(zipFile);
        }
    }

    /**
     * Add file from an inputFolder to an instance of ZipOutputStream
     *
     * @param folderToAdd File object that should be archived
     * @param relativeTo  File that is used as a "base path" in order to shorten folder structure
     * @param out         zipStream used to archive
     * @param excludeFile An instance of file that should be excluded from archive
     */
    private static void addFilesToZip(File folderToAdd, File relativeTo, ZipOutputStream out,
                                      File excludeFile) throws IOException {

        byte[] data = new byte[BufferConstants.BUFFER_SIZE];
        FileInputStream fi = null;

        try {
            File[] files = folderToAdd.listFiles();

            if (files == null) {
                LogManager.log(LogLevel.INFO.code, TAG, "There is no file to archive", null);
                return;
            }

            for (File file : files) {
                // The output archive may lie inside the folder being zipped, so it is skipped by
                // absolute path.
                if (file.getAbsolutePath().equals(excludeFile.getAbsolutePath())) {
                    LogManager.log(LogLevel.INFO.code, TAG, "Excluding files", null);
                    continue;
                }

                if (file.isDirectory()) {
                    addFilesToZip(file, relativeTo, out, excludeFile);
                } else {
                    fi = new FileInputStream(file);
                    // Entry names are relative to relativeTo. With relativeTo "/a/b", the file
                    // "/a/b/c/d.txt" is stored as "c/d.txt".
                    String relPath = file.getPath().substring(relativeTo.getPath().length() + 1);
                    out.putNextEntry(new ZipEntry(relPath));
                    int byteCount;
                    while (-1 != (byteCount = fi.read(data))) {
                        out.write(data, 0, byteCount);
                    }
                    closeQuietly(fi);
                }

            }
        } catch (Exception e) {
            LogManager.log(LogLevel.INFO.code, TAG, e.getMessage(), e);
            throw e;
        } finally {
            closeQuietly(fi);
        }
    }


    /**
     * This function reconstructs a zip archive by copying all the files from the original archive except
     * for our Database and older exported databases. After that it adds the new instance
     * of the database and then deletes the file that contains the old instance of the archive.
     *
     * @param sourceZipFile Source zip file. File that should be rewritten
     * @param dbFile        File of the database that should be added into the archive
     * @throws Exception if something went wrong
     */
    protected static void rewriteZipWithDb(File sourceZipFile, File dbFile,
                                           long lastSuccessfulExportSeconds)
            throws Exception {

        ZipOutputStream zos = null;
        ZipInputStream zis = null;
        FileInputStream fi = null;

        // The current archive is first moved to "<name>.tuttmp" and read back from there, while a
        // new archive is written under the original name. A leftover temp file from an earlier run
        // is removed first, or the rename would fail.
        File oldZipFile = new File(sourceZipFile.getAbsolutePath() + ".tuttmp");

        try {
            if (oldZipFile.exists() && !oldZipFile.delete()) {
                LogManager.log(LogLevel.WARNING.code, TAG, "File " + oldZipFile.getAbsoluteFile()
                        + " could not be deleted", null);
            }

            // Rename sourceZipFile name to oldZipFile
            if (!sourceZipFile.renameTo(oldZipFile)) {
                LogManager.log(LogLevel.WARNING.code, TAG, "Could not rename the file "
                        + sourceZipFile.getAbsolutePath() + " to " + oldZipFile.getAbsolutePath(),
                        null);
                throw new TUException("Could not rename the file " + sourceZipFile.getAbsolutePath() + " to " +
                        oldZipFile.getAbsolutePath() + ", zipFile exist:" + sourceZipFile.exists() + " temp exist:" + oldZipFile.exists());
            }

            byte[] buffer = new byte[BufferConstants.BUFFER_SIZE];

            zis = new ZipInputStream(new FileInputStream(oldZipFile));
            zos = new ZipOutputStream(new FileOutputStream(sourceZipFile));

            ZipEntry currentEntry;
            ZipEntry entry = zis.getNextEntry();
            String currentEntryName;
            boolean keepEntry;
            while (entry != null) {
                currentEntry = entry;
                currentEntryName = currentEntry.getName();

                // Every entry whose name differs from the new database file starts as kept, so an
                // older copy with the same name is always dropped and replaced by the fresh one.
                keepEntry = !dbFile.getName().equals(currentEntryName);
                if (keepEntry && currentEntryName.contains("TNData_")) {
                    try {
                        // The export time is read back from the entry name. For
                        // "TNData_1700.sqlite" the text between "TNData_" (7 characters) and
                        // ".sqlite" is "1700". A name that does not parse leaves the entry in the
                        // archive.
                        long dbFileTimestampInSeconds = Long.parseLong
                                (currentEntryName.substring(
                                        currentEntryName.lastIndexOf("TNData_") + 7
                                        , currentEntryName.lastIndexOf(".sqlite")));

                        // Copies exported before the last successful export are dropped. Copies
                        // from that second onward stay in the archive.
                        if (dbFileTimestampInSeconds < lastSuccessfulExportSeconds) {
                            keepEntry = false;
                            LogManager.log(LogLevel.DEBUG.code, TAG, "Duplicate DB file detected in archive.", null);
                        }
                    } catch (Exception e) {
                        LogManager.log(LogLevel.DEBUG.code, TAG, "Exception during attempt to skip possible duplicate DB file.", e);
                    }
                }
                // Entries with a compressed size of exactly 0 are not copied. ZipEntry reports -1
                // when the size is unknown while streaming, so such entries are still copied.
                if (currentEntry.getCompressedSize() != 0 && keepEntry) {
                    zos.putNextEntry(new ZipEntry(currentEntryName));
                    int wentToEnd;

                    while ((wentToEnd = zis.read(buffer)) > 0) {
                        zos.write(buffer, 0, wentToEnd);
                    }
                    zos.closeEntry();
                }
                // get the next entry; a failure ends the copy
                try {
                    entry = zis.getNextEntry();
                } catch (Exception ignored) {
                    entry = null;
                }
            }

            // The new database is appended even when reading the old entries stopped early on an
            // error.
            LogManager.log(LogLevel.INFO.code, TAG, "Adding file " +
                    dbFile.getAbsoluteFile() + " into zip: " + sourceZipFile
                    .getAbsolutePath(), null);

            int byteCount;
            fi = new FileInputStream(dbFile);

            // copy the new database
            zos.putNextEntry(new ZipEntry(dbFile.getName()));
            while ((byteCount = fi.read(buffer)) > 0) {
                zos.write(buffer, 0, byteCount);
            }
            zos.closeEntry();

            // These streams are closed before the delete below. The output archive is only
            // complete once its stream is closed, and the temporary copy must no longer be open.
            // The finally block closes them a second time, which closeQuietly tolerates.
            closeQuietly(fi);
            closeQuietly(zis);
            closeQuietly(zos);

            if (!oldZipFile.delete()) {
                LogManager.log(LogLevel.WARNING.code, TAG, "File " +
                        oldZipFile.getAbsoluteFile() + " could not be deleted", null);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            closeQuietly(fi);
            closeQuietly(zis);
            closeQuietly(zos);
        }
    }

    /**
     * Closes the stream carefully.
     *
     * @param stream Any stream object
     */
    static void closeQuietly(Object stream) {
        try {
            if (stream != null) {
                // Only the four stream types are closed. Any other object is ignored, and close
                // errors are only logged.
                if (stream instanceof InputStream) {
                    ((InputStream) stream).close();
                } else if (stream instanceof OutputStream) {
                    ((OutputStream) stream).close();
                } else if (stream instanceof Writer) {
                    ((Writer) stream).close();
                } else if (stream instanceof Reader) {
                    ((Reader) stream).close();
                }
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Error closing stream.", e);
        }
    }

    /**
     * Compress files into one zip file.
     *
     * @param files        Files that should be added zipped
     * @param targetZipFileName Filename for the zip file to be created
     * @return name of the created zip file, or "Failed"
     */
    protected static String zipFiles(String[] files, String targetZipFileName, Context cont) {

        int buffer = 2048;
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        FileInputStream fi = null;

        try {
            out = new ZipOutputStream(new BufferedOutputStream(cont.openFileOutput(targetZipFileName, Context.MODE_PRIVATE)));
            byte[] data = new byte[buffer];

            for (String f : files) {
                fi = new FileInputStream(f);
                origin = new BufferedInputStream(fi, buffer);
                // Entries use the file name after the last '/'. Two inputs with the same name make
                // putNextEntry throw, and the whole call returns "Failed".
                ZipEntry entry = new ZipEntry(f.substring(f.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, buffer)) != -1) {
                    out.write(data, 0, count);
                }
                closeQuietly(fi);
                closeQuietly(origin);
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Zip failed: " + e.getMessage(), e);
            // Callers must compare against this literal. No exception leaves this method.
            return "Failed";
        } finally {
            closeQuietly(out);
            closeQuietly(origin);
            closeQuietly(fi);
        }
        return targetZipFileName;
    }


    static File createPayloadZip(String requestData, String filePath, Context context) {
        File file = new File(context.getFilesDir(), filePath);

        ZipOutputStream outputStream = null;
        try {
            if (file.exists()) {
                if (!file.delete()) {
                    return null;
                }
            }
            if (!file.createNewFile()) {
                return null;
            }

            outputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            // The single entry is named after the current time in seconds. Any failure, or a
            // result of 0 bytes, returns null, and an empty file is removed.
            ZipEntry zipEntry = new ZipEntry("payload_" + System.currentTimeMillis() / 1000);
            outputStream.putNextEntry(zipEntry);
            outputStream.write(requestData.getBytes("UTF-8"));
            outputStream.closeEntry();
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Zipping payload failed: " + e.getMessage(), e);
            return null;
        } finally {
            closeQuietly(outputStream);
        }

        if (file.length() > 0) {
            return file;
        } else {
            if (file.exists()) {
                file.delete();
            }
            return null;
        }
    }


    /**
     * copy src file to dst
     *
     * @param src The source file
     * @param dst The target file
     * @return true if all is well, false otherwise
     */
    protected static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {

            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            byte[] buf = new byte[BufferConstants.BUFFER_SIZE];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Error while copying file(" + src.getAbsolutePath()
                    + ") to" + dst.getAbsolutePath(), e);
            return false;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    /**
     * List all the files with a certain extension string
     *
     * @param directory       directory on root level of phone where the search starts
     * @param extensionString extension string
     * @return ArrayList containing all matching File objects
     */
    protected static ArrayList<File> listFilesWithExtension(File directory, String extensionString) {
        ArrayList<File> output = new ArrayList<File>();

        if (directory.isDirectory() == false) {
            return output;
        }

        File[] list = directory.listFiles();

        if (list == null) {
            return output;
        }

        for (File file : list) {
            // Only the top level is searched. The match is case-sensitive and needs a leading dot.
            if (file.getName().endsWith("." + extensionString)) {
                output.add(file);
            }
        }
        return output;
    }

    protected static int getAppUid(Context cont) {
        try {
            PackageManager pm = null;
            String pkgName = null;
            ApplicationInfo pktInfo = null;
            if (cont != null) {
                pm = cont.getPackageManager();
                pkgName = cont.getPackageName();
                pktInfo = pm.getApplicationInfo(pkgName, 0);
            }
            // Returns 0 when the context is null or the lookup fails.
            return pktInfo != null ? pktInfo.uid : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sets a permit-network thread policy for this thread to avoid StrictMode violation warnings
     *
     * @return old thread policy, store it for resetting
     */
    static ThreadPolicy permitNetworkThreadPolicy() {
        // Returns the policy in force before the change. Callers must pass it to
        // restoreThreadPolicy. Returns null on API 9 and below.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            ThreadPolicy oldThreadPolicy = StrictMode.getThreadPolicy();
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork()
                    .penaltyLog().build());
            return oldThreadPolicy;
        }
        return null;
    }

    /**
     * restores a saved policy
     *
     * @param oldThreadPolicy old policy to restore
     */
    static void restoreThreadPolicy(ThreadPolicy oldThreadPolicy) {
        if (oldThreadPolicy != null && android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }
    }


    static int getVersionCode(Context context, PackageInfo pkgInfo) {
        try {
            if (pkgInfo == null) {
                pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            }

            // Up to API 27 the int versionCode field is used. Any failure returns the min
            // sentinel.
            if (Build.VERSION.SDK_INT <= 27) {
                return pkgInfo.versionCode;
            }

            // Only the low 32 bits of the long version code are kept, so the major part is
            // dropped. 0x0000000500000007 becomes 7.
            int longVersionCode = (int) (pkgInfo.getLongVersionCode() & 0xFFFFFFFFL);
            return longVersionCode;
        } catch (Exception e) {
            return QosDefaults.getMinSentinel();
        }
    }

    /**
     * Get the offset of the device's default timezone in seconds.
     *
     * @return offset of the default timezone
     */
    protected static int getTimezoneOffsetSeconds() {
        try {
            final java.util.TimeZone tz = java.util.TimeZone.getDefault();
            // The offset includes daylight saving at the current moment: UTC+5:30 gives 19800. -1
            // is returned on failure.
            return tz.getOffset(System.currentTimeMillis()) / 1000;
        } catch (Exception ignored) {
        }
        return -1;
    }

    /** Retrieve the display resolution
     *
     * @param context Context object
     * @return an array string with two integers, the larger one first
     */
    static String getScreenResolution(final Context context) {
        final String invalidJson = QosDefaults.buildJsonArray(2, QosDefaults.getMinSentinelText());

        try {
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return invalidJson;
            }
            final Display display = wm.getDefaultDisplay();
            if (display == null) {
                return invalidJson;
            }

            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);

            final Point point = new Point();
            display.getRealSize(point);
            // The larger side always comes first whatever the orientation: a 1080x2400 screen
            // gives "[2400,1080]". Sides of 0 or less become the min sentinel.
            int screenWidth = Math.max(point.x, point.y);
            int screenHeight = Math.min(point.x, point.y);

            screenWidth = screenWidth <= 0 ? QosDefaults.getMinSentinel() : screenWidth;
            screenHeight = screenHeight <= 0 ? QosDefaults.getMinSentinel() : screenHeight;

            return "[" + screenWidth + "," + screenHeight + "]";
        } catch (final Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "getScreenResolution failed: " + e.getMessage(), e);
            return invalidJson;
        }
    }

    /**
     * Compare two string formatted versions if one is newer than two
     *
     * @param one String formatted version
     * @param two String formatted version
     * @return true if one is newer than two
     */
    protected static boolean isNewerVersion(String one, String two) {
        String oneArr[] = one.split("\\.");
        String twoArr[] = two.split("\\.");

        int i = 0;
        // Equal leading components are skipped as text, and the first differing one is compared as
        // an int. "1.10" vs "1.9" compares 10 with 9. A non-numeric component throws
        // NumberFormatException.
        while (i < oneArr.length && i < twoArr.length) {
            if (!oneArr[i].equals(twoArr[i]))
                break;
            ++i;
        }

        if (i < oneArr.length && i < twoArr.length) {
            int diff = Integer.valueOf(oneArr[i]).compareTo(Integer.valueOf(twoArr[i]));
            return Integer.signum(diff) > 0;
        } else {
            return Integer.signum(oneArr.length - twoArr.length) > 0;
        }

    }

    /**
     * Compare two string formatted versions if one is older than two
     *
     * @param one String formatted version
     * @param two String formatted version
     * @return true if one is older than two
     */
    protected static boolean isOlderVersion(String one, String two) {
        String oneArr[] = one.split("\\.");
        String twoArr[] = two.split("\\.");

        int i = 0;
        // Same walk as isNewerVersion with the comparison reversed. "1.01" vs "1.1" differs as
        // text but compares equal as numbers, giving false.
        while (i < oneArr.length && i < twoArr.length) {
            if (!oneArr[i].equals(twoArr[i]))
                break;
            ++i;
        }

        if (i < oneArr.length && i < twoArr.length) {
            int diff = Integer.valueOf(oneArr[i]).compareTo(Integer.valueOf(twoArr[i]));
            return Integer.signum(diff) < 0;
        } else {
            return Integer.signum(oneArr.length - twoArr.length) < 0;
        }

    }

    /**
     * Check if the permissions that are listed in an Array of permissions are present
     *
     * @throws TUException if a permission is denied.
     */
    protected static void checkPermissions(Context cont, String[] permissionNames) throws TUException {
        for (String permissionName : permissionNames) {
            // The location group is satisfied by either coarse or fine location. Checking stops at
            // the first missing permission with an exception.
            if (permissionName.equals("android.permission-group.LOCATION") == true) {
                if (!hasAnyLocationPermission(cont)) {
                    throw new TUException("Missing Permission: <uses-permission android:name=\"android.permission.ACCESS_COARSE_LOCATION\"/>" +
                            " or <uses-permission android:name=\"android.permission.ACCESS_FINE_LOCATION\"/>" +
                            " Please add it to the AndroidManifest.xml");
                }
            } else if (!hasPermission(cont, permissionName)) {
                throw new TUException("Missing Permission: <uses-permission android:name=\"" + permissionName +
                        "\" /> Please add it to the AndroidManifest.xml");

            }
        }
    }


    /**
     * Check if the current context has the given permission.
     *
     * @param cont           Context Object
     * @param permissionName The permission to check
     * @return true if the permission is granted.
     */
    static boolean hasPermission(Context cont, String permissionName) {
        try {
            int perm = cont.checkCallingOrSelfPermission(permissionName);
            return perm == PackageManager.PERMISSION_GRANTED;
        }
        catch(Exception e) {
            // If the runtime check throws, a manifest request is used in its place.
            return hasRequestedPermission(cont, new String[] { permissionName });
        }
    }

    /**
     * Checks if any permissions in given array were requested.
     *
     * @param cont            Context object.
     * @param permissionNames Array of permission names
     * @return true when any of the permission was requested.
     */
    protected static boolean hasRequestedPermission(Context cont, String[] permissionNames) {
        boolean hasPermission = false;

        try {
            PackageManager pm = cont.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(cont.getPackageName(),
                    PackageManager.GET_PERMISSIONS);

            // requestedPermissions is null when the manifest requests nothing. The resulting
            // exception is caught and gives false.
            for (String permName : pi.requestedPermissions) {
                for (String permissionName : permissionNames) {
                    if (permName.equals(permissionName)) {
                        hasPermission = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            LogManager.log(LogLevel.WARNING.code, TAG,
                    "Check permission requested exc: " + ex.getMessage(), ex);
        }

        return hasPermission;
    }


    private static boolean hasAnyLocationPermission(Context cont) {
        boolean hasLocationPermission = false;
        try {
            // From API 23 on, a manifest request for either location permission is enough here.
            // The runtime grant is not checked.
            if (Build.VERSION.SDK_INT > 22) {
                hasLocationPermission = hasRequestedPermission(cont, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION});
            } else {
                boolean coarseOK = hasPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (coarseOK == true) {
                    return true;
                }

                boolean fineOK = hasPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION);
                if (fineOK == true) {
                    return true;
                }
            }

        } catch (Exception e) {
            return false;
        }

        return hasLocationPermission;
    }

    private static boolean checkPermissionCompat(Context cont, String permissionName) throws Exception {
        boolean has = false;
        int res = -1;
        Class<?> permissionChecker = Class.forName("android.support.v4.content.PermissionChecker");
        Method method = permissionChecker.getMethod("checkSelfPermission", new Class[]{Context.class, String.class});
        res = (Integer) method.invoke(null, cont, permissionName);
        if (res == PackageManager.PERMISSION_GRANTED) {
            has = true;
        }
        return has;
    }


    static int getTargetSdk(Context cont) {
        // Looked up once and kept once positive. A failed lookup keeps the old value and is
        // retried on the next call while it is not positive.
        if (targetSdkVersion <= 0) {
            try {
                PackageInfo pkgInfo = cont.getPackageManager().getPackageInfo(cont.getPackageName(), 0);
                targetSdkVersion = pkgInfo.applicationInfo.targetSdkVersion;
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, TAG, "Error retrieving host app targetSDKversion: " + e.getMessage(), e);
            }
        }

        return targetSdkVersion;
    }

    /**
     * Check if the permission is available on Android < 6.0 and > 6.0
     *
     * @param cont
     * @param permissionName
     * @return true if permission is available
     */
    @SuppressLint("MissingPermission")
    static boolean isPermissionAvailable(Context cont, String permissionName) {
        boolean permissionCheck = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (getTargetSdk(cont) >= 23) {
                try {
                    int perm = cont.checkSelfPermission(permissionName);
                    permissionCheck = (perm == PackageManager.PERMISSION_GRANTED);
                    return permissionCheck;
                } catch (Exception e) {
                    LogManager.log(LogLevel.WARNING.code, TAG, permissionName + " is FALSE due to exception:" + e.getMessage(), e);
                    return false;
                }
            } else {
                // Apps targeting below API 23 are checked through the support library
                // PermissionChecker, loaded by reflection. If that class is missing, the
                // permission is probed through what it guards.
                boolean compatAvailable = true;
                try {
                    permissionCheck = checkPermissionCompat(cont, permissionName);
                } catch (Exception e) {
                    compatAvailable = false;
                }

                // Without PermissionChecker, probe what the permission guards
                if (compatAvailable == false) {
                    if (permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                            permissionName.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        try {
                            LocationManager locationManager =
                                    (LocationManager) cont.getSystemService(Context.LOCATION_SERVICE);
                            if (locationManager != null) {
                                Location l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                if (l != null) {
                                    // permissionCheck still holds its initial true here, so a
                                    // non-null last known network location counts as granted. A
                                    // null location or a null manager counts as not granted.
                                    return permissionCheck;
                                }
                            } else {
                                return false;
                            }
                        } catch (Exception e2) {
                            return false;
                        }

                        return false;
                    }

                    if (permissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            permissionName.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        try {
                            // A missing external storage folder counts as not granted. If it
                            // exists, the result falls through as granted.
                            boolean exists = Environment.getExternalStorageDirectory().exists();
                            if (!exists) {
                                return false;
                            }
                        } catch (Exception e2) {
                            return false;
                        }
                    }

                    if (permissionName.equals(Manifest.permission.READ_PHONE_STATE)) {
                        try {
                            String deviceId = null;
                            try {
                                deviceId = TelephonyAccessor.getInstance().getTelephonyManager()
                                        .getDeviceSoftwareVersion();
                            } catch (TelephonyException um) {
                                return false;
                            }

                            // A null software version counts as not granted. Permissions not
                            // probed here are reported as granted.
                            if (deviceId == null) {
                                return false;
                            }

                        } catch (Exception e2) {
                            return false;
                        }
                    }
                }
            }

        } else {
            // Below API 23, the install-time grant is used.
            permissionCheck = hasPermission(cont, permissionName);
            if (permissionCheck == false) {
                return false;
            }
        }

        return permissionCheck;
    }


    /**
     * Checks if any location permission is available.
     *
     * @param cont
     * @return true if available.
     */
    protected static boolean hasLocationAccess(Context cont) {
        // Only a positive result is cached, in a static field for the whole process. A false
        // answer is checked again on every call, but a later revocation is not seen.
        if (!locationPermission) {
            locationPermission = isPermissionAvailable(cont, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || isPermissionAvailable(cont, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        return locationPermission;
    }

    protected static boolean checkBackgroundLocationPermission(Context cont) {
        try {
            // Above API 28 the runtime state is checked. Below that, a manifest request for
            // background location is enough.
            if (!backgroundLocationPermission) {
                if (android.os.Build.VERSION.SDK_INT > 28) {
                    backgroundLocationPermission = isPermissionAvailable(cont, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                } else {
                    backgroundLocationPermission = hasRequestedPermission(cont, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION});
                }
            }
        } catch (Exception ex) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Check BG permission requested exc: " + ex.getMessage(), ex);
        }

        return backgroundLocationPermission;
    }

    protected static boolean checkPhoneStatePermission(Context cont) {
        if (!phoneStatePermission && cont != null) {
            phoneStatePermission = isPermissionAvailable(cont, Manifest.permission.READ_PHONE_STATE);
        }

        return phoneStatePermission;
    }


    protected static boolean checkStoragePermission(Context cont) {
        // If neither storage permission is requested in the manifest, storage counts as permitted.
        // Otherwise one of them must be available.
        if (!storagePermission) {
            if (hasRequestedPermission(cont, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    || hasRequestedPermission(cont, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {

                if (isPermissionAvailable(cont, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || isPermissionAvailable(cont, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    storagePermission = true;
                }
            } else {
                storagePermission = true;
            }
        }

        return storagePermission;
    }


    /**
     * Checks the WIFI_STATE permission
     *
     * @param cont Application context object
     */
    protected static void updateWifiStatePermission(Context cont) {
        wifiStatePermission = hasPermission(cont, Manifest.permission.ACCESS_WIFI_STATE);
    }

    /**
     * @return cached Wifi state permission status boolean.
     */
    protected static boolean getWifiStatePermission() {
        return wifiStatePermission;
    }

    /**
     * Checks the NETWORK_STATE permission
     *
     * @param cont Application context object
     */
    protected static void updateNetworkStatePermission(Context cont) {
        networkStatePermission = hasPermission(cont, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /**
     * @return cached network state permission status boolean.
     */
    protected static boolean getNetworkStatePermission() {
        return networkStatePermission;
    }

    /**
     * Check if a service is declared in the AndroidManifest.xml
     *
     * @param cont    Application context object
     * @param service Service object to check if it is declared in Manifest
     * @return true if service is declared in the AndroidManifest.xml
     */
    protected static boolean isServiceDeclared(Context cont, Class<?> service) {
        Intent serviceIntent = new Intent(cont, service);
        PackageManager pm = cont.getPackageManager();
        List<ResolveInfo> resolveInfos =
                pm.queryIntentServices(serviceIntent, PackageManager.MATCH_DEFAULT_ONLY);

        return resolveInfos.size() > 0;
    }

    /**
     * Checks if a service is running in foreground
     *
     * @param serviceName the name of the service to check
     * @return true if a given service is running in foreground.
     */
    protected static boolean isServiceRunningForeground(Context context, String serviceName) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }

            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // Services are matched by class name only.
                if (serviceName.equals(service.service.getClassName())) {
                    if (service.foreground) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }


    /**
     * Removes garbage files from this app dir.
     *
     * @param context     Context Object
     * @param fileToKeep File that is not deleted (consider for exceptions)
     * @return true if deleted all files.
     */
    protected static boolean deleteGarbageFiles(final Context context, final String fileToKeep) {
        final ArrayList<String> garbageFiles = collectGarbageFiles(context);

        if (fileToKeep == null) {
            return deleteFiles(garbageFiles);
        } else {
            return deleteFilesExcept(garbageFiles, fileToKeep);
        }
    }

    /**
     * Collects all the files that are related to the exported TNData database and adds them to
     * ArrayList. Files in the list might or might not exist at the moment of using.
     *
     * @param context Context Object
     * @return an ArrayList containing a String path to all garbage files
     */
    private static ArrayList<String> collectGarbageFiles(final Context context) {
        final ArrayList<String> garbageFiles = new ArrayList<String>();

        // Search for db files in filesdir and add them to ArrayList
        final File filesDirectory = context.getFilesDir();
        File[] files = filesDirectory.listFiles();

        if (files == null) {
            return garbageFiles;
        }

        for (File file : files) {
            // Matches by name part anywhere in the file name, within filesDir only, without
            // recursion.
            if (file.getName().contains("TNData_")
                    || file.getName().contains(".tuttmp")
                    || file.getName().contains("TEMPZIP")) {
                garbageFiles.add(file.getAbsolutePath());
            }
        }
        return garbageFiles;
    }

    /**
     * Deletes all files from the ArrayList
     *
     * @param filesToDelete String ArrayList of absolute file names to be deleted
     * @return true if every file was deleted.
     */
    protected static boolean deleteFiles(final ArrayList<String> filesToDelete) {
        boolean isFileDeleted = true;

        try {
            for (final String absoluteFileName : filesToDelete) {
                final File currentFile = new File(absoluteFileName);
                // A file that has vanished since it was listed also counts as a failed delete.
                if (!currentFile.delete()) {
                    isFileDeleted = false;
                }
            }
        } catch (final Exception e) {
            isFileDeleted = false;
        }

        return isFileDeleted;
    }

    /**
     * Deletes all files from ArrayList except for the fileToKeep
     *
     * @param filesToDelete
     * @param fileToKeep
     * @return true if every file except for the fileToKeep was deleted
     */
    protected static boolean deleteFilesExcept(final ArrayList<String> filesToDelete,
                                               final String fileToKeep) {
        boolean isFileDeleted = true;
        try {
            for (String absoluteFileName : filesToDelete) {
                final File currentFile = new File(absoluteFileName);
                // fileToKeep is compared with the absolute path.
                if (!currentFile.getAbsolutePath().equals(fileToKeep)
                        && !currentFile.delete()) {
                    isFileDeleted = false;
                }
            }
        } catch (final Exception e) {
            isFileDeleted = false;
        }
        return isFileDeleted;
    }


    static long getZipFileSize(Context context) {
        File dataFile = new File(context.getFilesDir() + "/" + TEMP_ZIP_NAME);

        if (dataFile.exists()) {
            // Returns 0 when no archive exists.
            return dataFile.length();
        } else {
            return 0;
        }
    }

    /**
     * Zip database into Zip
     *
     * @param dbName Filename of DB
     * @return if archiving of databases was successful
     */
    static boolean archiveDatabase(final Context context, final String dbName,
                                   final long lastSuccessfulExportSeconds) {

        // All archive work runs under dbLock. Two concurrent calls would otherwise share
        // TEMPZIP.zip, its .tuttmp copy and the garbage sweep, and could delete each other's files
        // mid-write.
        synchronized (dbLock) {

            final File zipFile = new File(context.getFilesDir() + "/" + TEMP_ZIP_NAME);
            final File rawDbFile = context.getDatabasePath(dbName);
            // The copy's name carries the export time in seconds, and rewriteZipWithDb later reads
            // that number back from the entry name.
            final String newFileName = context.getFilesDir()
                    + "/" + dbName + "_"
                    + String.valueOf(toEpochSeconds(System.currentTimeMillis())) + ".sqlite";
            final File dbFileAfterCopy = new File(newFileName);
            final long copyResult = DatabaseHelper
                    .performOperation(null, null, TAG, null,
                            DatabaseHelper.DbOperation.EXPORT,
                            new File[]{rawDbFile, dbFileAfterCopy}, null);

            // 1 means Successful copy
            if (copyResult == 1) {
                // check if export was successful
                if (!dbFileAfterCopy.exists()) {
                    LogManager.log(LogLevel.WARNING.code, TAG, "Error while archiving - "
                            + dbFileAfterCopy.getAbsolutePath() + " doesn't exist!", null);

                    deleteGarbageFiles(context, zipFile.getAbsolutePath());
                    return false;
                }

                // If the existing archive has the same checksum as the last exported one, it is
                // deleted so a fresh archive is built below rather than extending an already sent
                // one.
                if (zipFile.exists() && isDuplicateArchive(context, zipFile)) {
                    if (!zipFile.delete()) {
                        LogManager.log(LogLevel.ERROR.code, TAG, "Cannot delete duplicated file.",
                                null);
                        return false;
                    }
                }

                // check if export zip file exists. If not create it. Otherwise rewrite it without matching
                // db file
                if (!zipFile.exists()) {
                    try {
                        String targetFileName = zipFiles(new String[]{dbFileAfterCopy.getAbsolutePath()},
                                TEMP_ZIP_NAME,
                                context);
                        targetFileName = context.getFilesDir() + "/" + targetFileName;
                        File targetFile = new File(targetFileName);
                        if (!targetFile.isFile() || !targetFile.exists()) {
                            LogManager.log(LogLevel.WARNING.code, TAG,
                                    "Zipped File is file: " + targetFile.isFile()
                                            + " Zipped File Exists: " + targetFile.exists(), null);
                            return false;
                        }
                    } catch (Exception e) {
                        LogManager.log(LogLevel.ERROR.code, TAG, "Error while creating "
                                + TEMP_ZIP_NAME + " in " + dbFileAfterCopy.getAbsolutePath(), e);
                        // A failed create or rewrite sweeps all TNData_, .tuttmp and TEMPZIP
                        // files, including the archive, so earlier archived entries are lost too.
                        // The other failure paths keep the archive.
                        deleteGarbageFiles(context, null);
                        return false;
                    }
                } else {
                    try {
                        rewriteZipWithDb(zipFile, dbFileAfterCopy, lastSuccessfulExportSeconds);
                    } catch (Exception e) {
                        LogManager.log(LogLevel.WARNING.code, TAG,
                                "Error while adding file "
                                        + dbFileAfterCopy.getAbsolutePath() + " to "
                                        + zipFile.getAbsolutePath() + " m:" + e.getMessage(), e);
                        deleteGarbageFiles(context, null);
                        return false;
                    }
                }

                if (!dbFileAfterCopy.delete()) {
                    LogManager.log(LogLevel.WARNING.code, TAG, "Error trying to delete file: " +
                            dbFileAfterCopy.getAbsolutePath(), null);
                    deleteGarbageFiles(context, zipFile.getAbsolutePath());
                    return false;
                }

                // Success also removes every other export leftover except the archive.
                deleteGarbageFiles(context, zipFile.getAbsolutePath());

                LogManager.log(LogLevel.INFO.code, TAG, "Archiving DB was successful", null);
                return true;
            } else {
                //Get rid of failed dbFileAfterCopy
                deleteGarbageFiles(context, zipFile.getAbsolutePath());
                return false;
            }
        }
    }

    /**
     * Transforms milliseconds to seconds, rounding the result.
     *
     * @param millis timestamp in milliseconds.
     * @return timestamp in seconds.
     */
    protected static long toEpochSeconds(final long millis) {
        // Rounds half up to whole seconds: 1499 ms gives 1 and 1500 ms gives 2.
        return millis % 1000 >= 500 ? (millis / 1000) + 1 : millis / 1000;
    }

    /**
     * Rounds milliseconds to seconds taking steps of 60 seconds.
     *
     * @param millis timestamp in milliseconds.
     * @return timestamp in seconds.
     */
    static long roundToMinuteSeconds(final long millis) {
        // Truncates to the start of the minute, in seconds: 125000 ms gives 120.
        return (millis / (60 * 1000)) * 60;
    }

    /**
     * A simple function for filtering out different variations of errors returned by native Android properties.
     *
     * @param value the value to sanitize.
     * @return A sanitized error value, or the same value.
     */
    protected static int sanitizeInt(int value) {
        // -1, the min sentinel and Integer.MAX_VALUE all collapse to the min sentinel, so callers
        // test for one error value only.
        List<Integer> errors = new ArrayList<>(Arrays.asList(
                -1,
                QosDefaults.getMinSentinel(),
                Integer.MAX_VALUE));

        return errors.contains(value) ? QosDefaults.getMinSentinel() : value;
    }

    /**
     * Checks if device is on a captive portal.
     *
     * @param cont               ApplicationContext
     * @param walledGardenCheck if true use the walled garden check, else the network capability check
     * @return true if device is on a captive portal.
     */
    @SuppressLint("MissingPermission")
    protected static boolean isOnCaptivePortal(Context cont, boolean walledGardenCheck) {

        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) cont
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                return false;
            }

            int SDK_INT = android.os.Build.VERSION.SDK_INT;

            if (SDK_INT >= android.os.Build.VERSION_CODES.M) {
                final Network currentNetwork = connectivityManager.getBoundNetworkForProcess();
                final Network[] networks = connectivityManager.getAllNetworks();

                if (networks == null || networks.length == 0) {
                    return false;
                }

                // Only the first Wi-Fi network found decides the result. In the capability branch
                // it is the active network's capabilities that are read, not those of the loop
                // network.
                for (Network network : networks) {
                    final Network curNetwork = network;
                    final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(curNetwork);

                    if (networkInfo != null && networkInfo.getType()
                            == ConnectivityManager.TYPE_WIFI) {
                        if (walledGardenCheck) {
                            ThreadPolicy oldPolicy = UtilityFunctions.permitNetworkThreadPolicy();

                            // The whole process is bound to the Wi-Fi network so that the probe
                            // goes over it, then bound back to whatever network was bound before.
                            // Binding to null clears the binding. The thread policy is relaxed for
                            // the network call and restored afterwards.
                            connectivityManager.bindProcessToNetwork(curNetwork);
                            boolean result = isWalledGardenConnection();
                            connectivityManager.bindProcessToNetwork(currentNetwork);

                            UtilityFunctions.restoreThreadPolicy(oldPolicy);

                            return result;
                        } else {
                            final NetworkCapabilities capabilities =
                                    connectivityManager
                                            .getNetworkCapabilities(connectivityManager
                                                    .getActiveNetwork());

                            if (capabilities != null) {
                                return capabilities
                                        .hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
                            }

                            return false;
                        }

                    }
                }

                return false;
            } else if (SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Between API 21 and 22 the first connected network decides. It is a portal only
                // if its capabilities carry the captive portal flag.
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

                    if (networkInfo != null && networkInfo.isConnected()) {
                        final NetworkCapabilities capabilities =
                                connectivityManager.getNetworkCapabilities(network);
                        if (capabilities != null) {
                            return capabilities
                                    .hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
                        }

                        return false;
                    }
                }
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, TAG, "Error in checkIfOnCaptivePortal(): ", e);
            return false;
        }

        return false;
    }

    private static final String CAPTIVE_PORTAL_URL = "http://clients3.google.com/generate_204";

    private static final int NETWORK_TIMEOUT_MS = 10000;

    /**
     * @return true if the connectivity check does not answer with HTTP 204
     */
    private static boolean isWalledGardenConnection() {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(CAPTIVE_PORTAL_URL);

            urlConnection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a portal that redirects shows up as a non-204 code.
            // Caching is off so a stored answer cannot hide the portal. Any error counts as no
            // walled garden.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(NETWORK_TIMEOUT_MS);
            urlConnection.setReadTimeout(NETWORK_TIMEOUT_MS);
            urlConnection.setUseCaches(false);
            urlConnection.getInputStream();
            closeQuietly(urlConnection.getInputStream());
            return urlConnection.getResponseCode() != 204;
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG,
                    "Error during isWalledGardenConnection: " + e.getMessage(), e);
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Timeout that should be waited for the service to shut down in milliseconds
     */
    private static final long WAIT_TIMEOUT_MS = 10000;

    static boolean waitForServiceStop(final Context context) {
        SdkRunningMonitor.cancelJob(context);

        final long endTimeMs = System.currentTimeMillis() + WAIT_TIMEOUT_MS;
        // Polls every 250 ms for up to 10 s, about 40 polls. The result is true whether or not the
        // job stopped in time.
        while (SdkRunningMonitor.isJobPending(context, true) && (System.currentTimeMillis() < endTimeMs)) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }

        return true;
    }

    protected static void resetCachedFlag(final Context context) {
        PreferenceStore.remove(context, "AppSDKTargetVersion");
        PreferenceStore.remove(context, "VersionNameAndVersionCode");
    }

    protected static boolean isRefreshDue(final long creationTimestamp, final long frequency) {
        long currentTimestamp = System.currentTimeMillis();
        // A creation time in the future is never due.
        if (creationTimestamp > currentTimestamp) {
            return false;
        }

        long frequencyInMillis;
        final Date currentDate = new Date(currentTimestamp);
        final Date creationDate = new Date(creationTimestamp);

        final int oneDayInMinutes = 24 * 60;

        //Round the frequency to the nearest day (24h) and convert it to milliseconds
        if (frequency % (oneDayInMinutes) != 0) {
            if (frequency % (oneDayInMinutes) < (oneDayInMinutes / 2)) {
                frequencyInMillis = (frequency / oneDayInMinutes) * oneDayInMinutes * 60 * 1000;
            } else {
                frequencyInMillis = (((frequency / oneDayInMinutes) + 1) * oneDayInMinutes * 60 * 1000);
            }
        } else {
            frequencyInMillis = (frequency / oneDayInMinutes) * oneDayInMinutes * 60 * 1000;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        creationDate.getTime();
        currentDate.getTime();

        long creationTS = 0;

        try {
            // Both times are cut to 00:00 UTC of their day, so only whole UTC days are compared. A
            // creation at 23:59 and a check at 00:01 UTC are one day apart.
            creationTS = sdf.parse(sdf.format(creationDate)).getTime();
            currentTimestamp = sdf.parse(sdf.format(currentDate)).getTime();
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Parsing UTC date string failed. " + e.getMessage(), e);
            return false;
        }

        if (currentTimestamp < creationTS) {
            LogManager.log(LogLevel.WARNING.code, TAG,
                    "creationTS:" + creationTimestamp + "/" + creationTS
                            + " currentTS:" + currentDate.getTime() + "/" + currentTimestamp
                            + " diff[minutes]: " + (((currentTimestamp - creationTS)) / (60 * 1000)), null);
            return false;
        }

        long roundTimeDif = currentTimestamp - creationTS;
        if (frequencyInMillis <= roundTimeDif) {
            return true;
        }

        return false;
    }

    /**
     * check if device time is in a valid range
     *
     * @return true if time is between MIN_VALID_TIME and MAX_VALID_TIME
     */
    protected static boolean isCurrentTimeValid() {
        long currentTime = System.currentTimeMillis();
        // Both bounds are inclusive and given in epoch milliseconds.
        return isInRange(currentTime, MIN_VALID_TIME, MAX_VALID_TIME);
    }

    private static boolean isInRange(long toCheck, long min, long max) {
        return (toCheck >= min && toCheck <= max);
    }

    protected static String getInstallerPackageName(Context context) {
        String result = QosDefaults.getMinSentinelText();

        try {
            String installer = context.getPackageManager()
                    .getInstallerPackageName(context.getPackageName());

            // A null installer becomes "". A failed lookup returns the min sentinel text.
            result = installer;
            if (installer == null) {
                result = "";
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Getting installer for host app failed.", e);
            return result;
        }

        return result;
    }

    protected static String getSdkVersion(final Context context, final String defaultValue) {
        String sdkVer = PreferenceStore.getString(context, "sdk_vrs");
        String result = defaultValue;
        // A stored version wins over defaultValue. defaultValue must not be null when nothing is
        // stored, and an empty result becomes "0.0.0".
        if (sdkVer != null) {
            result = sdkVer;
        }

        if (result.equals("")) {
            return "0.0.0";
        }

        return result;
    }

    protected static void setSdkVersion(final Context context, final String version) {
        PreferenceStore.putString(context, "sdk_vrs", version);
    }

    /**
     * Resets the DSC update state and marks the last DSC signature as an SDK upgrade.
     */
    static void resetDscState(final Context cont) {
        new DscUpdateManager(cont).resetUpdateTime();
        // The expiry is set to 0 and the signature to the "sdk_upgrade" marker.
        PreferenceStore.putString(cont, "LastDSCExpiryTime", String.valueOf(0));
        PreferenceStore.putString(cont, "LastSuccessfulDSCSignature", "sdk_upgrade");
    }

    protected static DbErrorType getDbErrorType(Throwable t) {
        // Order matters: all of these are subclasses of SQLiteException, so the generic check must
        // come last or it would hide the specific types.
        if (t instanceof SQLiteFullException) {
            //disk or partition full
            return DbErrorType.DB_DISK_FULL;
        } else if (t instanceof SQLiteDiskIOException) {
            //"disk I/O error" - May mean device IO subsystem failure
            return DbErrorType.DB_DISK_IO_ERROR;
        } else if (t instanceof SQLiteDatabaseCorruptException) {
            //"database disk image is malformed"  - May mean device IO subsystem failure
            return DbErrorType.DB_DISK_MALFORMED;
        } else if (t instanceof SQLiteCantOpenDatabaseException) {
            //"unable to open database file"  - May mean device IO subsystem failure
            return DbErrorType.DB_CANTOPEN;
        } else if (t instanceof SQLiteReadOnlyDatabaseException) {
            //"attempt to write a readonly database"
            return DbErrorType.DB_READ_ONLY;
        } else if (t instanceof SQLiteDatabaseLockedException) {
            return DbErrorType.DB_LOCKED;
        } else if (t instanceof SQLiteConstraintException) {
            return DbErrorType.DB_SQL_CONSTRAINT_EXCEPTION;
        } else if (t instanceof SQLiteException) {
            return DbErrorType.DB_SQL_EXCEPTION;
        }

        return DbErrorType.NOT_DB_ERROR;
    }


    static ArrayList<Double[]> parseLocationFilters(JSONArray locInclusions) {
        ArrayList<Double[]> filterLocationCoords = new ArrayList<>();
        Double[] coords;
        int i = 0;

        if (locInclusions != null) {
            try {
                while (i < locInclusions.length()) {
                    JSONArray cur = locInclusions.getJSONArray(i);
                    // Inner arrays without exactly 4 values are skipped. An exception stops
                    // parsing and returns the filters read so far.
                    if (cur.length() == 4) { // must contain 4 values
                        coords = new Double[4];
                        coords[0] = cur.getDouble(0);
                        coords[1] = cur.getDouble(1);
                        coords[2] = cur.getDouble(2);
                        coords[3] = cur.getDouble(3);
                        filterLocationCoords.add(coords);
                    }
                    i++;
                }
            } catch (Exception e) {
                Logger
                        .error(TAG, " JSONException getting Location Filter: ", e);
            }
        }
        return filterLocationCoords;
    }

    static ArrayList<String[]> parseDecoderParams(JSONArray decoder) {
        ArrayList<String[]> dParams = new ArrayList<>();
        String[] kv;
        int i = 0;

        if (decoder != null) {
            try {
                while (i < decoder.length()) {
                    JSONArray cur = decoder.getJSONArray(i);
                    // Inner arrays without exactly 2 values are skipped. An exception keeps the
                    // pairs read so far.
                    if (cur.length() == 2) { // array must contain pairs of key-values
                        kv = new String[2];
                        kv[0] = cur.getString(0);
                        kv[1] = cur.getString(1);

                        dParams.add(kv);
                    }
                    i++;
                }
            } catch (Exception e) {
                Logger.error(TAG, " JSONException getting Decoder Params: ", e);
            }
        }
        return dParams;
    }

    static boolean isLocationInFilter(final ArrayList<Double[]> filterLocations,
                                      final boolean allowIfEmptyFilter) {
        if (filterLocations == null) {
            return false;
        }

        try {
            // An empty filter list returns allowIfEmptyFilter. A null list is always false.
            if (filterLocations.isEmpty()) {
                return allowIfEmptyFilter;
            }

            final Location currentLocation = GoogleLocationService.getLastKnownLocation();
            if (!GoogleLocationService.isValidLocation(currentLocation)) {
                return false;
            }

            double lowerLatitude;
            double lowerLongitude;
            double higherLatitude;
            double higherLongitude;
            boolean inFilter = false;

            // Each filter is lower latitude, lower longitude, higher latitude, higher longitude.
            // Any malformed filter makes the whole check false, and the first box that contains
            // the location returns true.
            for (Double[] filter : filterLocations) {
                if (filter.length != 4) {
                    return false;
                }

                lowerLatitude = filter[0];
                lowerLongitude = filter[1];
                higherLatitude = filter[2];
                higherLongitude = filter[3];

                if (!GoogleLocationService.isValidCoordinate(lowerLatitude, lowerLongitude)) {
                    return false;
                }
                if (!GoogleLocationService.isValidCoordinate(higherLatitude, higherLongitude)) {
                    return false;
                }

                inFilter =
                        GoogleLocationService.isInBounds(currentLocation,
                                lowerLatitude,
                                lowerLongitude,
                                higherLatitude,
                                higherLongitude);
                if (inFilter) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "isCurrentLocationInRange error", ex);
        }

        return false;
    }

    /**
     * Broadcasts an intent to initiate SDK shutdown process.
     *
     * @param cont
     * @param locationUpdatesStopped if true, adds an intent extra
     */
    protected static void broadcastStop(final Context cont, final boolean locationUpdatesStopped) {
        // The STOP state is stored before the broadcast goes out, and the job is cancelled
        // afterwards.
        PreferenceStore2.setSdkState(cont, "STOP");

        Intent intent = new Intent(QosDefaults.getNatCode4());
        if (locationUpdatesStopped) {
            intent.putExtra(QosDefaults.getNatCode5(), GoogleLocationService.updatesStopped);
        }

        BroadcastDispatcher.getInstance(cont).sendBroadcast(intent);
        SdkRunningMonitor.cancelJob(cont);
    }

    static void deleteLegacyDatabase(Context cont) {
        try {
            File dbFile = cont.getDatabasePath("TNData");
            if (dbFile.exists()) {
                boolean res = cont.deleteDatabase("TNData");
                if (res == false) {
                    LogManager.log(LogLevel.WARNING.code, TAG, "SDK init fail: DB was not deleted.", null);
                }
            }
        } catch (Exception ex) {
            LogManager.log(LogLevel.WARNING.code, TAG, "SDK init fail: Exception.", ex);
        }
    }

    /**
     * Parses a {@link JSONArray} into a string {@link ArrayList}.
     * @param array to parse into an arrayList
     * @return an {@link ArrayList<>} containing the values of the JSONArray.
     */
    static ArrayList<String> jsonArrayToStringList(final JSONArray array) {
        ArrayList<String> list = new ArrayList<>();

        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    // optString and optInt do not throw on a bad element. optInt gives 0 for a
                    // non-number.
                    list.add(array.optString(i));
                }
            } catch (final Exception e) {
                Logger.error(TAG, " Exception parsing JSONArray into ArrayList: ", e);
            }
        }
        return list;
    }

    /**
     * Parses a {@link JSONArray} into an integer {@link ArrayList}.
     * @param array to parse into an arrayList
     * @return an {@link ArrayList<>} containing the values of the JSONArray.
     */
    static ArrayList<Integer> jsonArrayToIntList(final JSONArray array) {
        ArrayList<Integer> list = new ArrayList<>();

        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.optInt(i));
                }
            } catch (final Exception e) {
                Logger.error(TAG, " Exception parsing JSONArray into ArrayList: ", e);
            }
        }
        return list;
    }

    /**
     * Converts a string ArrayList into an integer ArrayList
     * @param tempList
     * @return an integer ArrayList counterpart of tempList
     */
    static ArrayList<Integer> stringListToIntList(final ArrayList<String> tempList) {
        ArrayList<Integer> list = new ArrayList<>();
        if (tempList.size() > 0) {
            for (String currString : tempList) {
                // A non-numeric string throws NumberFormatException, and a null list throws on
                // size().
                list.add(Integer.valueOf(currString));
            }
        }
        return list;
    }

    /**
     * @param frequency        base value used as mid-value (50%) of range in given in percent
     * @param randomnessFactor in percent
     * @return given frequency modified by randomness factor percentage
     */
    static int randomizeFrequency(int frequency, int randomnessFactor) {
        if (randomnessFactor == 0) {
            return frequency;
        }

        // The base value is spread evenly by the percentage, with both ends inclusive. For
        // frequency 100 and factor 20 the result is uniformly 80..120. The absolute value means a
        // negative factor gives the same range.
        final int valueDifference = (int) Math.abs((double) frequency * randomnessFactor / 100.0);
        final int lowerEnd = frequency - valueDifference;
        final int upperEnd = frequency + valueDifference;
        final int range = upperEnd - lowerEnd;

        return new Random().nextInt(range + 1) + lowerEnd;
    }

    /**
     * Returns the cached export hash, loading it from the preferences on first use.
     */
    static String getExportHash(final Context context) {
        // The hash is cached after the first non-null load. A null load is retried on the next
        // call.
        if (exportHash == null) {
            exportHash = PreferenceStore.getString(context, "export_hash");
        }
        return (exportHash != null) ? exportHash : "";
    }

    static void setExportHash(final Context context, final String newHash) {
        exportHash = newHash;
        PreferenceStore.putString(context, "export_hash", newHash);
    }

    /**
     *  sanitizeDigits converts all UNICODE digits of a number string into ASCII digits
     *  e.g. "۱۲" (Arabic digit-1, digit2) becomes "12" (ASCII-1, ASCII-2)
     * @param s decimal digit String, with UNICODE and/or ASCII digit characters
     * @return sanitized String of ASCII digit characters
     */
    static String sanitizeDigits(final String s) {
        // Only 1 to 3 characters are accepted. The two sentinel texts pass through unchanged, and
        // anything else out of range becomes the min sentinel text.
        if (s == null || s.length() > 3 || s.length() <= 0) {
            if (s != null && (s.equals(QosDefaults.getMinSentinelText()) ||
                    s.equals(QosDefaults.getHalfMinSentinelText()))) {
                return s;
            }
            return QosDefaults.getMinSentinelText();
        }

        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Character.isDigit accepts decimal digits of any script. Each is replaced by its
            // numeric value, so "۱۲" becomes "12". Any non-digit turns the whole result into the
            // sentinel.
            if (!Character.isDigit(c)) {
                return QosDefaults.getMinSentinelText();
            }

            if (c >= '0' && c <= '9') {
                b.append(c);
            } else {
                final int unicodeNumber = Character.getNumericValue(c);
                if (unicodeNumber >= 0) {
                    b.append(unicodeNumber);
                }
            }
        }

        return b.toString();
    }

    static boolean isDuplicateArchive(final Context c, final File newZip) {
        final String lastDBFileHash = getExportHash(c);
        final String newDBFileHash = FileHasher.hashFileChecksum(newZip);

        // Compares the checksum of the archive file with the last stored export hash.
        if (newDBFileHash.equals(lastDBFileHash)) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Duplicate DB file detected in archive #1", null);
            return true;
        }
        return false;
    }

    private static boolean isTd14Matching(final Bundle bundle) {
        String loggedTd14 = bundle.getString("TD14");

        String origTD14 = DataSender.getBuildId();

        // A sentinel identifier on this device counts as a match.
        return origTD14.equals(QosDefaults.getMinSentinelText()) || origTD14.equals(loggedTd14);
    }

    private static boolean isD3Matching(final Bundle b) {
        return b.getString("D3").equals(DataSender.getDeviceType());
    }

    private static boolean isTd12Matching(final Context ctx, final Bundle b) {
        return b.getLong("TD12") == DeviceMetrics.getStorageSizes(ctx)[0];
    }

    private static boolean isTd16Matching(final Bundle b) {
        return b.getString("TD16").equals(DataSender.getTd16());
    }

    private static boolean isTd17Matching(final Bundle b) {
        return b.getString("TD17").equals(DataSender.getTd17());
    }

    private static boolean isTd21Matching(final Context ctx, final Bundle b) {
        return b.getInt("TD21") == DataSender.getRootedFlag(ctx);
    }

    private static boolean isTd26Matching(final Bundle b) {
        return b.getString("TD26").equals(DataSender.getDefaultUserAgent());
    }

    /**
     * Compares values to device data values captured for current export
     * if values match client device hasn't changed during the last session
     * @param cont Android Context
     * @param bundle data captured for current export
     * @return true if client properties differ
     */
    static boolean isDeviceDataChanged(Context cont, Bundle bundle) {
        // Evaluation stops at the first mismatch. The bundle must hold the D3, TD14, TD16, TD17
        // and TD26 strings, because a missing string read by getString is null, and for D3, TD16,
        // TD17 and TD26 calling equals on it throws.
        return !isTd14Matching(bundle) ||
                !isD3Matching(bundle) ||
                !isTd16Matching(bundle) ||
                !isTd17Matching(bundle) ||
                !isTd12Matching(cont, bundle) ||
                !isTd21Matching(cont, bundle) ||
                !isTd26Matching(bundle);
    }

    static boolean isDscHashChanged(final String originalHash, final Bundle currentBundle) {
        return !originalHash.equals(currentBundle.getString("TD27"));
    }

    static String hashString(final String unhashedString) {
        return FileHasher.sha256Hex(unhashedString.getBytes());
    }

    static boolean isExoPlayerVersionSupported() {
        try {
            final String version = getExoPlayerVersion();

            if (version.equals(QosDefaults.getHalfMinSentinelText()) ||
                    version.equals(QosDefaults.getMinSentinelText())) {
                return false;
            }

            final String[] split = version.split("\\.");

            // major version at least 2 and minor version at least 9
            if (Integer.parseInt(split[0]) >= 2) {
                return Integer.parseInt(split[1]) >= 9;
            }

            return false;
        } catch (final Exception e) {
            return false;
        }
    }

    static String getExoPlayerVersion() {
        final String exoPlayer = QosDefaults.getHalfMinSentinelText();
        try {
            final Class<?> clazz =
                    Class.forName("com.google.android.exoplayer2.ExoPlayerLibraryInfo");
            final Field field = clazz.getField("VERSION");
            // Read by reflection so the class works without ExoPlayer present. A missing class or
            // field gives the min sentinel text.
            return (String) field.get(clazz);
        } catch (final Exception e) {
            return QosDefaults.getMinSentinelText();
        }
    }

    static boolean isClassAvailable(final String classFullName) {
        try {
            Class.forName(classFullName);
            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    static String getPublicHostAddress(final InetAddress address) {
        // Site-local and link-local addresses are replaced by the half sentinel text. Any other
        // address is returned as its text form.
        final boolean addressIsAvailable =
                address.isSiteLocalAddress() || address.isLinkLocalAddress();
        return addressIsAvailable ? QosDefaults.getHalfMinSentinelText()
                : address.getHostAddress();
    }

    static boolean isConnectedNetwork(final NetworkType type) {
        return isWifi(type) || isMobile(type) || type == NetworkType.ETHERNET;
    }

    /**
     * Parses the config IDs from JSON string
     *
     * @param jsonStr JSON string
     * @return List of config IDs
     */
    static List<String> parseConfigIds(final String jsonStr) {
        JSONArray allConfigIdsJSON;
        try {
            if (jsonStr.length() > 0) {
                allConfigIdsJSON = new JSONArray(jsonStr);
                if (allConfigIdsJSON.length() > 0) {
                    List<String> anonymisedConfigIdList = new ArrayList<>();
                    for (int i = 0; i < allConfigIdsJSON.length(); i++) {
                        String configJSON = allConfigIdsJSON.getJSONObject(i).toString();
                        // Each config object is reduced to the String hash of its JSON text.
                        // Distinct configs can share a 32-bit hash. Empty, invalid or null input
                        // gives an empty list.
                        String hashedConfigId = String.valueOf(configJSON.hashCode());
                        anonymisedConfigIdList.add(hashedConfigId);
                    }
                    return anonymisedConfigIdList;
                }
            }
        } catch (final Exception e) {
            Logger.error(ConsentManager.class.getSimpleName(), "Error retrieving config IDs", e);
        }
        return new ArrayList<>();
    }

    @SuppressLint("InlinedApi")
    static int getPhoneStateFlags(final int subId,
                                  final int API,
                                  final boolean isMultiSIMActive,
                                  final boolean phoneStatePerm) {
        // Side effect: the static hasFineLocation is reset and then reflects the fine location
        // check made for these flags.
        hasFineLocation = false;
        int flags = PhoneStateListener.LISTEN_SERVICE_STATE;

        if (hasLocationAccess(FrameworkState.getAppContext(), true)) {
            hasFineLocation = true;
            // Only works with ACCESS_FINE_LOCATION permission.
            flags |= PhoneStateListener.LISTEN_CELL_LOCATION;
        }

        // This flag is added only on API 30 and only with phone state permission.
        if (API == 30 && phoneStatePerm) {
            flags |= 0x100000;
        }

        // Signal strength is listened to only below API 28, and with multi-SIM only when a valid
        // slot index is given.
        if (API < 28 && (!isMultiSIMActive || subId != SubscriptionManager.INVALID_SIM_SLOT_INDEX)) {
            flags |= PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
        }
        return flags;
    }

    static boolean isWifi(final NetworkType connectivityState) {
        return connectivityState == NetworkType.WIFI ||
                connectivityState == NetworkType.WIFI_ROAMING;
    }

    static boolean isMobile(final NetworkType connectivityState) {
        return connectivityState == NetworkType.MOBILE ||
                connectivityState == NetworkType.MOBILE_ROAMING;
    }

    /**
     * No network and no cell service at all (NONE, NO_SERVICE).
     */
    static boolean isDisconnected(final NetworkType connectivityState) {
        return connectivityState == NetworkType.NONE || connectivityState == NetworkType.NO_SERVICE;
    }

    /**
     * A configuration flag that may not be set: null gives the default.
     */
    static boolean isFlagEnabled(final Boolean flag, final boolean defaultValue) {
        return flag == null ? defaultValue : flag;
    }

    /**
     * Encapsulates check for required location permissions
     *
     * @param contx
     * @param fineLocation true to require fine location permission
     * @return true if requested location permissions are present
     */
    protected static boolean hasLocationAccess(final Context contx,
                                                  final boolean fineLocation) {
        boolean hasPermission;
        if (fineLocation) {
            hasPermission = isPermissionAvailable(contx, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            hasPermission = isPermissionAvailable(contx, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || isPermissionAvailable(contx, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (hasPermission) {
            // A granted permission still counts as inaccessible while the app is background
            // limited.
            hasPermission = !AppBackgroundCheck.isBackgroundLimited(AppBackgroundCheck.getAppState());
        }

        return hasPermission;
    }

    /**
     * Determines location precision from the location permission states
     *
     * @param coarse permission state code
     * @param fine   permission state code
     * @return location precision code approximate, precise, or unknown
     */
    static int getLocationPrecision(final int coarse, final int fine) {
        final int preciseCode = NetworkTypes.PermissionState.GRANTED.getCode();
        int precision = NetworkTypes.LocationPrecision.UNKNOWN.getCode();

        // Fine location wins over coarse. Neither granted gives unknown.
        if (preciseCode == fine) {
            precision = NetworkTypes.LocationPrecision.PRECISE.getCode();
        } else if (preciseCode == coarse) {
            precision = NetworkTypes.LocationPrecision.APPROXIMATE.getCode();
        }

        return precision;
    }

    /**
     * Resets cachedFlag for unit-testing purposes.
     *
     * @throws UnsupportedOperationException if not called from test framework.
     */
    static void resetCachedFlagState() throws UnsupportedOperationException {
        // Throws outside unit tests, so production code cannot clear the flag.
        if (FrameworkState.isRunningUnitTest()) {
            cachedFlag = null;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Creates a compact String from the given List, suitable for printing.
     *
     * @param list the List to print.
     * @return the List formatted as String in square brackets, separated by comma.
     */
    static String listToString(final List<?> list) {
        if (list == null) {
            return QosDefaults.getEmptyArrayText();
        }
        return arrayToString(list.toArray());
    }

    /**
     * Creates a compact String from the given Set, suitable for printing.
     *
     * @param set the Set to print.
     * @return the Set formatted as String in square brackets, separated by comma.
     */
    static String setToString(final Set<?> set) {
        if (set == null) {
            return QosDefaults.getEmptyArrayText();
        }
        return arrayToString(set.toArray());
    }

    /**
     * Formats an array of objects to a comma-separated String suitable for printing
     *
     * @param objectArray objects to print
     * @return the array formatted as String in square brackets, separated by comma.
     */
    static String arrayToString(final Object[] objectArray) {
        if (objectArray == null || objectArray.length == 0) {
            return QosDefaults.getEmptyArrayText();
        }

        final StringBuilder buffer = new StringBuilder("[");
        String sep = "";
        for (final Object obj : objectArray) {
            buffer.append(sep);

            String objStr = QosDefaults.getMinSentinelText();
            if (obj != null) {
                objStr = obj.toString();
                // Elements that print as "null", or whose text contains '[', ',' or ']' (across
                // line breaks too, via (?s)), are replaced by the sentinel. This keeps the output
                // a flat, comma-split list with one field per element.
                if (objStr.equals("null") || objStr.matches("(?s).*[\\[,\\]].*")) {
                    objStr = QosDefaults.getMinSentinelText();
                }
            }
            buffer.append(objStr);
            sep = ",";
        }

        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Creates a compact String from the given List, suitable for printing. supports null in list.
     *
     * @param list the List to print.
     * @return the List formatted as String in square brackets, separated by comma.
     */
    static String listToStringNullable(final List<?> list) {
        if (list == null || list.size() == 0) {
            return QosDefaults.getEmptyArrayText();
        }

        final StringBuilder buffer = new StringBuilder("[");
        String sep = "";
        for (final Object obj : list) {
            buffer.append(sep);
            // Unlike arrayToString, a null element is printed as the empty-array text and other
            // elements are not filtered.
            String objStr = QosDefaults.getEmptyArrayText();
            if (obj != null) {
                objStr = obj.toString();
            }
            buffer.append(objStr);
            sep = ",";
        }

        buffer.append("]");
        return buffer.toString();
    }

    static long getUtcDateMillis(final long timeStamp) {
        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final Date currentDate = new Date(timeStamp);

        // Format to a day-only String and parse it back to drop the time of day
        final String dateString = sdf.format(currentDate.getTime());
        long utcDateMillis = 0;
        try {
            // Formatting to "yyyyMMdd" and parsing back gives 00:00 UTC of the same day.
            // 90,000,000 ms gives 86,400,000. Returns 0 if parsing fails.
            utcDateMillis = sdf.parse(dateString).getTime();
        } catch (final ParseException e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Parsing UTC date failed. " + e.getMessage(), e);
        }

        return utcDateMillis;
    }

    static long daysToMillis(final int days) {
        // The long constant keeps the product out of int range: 30 days is 2,592,000,000 ms, more
        // than Integer.MAX_VALUE.
        return days * QosDefaults.DAY_MILLIS;
    }

    /**
     * If the sent in value is Integer.MAX_VALUE, it is replaced with an error code
     *
     * @param value to be checked against Integer.MAX_VALUE
     * @return either the same int if it is not Integer.MAX_VALUE or getMinSentinel() if it is
     * Integer.MAX_VALUE
     */
    static int replaceMaxIntWithError(int value) {
        if (value == Integer.MAX_VALUE) {
            return QosDefaults.getMinSentinel();
        }
        return value;
    }

    static long getLastUpdateTime() {
        return Config.getInstance(FrameworkState.getAppContext(), false, false)
                .getLastUpdateTime()
                .getTime();
    }

    static int[] getLocationPermissionStates() {
        // Index order: 0 coarse, 1 fine, 2 phone state, 3 background location.
        final int[] permissionsState = new int[4];
        permissionsState[0] = NetworkTypes.PermissionState.NOT_PERFORMED.getCode();
        permissionsState[1] = NetworkTypes.PermissionState.NOT_PERFORMED.getCode();
        permissionsState[2] = NetworkTypes.PermissionState.NOT_PERFORMED.getCode();
        permissionsState[3] = NetworkTypes.PermissionState.NOT_PERFORMED.getCode();

        permissionsState[0] = UtilityFunctions.getPermissionState(Manifest.permission.
                ACCESS_COARSE_LOCATION);
        permissionsState[1] = UtilityFunctions.getPermissionState(Manifest.permission.
                ACCESS_FINE_LOCATION);
        permissionsState[2] = UtilityFunctions.getPermissionState(Manifest.permission.
                READ_PHONE_STATE);

        if (Build.VERSION.SDK_INT >= 29) {
            permissionsState[3] = UtilityFunctions.getPermissionState(Manifest.permission.
                    ACCESS_BACKGROUND_LOCATION);
        } else {
            // Before API 29, background location is read the legacy way and downgraded from
            // granted to denied when neither coarse nor fine location is granted.
            boolean coarseOrLocationPermission = (permissionsState[0] == NetworkTypes
                    .PermissionState.GRANTED.getCode())
                    || (permissionsState[1] == NetworkTypes.PermissionState.GRANTED.getCode());

            permissionsState[3] = getBackgroundLocationState(coarseOrLocationPermission);
        }
        return permissionsState;
    }

    static int getBackgroundLocationState(boolean coarseOrFineLocationPermission) {
        int result = UtilityFunctions.getPermissionStateLegacy(Manifest.permission.
                ACCESS_BACKGROUND_LOCATION);

        if (!coarseOrFineLocationPermission) {
            if (result == NetworkTypes.PermissionState.GRANTED.getCode()) {
                result = NetworkTypes.PermissionState.DENIED.getCode();
            }
        }

        return result;
    }

    static String intArrayToString(int[] intArray) {
        if (intArray == null) {
            return QosDefaults.getEmptyArrayText();
        }
        return Arrays.toString(intArray).replaceAll("\\s+", "");
    }

    static String longArrayToString(long[] longArray) {
        if (longArray == null) {
            return QosDefaults.getEmptyArrayText();
        }
        return Arrays.toString(longArray).replaceAll("\\s+", "");
    }

    private static int getPermissionState(String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                boolean permitted = FrameworkState.getAppContext()
                        .checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;

                // Denied means requested in the manifest but not granted. Not available means not
                // requested at all.
                if (!permitted) {
                    if (UtilityFunctions.
                            isPermissionAvailableLegacy(FrameworkState.getAppContext(), permission)) {
                        return NetworkTypes.PermissionState.DENIED.getCode();
                    }
                    return NetworkTypes.PermissionState.NOT_AVAILABLE.getCode();
                }
                return NetworkTypes.PermissionState.GRANTED.getCode();
            } catch (Exception e) {
                return NetworkTypes.PermissionState.ERROR.getCode();
            }
        }
        return UtilityFunctions.getPermissionStateLegacy(permission);
    }

    private static int getPermissionStateLegacy(final String permission) {
        try {
            boolean permitted = UtilityFunctions.
                    isPermissionAvailableLegacy(FrameworkState.getAppContext(), permission);
            if (!permitted) {
                return NetworkTypes.PermissionState.NOT_AVAILABLE.getCode();
            }
            return NetworkTypes.PermissionState.GRANTED.getCode();
        } catch (Exception e) {
            return NetworkTypes.PermissionState.ERROR.getCode();
        }
    }

    private static boolean isPermissionAvailableLegacy(final Context context,
                                                       final String permission) {
        // From API 23 on, this only tells whether the manifest requests the permission.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ?
                UtilityFunctions.hasRequestedPermission(context, new String[]{permission}) :
                UtilityFunctions.hasPermission(context, permission);
    }

    /**
     * Updates shared preference files to their proper name
     *
     * @param context
     */
    static void migrateSharedPreferences(final Context context){
        Logger.debug("TUUtilityFunctions", "Handling shared preference update");
        try {
            File dataPath = new File(context.getApplicationInfo().dataDir, "shared_prefs");
            File[] prefFiles = dataPath.listFiles();
            // listFiles returns null if the folder is missing. The resulting exception is caught
            // below and only logged. The results of renameTo are ignored, so a file that cannot be
            // renamed stays as it is.
            for (File prefFile : prefFiles) {
                // "NAT.SDK:QoSTests" has to be tested before "NAT.SDK", which it contains.
                // Swapping the order would rename the QoS test file to the test settings name.
                if (prefFile.getName().contains("NAT.SDK:QoSTests")) {
                    //rename QoS test prefs
                    prefFile.renameTo(new File(dataPath, QosTestQuota.getQosPrefsName() +  ".xml"));
                } else if (prefFile.getName().contains("NAT.SDK")) {
                    //rename test settings
                    prefFile.renameTo(new File(dataPath, PreferenceStore2.getPrefsName() + ".xml"));
                } else if (prefFile.getName().contains("NAT.BytesHistoricals")) {
                    //rename bytes history
                    prefFile.renameTo(new File(dataPath,
                            ThrottlingHistoricals.getBytesHistoricalsPrefName() + ".xml"));
                } else if (prefFile.getName().contains("NAT.TPHistoricals")) {
                    //rename throughput history
                    prefFile.renameTo(new File(dataPath,
                            ThrottlingHistoricals.getTpHistoricalsPrefName() + ".xml"));
                } else if (prefFile.getName().contains("NAT.ApplicationExitInfo") &&
                        Build.VERSION.SDK_INT >= 30) {
                    //rename AEI pref
                    prefFile.renameTo(new File(dataPath, ApplicationExitInfoRecord.getPrefsName() + ".xml"));
                }
            }

            // Only at database config version 16 is one key removed from the private preferences.
            // commit writes the change synchronously.
            if (DatabaseConfig.getDatabaseVersion() == 16) {
                SharedPreferences prefsPrivate = PreferenceStore.getPreferences(context);
                SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
                String keyToRemove = StringDecoder.decode("Y29tLnR1dGVsYXRlY2hub2xvZ2llcy5MYXN0X1NES19GYWlsX1RpbWU=");
                prefsPrivateEditor.remove(keyToRemove);
                prefsPrivateEditor.commit();
            }
        } catch (Exception e) {
            Logger.error("TUUtilityFunctions", "Error updating shared preference");
        }
    }
}
