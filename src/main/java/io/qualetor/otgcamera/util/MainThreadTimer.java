/*
 * Runs a delayed or repeating Runnable on the main looper, with at most one schedule live at a
 * time. A counter serves as a generation number, and schedule and cancel both increase it. A task
 * that the Timer thread already posted runs only if the counter still matches, so cancel also
 * drops a post already waiting in the main queue.
 */
package io.qualetor.otgcamera.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

public class MainThreadTimer {
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Timer mTimer;
    private int mTimerCounter = 0;

    private TimerTask getTimerTask(Runnable runnable, int newTimerCounter) {
        return new TimerTask() {
            @Override
            public void run() {
                mHandler.post(() -> {
                    if (mTimerCounter == newTimerCounter)
                        runnable.run();
                });
            }
        };
    }

    public void schedule(Runnable runnable, long delay) {
        // Cancels the previous schedule first, so scheduling replaces rather than adds.
        cancel();
        mTimer = new Timer();
        mTimer.schedule(getTimerTask(runnable, ++mTimerCounter), delay);
    }

    public void schedule(Runnable runnable, long delay, long period) {
        cancel();
        mTimer = new Timer();
        mTimer.schedule(getTimerTask(runnable, ++mTimerCounter), delay, period);
    }

    public void cancel() {
        mTimerCounter++;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }
}
