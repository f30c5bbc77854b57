/*
 * A Runnable that reposts itself to repeat a task. The no-argument Handler binds to the creating
 * thread's Looper, so the timer must be made on a thread that has one, and the task runs there.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.os.Handler;

/**
 * Runs a task every {@link #interval} milliseconds on {@link #handler} while {@link #running}.
 * The owner posts the first {@link #tick} and sets running; {@link #stop()} ends the cycle.
 */
public class RepeatingTimer {
    public final Handler handler = new Handler();
    public long interval = 500L;
    public boolean running;
    public final Runnable tick;

    public RepeatingTimer(final Runnable task) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                // Checking running before each run lets stop() end the cycle even when a tick is
                // already queued. Each repost follows the task, so intervals count from the task's
                // end.
                if (RepeatingTimer.this.running) {
                    task.run();
                    RepeatingTimer.this.handler.postDelayed(this, RepeatingTimer.this.interval);
                }
            }
        };
    }

    public void stop() {
        this.running = false;
        // Removes any queued tick so that none fires after stop().
        this.handler.removeCallbacks(this.tick);
    }
}
