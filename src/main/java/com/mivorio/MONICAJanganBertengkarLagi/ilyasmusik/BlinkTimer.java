/*
 * Runs a task every 500 ms on the main thread. A single Runnable reposts itself for as long as the
 * running flag stays set.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread on every tick until stopped.
 */
public class BlinkTimer {
    private static final long TICK_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes one tick after start, not at once. A second start while running
            // posts nothing, so ticks never double up.
            handler.postDelayed(tick, TICK_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
