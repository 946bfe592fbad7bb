/*
 * Repeats a task on the thread that created the handler: the wrapping runnable runs the task, then
 * re-posts itself after interval while running is true, so clearing running ends the cycle after
 * the current run.
 */
package com.midatix;

import android.os.Handler;

/**
 * Runs a task every interval while running; the owner posts runnable to start it and removes it
 * to stop it.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable runnable;
    boolean running;

    BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
