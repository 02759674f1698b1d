/*
 * A ThreadPoolExecutor whose keep-alive is given in milliseconds and whose threads get names with
 * a shared counter and priority 4. The mask constructors replace each argument whose bit is set
 * with a default value. Because the queue is unbounded, the pool never grows past corePoolSize.
 */
package kr.co.sysavan.sspatcher;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPool extends ThreadPoolExecutor {
    private static final class NamedThreadFactory implements ThreadFactory {
        public static final ThreadPool.NamedThreadFactory.Companion Companion = new ThreadPool.NamedThreadFactory.Companion();
        /**
         * Static, so numbering is shared by every factory in every pool: two pools give #1 and #2
         * rather than #1 each.
         */
        private static final AtomicInteger threadCounter = new AtomicInteger(1);
        private final String threadName;

        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, this.threadName + " #" + threadCounter.getAndIncrement());
            // 4 is one below Thread.NORM_PRIORITY, which is 5.
            thread.setPriority(4);
            return thread;
        }

        public NamedThreadFactory(String name) {
            this.threadName = name;
        }

        public NamedThreadFactory(String name, int mask, DefaultConstructorMarker marker) {
            // Bit 1 of mask replaces name with SSThreadExecutor.
            this((mask & 1) != 0 ? "SSThreadExecutor" : name);
        }

        public NamedThreadFactory() {
            this(null, 1, null);
        }

        public static final class Companion {
            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            private Companion() {
            }
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public static final ThreadPool.Companion Companion = new ThreadPool.Companion();

    public ThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTimeMS) {
        // Always uses the default-named factory, so every thread is called SSThreadExecutor #n
        // whatever the sizes.
        super(corePoolSize, maximumPoolSize, keepAliveTimeMS, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new ThreadPool.NamedThreadFactory(null, 1, null));
    }

    public ThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTimeMS, int mask, DefaultConstructorMarker marker) {
        // Bits 1, 2 and 4 replace the core size, maximum size and keep-alive with 3, 3 and 0 ms.
        // For example, mask 4 with (2, 4, 100) gives (2, 4, 0).
        this((mask & 1) != 0 ? 3 : corePoolSize,
                (mask & 2) != 0 ? 3 : maximumPoolSize,
                (mask & 4) != 0 ? 0L : keepAliveTimeMS);
    }

    public ThreadPool() {
        // Mask 7 takes every default: three core threads, a maximum of three and no keep-alive.
        // Once started, those three threads stay alive.
        this(0, 0, 0L, 7, null);
    }
}
