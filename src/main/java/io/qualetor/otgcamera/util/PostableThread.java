/*
 * A HandlerThread whose startThread blocks until the looper's Handler exists, so post can be
 * called right after it returns; stopThread quits the looper safely and joins.
 */
package io.qualetor.otgcamera.util;

import android.os.Handler;
import android.os.HandlerThread;

public class PostableThread extends HandlerThread {
    private Handler mThreadHandler;

    public PostableThread() {
        super("PostableThread");
    }

    @Override
    protected synchronized void onLooperPrepared() {
        // Runs on the new thread; notify wakes the wait loop in startThread.
        mThreadHandler = new Handler(getLooper());
        notify();
    }

    public void startThread() {
        if (isAlive())
            return;

        start();

        try {
            synchronized (this) {
                while (mThreadHandler == null)
                    wait();
            }
        } catch (InterruptedException interruptedException) {
        }
    }

    public void stopThread() {
        quitSafely();
        try {
            join();
        } catch (InterruptedException interruptedException) {
        }
    }

    /**
     * Requires startThread first; before that mThreadHandler is null.
     */
    public void post(Runnable r) {
        mThreadHandler.post(r);
    }
}
