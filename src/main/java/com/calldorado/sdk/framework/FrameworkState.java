/*
 * Holds the framework's process-wide state as static fields behind static getters and setters: the
 * app context, config, database handles, the latest network and radio readings, QoS row ids,
 * traffic counters, timers, executors and pending-work flags. Other classes share values by
 * writing them here and reading them later, so nothing is passed between them directly. Several
 * getters create their object on first use or when it is unusable: config, the secondary timer,
 * session info, both executors and the connection receiver. getDatabase is the only accessor that
 * takes a lock, and it reopens the database when needed.
 */
package com.calldorado.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class FrameworkState {


    static final String LOG_TAG = "TNATLogs";
    /**
     * Stays null until setAppContext is called; getAppContext returns it as is and does not create
     * one.
     */
    private static Context appContext;
    private static String deploymentToken = "";
    /**
     * Held as an enum; setConnectionType takes the int representation and maps it through
     * NetworkType.fromRepNumber.
     */
    private static NetworkType connectionType = NetworkType.UNKNOWN;
    //Network Technology might be "GSM / 3G / 4G etc."
    private static RadioNetworkType technology = RadioNetworkType.UNKNOWN;
    private static LocationProvider locationList;
    private static SQLiteDatabase database;
    private static DatabaseHelper db;
    private static Config config;
    private static NetworkTypes.NetworkClass networkClass = NetworkTypes.NetworkClass.UNKNOWN;
    private static String lastConnSsid = "";
    private static String lastConnMccMnc = "";
    private static long lastSctsTime = 0;
    /**
     * The last LAC and CID start at QosDefaults.getHalfMinSentinel() rather than zero, and the
     * traceroute indexes below use the same starting value.
     */
    private static int lastConnLac = QosDefaults.getHalfMinSentinel();
    private static long lastConnCid = QosDefaults.getHalfMinSentinel();
    /**
     * Holds the int code, not the enum, and starts at the code of NrBearerStatus.NOT_PERFORMED.
     */
    private static int nrBearer = NetworkTypes.NrBearerStatus.NOT_PERFORMED.getCode();

    //QOS ID field for storing the last inserted QOS Result row id
    private static int lastQosId = -1;

    /**
     * Always two elements, both starting at the half-min sentinel. The getter returns this same
     * array, so a caller that writes into it changes the shared state; the setter swaps in the
     * caller's array.
     */
    private static int[] tracerouteRowIndexes = new int[]{QosDefaults.getHalfMinSentinel(), QosDefaults.getHalfMinSentinel()};
    private static int lastVideoStartQosId = -1;
    private static long lastVideoStartQosTimestamp = 0;
    private static int lastVideoEndQosId = -1;
    private static long lastVideoEndQosTimestamp = 0;
    private static long deviceTableCreationDate = 0;
    /**
     * Volatile so a thread sees an executor another thread has replaced; the getters rebuild it
     * when it is null or has been shut down.
     */
    private static volatile ExecutorService dbExecutor;
    private static volatile ExecutorService generalExecutor;
    //Boolean for whether the DB has an error that prevents it from being accessed safely
    private static boolean dbErrorPending = false;
    private static boolean appStart = false;
    /**
     * Unlike secondaryTimer, this timer is never rebuilt by its getter, so after setTimer(null)
     * getTimer returns null.
     */
    private static Timer timer = new Timer();
    private static volatile Timer secondaryTimer = new Timer();
    private static volatile BroadcastReceiver connectionReceiver;
    private static volatile boolean archivePending = false;
    private static volatile boolean exportPending = false;

    private static volatile int lastKnownConnectionId = 0;
    /**
     * The rx/tx counters start at QosDefaults.getMinSentinel(), as does cpuUsage, a double.
     */
    private static long lastRxBytes = QosDefaults.getMinSentinel();
    private static long initialTxBytes = QosDefaults.getMinSentinel();
    private static long initialRxBytes = QosDefaults.getMinSentinel();
    private static DscUpdateManager updateManager = null;
    private static boolean registered = false;
    private static double cpuUsage = QosDefaults.getMinSentinel();
    private static volatile boolean connectionEntryPending = false;
    private static volatile AppBackgroundCheck sessionInfo = null;
    private static boolean loggerInitialized = false;
    private static int auroraCode = 0;
    /**
     * Guards only getDatabase's check-then-open; setDatabase and isDatabaseOpen read and write the
     * field without it.
     */
    private static final Object dbLock = new Object();

    static int getAuroraCode() {
        return auroraCode;
    }

    static void setAuroraCode(int codeAuroraSupport) {
        auroraCode = codeAuroraSupport;
    }

    protected static boolean isArchivePending() {
        return archivePending;
    }

    public static void setArchivePending(boolean isArchivePending) {
        archivePending = isArchivePending;
    }

    public static boolean isExportPending() {
        return exportPending;
    }

    public static void setExportPending(boolean isExportPending) {
        exportPending = isExportPending;
    }

    static double getCpuUsage() {
        return cpuUsage;
    }

    static void setCpuUsage(double setCPU) {
        cpuUsage = setCPU;
    }

    static boolean isConnectionEntryPending() {
        return connectionEntryPending;
    }

    static void setConnectionEntryPending(boolean isConnectionEntryPending) {
        connectionEntryPending = isConnectionEntryPending;
    }

    static DscUpdateManager getUpdateManager() {
        return updateManager;
    }

    static void setUpdateManager(DscUpdateManager manager) {
        FrameworkState.updateManager = manager;
    }

    static int getLastKnownConnectionId() {
        return lastKnownConnectionId;
    }

    static void setLastKnownConnectionId(int id) {
        lastKnownConnectionId = id;
    }

    static long getInitialTxBytes() {
        return initialTxBytes;
    }

    static void setInitialTxBytes(long initialTXBytes) {
        FrameworkState.initialTxBytes = initialTXBytes;
    }

    static long getInitialRxBytes() {
        return initialRxBytes;
    }

    static void setInitialRxBytes(long initialRXBytes) {
        // Setting a new starting rx count also resets lastRxBytes to the min sentinel, so a last
        // value recorded against the old starting count is not kept.
        initialRxBytes = initialRXBytes;
        lastRxBytes = QosDefaults.getMinSentinel();
    }

    static long getLastRxBytes() {
        return lastRxBytes;
    }

    static void setLastRxBytes(long lastRXBytes) {
        lastRxBytes = lastRXBytes;
    }

    static NetworkType getConnectionType() {
        return connectionType;
    }

    static void setConnectionType(int newConnectionType) {
        connectionType = NetworkType.fromRepNumber(newConnectionType);
    }

    static String getLastConnSsid() {
        return lastConnSsid;
    }

    static void setLastConnSsid(String lastConnSSID) {
        lastConnSsid = lastConnSSID;
    }

    static String getLastConnMccMnc() {
        return lastConnMccMnc;
    }

    static void setLastConnMccMnc(String lastConnMCCMNC) {
        lastConnMccMnc = lastConnMCCMNC;
    }

    static void setTechnology(int newTechnology) {
        // Converts the int representation through RadioNetworkType.fromRepNumber; setNetworkClass
        // does the same through NetworkClass.fromValue.
        technology = RadioNetworkType.fromRepNumber(newTechnology);
    }

    static RadioNetworkType getTechnology() {
        return technology;
    }

    static NetworkTypes.NetworkClass getNetworkClass() {
        return networkClass;
    }

    static void setNetworkClass(int networkClass) {
        FrameworkState.networkClass = NetworkTypes.NetworkClass.fromValue(networkClass);
    }

    static long getLastSctsTime() {
        return lastSctsTime;
    }

    static void setLastSctsTime(long scts) {
        lastSctsTime = scts;
    }

    static long getLastConnCid() {
        return lastConnCid;
    }

    static void setLastConnCid(long lastConnCID) {
        lastConnCid = lastConnCID;
    }

    static int getLastConnLac() {
        return lastConnLac;
    }

    static void setLastConnLac(int lastConnLAC) {
        lastConnLac = lastConnLAC;
    }

    /**
     * Returns the shared array itself, not a copy.
     */
    static int[] getTracerouteRowIndexes() {
        return tracerouteRowIndexes;
    }

    static void setTracerouteRowIndexes(int[] lastTracerouteRowIndexes) {
        tracerouteRowIndexes = lastTracerouteRowIndexes;
    }

    static int getLastQosId() {
        return lastQosId;
    }

    static void setLastQosId(int lastQOSId) {
        lastQosId = lastQOSId;
    }

    static int getLastVideoStartQosId() {
        return lastVideoStartQosId;
    }

    static void setLastVideoStartQosId(int lastVideoStartQosId) {
        FrameworkState.lastVideoStartQosId = lastVideoStartQosId;
    }

    static long getLastVideoStartQosTimestamp() {
        return lastVideoStartQosTimestamp;
    }

    static void setLastVideoStartQosTimestamp(long lastVideoStartQosTimestamp) {
        FrameworkState.lastVideoStartQosTimestamp = lastVideoStartQosTimestamp;
    }

    static int getLastVideoEndQosId() {
        return lastVideoEndQosId;
    }

    static void setLastVideoEndQosId(int lastVideoEndQosId) {
        FrameworkState.lastVideoEndQosId = lastVideoEndQosId;
    }

    static long getLastVideoEndQosTimestamp() {
        return lastVideoEndQosTimestamp;
    }

    static void setLastVideoEndQosTimestamp(long lastVideoEndQosTimestamp) {
        FrameworkState.lastVideoEndQosTimestamp = lastVideoEndQosTimestamp;
    }

    static long getDeviceTableCreationDate() {
        return deviceTableCreationDate;
    }

    static void setDeviceTableCreationDate(long deviceTableCreationDate) {
        FrameworkState.deviceTableCreationDate = deviceTableCreationDate;
    }

    static BroadcastReceiver getConnectionReceiver() {
        return connectionReceiver;
    }

    static void initConnectionReceiver() {
        // Created only once, stamped with the time of that first call; later calls keep the
        // existing receiver and its original timestamp.
        if (connectionReceiver == null) {
            connectionReceiver = new WifiScanReceiver(System.currentTimeMillis());
        }
    }

    static Timer getTimer() {
        return timer;
    }

    static void setTimer(Timer eTimer) {
        timer = eTimer;
    }

    static Timer getSecondaryTimer() {
        // A null secondary timer, for example after setSecondaryTimer(null), is replaced with a
        // fresh Timer on the next read.
        if (secondaryTimer == null) {
            secondaryTimer = new Timer();
        }
        return secondaryTimer;
    }

    static void setSecondaryTimer(Timer eTimer) {
        secondaryTimer = eTimer;
    }

    protected static Config getConfig() {
        // With no config set, or after setConfig(null), a default Config is created and stored, so
        // this never returns null.
        if (config == null) {
            setConfig(new Config());
        }
        return config;
    }

    protected static void setConfig(Config config) {
        FrameworkState.config = config;
    }

    protected static Context getAppContext() {
        return appContext;
    }

    protected static void setAppContext(Context thisCont) {
        appContext = thisCont;
    }

    static LocationProvider getLocationList() {
        return locationList;
    }

    static void setLocationList(LocationProvider locList) {
        locationList = locList;
    }

    protected static SQLiteDatabase getDatabase() {
        /* if db is null or not open we want to open DB*/
        synchronized (dbLock) {
            // Opens the database when there is no handle or the handle has been closed. The call
            // to DatabaseOpener.initDatabase(true) runs inside the lock, so concurrent callers
            // wait instead of each starting an open. The method then returns whatever the field
            // holds once that call finishes.
            if (database == null || !database.isOpen()) {
                DatabaseOpener.initDatabase(true);
            }

            return database;
        }
    }

    static void setDatabase(SQLiteDatabase db) {
        database = db;
    }

    /**
     * Only reports the current state; unlike getDatabase it never tries to open the database, and
     * it returns false when no handle is set.
     */
    static boolean isDatabaseOpen() {
        if (database != null) {
            return database.isOpen();
        }
        return false;
    }

    static DatabaseHelper getDb() {
        return db;
    }

    static void setDb(DatabaseHelper DB) {
        db = DB;
    }

    /**
     * Gets deployment token.
     *
     * @return the deployment token
     */
    static String getDeploymentToken() {
        return deploymentToken;
    }

    /**
     * Sets deployment token.
     *
     * @param deploymentToken the deployment token
     */
    static void setDeploymentToken(String deploymentToken) {
        FrameworkState.deploymentToken = deploymentToken;
    }


    static boolean isRegistered() {
        return registered;
    }

    static void setRegistered(boolean reg) {
        registered = reg;
    }

    static AppBackgroundCheck getSessionInfo() {
        // Created on first use; after clearSessionInfo drops it, the next call builds a fresh
        // AppBackgroundCheck.
        if (sessionInfo == null) {
            sessionInfo = new AppBackgroundCheck();
        }
        return sessionInfo;
    }

    protected static boolean isDbErrorPending() {
        return dbErrorPending;
    }

    protected static void setDbErrorPending(boolean isDbErrorPending) {
        FrameworkState.dbErrorPending = isDbErrorPending;
    }

    protected static boolean isLoggerInitialized() {
        return loggerInitialized;
    }

    protected static void setLoggerInitialized(boolean isLoggerInitialized) {
        FrameworkState.loggerInitialized = isLoggerInitialized;
    }

    static ExecutorService getDbExecutor() {
        // Builds a single-thread executor, so tasks submitted here run one at a time in submission
        // order. A shut-down executor is replaced here rather than rejecting later work.
        if (dbExecutor == null || dbExecutor.isShutdown()) {
            dbExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("TUDb"));
        }
        return dbExecutor;
    }

    static ExecutorService getGeneralExecutor() {
        // Same pattern as the database executor, but with its own thread and the "TUGen" name
        // prefix, so general tasks do not queue behind database tasks.
        if (generalExecutor == null || generalExecutor.isShutdown()) {
            generalExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("TUGen"));
        }
        return generalExecutor;
    }

    static void clearSessionInfo() {
        sessionInfo = null;
    }

    static boolean isAppStart() {
        return appStart;
    }

    static void setAppStart(boolean isAppStart) {
        FrameworkState.appStart = isAppStart;
    }

    static void setNrBearer(int nrBearer) {
        FrameworkState.nrBearer = nrBearer;
    }

    static int getNrBearer() {
        return nrBearer;
    }

    /**
     * Checks if app is running under unit test conditions
     *
     * @return true if a JUnit class is on the current stack
     */
    static boolean isRunningUnitTest() {
        boolean junitFound = false;
        // Walks the calling thread's whole stack; any frame whose class name starts with
        // "org.junit." sets the flag, and the loop keeps going after a match.
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            if (e.getClassName().startsWith("org.junit.")) {
                junitFound = true;
            }
        }
        return junitFound;
    }

    /**
     * Each executor gets its own factory instance, so the thread counter runs separately per pool.
     */
    static class NamedThreadFactory implements ThreadFactory {
        private String poolName;
        private int threadCount = 0;

        NamedThreadFactory(String poolName) {
            this.poolName = poolName;
        }

        @Override
        public Thread newThread(Runnable r) {
            // The counter is read and then incremented, so the first thread is named "TUDb-0" and
            // a replacement thread would be "TUDb-1".
            Thread t = new Thread(r, poolName + '-' + threadCount++);
            // Each thread gets the ExceptionHandler singleton as its uncaught exception handler.
            t.setUncaughtExceptionHandler(ExceptionHandler.getInstance());
            return t;
        }
    }
}
