/*
 * A ThreadPoolExecutor fixed at one thread with an unbounded queue, so tasks run one after another
 * in submission order. Its thread factory stores each thread it creates in the public thread field
 * and applies the priority field, which nothing here changes from NORM_PRIORITY. Core threads do
 * not time out, so the 10-second keep-alive has no effect unless allowCoreThreadTimeOut is turned
 * on.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SingleThreadExecutor extends ThreadPoolExecutor {
    private int priority = Thread.NORM_PRIORITY;

    public SingleThreadExecutor() {
        super(1, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

        ThreadFactory factory = new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                // Names count up from 1 per executor: SSOneThreadExecutor #1, then #2 if a task
                // exception kills the first thread and the pool replaces it.
                SingleThreadExecutor.this.setThread(new Thread(r, "SSOneThreadExecutor #" + this.counter.getAndIncrement()));
                SingleThreadExecutor.this.getThread().setPriority(SingleThreadExecutor.this.priority);
                return SingleThreadExecutor.this.getThread();
            }
        };
        setThreadFactory(factory);
    }

    /**
     * Every thread from this variant is named exactly executorName, with no counter, through
     * configureThreadFactory.
     */
    public SingleThreadExecutor(String executorName) {
        super(1, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

        configureThreadFactory(executorName);
    }

    /**
     * Holds the most recently created worker thread. It is overwritten whenever the pool replaces
     * its thread.
     */
    public Thread thread;

    private static final Thread createThread(final SingleThreadExecutor executor, final String executorName, Runnable runnable) {
        executor.setThread(new Thread(runnable, executorName));
        executor.getThread().setPriority(executor.priority);
        return executor.getThread();
    }

    private final void configureThreadFactory(final String executorName) {
        final SingleThreadExecutor self = this;

        final ThreadFactory factory = new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                return createThread(self, executorName, runnable);
            }
        };

        this.setThreadFactory(factory);
    }

    public final void setThread(Thread thread) {
        this.thread = thread;

    }

    public final Thread getThread() {
        return this.thread;
    }

    public static final class Companion {
        private Companion() {}
    }

    public static final Companion Companion = new Companion();

    public static final int getPriority(SingleThreadExecutor executor) {
        return executor.priority;
    }
}
