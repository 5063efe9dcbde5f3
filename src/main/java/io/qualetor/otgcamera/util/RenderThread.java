/*
 * Keeps one shared PostableThread that owns an offscreen EGL context, so Runnables passed to
 * render run with that context current.
 */
package io.qualetor.otgcamera.util;

import io.qualetor.otgcamera.camera.USBCameraEGLSurface;
import io.qualetor.otgcamera.camera.USBCameraTexture;

public class RenderThread extends PostableThread {
    private static PostableThread mSharedRenderThread;

    @Override
    public void run() {
        // A 1×1 pbuffer is made current before super.run starts the looper, so every posted task
        // runs with it; release happens after the looper quits.
        USBCameraEGLSurface surface = new USBCameraEGLSurface();
        surface.createPbufferSurface(1, 1);
        surface.makeCurrent();
        USBCameraTexture.initialize();
        super.run();
        surface.release();
    }

    public static void startRenderThread() {
        if (mSharedRenderThread == null) {
            mSharedRenderThread = new RenderThread();
            mSharedRenderThread.startThread();
        }
    }

    public static void stopRenderThread() {
        if (mSharedRenderThread != null) {
            mSharedRenderThread.stopThread();
            mSharedRenderThread = null;
        }
    }

    /**
     * Starts the shared thread on first use.
     */
    public static void render(Runnable r) {
        if (mSharedRenderThread == null)
            startRenderThread();
        mSharedRenderThread.post(r);
    }
}
