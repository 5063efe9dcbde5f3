/*
 * Supplies the shared sign-in and authenticated-request machinery for cloud providers that
 * authorize through an OAuth2 helper. signIn and onAuthRedirect drive the helper, and its outcome
 * comes back through oauth2Success or oauth2Failure. Those report to the AuthCallback and release
 * any token requests queued while authorization was in progress. Subclass file operations run on a
 * request thread through postOnRequestThread and block there: synchronousGetAuthenticatedRequest
 * waits for a token and synchronousRequest waits for the HTTP reply. cancelOperation stops that
 * thread, and errors that force a sign-out are persisted in settings, so checkSavedCredentials
 * reports them until the next signIn.
 */
package io.qualetor.otgcamera.cloudsync;

import android.content.Context;

import io.qualetor.otgcamera.GlobalSettings;
import io.qualetor.otgcamera.util.PostableThread;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/*
Base class for cloud providers that use the OAuth2 protocol for authorization.
 */

abstract class OAuth2Provider implements CloudSync.Provider, OAuth2.OAuth2Callback {

    /**
     * Also serves as the lock that guards the pending-request list and the sign-in-then-enqueue
     * step in getAccessTokenAsync.
     */
    private final OAuth2 mOAuth2;
    private String mRedirectUri;
    private String mScope;
    /**
     * Package-private so subclasses can read resources, as getProviderName does.
     */
    Context mContext;
    /**
     * Set by signIn. oauth2Success and oauth2Failure call it without a null check, so signIn must
     * run before OAuth2 reports back.
     */
    private CloudSync.AuthCallback mAuthCallback;

    /**
     * Created lazily on the first synchronousRequest and reused for every later call.
     */
    private OkHttpClient mHttpClient;

    OAuth2Provider(Context context, String authorizationUrl, String redirectUri,
                   String tokenUrl, String clientId, String scope) {
        mContext = context;
        mRedirectUri = redirectUri;
        mScope = scope;
        mOAuth2 = new OAuth2(mContext, authorizationUrl, mRedirectUri, tokenUrl, clientId, this);
    }

    /*
    Interface for consumers of getAccessTokenAsync() call.
     */
    interface TokenCallback {
        /**
         * Called at once on the caller's thread when a token is already valid, or later from
         * oauth2Success or oauth2Failure when the request was queued.
         */
        void onSuccess(String accessToken);
        void onFailure(CloudSync.CloudSyncError error);
    }

    /*
    Exception thrown by synchronous version of getAuthenticatedRequest().
     */
    class TokenException extends Exception {
        public final CloudSync.CloudSyncError tokenError;

        /**
         * Carries the OAuth2 error so callers can react to specific cases, such as signing out on
         * accessDenied.
         */
        public TokenException(CloudSync.CloudSyncError error) {
            super("OAuth2 exception");
            tokenError = error;
        }
    }

    /*
    Helper class to describe server response.
     */
    class ServerResponse {
        /**
         * A code of 0 means no reply yet: synchronousRequest keeps waiting while it stays 0 and e
         * is null. A network failure sets it to -1.
         */
        ServerResponse(int initCode) {
            code = initCode;
        }
        public int code;
        public JSONObject response;
        public Throwable e;
    }

    /*
    Cloud provider's files operations are performed on a "request thread" that is started
    on demand and stopped when the operation is canceled.
     */
    private PostableThread mRequestThread = new PostableThread();

    /*
    Requests coming while OAuth2 is performing authorization/refresh of access token are
    accumulated here and then called back on success or failure of OAuth2.
     */
    private ArrayList<TokenCallback> mPendingOperations = new ArrayList<>();


    @Override
    public boolean signIn(CloudSync.AuthCallback callback) {
        // Clears any error persisted by signOutAndReportError, so checkSavedCredentials stops
        // reporting it after a fresh sign-in.
        GlobalSettings.remove(mContext, GlobalSettings.Name.SyncError);
        mAuthCallback = callback;
        CloudSync.CloudSyncError result = mOAuth2.signIn();
        // Any result other than the three handled cases falls out of the switch, is reported as an
        // auth error and returns false.
        switch (result) {
            case success: // credentials existed, all is good:
                mAuthCallback.onAuthSuccess();
                return true;
            case userAuthorizationRequired:
                mAuthCallback.startOAuth2(mOAuth2.getAuthorizationUrl(mScope, null), mRedirectUri);
                return true;
            // OAuth2 finishes later and reports through oauth2Success or oauth2Failure.
            case asyncOperationStarted:
                return true;
        }
        mAuthCallback.onAuthError(result);
        return false;
    }

    @Override
    public boolean signOut() {
        mOAuth2.signOut();
        return true;
    }

    @Override
    public void onAuthRedirect(String redirectUrl) {
        // success and asyncOperationStarted are left to the OAuth2 callbacks, so only immediate
        // failures are reported here.
        CloudSync.CloudSyncError result = mOAuth2.onRedirected(redirectUrl);
        if (result != CloudSync.CloudSyncError.success &&
                result != CloudSync.CloudSyncError.asyncOperationStarted) {
            mAuthCallback.onAuthError(result);
        }
    }

    /*
    Callbacks passed to OAuth2 instance.
     */

    @Override
    public void oauth2Success() {
        // The pending list is swapped for a fresh one under the lock and drained outside it.
        // Callbacks therefore run without holding mOAuth2, and requests arriving meanwhile queue
        // for the next round.
        mAuthCallback.onAuthSuccess();
        ArrayList<TokenCallback> pending;
        synchronized (mOAuth2) {
            pending = mPendingOperations;
            mPendingOperations = new ArrayList<>();
        }
        String token = mOAuth2.getAccessToken();
        for (TokenCallback callback : pending) {
            callback.onSuccess(token);
        }
    }

    @Override
    public void oauth2Failure(CloudSync.CloudSyncError error) {
        // Same swap-and-drain as oauth2Success, passing the error to each waiting request.
        mAuthCallback.onAuthError(error);
        ArrayList<TokenCallback> pending;
        synchronized (mOAuth2) {
            pending = mPendingOperations;
            mPendingOperations = new ArrayList<>();
        }
        for (TokenCallback callback : pending) {
            callback.onFailure(error);
        }
    }

    /**
     * Holding mOAuth2 across signIn and the add keeps a callback from being queued after
     * oauth2Success has already drained the list. The callback may run before this method returns,
     * while the lock is still held.
     */
    private CloudSync.CloudSyncError getAccessTokenAsync(TokenCallback callback) {
        synchronized (mOAuth2) {
            CloudSync.CloudSyncError result = mOAuth2.signIn();
            switch (result) {
                case success:
                    String token = mOAuth2.getAccessToken();
                    callback.onSuccess(token);
                    break;
                case asyncOperationStarted:
                    mPendingOperations.add(callback);
                    break;
                default:
                    callback.onFailure(result);
            }
            return result;
        }
    }
    
    /**
     * Only the Authorization header is set; callers add the URL and the method.
     */
    private Request.Builder getAuthenticatedRequest(String accessToken) {
        return new Request.Builder()
                .addHeader("Authorization", "Bearer " + accessToken);
    }

    /*
    Make a synchronous (blocking) request and return code and JSONObject for the response.
     */
    ServerResponse synchronousRequest(Request request) throws IOException, JSONException, InterruptedException {
        if (mHttpClient == null) {
            mHttpClient = new OkHttpClient();
        }
        // Starts at code 0, the value the wait loop below treats as still pending.
        final ServerResponse serverResponse = new ServerResponse(0);
        Call serverCall = mHttpClient.newCall(request);
        // The call completes on OkHttp's dispatcher while this thread blocks below until a
        // callback notifies.
        serverCall.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                synchronized (serverResponse) {
                    serverResponse.code = -1;
                    serverResponse.e = e;
                    serverResponse.notify();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                synchronized (serverResponse) {
                    try {
                        serverResponse.code = response.code();
                        if (goodResponseCode(serverResponse.code)) {
                            // A body is parsed only for 2xx codes. For other codes response stays
                            // null, so callers must check code before reading it. An empty body,
                            // as with 204, gives an empty object.
                            final String body = response.body().string();
                            serverResponse.response = new JSONObject(body.isEmpty() ? "{}" : body);
                        }
                    } catch (IOException e) {
                        serverResponse.e = e;
                        // Stored so that the waiting thread also rethrows it.
                        throw(e);
                    } catch (JSONException e) {
                        serverResponse.e = e;
                    } finally {
                        // Closing releases the response, and notify in finally wakes the waiter on
                        // every path, including errors.
                        response.close();
                        serverResponse.notify();
                    }
                }
            }
        });
        synchronized (serverResponse) {
            try {
                // When the callback has already finished, code is no longer 0 and no wait happens;
                // the loop also absorbs spurious wakeups.
                while (serverResponse.code == 0 && serverResponse.e == null) {
                    serverResponse.wait();
                }
                // For a JSON error the code is already set, but the exception still takes priority
                // over the response.
                if (serverResponse.e != null) {
                    if (serverResponse.e instanceof IOException) {
                        throw((IOException)serverResponse.e);
                    }
                    if (serverResponse.e instanceof JSONException) {
                        throw ((JSONException) serverResponse.e);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt, such as the one from cancelOperation, cancels the in-flight HTTP
                // call before propagating.
                serverCall.cancel();
                throw(e);
            }
        }
        return serverResponse;
    }

    Request.Builder synchronousGetAuthenticatedRequest() throws TokenException, InterruptedException {
        // One-element arrays act as mutable holders the anonymous callback can write; result also
        // serves as the monitor.
        final CloudSync.CloudSyncError[] result = {null};
        final String[] token = {null};
        getAccessTokenAsync(new TokenCallback() {
            @Override
            public void onSuccess(String accessToken) {
                synchronized (result) {
                    token[0] = accessToken;
                    result[0] = CloudSync.CloudSyncError.success;
                    result.notify();
                }
            }

            @Override
            public void onFailure(CloudSync.CloudSyncError error) {
                synchronized (result) {
                    result[0] = error;
                    result.notify();
                }
            }
        });
        synchronized (result) {
            // The callback may already have run synchronously inside getAccessTokenAsync, so the
            // wait happens only while result is still null.
            while (result[0] == null) {
                result.wait();
            }
            if (result[0] != CloudSync.CloudSyncError.success) {
                throw new TokenException(result[0]);
            }
        }
        return getAuthenticatedRequest(token[0]);
    }

    /**
     * Once cancelOperation has cleared mRequestThread, this returns false for the rest of this
     * instance's life and nothing more is posted.
     */
    synchronized boolean postOnRequestThread(Runnable r) {
        if (mRequestThread != null) {
            mRequestThread.startThread();
            mRequestThread.post(r);
            return true;
        }
        return false;
    }


    @Override
    public void cancelOperation() {
        PostableThread thread;
        synchronized (this) {
            // The thread is detached under the lock and stopped outside it. interrupt wakes any
            // wait in synchronousRequest or synchronousGetAuthenticatedRequest.
            thread = mRequestThread;
            mRequestThread = null;
        }
        if (thread != null) {
            thread.interrupt();
            thread.stopThread();
        }
    }

    @Override
    public CloudSync.CloudSyncError checkSavedCredentials() {
        // A stored sync error takes precedence over the OAuth2 credential state until signIn
        // clears it.
        CloudSync.CloudSyncError error = GlobalSettings.getEnum(mContext, GlobalSettings.Name.SyncError,
                CloudSync.CloudSyncError.class, CloudSync.CloudSyncError.success);
        if (error != CloudSync.CloudSyncError.success) {
            return error;
        }
        return mOAuth2.getCredentialsStatus();
    }

    /**
     * Drops the credentials and persists the error, which checkSavedCredentials then returns.
     */
    void signOutAndReportError(CloudSync.CloudSyncError error) {
        mOAuth2.signOut();
        GlobalSettings.putEnum(mContext, GlobalSettings.Name.SyncError, error);
    }

    /**
     * Example: 204 gives true, while 199 and 300 give false.
     */
    static boolean goodResponseCode(int code) {
        // RESPONSE CODES
        // 200 OK
        // 201 created
        // 204 deleted
        return code >= 200 && code < 300;
    }
}
