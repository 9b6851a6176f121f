/*
 * Repeats a task on the main looper: tick runs the task, then reposts itself 500 ms later. start
 * drops any pending tick before posting, so only one chain is queued, and the first run comes one
 * interval after the call. stop removes the pending tick.
 */
package com.belbedex.Misharyrashidalafasy;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms until stopped.
 */
final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Runnable task;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts, or restarts, the cycle; never runs two at once. */
    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
