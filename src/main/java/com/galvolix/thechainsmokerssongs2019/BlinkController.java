/*
 * Repeats a given action on the main looper until stopped: start() posts tick once, and each tick
 * runs the action and then reposts itself. The running flag only stops start() from posting a
 * second chain.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every half second on the main thread between start() and stop().
 */
final class BlinkController {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            // Reposting from inside run keeps exactly one tick queued, so the single
            // removeCallbacks in stop() ends the chain.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkController(final Runnable action) {
        this.action = action;
    }

    /** Starts the ticks; does nothing while already running. */
    void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
