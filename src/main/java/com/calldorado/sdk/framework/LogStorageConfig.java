/*
 * Holds the identity of one SDK's log storage: the context, deployment key, reporting name and
 * three version strings. It derives a log directory and two file paths from the reporting name.
 * Equality and hashing both go through the toString text. Two instances therefore match when their
 * key, name and versions match, whatever their context, and the file paths follow because they are
 * built from the name.
 */
package com.calldorado.sdk.framework;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

class LogStorageConfig
{	
	//=================================================================================================
	//Variables
	//=================================================================================================
	
	//Passed in
    private final Context context;
    private final String deploymentKey;
    private final String sdkReportingName;
    private final String sdkVersion;
    private final String dbVersion;
    private final String gpsVersion;
	
	//Derived
	private final File logDir;
    private final File infoFile;
    private final File logFile;
	
	//=================================================================================================
	//Constants
	//=================================================================================================
	
	private static final String INFO_EXTENSION = ".tdinfo";
	private static final String LOG_EXTENSION = ".tlog";
	
	private static final String LOG_DIR_NAME = "TLogs";
	
	//=================================================================================================
	//Initialization
	//=================================================================================================
	
	protected LogStorageConfig(final @NonNull Context context, final @NonNull String deploymentKey, final @NonNull String sdkReportingName, final @NonNull String sdkVer, final @NonNull String dbVer, final @NonNull String gps_version)
	{
		super();
		
		this.context = context;
		this.deploymentKey = deploymentKey;
		
		this.sdkReportingName = sdkReportingName;
		this.sdkVersion = sdkVer;
		this.dbVersion = dbVer;
		this.gpsVersion = gps_version;
		
		// buildLogDir reads this.sdkReportingName, so it has to run after that field is assigned
		// above.
		this.logDir = buildLogDir();
		// Both files live inside logDir. A reporting name "abc" gives "abc.tdinfo" and "abc.tlog".
		this.infoFile = new File(logDir, sdkReportingName + INFO_EXTENSION);
		this.logFile = new File(logDir, sdkReportingName + LOG_EXTENSION);
	}

	/**
	 * Builds "<filesDir>/TLogs/<sdkReportingName>/"; for example, a name "abc" gives
	 * "<filesDir>/TLogs/abc/".
	 */
	private @NonNull File buildLogDir()
	{
		String dir = this.context.getFilesDir().getAbsolutePath();
		String path = dir + "/"+LOG_DIR_NAME+"/" + this.sdkReportingName + "/";
		File logDir_or_INVALID = new File(path);
		return logDir_or_INVALID;
	}
	
	//=================================================================================================
	//accessor methods 
	//=================================================================================================
	
	protected final @NonNull Context getContext() 
	{
		return this.context;
	}
	protected final @NonNull String getDeploymentKey()
	{
		return this.deploymentKey;
	}
	
	final @NonNull String getSdkReportingName()
	{
		return this.sdkReportingName;
	}
	final @NonNull String getSdkVersion()
	{
		return this.sdkVersion;
	}
	final @NonNull String getDbVersion()
	{
		return this.dbVersion;
	}
	final @NonNull String getGpsVersion() { return this.gpsVersion; }
	
	final @NonNull File getLogDir()
	{
		return logDir;
	}
	@NonNull File getInfoFile() {
		return this.infoFile;
	}
	final @NonNull File getLogFile()
	{
		return logFile;
	}
	
	//=================================================================================================
	//internal methods
	//=================================================================================================

	@Override
	public @NonNull String toString()
	{
		// This string is the key for equals and hashCode, so adding or removing a field here
		// changes which configs count as equal.
		return "TULC: [deploymentKey="+this.deploymentKey+", sdkReportingName=" + sdkReportingName + ", sdkVer=" + sdkVersion + ", dbVer="+dbVersion + ", gps_version="+gpsVersion+"]";
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the same text that equals compares, so equal configs always produce equal hash
		// codes.
		int hc = this.toString().hashCode();
		return hc;
	}
	
	@Override
	public boolean equals(@Nullable Object that_answer)
	{
		if(that_answer == null)
		{
			return false;
		}

		if(!(that_answer instanceof LogStorageConfig))
		{
			return false;
		}
		
		LogStorageConfig that = (LogStorageConfig)that_answer;

        // The context and the derived files play no part here; only the values printed by toString
        // are compared.
        boolean answer_tf = this.toString().equals(that.toString());
		return answer_tf;
	}
}
