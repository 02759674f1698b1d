/*
 * Supplies one process-wide single-thread executor for network work, created lazily by
 * Companion.getInstance. shutdown is overridden to log an error instead of stopping, so the shared
 * thread keeps accepting tasks. shutdownNow is not overridden.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

public final class SSNetworkThreadExecutor extends SingleThreadExecutor {
    private SSNetworkThreadExecutor() {}

    @Override
    public void shutdown() {
        Log.e("SSNetworkThreadExecutor", "Don't call SSNetworkThreadExecutor.shutdown()");
    }

    private static SSNetworkThreadExecutor instance;

    public static final class Companion {
        private Companion() {}

        /**
         * Synchronized on the Companion object, so two callers of this method cannot both create
         * an executor.
         */
        public final synchronized SSNetworkThreadExecutor getInstance() {
            if (SSNetworkThreadExecutor.getInstance() == null)
                SSNetworkThreadExecutor.setInstance(new SSNetworkThreadExecutor());
            return SSNetworkThreadExecutor.getInstance();
        }
    }
    public static SSNetworkThreadExecutor getInstance() {
        return instance;
    }

    public static void setInstance(SSNetworkThreadExecutor executor) {
        instance = executor;

    }

    public static final Companion Companion = new Companion();
}
