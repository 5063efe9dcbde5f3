/*
 * Runs the OAuth2 authorization-code flow for one provider and keeps the resulting tokens.
 * getAuthorizationUrl builds the browser URL, and onRedirected takes the code from the redirect
 * and exchanges it for tokens. Later refreshes use the refresh token, and both the exchange and
 * the refresh go through getTokenFromServer, which posts to the token endpoint asynchronously and
 * reports through OAuth2Callback. The token lives in mToken and is mirrored as JSON in the
 * SyncToken setting, tied to the token endpoint. State is guarded by this object's monitor, and
 * mCounter tags each request so that a response arriving after a newer request or a sign-out is
 * ignored.
 */
package io.qualetor.otgcamera.cloudsync;

import android.content.Context;
import android.support.annotation.Nullable;

import io.qualetor.otgcamera.GlobalSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2 {
    interface OAuth2Callback {
        void oauth2Success();

        void oauth2Failure(CloudSync.CloudSyncError error);
    }

    /**
     * Field names of the JSON saved in SyncToken; the access and refresh names also match the
     * fields of the token endpoint's response.
     */
    private static final String JSON_TOKEN_ENDPOINT_URL = "token_endpoint";
    private static final String JSON_TOKEN_ACCESS = "access_token";
    private static final String JSON_TOKEN_REFRESH = "refresh_token";
    private static final String JSON_TOKEN_VALID_UNTIL = "valid_until";

    /**
     * A token is refreshed once fewer than 60000 ms of its validity remain.
     */
    private static final int refreshIntervalBeforeExpiral = 60 * 1000;
    private static final String TAG = "OAuth2";

    private Context mContext;
    private String mClientId;
    private String mAuthorizationEndpointUrl;
    private String mTokenEndpointUrl;
    private String mRedirectUri;
    private OAuth2Callback mOAuth2Callback;

    /**
     * validUntil is in epoch ms, or -1 when the server gave no lifetime, in which case the token
     * is never treated as expiring.
     */
    private class Token {
        String accessToken;
        String refreshToken;
        long validUntil;
    }

    OAuth2(Context context, String authorizationEndpointUrl, String redirectUri, String tokenEndpointUrl, String clientId, OAuth2Callback oAuth2Callback) {
        mContext = context;
        mAuthorizationEndpointUrl = authorizationEndpointUrl;
        mRedirectUri = redirectUri;
        mTokenEndpointUrl = tokenEndpointUrl;
        mClientId = clientId;
        mOAuth2Callback = oAuth2Callback;
        // Restores a token saved by an earlier instance, so sign-in can succeed without the
        // browser.
        mToken = getCachedToken();
        mRefreshInProgress = false;
        mCounter = 0;
    }

    /**
     * Returns null when no token is saved, when the saved token belongs to a different token
     * endpoint, or when its JSON lacks a field.
     */
    private Token getCachedToken() {
        final String jsonSync = GlobalSettings.getString(mContext, GlobalSettings.Name.SyncToken, "");
        if (jsonSync.isEmpty())
            return null;

        try {
            final JSONObject jsonSyncToken = new JSONObject(jsonSync);
            // The endpoint check keeps a token issued by one provider from being used with another
            // after the provider setting changes.
            if (!jsonSyncToken.getString(JSON_TOKEN_ENDPOINT_URL).equals(mTokenEndpointUrl)) {
                return null;
            }

            final Token token = new Token();
            token.accessToken = jsonSyncToken.getString(JSON_TOKEN_ACCESS);
            token.refreshToken = jsonSyncToken.getString(JSON_TOKEN_REFRESH);
            token.validUntil = jsonSyncToken.getLong(JSON_TOKEN_VALID_UNTIL);

            return token;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Saves the token together with its endpoint URL; a JSON error leaves the saved value as it
     * was.
     */
    private void cacheToken(Token token) {
        try {
            final JSONObject jsonSyncToken = new JSONObject();
            jsonSyncToken
                    .put(JSON_TOKEN_ENDPOINT_URL, mTokenEndpointUrl)
                    .put(JSON_TOKEN_ACCESS, token.accessToken)
                    .put(JSON_TOKEN_REFRESH, token.refreshToken)
                    .put(JSON_TOKEN_VALID_UNTIL, token.validUntil);

            GlobalSettings.putString(mContext, GlobalSettings.Name.SyncToken, jsonSyncToken.toString());
        } catch (JSONException e) {
        }
    }

    /**
     * Appends each param as &key=value, URL-encoding the value but not the key, in HashMap
     * iteration order. If encoding fails, none of the params are added.
     */
    private String buildQuery(String queryBase, @Nullable HashMap<String, String> params) {
        final StringBuilder query = new StringBuilder(queryBase);

        if (params != null) {
            try {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    query.append('&').append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                return queryBase;
            }
        }

        return query.toString();
    }

    /**
     * @param scope  OAuth2 scope for the OAuth2 provider
     * @param params Additional parameters to add
     * @return The fully assembled url to the OAuth2 provider
     */
    String getAuthorizationUrl(String scope, @Nullable HashMap<String, String> params) {
        try {
            // For example, endpoint E, client id C, scope S and redirect R give
            // E?client_id=C&scope=S&response_type=code&redirect_uri=R, with each value URL-encoded
            // and any extra params appended.
            final String query = String.format(Locale.US, "%s?client_id=%s&scope=%s&response_type=code&redirect_uri=%s", mAuthorizationEndpointUrl, URLEncoder.encode(mClientId, "UTF-8"), URLEncoder.encode(scope, "UTF-8"), URLEncoder.encode(mRedirectUri, "UTF-8"));
            return buildQuery(query, params);
        } catch (UnsupportedEncodingException e) {
            // An empty string tells the caller the URL could not be built.
            return "";
        }
    }

    /**
     * Incremented for each token request and on sign-out; only a response whose captured counter
     * still equals it may change state.
     */
    private int mCounter;
    /**
     * Set while a refresh is outstanding, so that another refreshToken call does not send a second
     * request.
     */
    private boolean mRefreshInProgress;
    private OkHttpClient mHttpClient = new OkHttpClient();

    /**
     * Exchange authorization code or refresh token for access token or refresh token
     *
     * @param params           'code' for authorization_code, or 'refresh_token' for refresh_token
     * @param grantType        Either 'authorization_code' for authorization_code, or 'refresh_token' for refresh_token
     * @param getRefreshToken  fail if no refresh token is returned from server
     * @return CloudSyncError.asyncOperationStarted asynchronous operation started, CloudSyncError.invalidParameter parameters can't be encoded
     */
    private CloudSync.CloudSyncError getTokenFromServer(String grantType, @Nullable HashMap<String, String> params, final boolean getRefreshToken) {
        try {
            // The form body holds client_id, redirect_uri and grant_type, followed by the code or
            // refresh_token from params.
            final String queryBase = String.format(Locale.US, "client_id=%s&redirect_uri=%s&grant_type=%s", URLEncoder.encode(mClientId, "UTF-8"), URLEncoder.encode(mRedirectUri, "UTF-8"), URLEncoder.encode(grantType, "UTF-8"));
            final String query = buildQuery(queryBase, params);

            // Callers hold this object's lock, so the increment does not race; the callbacks
            // compare the captured value to detect a newer request or a sign-out.
            final int counter = ++mCounter;
            final Request request = new Request.Builder()
                    .url(mTokenEndpointUrl)
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), query))
                    .build();

            mHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Clears the in-progress flag only for the current request, but reports the
                    // network failure in either case.
                    synchronized (OAuth2.this) {
                        if (counter == mCounter)
                            mRefreshInProgress = false;
                        mOAuth2Callback.oauth2Failure(CloudSync.CloudSyncError.networkFailure);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    CloudSync.CloudSyncError result = CloudSync.CloudSyncError.success;
                    IOException readError = null;
                    final Token token = new Token();

                    final int responseCode = response.code();
                    // Any 2xx is parsed as a token; 403 maps to accessDenied and any other code to
                    // networkFailure.
                    if ((responseCode >= 200) && (responseCode < 300)) {
                        try {
                            final String responseString = response.body().string();
                            final JSONObject jsonToken = new JSONObject(responseString);

                            token.accessToken = jsonToken.getString(JSON_TOKEN_ACCESS);
                            // optString yields an empty string when the server sends no refresh
                            // token.
                            token.refreshToken = jsonToken.optString(JSON_TOKEN_REFRESH);

                            long validForSeconds = jsonToken.optLong("expires_in", -1);
                            // An expires_in of 3600 gives now plus 3600000 ms; when it is absent,
                            // validUntil is -1.
                            token.validUntil = (validForSeconds >= 0) ? System.currentTimeMillis() + validForSeconds * 1000L : -1;

                            // getRefreshToken is true for the code exchange, and a response
                            // without a refresh token then fails as invalidServerResponse.
                            if (getRefreshToken && token.refreshToken.isEmpty())
                                result = CloudSync.CloudSyncError.invalidServerResponse;
                        } catch (IOException e) {
                            readError = e;
                            result = CloudSync.CloudSyncError.networkFailure;
                        } catch (JSONException e) {
                            result = CloudSync.CloudSyncError.invalidServerResponse;
                        }
                    } else if (responseCode == 403) {
                        result = CloudSync.CloudSyncError.accessDenied;
                    } else {
                        result = CloudSync.CloudSyncError.networkFailure;
                    }
                    // The body is read and the response closed before the lock is taken.
                    response.close();

                    synchronized (OAuth2.this) {
                        // A stale response, one from before a newer request or a sign-out, is
                        // dropped without any callback.
                        if (counter == mCounter) {
                            mRefreshInProgress = false;

                            if (result == CloudSync.CloudSyncError.success) {
                                // When a refresh response omits the refresh token, the current one
                                // is kept so that later refreshes still work.
                                if ((mToken != null) && token.refreshToken.isEmpty())
                                    token.refreshToken = mToken.refreshToken;
                                mToken = token;
                                cacheToken(mToken);
                                mOAuth2Callback.oauth2Success();
                            } else {
                                mOAuth2Callback.oauth2Failure(result);
                            }
                        }
                    }

                    // A body read error is rethrown only after the callback has been told
                    // networkFailure.
                    if (readError != null)
                        throw readError;
                }
            });

            return CloudSync.CloudSyncError.asyncOperationStarted;
        } catch (UnsupportedEncodingException e) {
            return CloudSync.CloudSyncError.invalidParameter;
        }
    }

    /**
     * Null when signed out or never authorized; every access to it holds this object's lock.
     */
    private Token mToken;

    /**
     * Redirect url from OAuth2 provider, typically the authorization page. It will trigger getting the first access token and refresh token
     *
     * @param redirectUrl Redirect url from OAuth2 provider
     * @return Operation synchronous or asynchronous result
     */
    CloudSync.CloudSyncError onRedirected(String redirectUrl) {
        // A new code is accepted only while no token is held, so the user must sign out before
        // authorizing again.
        synchronized (this) {
            if (mToken != null)
                return CloudSync.CloudSyncError.invalidState;

            // Rejects any URL that does not start with this client's redirect URI.
            if (!redirectUrl.startsWith(mRedirectUri)) {
                return CloudSync.CloudSyncError.invalidParameter;
            }

            try {
                // Parse the query parameters of the redirect url
                final HashMap<String, String> params = new HashMap<>();

                // The query is split at '&' and '=', with each name and value URL-decoded, until
                // no further '=' is found. For example, R?code=a%2Fb&state=x yields code=a/b and
                // state=x.
                int prevIdx = redirectUrl.indexOf('?');
                if (prevIdx < 0)
                    return CloudSync.CloudSyncError.invalidServerResponse;

                while (prevIdx + 1 < redirectUrl.length()) {
                    final int nameStart = prevIdx + 1;
                    int idx = redirectUrl.indexOf('=', nameStart);
                    if (idx < 0)
                        break;

                    prevIdx = redirectUrl.indexOf('&', idx);
                    if (prevIdx < 0)
                        prevIdx = redirectUrl.length();

                    final String name = URLDecoder.decode(redirectUrl.substring(nameStart, idx), "UTF-8");
                    final String value = URLDecoder.decode(redirectUrl.substring(idx + 1, prevIdx), "UTF-8");

                    params.put(name, value);
                }
                // A redirect without a code, such as one reporting an error, is treated as access
                // denied.
                final String authorizationCode = params.get("code");
                if (authorizationCode == null)
                    return CloudSync.CloudSyncError.accessDenied;

                final HashMap<String, String> refreshParams = new HashMap<>();
                refreshParams.put("code", authorizationCode);

                // The exchange runs asynchronously, and its outcome arrives through
                // OAuth2Callback.
                return getTokenFromServer("authorization_code", refreshParams, true);
            } catch (UnsupportedEncodingException e) {
                return CloudSync.CloudSyncError.invalidParameter;
            }
        }
    }

    /**
     * Refresh OAuth2 access from the provider. No security check (user authorization) is involved
     *
     * @return Operation synchronous result
     */
    private synchronized CloudSync.CloudSyncError refreshToken() {
        // Refreshing needs an existing token and its refresh token.
        if (mToken == null)
            return CloudSync.CloudSyncError.invalidState;
        // A refresh already in flight is reused: the caller gets asyncOperationStarted and waits
        // for the same callback.
        if (mRefreshInProgress)
            return CloudSync.CloudSyncError.asyncOperationStarted;

        final HashMap<String, String> params = new HashMap<>();
        params.put("refresh_token", mToken.refreshToken);

        mRefreshInProgress = true;
        return getTokenFromServer("refresh_token", params, false);
    }

    private synchronized CloudSync.CloudSyncError refreshIfNeeded() {
        // Reads as mToken == null, or an expiry that is set and less than 60 s away. For example,
        // validUntil at now+30 s refreshes, now+5 min returns success and -1 never refreshes; with
        // a null token, refreshToken returns invalidState.
        if ((mToken == null) || (mToken.validUntil >= 0) && (mToken.validUntil < System.currentTimeMillis() + refreshIntervalBeforeExpiral))
            return refreshToken();

        return CloudSync.CloudSyncError.success;
    }

    /**
     * Make sure it's safe to do operations on cloud provider
     *
     * @return CloudSync.CloudSyncError.success good to go; CloudSync.CloudSyncError.userAuthorizationRequired needs user authorization
     */
    synchronized CloudSync.CloudSyncError signIn() {
        // Without a token the user must go through the browser flow; with one, the result is
        // success, or an async refresh when the token is near expiry.
        if (mToken == null)
            return CloudSync.CloudSyncError.userAuthorizationRequired;
        else
            return refreshIfNeeded();
    }

    /**
     * Clear saved credentials
     *
     * @return CloudSync.CloudSyncError.success good to go; CloudSync.CloudSyncError.invalidState not signed in
     */
    synchronized CloudSync.CloudSyncError signOut() {
        if (mToken == null) {
            return CloudSync.CloudSyncError.invalidState;
        } else {
            // Bumping the counter makes any in-flight token response stale, so it cannot restore
            // the token just removed.
            GlobalSettings.remove(mContext, GlobalSettings.Name.SyncToken);
            ++mCounter;
            mRefreshInProgress = false;
            mToken = null;
            return CloudSync.CloudSyncError.success;
        }
    }

    synchronized @Nullable String getAccessToken() {
        // An empty access token is reported as null, the same as having no token.
        return ((mToken != null) && !mToken.accessToken.isEmpty()) ? mToken.accessToken : null;
    }

    /**
     * Returns success whenever a token is held; with no token it returns asyncOperationStarted
     * while the refresh flag is set and userAuthorizationRequired otherwise.
     */
    synchronized CloudSync.CloudSyncError getCredentialsStatus() {
        if (mToken == null) {
            if (mRefreshInProgress == true) {
                return CloudSync.CloudSyncError.asyncOperationStarted;
            } else {
                return CloudSync.CloudSyncError.userAuthorizationRequired;
            }
        } else {
            return CloudSync.CloudSyncError.success;
        }
    }
}
