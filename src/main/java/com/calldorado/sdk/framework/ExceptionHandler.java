package com.calldorado.sdk.framework;

final class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "ExceptionHandler";
    private static ExceptionHandler instance;

    /**
     * Returns the shared handler, creating it on first use.
     *
     * @return the handler instance
     */
    protected static ExceptionHandler getInstance() {
        // The handler is created on the first call and reused afterwards.
        if (instance == null)
            instance = new ExceptionHandler();
        return instance;
    }

    /**
     * Logs the uncaught exception and stops the SDK when an SDK thread fails while
     * the SDK is running, or on an OutOfMemoryError or AbstractMethodError.
     *
     * @param thread Where the fatal error took place
     * @param ex     the uncaught Exception itself
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.error(TAG, "Uncaught Exception in thread: " + thread.getName(), ex);

        // We don't want to stop the SDK if this Thread is not related with the service
        if (thread.getName().contains("TUSdk") && SdkStatus.isRunning() ||
                ex instanceof OutOfMemoryError || ex instanceof AbstractMethodError) {
            // && binds tighter than ||. The SDK stops for a failing "TUSdk" thread only while the
            // SDK is running, but for OutOfMemoryError or AbstractMethodError in any thread.
            NatManager.stopNat(false, true, true, true);
        }
    }
}
