package com.jalralin.internal;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The library's shared background executor (daemon threads, grown on demand). */
public class ThreadPools {
    private static final ThreadPools INSTANCE = new ThreadPools();

    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "insight-pool");
        thread.setDaemon(true);
        return thread;
    });

    public static ThreadPools getInstance() {
        return INSTANCE;
    }

    public Executor getExecutor() {
        return executor;
    }
}
