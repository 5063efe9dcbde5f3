package io.qualetor.otgcamera.cloudsync;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

/**
 * API for cloud service providers
 */
public class CloudSync {
    public enum ProviderType {
        OneDrive(OneDriveProvider.class),
        GoogleDrive(GoogleDriveProvider.class);

        private final Class<? extends Provider> providerClass;

        ProviderType(Class<? extends Provider> providerClass) {
            this.providerClass = providerClass;
        }
    }

    public enum CloudSyncError {
        success,
        networkFailure,
        invalidParameter,
        invalidState,
        accessDenied,
        invalidServerResponse,
        asyncOperationStarted,
        userAuthorizationRequired,
        fileReadError,
        operationInterrupted
    }

    /**
     * Provide a callback for a successful or failed asynchronous operation
     */
    public interface ResultCallback {
        /**
         * Operation successfully finished
         */
        void onSuccess();

        /**
         * Operation failed
         *
         * @param error error code
         */
        void onFailure(CloudSyncError error);
    }

    /**
     * Callback for user authorization
     */
    public interface AuthCallback {
        /**
         * User authentication is required. Launch a web browser to perform authentication with user credentials
         *
         * @param authorizationUrl Url to open in a web browser
         * @param redirectUri      The uri that the provider will redirect to when authentication is finished
         */
        void startOAuth2(String authorizationUrl, String redirectUri);

        void onAuthSuccess();

        void onAuthError(CloudSyncError error);
    }

    /**
     * Interface to a cloud storage service provider
     */
    public interface Provider {
        /**
         * Sign in to user's cloud storage account
         *
         * @param authCallback Callback for user authorization
         * @return true: asynchronous operation started; false, operation can't be performed for other reason
         */
        boolean signIn(AuthCallback authCallback);

        /**
         * Sign out from user's cloud storage account
         *
         * @return true: sign out successful; false, operation can't be performed for other reason
         */
        boolean signOut();

        /**
         * Send a redirect url to the provider back after user authentication in a webbrowser
         *
         * @param redirectedUrl The url the provider will redirect to
         */
        void onAuthRedirect(String redirectedUrl);

        /**
         * Upload a file to cloud service provider
         *
         * @param file             Local file path
         * @param remoteDirectory  Directory path on remote server, "/" delimited
         * @param providerSpecific Provider specific data
         * @param resultCallback   Callback for operation result
         * @return operation error code
         */
        CloudSyncError uploadFile(File file, String remoteDirectory, JSONObject providerSpecific, ResultCallback resultCallback);

        String getProviderName();

        CloudSync.CloudSyncError checkSavedCredentials();

        void cancelOperation();
    }

    /**
     * With the system property otgcamera.cloud.url set, a provider URL keeps its path and takes
     * that value in place of its scheme and host; unset, the URL is unchanged.
     */
    static String serverUrl(String url) {
        String server = System.getProperty("otgcamera.cloud.url");
        return (server == null) ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    public static Provider createProviderInstance(Context context, @Nullable ProviderType providerType) {
        if (providerType == null)
            return null;

        try {
            return providerType.providerClass.getDeclaredConstructor(Context.class).newInstance(context);
        } catch (IllegalAccessException | NoSuchMethodException | InstantiationException | InvocationTargetException e) {
            return null;
        }
    }

    public static String[] getProviderDescriptions(Context context) {
        ProviderType[] providerTypes = ProviderType.values();
        String[] result = new String[providerTypes.length];

        for (int i = 0; i < providerTypes.length; ++i) {
            Provider provider = createProviderInstance(context, providerTypes[i]);
            result[i] = (provider != null) ? provider.getProviderName() : "";
        }

        return result;
    }
}
