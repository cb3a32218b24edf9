/*
 * Stores one video test result in the database on whichever thread runs it, after a series of
 * guards that each end the run without inserting. The guards fire when there is no database, when
 * an export or archive is pending (which also ends the NAT session), when the result started
 * before the device table was created, or when enforceLimits for "TNData" returns true. Any
 * exception is logged rather than thrown.
 */
package com.calldorado.sdk.framework;

final class VideoInsertTask implements Runnable
{
    private static final String logTag = "TNAT_DB_VideoInsert";
    private VideoTestResult videoResult;

    VideoInsertTask(VideoTestResult videoResult)
    {
        this.videoResult = videoResult;
    }

    @Override
    public void run()
    {
        try
        {
            Logger.debug(logTag, "*** DB INSERT - VIDEO data ***");

            if (FrameworkState.getDatabase() == null)
            {
                Logger.debug(logTag, "DB instance null. DB insert aborted.");
                return;
            }

            final boolean midExport = FrameworkState.isExportPending();
            final boolean midArchive = FrameworkState.isArchivePending();
            if (midExport || midArchive)
            {
                Logger.debug(logTag, "Mid export, not inserting VIDEO record because of: midExport= " + midExport + " midArchive= " + midArchive);
                NatManager.endNatSession();
                return;
            }

            // The comparison is strict: with a creation time of 1000, a result starting at 900 is
            // dropped and one starting at 1000 is kept.
            if (FrameworkState.getDeviceTableCreationDate() > videoResult.getStartTimestamp()) {
                Logger.info(logTag, "Dropping video test due to old timestamp");
                return;
            }

            if (DatabaseUtilities.enforceLimits(FrameworkState.getAppContext(), "TNData")){
                return;
            }

            // The outcome is only logged, and a failed insert is not retried.
            final boolean insertSuccess = InsertDataHelper.insertVideo(videoResult);

            Logger.debug(logTag, "*** DB INSERT DONE: VIDEO: " + (insertSuccess ? "SUCCESS" : "FAIL") + " ***");

        } catch (Exception e)
        {
            Logger.error(logTag, "Error during DB Insert.", e);
        }
    }
}
