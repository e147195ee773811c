package com.veldavan.face.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's background threads.
 */
public class ThreadControl {
    private static final ExecutorService MULTI = Executors.newCachedThreadPool(daemon("dtf-multi"));
    // One thread: work handed to it runs in order.
    private static final ExecutorService SINGLE = Executors.newSingleThreadExecutor(daemon("dtf-single"));

    public static void runOnMultiThread(Runnable runnable) {
        MULTI.execute(runnable);
    }

    public static void runOnSingleThread(Runnable runnable) {
        SINGLE.execute(runnable);
    }

    /** Daemon threads: background work never keeps the host's process alive. */
    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
