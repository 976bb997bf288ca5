/*
 * Posts a self-rescheduling Runnable on a main-thread Handler: each tick runs the action, then
 * queues itself again after INTERVAL, until stop removes the queued tick.
 */
package com.sellarex.KicauBurungLengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second from start() until stop(); the screens blink
 * the current time with it while paused.
 */
public class BlinkTimer {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        // The running flag keeps a second start from posting a second chain of ticks, which would
        // double the blink rate.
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
