package com.torvalin.dangdutkoplocampursari;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval on the main thread while running. The owner starts it by posting
 * tick with the interval and setting running; stop ends it.
 */
class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    boolean running;
    final Runnable tick;

    Blinker(final Runnable action) {
        tick = new Runnable() {
            public void run() {
                if (running) {
                    // The running check lets a tick already queued when stop ran do nothing and
                    // post nothing more.
                    action.run();
                    // The tick reposts itself, so it repeats every interval until running is false
                    // or stop removes the pending post.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
