/*
 * Repeats a task on the main thread every 500 ms between start and stop. Each run posts the next
 * one through the same Handler.
 */
package com.mivorio.dev453956.app1042916;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task over and over on the main thread while started, e.g. to blink the current-time label.
 */
public class Blinker implements Runnable {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Dropping any pending post first keeps repeated start calls from running two chains at
        // once. The first run comes one interval after start.
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
