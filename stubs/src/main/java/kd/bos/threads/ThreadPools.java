// Stand-in for the host platform's ThreadPools: real java.util.concurrent executors with named daemon threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    /** Tasks handed to any pool of this class and not finished yet. */
    private static final AtomicInteger RUNNING = new AtomicInteger();

    private static final ExecutorService ONCE_POOL = newExecutorService("executeOnce", 8);

    public static ExecutorService newExecutorService(String poolName, int threads) {
        return new CountingExecutor(poolName, threads);
    }

    /** Runs the task once on a pool thread. */
    public static void executeOnce(String taskName, Runnable task) {
        ONCE_POOL.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                LOG.error("executeOnce " + taskName + " failed", e);
            }
        });
    }

    /** Waits until every task handed to these pools has finished; false on timeout. Used by the runner. */
    public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (RUNNING.get() > 0) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    private static final class CountingExecutor extends ThreadPoolExecutor {

        CountingExecutor(String poolName, int threads) {
            super(threads, threads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), namedDaemons(poolName));
            allowCoreThreadTimeOut(true);
        }

        @Override
        public void execute(Runnable command) {
            RUNNING.incrementAndGet();
            try {
                super.execute(command);
            } catch (RuntimeException e) {
                RUNNING.decrementAndGet();
                throw e;
            }
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            RUNNING.decrementAndGet();
        }
    }

    private static ThreadFactory namedDaemons(String poolName) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread thread = new Thread(r, poolName + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
