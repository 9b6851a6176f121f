/*
 * Holds a static lifecycle hook that screens can call when they stop. It records nothing, and its
 * private constructor means it is never instantiated.
 */
package com.belbedex.Misharyrashidalafasy;

import android.app.Activity;

/**
 * Activity lifecycle bookkeeping hooks.
 */
final class ActivityHelper {

    private ActivityHelper() {
    }

    /** Hook for a stopped activity; there is no bookkeeping to do. */
    static void onActivityStopped(Activity activity) {
    }
}
