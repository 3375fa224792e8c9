package com.cynelor.laguamysearch;

import android.os.Handler;

/**
 * Runs a tick every intervalMillis while running. The owner posts task to start and removes it
 * from handler to stop.
 */
final class Blinker {
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    final Runnable task;
    boolean running;

    Blinker(final Runnable tick) {
        task = new Runnable() {
            @Override
            public final void run() {
                tick.run();
                handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
