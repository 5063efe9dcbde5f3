/*
 * Receives Firebase Cloud Messaging pushes and shows the text under the "message" data key as a
 * warning in MainActivity, but only while an activity instance is shared. subscribeToAnnouncements
 * registers the app for the "announcements" topic so that such pushes arrive.
 */
package io.qualetor.otgcamera;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AnnouncementService extends FirebaseMessagingService {
    private static final String TAG = AnnouncementService.class.getName();
    private static final String topicName = "announcements";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, String.format("Message to %s received, data: %s", remoteMessage.getTo(),
                remoteMessage.getData().toString()));
        String str = remoteMessage.getData().get("message");

        // Only handle messages that carry a value in the "message" key
        if( str != null ) {
            // Display the message only if MainActivity is running
            MainActivity mainActivity = MainActivity.getSharedMainActivityOrNull();
            if( mainActivity != null ) {
                // Messaging callbacks run off the main thread, so the UI update is posted to the
                // activity's UI thread.
                mainActivity.runOnUiThread(() -> mainActivity.displayWarningMessage(str, true));
            }
        }
    }

    public static void subscribeToAnnouncements() {
        // Any exception is printed and swallowed, so callers get no signal that the subscription
        // failed.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topicName);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
