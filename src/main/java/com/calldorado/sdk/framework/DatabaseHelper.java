/*
 * Runs the app's SQLite work through one static entry point, performOperation, which holds dbLock
 * for the whole call and uses the database handle kept in FrameworkState rather than this helper.
 * The inserts, updates, deletes, batch inserts and the file-copy export are all chosen by a
 * DbOperation value. Both insert paths first check that the open database has the version from
 * DatabaseConfig and that no upgrade is running. If either check fails they call scheduleUpgrade
 * and return RESULT_NOT_READY. scheduleUpgrade posts a single background task that stops the
 * session, clears the shared database references, closes this singleton, resets the database and
 * restarts the session on success.
 */
package com.calldorado.sdk.framework;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.List;

class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "TNAT_DB_Helper";

	/**
	 * RESULT_NOT_READY (-2) is what the insert paths return while the database is stale or being
	 * upgraded. RESULT_ERROR and RESULT_NOT_READY are also the two checkTableCount results that
	 * block an insert.
	 */
	protected static final int RESULT_ERROR = -1;
	protected static final int RESULT_OK = 1;
	protected static final int RESULT_NOT_READY = -2;


	/**
	 * Lazily created singleton; closeInstance sets it back to null, so the next getInstance call
	 * builds a fresh helper.
	 */
	private static volatile DatabaseHelper instance = null;

	/**
	 * upgrading stays true from scheduleUpgrade until the posted task ends or throws. Once
	 * upgradeSucceeded is true, scheduleUpgrade never starts another run.
	 */
	private static volatile boolean upgrading = false;
	private static volatile boolean upgradeSucceeded = false;

	static Object instanceLock = new Object(); // Lock used for initializing DatabaseHelper
	static Object dbLock = new Object();  // Lock for database operations

	private DatabaseHelper(Context context) {
		// The file name is fixed. When an existing file's stored version differs from
		// DatabaseConfig's version, opening it runs onUpgrade or onDowngrade.
		super(context, "TNData", null, DatabaseConfig.getDatabaseVersion());
	}

	protected static DatabaseHelper getInstance(Context context) {
		synchronized (instanceLock) {
			if (instance == null) {
				// The application context is used so the long-lived singleton does not hold on to
				// a short-lived context passed in by a caller.
				instance = new DatabaseHelper(context.getApplicationContext());
			}
			return instance;
		}
	}



	/**
	 * Returns true both when there was nothing to close and after a successful close. If close
	 * throws, it returns false and the instance is kept.
	 */
	protected static boolean closeInstance() {
		try {
			if (instance != null) {
				instance.close();
				instance = null;
			}
			return true;
		} catch (Exception e) {
			Logger.error("TNAT_DB_Helper", "DB ERROR:", e.getMessage());
		}
		return false;
	}

	/**
	 * Each operation reads only its own arguments: INSERT uses contentValues, UPDATE and DELETE
	 * use selection with no selection args, EXPORT copies exportFiles[0] to exportFiles[1], and
	 * INSERT_BATCH uses contentElements. UPDATE and DELETE return the number of rows affected.
	 */
	static long performOperation(ContentValues contentValues, String DBTable, String tag, String selection, DbOperation operationType, File[] exportFiles, List<ContentValues> contentElements) {

		long result = -1;
		synchronized (dbLock) {
			SQLiteDatabase db = FrameworkState.getDatabase();
			// This check comes before the switch, so even EXPORT, which never touches the
			// database, returns -1 while no database is open.
			if (db == null) return result;
			switch (operationType) {
				case INSERT:
					result = insertRow(contentValues, DBTable, tag, db);
					return result;
				case UPDATE:
					result = db.update(DBTable, contentValues, selection, null);
					return result;
				case DELETE:
					result = db.delete(DBTable, selection, null);
					return result;
				case EXPORT:
					// Result is 1 only when the copy reports success, otherwise it stays -1.
					boolean done = UtilityFunctions.copyFile(exportFiles[0], exportFiles[1]);
					if (done) {
						result = 1;
					}
					return result;
				case INSERT_BATCH:
					result = insertBatch(contentElements, DBTable, tag, db);
					return result;
			}
			return result;
		}
	}

	/**
	 * All rows go into one transaction. The result is 1 once the loop finishes, whatever ids the
	 * individual inserts return, because db.insert reports a failed row as -1 instead of throwing.
	 * For example, with three rows where the second is rejected, the method returns 1 and the
	 * other two rows are committed.
	 */
	private static long insertBatch(List<ContentValues> resultsList, String dbTable, String TAG, SQLiteDatabase db) {
		long newRowId = -1;
		try {
			boolean validDatabase = ((db.getVersion() == DatabaseConfig.getDatabaseVersion()) && !DatabaseHelper.upgrading);
			if (!validDatabase) {
				DatabaseHelper.scheduleUpgrade();
				newRowId = RESULT_NOT_READY;
				return newRowId;
			}
			// Any count other than -2 or -1 lets the insert go ahead.
			int isEmpty = DatabaseUtilities.checkTableCount(db);
			if (isEmpty != RESULT_NOT_READY && isEmpty != RESULT_ERROR) {
				db.beginTransaction();
				for (int i = 0; i < resultsList.size(); i++) {
					newRowId = db.insert(dbTable, null, resultsList.get(i));
				}
				// Marking the transaction successful only flags it for commit. The commit itself
				// happens in endTransaction in the finally block, so an exception thrown before
				// this line rolls back every row.
				db.setTransactionSuccessful();
				newRowId = 1;
			} else {
				Logger.error(TAG, "Error during obtaining DB tables insertBatch !isEmpty = " + isEmpty);
				newRowId = -1;
			}
		} catch (SQLException e) {
			Logger.error(TAG, "Exception during insertBatch row in DB table1 " + TAG, e);
			newRowId = -1;
		} catch (Exception e) {
			Logger.error(TAG, "Exception during insertBatch row in DB table2 " + TAG, e);
			newRowId = -1;
		} finally {
			// The guard is needed because the early not-ready return and failures before
			// beginTransaction leave no transaction to end.
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}
		return newRowId;
	}

	/**
	 * Returns the new row id on success, RESULT_NOT_READY when the database is stale or upgrading,
	 * and -1 otherwise. A failed insertOrThrow throws SQLException, which the catch below logs,
	 * leaving -1.
	 */
	private static long insertRow(ContentValues contentValues, String DBTable, String tag, SQLiteDatabase db) {
		long newRowId = -1;
		try {

			boolean validDatabase = ((db.getVersion() == DatabaseConfig.getDatabaseVersion()) && !DatabaseHelper.upgrading);
			if (!validDatabase) {
				DatabaseHelper.scheduleUpgrade();
				newRowId = RESULT_NOT_READY;
				return newRowId;
			}
			int isEmpty = DatabaseUtilities.checkTableCount(db);
			if (isEmpty != RESULT_NOT_READY && isEmpty != RESULT_ERROR) {
				// Handle success
				newRowId = db.insertOrThrow(DBTable, null, contentValues);
				if (newRowId == -1) {
					Logger.error(tag, "Error inserting row in DB table - (db.insertOrThrow)");
				}
			} else {
				// Handle something went wrong
				Logger.error(tag, "Error during obtaining DB tables! isEmpty = " + isEmpty);
			}
		} catch (SQLException e) {
			Logger.error(tag, "Exception during inserting row in DB table1 " + tag, e);
		} catch (Exception e) {
			Logger.error(tag, "Exception during inserting row in DB table2 " + tag, e);
		}
		return newRowId;
	}

	/**
	 * At most one upgrade task is queued at a time. If the reset fails or throws, upgrading is
	 * cleared and upgradeSucceeded stays false, so the next rejected insert schedules another
	 * attempt.
	 */
	protected static void scheduleUpgrade() {
		if (DatabaseHelper.upgrading || DatabaseHelper.upgradeSucceeded) {
			// Already upgrading or upgrade completed. don't start another process
		} else {
			upgrading = true;
			HandlerProvider.post(new Runnable() {
				@Override
				public void run() {
					try {
						// The session is stopped and the FrameworkState handles are nulled before
						// closing. While they are null, performOperation returns -1 instead of
						// using a closed database.
						NatManager.stopNat(false, false, false, true);
						FrameworkState.setDb(null);
						FrameworkState.setDatabase(null);
						closeInstance();

						// The session is restarted only when resetDatabase reports success.
						DatabaseHelper.upgradeSucceeded = DatabaseOpener.resetDatabase();
						upgrading = false;
						if (upgradeSucceeded) {
							NatManager.startNatSession(false);
						}
						Logger.debug(TAG, "DB UPGRADE COMPLETED WITH RESULT: " + DatabaseHelper.upgradeSucceeded);
					} catch (Exception e) {
						Logger.error(TAG, "DB UPGRADE FAILED.", e);
						upgrading = false;
					}
				}
			});
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creating the schema is left entirely to Constants.createTables.
		Constants.createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.debug(TAG, "DB HELPER attempt to upgrade");
		try {
			// Upgrade and downgrade both call checkAppVersion with true. Exceptions are only
			// logged, so opening the database goes on.
			NatManager.checkAppVersion(true, db);
		} catch (Exception e) {
			Logger.error(TAG, "Failure to upgrade.", e);
		}
	}


	@Override
	public void onOpen(SQLiteDatabase db) {
		Logger.debug(TAG, "SQLITE DB opened");
	}


	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.debug(TAG, "SQLITE DB downgraded");
		try {
			NatManager.checkAppVersion(true, db);
		} catch (Exception e) {
			Logger.error(TAG, "Failure to downgrade.", e);
		}
	}

	/**
	 * Selects the branch that performOperation runs.
	 */
	enum DbOperation {
		INSERT,
		UPDATE,
		DELETE,
		EXPORT,
		INSERT_BATCH
	}
}
