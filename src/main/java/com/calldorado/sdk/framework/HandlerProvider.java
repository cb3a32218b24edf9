package com.calldorado.sdk.framework;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The SDK's one background looper thread ("TUSdkHandler", a name ExceptionHandler treats as an
 * SDK thread), its handler, and posting work to it. prepare() starts a new thread when the last
 * one has died.
 */
/*package*/ final class HandlerProvider {

    private static final Object LOCK = new Object();
    private static HandlerThread thread;
    private static Handler handler;

    private HandlerProvider() {
    }

    static void prepare() {
        synchronized (LOCK) {
            if (thread == null || !thread.isAlive()) {
                thread = new HandlerThread("TUSdkHandler");
                thread.start();
                handler = new Handler(thread.getLooper());
            }
        }
    }

    static Handler getHandler() {
        synchronized (LOCK) {
            prepare();
            return handler;
        }
    }

    static Looper getLooper() {
        return getHandler().getLooper();
    }

    static boolean post(Runnable runnable) {
        return getHandler().post(runnable);
    }

    static boolean postDelayed(Runnable runnable, long delayMillis) {
        return getHandler().postDelayed(runnable, delayMillis);
    }
}
