/*
 * Turns the asynchronous cell-info refresh on Android Q and later into a blocking call that waits
 * up to one second. The future wraps a callable that returns null, so the future itself carries no
 * data. The refresh callback stores the list in a field and then runs the task, which marks the
 * future done and releases the waiting get. awaitCellInfo then returns the stored field. The
 * result is null below Q, on timeout, or on any other exception, and both failure cases are
 * logged.
 */
package com.calldorado.sdk.framework;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class CellInfoFuture extends FutureTask<List<CellInfo>> {

    private static final int INITIAL_COUNT = 1;

    /**
     * Written on the callback thread before run() completes the future, so the value is visible
     * once get returns.
     */
    private List<CellInfo> cellInfoList = null;

    CellInfoFuture() {

        super(new Callable<List<CellInfo>>() {

            @Override
            public List<CellInfo> call() throws Exception {
                return null;
            }
        });
    }

    @SuppressLint("MissingPermission")
    static List<CellInfo> getCellInfoList(TelephonyManager telephonyManager) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            try {
                final CellInfoFuture future = new CellInfoFuture();
                // The executor runs each callback directly on whatever thread delivers it, so no
                // extra thread is started.
                telephonyManager.requestCellInfoUpdate(new Executor() {
                                                           @Override
                                                           public void execute(Runnable command) {
                                                               command.run();
                                                           }
                                                       },
                        new TelephonyManager.CellInfoCallback() {
                            @Override
                            public void onCellInfo(List<CellInfo> cellInfo) {
                                future.onCellInfoReceived(cellInfo);
                            }
                        });

                return future.awaitCellInfo();
            } catch (TimeoutException e) {
                LogManager.log(LogLevel.WARNING.code, "TUFutureCellInfo", "TimeoutEx thrown in " +
                        "get cell: " + e.getMessage(), e);
            } catch (Exception e) {
                LogManager.log(LogLevel.ERROR.code, "TUFutureCellInfo", "Ex thrown in get cell infos" +
                        " #2: " + e.getMessage(), e);
            }
        }
        return null;
    }

    void onCellInfoReceived(List<CellInfo> cellInfoList) {
        this.cellInfoList = cellInfoList;
        // Once the task is done, later run() calls do nothing, but a later callback would still
        // overwrite the field first.
        super.run();
    }

    List<CellInfo> awaitCellInfo() throws ExecutionException, InterruptedException, TimeoutException {
        // The TimeoutException after INITIAL_COUNT (one) second propagates to getCellInfoList,
        // which logs it as a warning and returns null.
        super.get(INITIAL_COUNT, TimeUnit.SECONDS);
        return cellInfoList;
    }
}
