/*
 * Wraps an activity and an intent so that starting the activity can be deferred and handed around
 * as a plain Runnable, then performed on whatever thread calls run.
 */
package com.belbedex.Misharyrashidalafasy;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; AdHelper.showInterstitial runs it.
 */
final class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
