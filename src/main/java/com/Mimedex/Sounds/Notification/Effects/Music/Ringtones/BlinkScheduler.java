package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;

/**
 * Runs an action every interval on the main thread until stopped. The caller posts task once and
 * sets running; task then posts itself again while running stays true.
 */
public class BlinkScheduler {
    public boolean running;
    public final Handler handler = new Handler();
    public final long interval = 500L;
    public final Runnable task;

    public BlinkScheduler(final Runnable action) {
        this.task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
