package io.qualetor.otgcamera.cloudsync;

import android.content.Context;

import io.qualetor.otgcamera.R;

import java.io.File;

import org.json.JSONObject;

public class GoogleDriveProvider extends OAuth2Provider {
    private static final String CLIENT_ID =
            "YOUR_CLIENT_ID.apps.googleusercontent.com";
    private static final String REDIRECT_URI = "io.qualetor.otgcamera:/redirect";
    private static final String AUTHORIZATION_ENDPOINT = CloudSync.serverUrl("https://accounts.google.com/o/oauth2/v2/auth");
    private static final String TOKEN_ENDPOINT = CloudSync.serverUrl("https://www.googleapis.com/oauth2/v4/token");
    private static final String SCOPE = "https://www.googleapis.com/auth/drive";

    public GoogleDriveProvider(Context context) {
        super(context, AUTHORIZATION_ENDPOINT, REDIRECT_URI, TOKEN_ENDPOINT, CLIENT_ID, SCOPE);
    }

    @Override
    public String getProviderName() {
        return mContext.getString(R.string.cloud_sync_googledrive);
    }

    @Override
    public CloudSync.CloudSyncError uploadFile(File file, String remoteDirectory, JSONObject providerSpecific, CloudSync.ResultCallback resultCallback) {
        return null;
    }
}
