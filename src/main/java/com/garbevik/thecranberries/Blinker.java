package com.garbevik.thecranberries;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main looper until stopped. The tick does the blinking itself;
 * stop() leaves the view as the last tick set it.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * A second start while running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
