package com.calldorado.sdk.framework;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The consumer of the shared network queue. processQueue starts one worker thread (if none runs)
 * that takes the jobs in order, keeps the running job's tag as the current tag, and stops when the
 * queue is empty or paused.
 */
class QueueState {
    private static final String TAG = "TUQueueState";
    private static final AtomicBoolean working = new AtomicBoolean(false);
    private static volatile String currentTag;

    static String getCurrentTag() {
        return currentTag;
    }

    static void setCurrentTag(String tag) {
        currentTag = tag;
    }

    static void processQueue() {
        if (!working.compareAndSet(false, true)) {
            return;
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                QueuedItem item;
                while ((item = NetworkQueue2.getCurrent()) != null) {
                    setCurrentTag(item.getTag());
                    try {
                        item.getRunnable().run();
                    } catch (Exception e) {
                        Logger.log(LogLevel.WARNING.code, TAG, "Queued job " + item.getTag() + " failed", e);
                    } finally {
                        setCurrentTag(null);
                    }
                }
                working.set(false);
                // A job queued between the last poll and the flag reset would otherwise wait.
                if (NetworkQueue.size() > 0 && NetworkQueue.isRunning()) {
                    processQueue();
                }
            }
        }, "TUNetQueue");
        worker.start();
    }
}
