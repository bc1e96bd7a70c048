/*
 * One process-wide cached pool: idle threads are reused, and a new thread is created whenever all
 * are busy.
 */
package com.cyvonia.blld.android.company.connect;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 不限线程数的共享线程池，给 AsyncTask.executeOnExecutor 用
 */
public class ThreadUtilUnlimited {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static Executor getThreadPoolExecutor() {
        return POOL;
    }
}
