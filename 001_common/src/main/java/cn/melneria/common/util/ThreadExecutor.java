package cn.melneria.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 后台线程池：任务提交后立即返回
 */
public final class ThreadExecutor {

    // Daemon threads, so a program that hands work here can still end.
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ThreadExecutor");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void exec(Runnable task) {
        EXECUTOR.execute(task);
    }
}
