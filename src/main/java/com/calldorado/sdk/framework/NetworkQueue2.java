/*
 * Gatekeeps the shared NetworkQueue by tag. Each check-and-change runs while holding a lock on the
 * list that getQueue returns from NetworkQueue, and the current tag is kept in QueueState.
 * runIfAllowed hands a runnable to NetworkQueue.enqueue only when its tag is neither current nor
 * waiting, and it counts refusals in retryCount. After MAX_RETRIES refusals, the next call drops
 * the current tag and empties the queue before checking again. enqueue works differently: it
 * refuses only a running tag, removes any waiting entries of its tag, and pushes the new runnable.
 */
package com.calldorado.sdk.framework;

import java.util.LinkedList;

/**
 * Controls by tag which runnables are handed to the shared network queue
 */
class NetworkQueue2 {

    private static final String TAG = "TUNetworkQueue_Controller";

    //Queue IDS Text
    protected static final String SR_SUFFIX = "_SR";
    protected static final String TP_SUFFIX = "_TP";
    protected static final String TR_SUFFIX = "_TR";
    protected static final String V_SUFFIX = "_V";
    protected static final String E_DB_SUFFIX = "_E_DB";
    protected static final String A_DB_SUFFIX = "_A_DB";

    protected static final String E_LSDK_SUFFIX = "_E_LSDK";

    protected static final String CR_WIFI_SUFFIX = "_CR_WIFI";

    protected static final String CR_MOBILE_SUFFIX = "_CR_MOBILE";

    protected static final String DSC_SUFFIX = "_DSC";

    /**
     * Counts consecutive refusals from canRun. retryCount is one static counter shared by all
     * tags, so refusals of different tags add up: five refusals of any tags make the sixth call
     * reset the queue.
     */
    private static int MAX_RETRIES = 5;
    private static int retryCount = 0;


    /**
     * Hands the runnable to the queue unless a runnable with the same tag is current or already queued
     *
     * @param networkObject the runnable to hand to the queue
     */
    protected static boolean runIfAllowed(Runnable networkObject, String tag) {
        synchronized (getQueue()) {
            if (canRun(tag)) {
                NetworkQueue.enqueue(networkObject, tag);
                return true;
            } else {
                return false;
            }
        }
    }

    protected static boolean enqueue(Runnable operation, String tag) {
        synchronized (getQueue()) {
            // If a runnable of this tag is already running, the call does nothing and returns
            // false. Otherwise the waiting entries of the tag are dropped, so the new runnable
            // replaces them.
            if (isCurrentTag(tag)) {
                return false;
            }

            removeByTag(tag);
            NetworkQueue.push(operation, tag);
            return true;
        }
    }

    protected static boolean isDbExportPending() {
        synchronized (getQueue()) {
            // Counts an export as pending whether it is running or still waiting.
            return isCurrentTag(E_DB_SUFFIX) || isQueued(E_DB_SUFFIX);
        }
    }

    private static boolean canRun(String tag) {
        // The reset runs before the checks, so the same call can then succeed. With the queue
        // emptied and no current tag, canRun reaches the last branch, returns true and sets the
        // counter back to 0.
        if (retryCount >= MAX_RETRIES) {
            QueueState.setCurrentTag(null);
            clearQueue();
        }
        if (isCurrentTag(tag)) {
            retryCount++;
            return false;
        } else if (isQueued(tag)) {
            // A duplicate that waits while the video tag is current is not counted, so a long
            // video run cannot push the counter to the reset by itself.
            if (!isVideoCurrent()) {
                retryCount++;
            }
            return false;
        } else {
            retryCount = 0;
            return true;
        }
    }

    private static boolean isCurrentTag(String tag) {
        String currentTag = QueueState.getCurrentTag();
        return currentTag != null && tag.equals(currentTag);
    }

    private static boolean isQueued(String tag) {
        boolean result = false;
        final LinkedList<QueuedItem> queue = getQueue();
        // Scans the whole list without stopping at the first match. The answer is the same either
        // way; only the cost grows with the queue length.
        for (int i = 0; i < queue.size(); i++) {
            if (tag.equals(queue.get(i).getTag())) {
                result = true;
            }
        }

        return result;
    }

    /*package*/
    static QueuedItem getCurrent() {
        return NetworkQueue.pollFirst();
    }

    /*package*/
    static int getQueueSize() {
        return NetworkQueue.size();
    }

    /**
     * Clears the entire queue
     */
    public static void clearQueue() {
        synchronized (getQueue()) {
            NetworkQueue.clear();
        }
    }

    /**
     * Removes the queued entries with the given tag
     *
     * @param tag the tag of the entries to remove
     */
    /*package*/
    static void removeByTag(String tag) {
        synchronized (getQueue()) {
            try {
                for (int i = 0; i < getQueueSize(); i++) {
                    if (getQueue().size() == 0) {
                        return;
                    }
                    QueuedItem p = getQueue().get(i);
                    // Only non-null entries of another tag are kept. A null entry fails this test
                    // and is removed together with the matching ones.
                    if (p != null && !tag.equals(p.getTag())) {
                        continue;
                    }
                    getQueue().remove(i);
                }

                // The current tag is cleared only when it matches and is not the video tag.
                // Removing the video tag while video runs therefore leaves it marked as current.
                if (isCurrentTag(tag) && !isVideoCurrent()) {
                    QueueState.setCurrentTag(null);
                }


            } catch (Exception e) {
                // A failure during the scan is logged as a warning. The entries removed before the
                // failure stay removed.
                LogManager.log(
                        LogLevel.WARNING.code, TAG,
                        "Error while removing Object from Q: size:" + getQueue().size() + " tag:" + tag, e
                );
            }
        }
    }

    /*package*/
    static boolean isVideoCurrent() {
        String currentTag = QueueState.getCurrentTag();
        return currentTag != null && currentTag.equals(V_SUFFIX);
    }

    /*package*/
    static LinkedList<QueuedItem> getQueue() {
        return NetworkQueue.getQueue();
    }

    /**
     * Suspends the queue.
     *
     * @see NetworkQueue2#resumeQueue()
     */
    protected static void suspendQueue() {
        NetworkQueue.pause();
    }

    /**
     * Resumes the queue.
     */
    protected static void resumeQueue() {
        NetworkQueue.resume();
    }
}
