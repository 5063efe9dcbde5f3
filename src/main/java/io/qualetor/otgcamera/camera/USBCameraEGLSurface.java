/*
 * Sets up offscreen EGL rendering. The constructor initializes the default display, picks an 8-bit
 * RGB config that supports ES 2 and pbuffers, and creates a context, throwing a RuntimeException
 * at the first step that fails. createPbufferSurface should come before makeCurrent, which binds
 * whatever surface was last created, or EGL_NO_SURFACE if none was. release undoes everything in
 * reverse order.
 */
package io.qualetor.otgcamera.camera;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An OpenGL ES 2 context on the default EGL display, made on construction, and the surface it
 * draws to.
 */
public class USBCameraEGLSurface {
    private EGLDisplay mEglDisplay;
    private EGLConfig mEglConfig;
    private EGLContext mEglContext;
    /**
     * Starts as EGL_NO_SURFACE so release can tell whether a surface was ever created.
     */
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;

    public USBCameraEGLSurface() {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // eglInitialize writes the major version at index 0 and the minor version at index 1.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }

        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        // Only one config is requested. configs[0] stays null when none matches, which the check
        // below catches alongside a false return.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEglDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0)
                || configs[0] == null) {
            throw new RuntimeException("No EGL config for OpenGL ES 2");
        }
        mEglConfig = configs[0];

        // Asks for an ES 2 context to match the config's EGL_OPENGL_ES2_BIT renderable type.
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (mEglContext == null || mEglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed");
        }
    }

    public void createPbufferSurface(int width, int height) {
        int[] surfaceAttributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        mEglSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, mEglConfig, surfaceAttributes, 0);
        if (mEglSurface == null || mEglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreatePbufferSurface failed");
        }
    }

    public void makeCurrent() {
        // The pbuffer serves as both the draw and the read surface.
        if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Destroys the surface and the context and terminates the display.
     */
    public void release() {
        // Unbinds first, so the surface and context are no longer current when destroyed and EGL
        // does not defer their deletion.
        EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (mEglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = EGL14.EGL_NO_SURFACE;
        }
        EGL14.eglDestroyContext(mEglDisplay, mEglContext);
        mEglContext = EGL14.EGL_NO_CONTEXT;
        // After terminate the display is unusable, so this object cannot be reused.
        EGL14.eglTerminate(mEglDisplay);
    }
}
