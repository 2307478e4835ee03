package com.meldetec.suarakatakmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started; the screens use it to blink
 * the elapsed time.
 */
class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // Checked on every tick: if the tick itself calls stop(), the repost below still
            // happens, and this check ends the loop on the next run.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts blinking; a second start while running changes nothing. */
    void start() {
        if (!running) {
            running = true;
            // The first tick comes at once on the main looper, and the rest follow every
            // INTERVAL_MS.
            handler.post(loop);
        }
    }

    /** Stops blinking without running the tick again. */
    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
