/*
 * Provides launch, banner and waitForVisibility, which the other tests share, and checks
 * MainActivity's shared-instance registration and the warning banner's timing. waitForVisibility
 * advances both real time, by sleeping, and the main looper's clock, for up to 100 rounds. It then
 * asserts, so a wait fails after roughly 10 s of real time.
 */
package io.qualetor.otgcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("io.qualetor.otgcamera");
        // setup runs create, start, resume and visible, so both onCreate and onResume have run
        // when a test gets the activity.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static TextView banner(MainActivity activity) {
        return activity.findViewById(R.id.warning_message);
    }

    /** Runs the main looper until the banner's visibility is the expected one, for a few seconds at most. */
    static void waitForVisibility(TextView banner, int visibility) throws InterruptedException {
        for (int i = 0; i < 100 && banner.getVisibility() != visibility; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(visibility, banner.getVisibility());
    }

    @Test
    public void startRegistersAndSubscribesAndDestroyUnregisters() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        assertSame(activity, MainActivity.getSharedMainActivityOrNull());
        // onCreate subscribes through AnnouncementService, so the topic should already be listed.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("announcements"));
        assertEquals(View.GONE, banner(activity).getVisibility());

        // A full teardown, so onDestroy runs and clears the shared reference.
        controller.pause().stop().destroy();
        assertNull(MainActivity.getSharedMainActivityOrNull());
    }

    @Test
    public void warningHidesByItselfUnlessKeptVisibleThenHidesOnTap() throws Exception {
        MainActivity activity = launch().get();
        TextView banner = banner(activity);

        activity.displayWarningMessage("Battery low", false);
        assertEquals("Battery low", banner.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        waitForVisibility(banner, View.GONE);

        // A tap hides a banner before its time is up, and a banner kept visible after it stays
        activity.displayWarningMessage("Storage low", false);
        // One second in, well inside the display interval, the tap below hides the banner early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        banner.performClick();
        activity.displayWarningMessage("Storage full", true);
        // Sleeps past the 5000 display interval in real time and then advances the looper 10 s, so
        // a timeout would have fired either way.
        Thread.sleep(6000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Only a tap hides a banner shown with keepVisible.
        banner.performClick();
        waitForVisibility(banner, View.GONE);
    }
}
