package com.privator.med_abdelmutalib;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the UI thread at once and then every half second, from start() until stop().
 */
public class BlinkTimer {

    private static final long BLINK_INTERVAL_MS = 500L;

    /**
     * Bound to the main looper, so the step runs on the UI thread whichever thread made the timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable blink) {
        tick = new Runnable() {
            @Override
            public void run() {
                // A tick that slipped past stop() finds running false and neither steps nor posts
                // again.
                if (running) {
                    blink.run();
                    handler.postDelayed(this, BLINK_INTERVAL_MS);
                }
            }
        };
    }

    /**
     * Starting a running timer changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
