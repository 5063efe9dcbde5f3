/*
 * Runs the app's single screen. On creation it wires the warning banner and two buttons, publishes
 * itself in a static field for services to reach, subscribes to announcements, starts the render
 * thread and schedules cloud sync. Each resume reapplies the kiosk lock and checks the saved cloud
 * credentials, showing a banner that stays up on failure. The kiosk and cloud buttons open
 * choosers that lead to chooseKioskLevel, signInToCloudSync or signOutOfCloudSync. Sign-in may
 * open a WebView dialog whose redirect URL is handed back to the provider, and every message on
 * this screen goes through displayWarningMessage.
 */
package io.qualetor.otgcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import io.qualetor.otgcamera.cloudsync.CloudSync;
import io.qualetor.otgcamera.cloudsync.CloudSyncService;
import io.qualetor.otgcamera.util.FadeAnimator;
import io.qualetor.otgcamera.util.RenderThread;

public class MainActivity extends Activity {
    private static final long WARNING_FADE_INTERVAL = 400;
    private static final long WARNING_DISPLAY_INTERVAL = 5000;
    /**
     * Request code given to initializeDeviceOwner; KioskModeTest expects the provisioning activity
     * to be started for result with this code, 1.
     */
    private static final int REQUEST_DEVICE_OWNER = 1;

    /**
     * The running activity, for services that show messages on it; null when none is running.
     */
    private static volatile MainActivity mSharedMainActivity;

    private TextView mWarningView;
    private FadeAnimator mWarningAnimator;

    public static MainActivity getSharedMainActivityOrNull() {
        return mSharedMainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mWarningView = findViewById(R.id.warning_message);
        // The animator owns the banner's visibility, so any show or hide goes through it rather
        // than through the view directly.
        mWarningAnimator = new FadeAnimator(mWarningView, WARNING_FADE_INTERVAL);
        mWarningView.setOnClickListener(view -> mWarningAnimator.hide());
        findViewById(R.id.kiosk_mode).setOnClickListener(view -> showKioskLevelChooser());
        findViewById(R.id.cloud_sync).setOnClickListener(view -> showCloudSyncChooser());

        // Set before the calls below, so anything they trigger that looks up the shared activity
        // finds this one instead of null.
        mSharedMainActivity = this;
        AnnouncementService.subscribeToAnnouncements();
        RenderThread.startRenderThread();
        CloudSyncService.updateSchedule(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the lock is reapplied whenever the activity returns to the
        // front, for example after the provisioning activity started by chooseKioskLevel.
        new KioskMode(this).setActivityLock(this);

        // getSyncProvider is null when no provider is saved; a null provider skips the check
        // entirely.
        CloudSync.Provider provider = CloudSync.createProviderInstance(this, getSyncProvider());
        if (provider != null) {
            CloudSync.CloudSyncError error = provider.checkSavedCredentials();
            // asyncOperationStarted means the check is still running, not that it failed. Any
            // other error is shown with keepVisible, so it stays up until tapped. For example, a
            // saved accessDenied shows the cloud_sync_error text filled with "accessDenied".
            if (error != CloudSync.CloudSyncError.success && error != CloudSync.CloudSyncError.asyncOperationStarted) {
                displayWarningMessage(getString(R.string.cloud_sync_error, error.toString()), true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the field only if it still points here, so a newer instance that registered
        // before this one is destroyed keeps its registration.
        if (mSharedMainActivity == this) {
            mSharedMainActivity = null;
        }
        RenderThread.stopRenderThread();
        super.onDestroy();
    }

    private void showKioskLevelChooser() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.kiosk_mode)
                .setSingleChoiceItems(R.array.kiosk_levels, new KioskMode(this).getKioskLevel().ordinal(),
                        (dialog, which) -> {
                            dialog.dismiss();
                            chooseKioskLevel(KioskMode.KioskLevel.values()[which]);
                        })
                .show();
    }

    /**
     * Without device owner, any level above none first needs the device to be provisioned with
     * this app as its owner.
     */
    private void chooseKioskLevel(KioskMode.KioskLevel level) {
        KioskMode kioskMode = new KioskMode(this);
        // Choosing none needs no ownership, so it always goes to setKioskLevel.
        if (!kioskMode.isDeviceOwner() && level != KioskMode.KioskLevel.none) {
            // The chosen level is not passed on here, so nothing is saved or locked on this path.
            kioskMode.initializeDeviceOwner(this, REQUEST_DEVICE_OWNER);
        } else if (kioskMode.setKioskLevel(level)) {
            kioskMode.saveKioskLevelToPreferences();
            kioskMode.setActivityLock(this);
        } else {
            displayWarningMessage(getString(R.string.kiosk_level_refused), false);
        }
    }

    private CloudSync.ProviderType getSyncProvider() {
        // Null both when nothing is saved and when the saved string names no ProviderType, as
        // GlobalSettingsTest shows for an unknown name.
        return GlobalSettings.getEnum(this, GlobalSettings.Name.SyncProvider, CloudSync.ProviderType.class, null);
    }

    private void showCloudSyncChooser() {
        // The tapped index maps through ProviderType.values(), so the descriptions must come in
        // that order; CloudSignInTest expects item 0 to read "OneDrive".
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.cloud_sync)
                .setItems(CloudSync.getProviderDescriptions(this),
                        (dialog, which) -> signInToCloudSync(CloudSync.ProviderType.values()[which]));
        // Sign-out is offered only while a provider is saved.
        if (getSyncProvider() != null) {
            builder.setNegativeButton(R.string.cloud_sync_sign_out, (dialog, which) -> signOutOfCloudSync());
        }
        builder.show();
    }

    /**
     * The provider's callbacks come from its network threads, so each is posted to the UI thread.
     */
    private void signInToCloudSync(CloudSync.ProviderType providerType) {
        // Saved before sign-in starts, so the provider stays remembered even if onAuthError
        // follows, and onResume will then check its credentials.
        GlobalSettings.putEnum(this, GlobalSettings.Name.SyncProvider, providerType);
        final CloudSync.Provider provider = CloudSync.createProviderInstance(this, providerType);
        provider.signIn(new CloudSync.AuthCallback() {
            @Override
            public void startOAuth2(String authorizationUrl, String redirectUri) {
                runOnUiThread(() -> showAuthorizationPage(provider, authorizationUrl, redirectUri));
            }

            @Override
            public void onAuthSuccess() {
                runOnUiThread(() -> {
                    displayWarningMessage(getString(R.string.cloud_sync_signed_in), false);
                    // Rescheduling once credentials exist creates the sync job; CloudSignInTest
                    // checks for pending job 1 after success.
                    CloudSyncService.updateSchedule(MainActivity.this);
                });
            }

            @Override
            public void onAuthError(CloudSync.CloudSyncError error) {
                runOnUiThread(() -> displayWarningMessage(getString(R.string.cloud_sync_error, error.toString()), false));
            }
        });
    }

    /**
     * Shows the authorization page until it moves to the redirect URI, whose URL goes back to the
     * provider.
     */
    private void showAuthorizationPage(CloudSync.Provider provider, String authorizationUrl, String redirectUri) {
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(webView).show();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every other navigation loads normally inside the dialog.
                if (!url.startsWith(redirectUri)) {
                    return false;
                }
                dialog.dismiss();
                // The full redirect URL, including whatever query the server appended, goes to the
                // provider. Returning true stops the WebView from loading it.
                provider.onAuthRedirect(url);
                return true;
            }
        });
        webView.loadUrl(authorizationUrl);
    }

    private void signOutOfCloudSync() {
        // The provider is looked up from the saved setting, so the setting is removed only after
        // signOut and the stopping of sync operations.
        CloudSync.createProviderInstance(this, getSyncProvider()).signOut();
        CloudSyncService.stopAllOperations();
        GlobalSettings.remove(this, GlobalSettings.Name.SyncProvider);
    }

    /**
     * Shows the message in the warning banner. Unless keepVisible is set, the banner hides itself
     * after WARNING_DISPLAY_INTERVAL; either way a tap on it hides it.
     */
    public void displayWarningMessage(String message, boolean keepVisible) {
        mWarningView.setText(message);
        // Long.MAX_VALUE gives no practical time limit, so only a tap hides a banner shown this
        // way.
        mWarningAnimator.show(keepVisible ? Long.MAX_VALUE : WARNING_DISPLAY_INTERVAL);
    }
}
