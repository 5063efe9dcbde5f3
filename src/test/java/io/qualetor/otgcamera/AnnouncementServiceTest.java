/*
 * Checks that an announcement reaches MainActivity's banner only when its intent carries a
 * "message" extra. It starts AnnouncementService directly with a messaging-event intent while the
 * activity is running. deliver creates the service and runs one start command, then idles the main
 * looper so UI work posted by the service runs before the assertions.
 */
package io.qualetor.otgcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementServiceTest {
    private static void deliver(Intent message) {
        Robolectric.buildService(AnnouncementService.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messageShowsInBannerOnlyWhenItCarriesMessage() {
        TextView banner = MainActivityTest.banner(MainActivityTest.launch().get());

        deliver(new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("to", "/topics/announcements").putExtra("title", "no text"));
        // A title with no message leaves the banner hidden.
        assertEquals(View.GONE, banner.getVisibility());

        deliver(new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("to", "/topics/announcements").putExtra("message", "Service at 18:00"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Service at 18:00", banner.getText().toString());
    }
}
