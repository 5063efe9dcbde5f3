/*
 * Checks that RenderThread.render runs tasks on one shared RenderThread, never on the caller's
 * thread, until stopRenderThread ends it; the next render after that starts a new thread.
 */
package io.qualetor.otgcamera.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderThreadTest {
    private static Thread renderOn() throws InterruptedException {
        BlockingQueue<Thread> ran = new ArrayBlockingQueue<>(1);
        RenderThread.render(() -> ran.add(Thread.currentThread()));
        // The task hands back the thread it ran on; poll waits up to 10 seconds for it.
        Thread thread = ran.poll(10, TimeUnit.SECONDS);
        assertNotSame(Thread.currentThread(), thread);
        return thread;
    }

    @Test
    public void renderRunsOnSharedThreadUntilStopped() throws Exception {
        Thread first = renderOn();
        assertSame(RenderThread.class, first.getClass());
        assertSame(first, renderOn());

        RenderThread.stopRenderThread();
        // Not alive right after the call, so stopRenderThread must wait for the thread to end.
        assertFalse(first.isAlive());

        Thread second = renderOn();
        assertNotSame(first, second);
        RenderThread.stopRenderThread();
    }
}
