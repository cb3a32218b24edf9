package com.calldorado.sdk.framework;

/**
 * One job of the shared network queue: the runnable and the tag NetworkQueue2 de-duplicates by.
 */
class QueuedItem {
    private final Runnable runnable;
    private final String tag;

    QueuedItem(Runnable runnable, String tag) {
        this.runnable = runnable;
        this.tag = tag;
    }

    Runnable getRunnable() {
        return runnable;
    }

    String getTag() {
        return tag;
    }
}
