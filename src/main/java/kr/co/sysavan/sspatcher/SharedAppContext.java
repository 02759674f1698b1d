/*
 * Provides Context wrappers that can exist before the application context is known and are
 * attached to it later. A new wrapper attaches to the stored app base context at once. If none is
 * stored yet, the wrapper is kept in a weak registry. rebase then stores the given context's
 * application context and attaches every registered wrapper to it. A shared instance is created
 * lazily for callers that need just one.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.WeakHashMap;

public final class SharedAppContext extends ContextWrapper {
    public final static class Companion {
        private Companion() {}

        public synchronized SharedAppContext getInstance() {
            if (SharedAppContext.getSharedInstance() == null) {
                SharedAppContext.setSharedInstance(new SharedAppContext());
            }
            return SharedAppContext.getSharedInstance();
        }

        /**
         * Runs under the wrappers lock, which the constructor also takes. A wrapper built at the
         * same time therefore either sees the new base or is registered before the loop runs.
         * Passing a SharedAppContext does nothing. The registry is cleared afterwards because
         * every listed wrapper now has a base.
         */
        public void rebaseAll(final Context context) {
            synchronized (SharedAppContext.getWrappers()) {
                if (!(context instanceof SharedAppContext)) {
                    // Storing the application context rather than context itself keeps a
                    // short-lived component from becoming the base of every wrapper.
                    Context applicationContext = context.getApplicationContext();
                    SharedAppContext.setAppBaseContext(applicationContext);
                    for (SharedAppContext wrapper : (Set<SharedAppContext>) SharedAppContext.getWrappers().keySet()) {
                        if (wrapper == null) {
                            continue;
                        }

                        Context baseContext = SharedAppContext.getAppBaseContext();
                        SharedAppContext.attachTo(wrapper, baseContext);
                    }

                    SharedAppContext.getWrappers().clear();
                }
            }
        }
    }

    public static final Companion Companion = new Companion();

    /**
     * Weak keys let an unreferenced wrapper be collected while it waits for a base. The Void
     * values are always null.
     */
    private static final WeakHashMap<SharedAppContext, Void> wrappers = new WeakHashMap();
    private static Context appBaseContext;

    public static final void attachTo(SharedAppContext wrapper, Context base) {
        wrapper.attachBaseContext(base);
    }

    public static void setAppBaseContext(Context context) {
        appBaseContext = context;
    }

    public static Context getAppBaseContext() {
        return appBaseContext;
    }

    private static SharedAppContext sharedInstance;
    private static final Handler mainHandler;

    public static void setSharedInstance(SharedAppContext instance) {
        sharedInstance = instance;
    }

    public static synchronized SharedAppContext getSharedInstance() {
        // Created on first use, as Companion.getInstance does.
        if (sharedInstance == null) {
            sharedInstance = new SharedAppContext();
        }
        return sharedInstance;
    }

    public static WeakHashMap getWrappers() {
        return wrappers;
    }

    public static final void rebase(Context context) {
        SharedAppContext.Companion.rebaseAll(context);
    }

    /**
     * super(null) leaves the base unset, and ContextWrapper allows attachBaseContext only while
     * the base is still null. Attaching null here therefore still permits a later attach from
     * rebase.
     */
    public SharedAppContext() {
        super(null);
        synchronized(getWrappers()) {
            Context baseContext = getAppBaseContext();
            this.attachBaseContext(baseContext);
            // Without a base yet, the next rebase attaches one.
            if (baseContext == null) {
                getWrappers().put(this, null);
            }
        }
    }

    static {
        mainHandler = new Handler(Looper.getMainLooper());
    }
}
