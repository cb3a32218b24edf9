package com.calldorado.sdk.framework;

/**
 * What went wrong with the database, as UtilityFunctions.getDbErrorType reads it from an exception;
 * NatManager.startDbRepair acts on it.
 */
/*package*/ enum DbErrorType {
    NOT_DB_ERROR, DB_SQL_EXCEPTION, DB_SQL_CONSTRAINT_EXCEPTION, DB_READ_ONLY, DB_LOCKED,
    DB_DISK_MALFORMED, DB_DISK_IO_ERROR, DB_DISK_FULL, DB_CANTOPEN
}
