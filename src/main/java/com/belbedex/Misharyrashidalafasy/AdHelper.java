/*
 * STAND-IN for the ad service. The app has no ad SDK: ad layouts stay empty, no interstitial is
 * shown, and showInterstitial runs its launcher at once.
 */
package com.belbedex.Misharyrashidalafasy;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (no ad SDK).
 */
final class AdHelper {

    /**
     * The private constructor means the class only offers static calls.
     */
    private AdHelper() {
    }

    /** Nothing to load: the layout, which may be null, stays empty. */
    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** There is no interstitial, so the launcher runs at once on the calling thread. */
    static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        // Callers that pass a launcher get their navigation at once, so the next screen still
        // opens without any ad step in between.
        launcher.run();
    }

    /**
     * Does nothing, because there is no interstitial state to clear.
     */
    static void resetInterstitial() {
    }
}
