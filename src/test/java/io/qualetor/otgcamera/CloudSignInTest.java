/*
 * Exercises cloud sign-in, sign-out and the resume check through MainActivity against
 * CloudTestServer, whose URL, authorize, signIn and archiveVideo helpers this class inherits. The
 * first test taps the first provider, reads the authorization URL from the WebView dialog and
 * feeds the server's redirect back through the dialog's WebViewClient. It then polls for the
 * token, because the provider's callbacks arrive on other threads. The other two tests seed
 * GlobalSettings directly before launching the activity.
 */
package io.qualetor.otgcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import io.qualetor.otgcamera.cloudsync.CloudSync;
import io.qualetor.otgcamera.cloudsync.CloudTestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CloudSignInTest extends CloudTestServer {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private static AlertDialog openCloudSync(MainActivity activity) {
        activity.findViewById(R.id.cloud_sync).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String syncToken() {
        // The empty default keeps the result non-null, so isEmpty and equality checks work when no
        // token is saved.
        return GlobalSettings.getString(mContext, GlobalSettings.Name.SyncToken, "");
    }

    @Test
    public void choosingOneDriveSignsInThroughTheAuthorizationPage() throws Exception {
        archiveVideo("exam");
        MainActivity activity = MainActivityTest.launch().get();
        JobScheduler jobScheduler = mContext.getSystemService(JobScheduler.class);
        // Cleared so that pending job 1, checked at the end, must come from the sign-in and not
        // from onCreate's scheduling.
        jobScheduler.cancelAll();

        AlertDialog chooser = openCloudSync(activity);
        assertEquals("OneDrive", chooser.getListView().getAdapter().getItem(0));
        shadowOf(chooser).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String authorizationUrl = shadowOf(page).getLastLoadedUrl();
        assertTrue(authorizationUrl.startsWith(URL + "/common/oauth2/v2.0/authorize?"));

        // true shows that the URL matched the redirect prefix and was handed to the provider.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, authorize(authorizationUrl)));
        // Waits up to about 10 s (100 rounds of 100 ms) for the token written off the main thread;
        // the looper idle after it runs the posted onAuthSuccess.
        for (int i = 0; i < 100 && syncToken().isEmpty(); i++) {
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.cloud_sync_signed_in), MainActivityTest.banner(activity).getText().toString());
        assertEquals(CloudSync.ProviderType.OneDrive, GlobalSettings.getEnum(mContext,
                GlobalSettings.Name.SyncProvider, CloudSync.ProviderType.class, null));
        assertNotNull(jobScheduler.getPendingJob(1));
    }

    @Test
    public void signOutClearsTokenAndProvider() throws Exception {
        signIn(mContext, CloudSync.ProviderType.GoogleDrive);
        // The provider is saved separately, because MainActivity adds the sign-out button only
        // when one is saved.
        GlobalSettings.putEnum(mContext, GlobalSettings.Name.SyncProvider, CloudSync.ProviderType.GoogleDrive);
        assertNotEquals("", syncToken());

        openCloudSync(MainActivityTest.launch().get()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", syncToken());
        assertNull(GlobalSettings.getEnum(mContext, GlobalSettings.Name.SyncProvider, CloudSync.ProviderType.class, null));
    }

    @Test
    public void savedAccessDeniedIsShownOnResume() {
        GlobalSettings.putEnum(mContext, GlobalSettings.Name.SyncProvider, CloudSync.ProviderType.OneDrive);
        // A saved accessDenied error is expected back from checkSavedCredentials on resume, and
        // its enum name fills in the banner text.
        GlobalSettings.putEnum(mContext, GlobalSettings.Name.SyncError, CloudSync.CloudSyncError.accessDenied);
        MainActivity activity = MainActivityTest.launch().get();
        assertEquals(activity.getString(R.string.cloud_sync_error, "accessDenied"),
                MainActivityTest.banner(activity).getText().toString());
    }
}
