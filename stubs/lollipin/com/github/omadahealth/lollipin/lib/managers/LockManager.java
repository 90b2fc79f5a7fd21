// Stands in for the lollipin library (com.github.omadahealth.lollipin), which no registry here serves.
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

/**
 * Process-wide holder of the AppLock. The AppLock is null until enableAppLock is called;
 * the passcode itself lives in SharedPreferences, so it survives a new process.
 */
public class LockManager<T> {
    private static LockManager<?> instance;

    private AppLock appLock;

    /**
     * Returned raw, so Kotlin can call members on it directly. Kotlin 1.9 will not assign the raw
     * type to a LockManager<X> variable without a cast ("as LockManager<X>").
     */
    @SuppressWarnings("rawtypes")
    public static synchronized LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager<Object>();
        }
        return instance;
    }

    /** The app lock, or null until enableAppLock has been called. */
    public AppLock getAppLock() {
        return appLock;
    }

    /** Creates the app lock (backed by the app's SharedPreferences) if it does not exist yet. */
    public synchronized void enableAppLock(Context context, Class<T> activityClass) {
        if (appLock == null) {
            appLock = new AppLock(context.getApplicationContext());
        }
    }
}
