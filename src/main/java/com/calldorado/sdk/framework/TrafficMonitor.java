/*
 * Measures live throughput by polling a traffic byte counter from Measurement.getTrafficBytes()
 * every 50 ms on a dedicated HandlerThread. Each sample is reported in kbps to a SampleListener.
 * The constructor starts the thread, start() takes a byte and time baseline and schedules the
 * first poll, and stop() cancels polling and quits the looper. Once the looper has quit, later
 * posts are not run, so an instance serves one start/stop cycle.
 */
package com.calldorado.sdk.framework;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

class TrafficMonitor {

    private final Handler handler;
    private final HandlerThread monitorThread;

    //how fast we poll internal statistics
    private static final int UPDATE_INTERVAL_MS = 50;
    /**
     * Baseline set only by start(), so every reported rate is the average since start() rather
     * than over the last interval.
     */
    private long lastTimeMs = 0;
    private long lastBytes = 0;
    private final boolean isRx;
    private final int uid;
    private final int statType;
    private final SampleListener listener;

    private boolean running = false;

    TrafficMonitor(boolean isRx, int uid, int statType, SampleListener listener) {
        this.isRx = isRx;
        this.uid = uid;
        this.statType = statType;
        this.listener = listener;

        monitorThread = new HandlerThread("TU_Mon");
        monitorThread.setUncaughtExceptionHandler(ExceptionHandler.getInstance());
        monitorThread.start();

        // Create our own thread and handler for polling
        this.handler = new Handler(monitorThread.getLooper());

    }

    void start() {
        if (handler == null)
            return;

        running = true;
        lastBytes = Measurement.getTrafficBytes(isRx, statType, uid);
        lastTimeMs = SystemClock.elapsedRealtime();
        handler.postDelayed(updateTask, UPDATE_INTERVAL_MS);
    }

    void stop() {
        if (handler == null || !monitorThread.isAlive())
            return;

        running = false;
        handler.removeCallbacks(updateTask);

        // quitSafely() is used above API 17 and plain quit() otherwise.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            handler.getLooper().quitSafely();
        else
            handler.getLooper().quit();
    }

    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            final long newBytes = Measurement.getTrafficBytes(isRx, statType, uid);
            final double _time = (SystemClock.elapsedRealtime() - lastTimeMs) / 1000.0;
            final double _bytes = (newBytes - lastBytes);

            // Reports only with positive elapsed time, positive byte growth and a positive
            // baseline. For example, 250,000 new bytes over 2 s gives 250000/1000/2 = 125, times 8
            // = 1000 kbps.
            if (_time > 0.0f && _bytes > 0.0f && lastBytes > 0.0f) {
                double kbps = _bytes / 1000.0 / _time;
                kbps *= 8.0;
                if (listener != null && kbps > 0)
                    listener.onThroughput(kbps);
            }

            // Reschedules only while running and while the looper's thread is still alive.
            if (running && handler.getLooper().getThread().isAlive())
                handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    interface SampleListener {
        void onThroughput(double kbps);
    }

}
