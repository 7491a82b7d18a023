package com.mivorio.dev516441.app912874;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second between start() and stop().
 */
public class Blinker {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public Blinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, INTERVAL);
                }
            }
        };
    }

    /** Starts the ticks; does nothing while they run. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
