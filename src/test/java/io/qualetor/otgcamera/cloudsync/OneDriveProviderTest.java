/*
 * Tests the OneDrive provider against the local server. It covers the OAuth2 sign-in, the cached
 * token being refreshed near expiry and cleared on sign-out, small and large uploads, resuming a
 * saved upload session, and a 403 answer. The cached token is read back as JSON from the SyncToken
 * global setting, so tests can inspect access_token and refresh_token and can age the token by
 * rewriting valid_until. Each upload must first return asyncOperationStarted; its outcome is then
 * the first event on a new Recorder.
 */
package io.qualetor.otgcamera.cloudsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.qualetor.otgcamera.GlobalSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OneDriveProviderTest extends CloudTestServer {
    private static final CloudSync.ProviderType ONE_DRIVE = CloudSync.ProviderType.OneDrive;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Random bytes seeded with the size, so a given size always gives the same content, and the
     * size in the name keeps the files apart.
     */
    private File localFile(int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = mFolder.newFile("video-" + size + ".mp4");
        Files.write(file.toPath(), bytes);
        return file;
    }

    private String upload(CloudSync.Provider provider, File file, String remoteDirectory, JSONObject uploadInfo) throws Exception {
        Recorder recorder = new Recorder();
        assertEquals(CloudSync.CloudSyncError.asyncOperationStarted,
                provider.uploadFile(file, remoteDirectory, uploadInfo, recorder));
        return recorder.next();
    }

    private static void assertStored(File local, String remotePath) throws Exception {
        assertArrayEquals(Files.readAllBytes(local.toPath()),
                Files.readAllBytes(new File(mRoot, remotePath).toPath()));
    }

    private JSONObject cachedToken() throws Exception {
        // Defaults to "{}" so a missing token parses as an empty object instead of throwing.
        return new JSONObject(GlobalSettings.getString(mContext, GlobalSettings.Name.SyncToken, "{}"));
    }

    @Test
    public void signInCachesTokenRefreshesNearExpiryAndSignOutClears() throws Exception {
        Recorder recorder = new Recorder();
        CloudSync.Provider provider = CloudSync.createProviderInstance(mContext, ONE_DRIVE);
        assertTrue(provider.signIn(recorder));
        assertEquals("startOAuth2", recorder.next());
        // The authorization URL must be built on the server address from otgcamera.cloud.url,
        // under the common v2.0 authorize path.
        assertTrue(recorder.mAuthorizationUrl.startsWith(URL + "/common/oauth2/v2.0/authorize?"));
        provider.onAuthRedirect(authorize(recorder.mAuthorizationUrl));
        assertEquals("authSuccess", recorder.next());
        JSONObject token = cachedToken();
        assertEquals(CloudSync.CloudSyncError.success, provider.checkSavedCredentials());

        // A further redirect once signed in is refused
        provider.onAuthRedirect("urn:ietf:wg:oauth:2.0:oob?error=access_denied");
        // The refusal arrives on the first sign-in's recorder, as an authError event.
        assertEquals("authError invalidState", recorder.next());

        // Setting valid_until to the current time makes the token due, so the next signIn is
        // expected to refresh it.
        GlobalSettings.putString(mContext, GlobalSettings.Name.SyncToken,
                token.put("valid_until", System.currentTimeMillis()).toString());
        Recorder refresh = new Recorder();
        assertTrue(CloudSync.createProviderInstance(mContext, ONE_DRIVE).signIn(refresh));
        // A new provider reads the aged token from settings and refreshes it without a startOAuth2
        // event first.
        assertEquals("authSuccess", refresh.next());
        assertNotEquals(token.getString("access_token"), cachedToken().getString("access_token"));
        // The server gives a new access token on refresh but hands back the refresh token it
        // received, so the cached refresh token stays the same.
        assertEquals(token.getString("refresh_token"), cachedToken().getString("refresh_token"));

        provider = CloudSync.createProviderInstance(mContext, ONE_DRIVE);
        assertTrue(provider.signOut());
        assertEquals("", GlobalSettings.getString(mContext, GlobalSettings.Name.SyncToken, ""));
        // Once the token setting is empty, a new check asks the user to authorize again.
        assertEquals(CloudSync.CloudSyncError.userAuthorizationRequired, provider.checkSavedCredentials());
    }

    @Test
    public void smallFileCreatesFoldersAndLargeFileGoesInPortions() throws Exception {
        CloudSync.Provider provider = signIn(mContext, ONE_DRIVE);
        // Nothing exists on the server yet, and a Graph PUT of content answers 404 without a
        // parent folder, so OTGCamera and Small must be created first.
        File small = localFile(1000);
        assertEquals("success", upload(provider, small, "/OTGCamera/Small", new JSONObject()));
        assertStored(small, "OTGCamera/Small/" + small.getName());

        File large = localFile(7 * 1024 * 1024);
        // A trailing slash on the remote directory must still store the file as Large/<name>.
        assertEquals("success", upload(provider, large, "/Large/", new JSONObject()));
        assertStored(large, "Large/" + large.getName());
        // Counted over both uploads: if the 1000-byte file sends none, 2 portions for 7 MiB means
        // a portion size p with ceil(7 MiB / p) = 2, that is at least 3.5 MiB and under 7 MiB.
        assertEquals(2, mServer.requests().stream().filter(r -> r.startsWith("PUT /upload-session/")).count());
    }

    @Test
    public void uploadResumesFromSavedUploadUrl() throws Exception {
        CloudSync.Provider provider = signIn(mContext, ONE_DRIVE);
        File large = localFile(3 * 1024 * 1024);
        byte[] bytes = Files.readAllBytes(large.toPath());
        // Made on disk directly because the session below is opened by hand, and the server
        // refuses createUploadSession when the parent folder is missing.
        new File(mRoot, "Resume").mkdir();

        // An earlier run created the session and sent the first MiB
        OkHttpClient client = new OkHttpClient();
        // Uses the access token the provider cached at sign-in, because the server accepts only
        // tokens it issued.
        Request create = new Request.Builder()
                .url(URL + "/v1.0/me/drive/root:/Resume/" + large.getName() + ":/createUploadSession")
                .header("Authorization", "Bearer " + cachedToken().getString("access_token"))
                .post(RequestBody.create(MediaType.parse("application/json"), "{}")).build();
        String uploadUrl;
        try (Response response = client.newCall(create).execute()) {
            uploadUrl = new JSONObject(response.body().string()).getString("uploadUrl");
        }
        // Bytes 0 to 1048575 are the first 1048576 bytes (1 MiB) of 3145728; the server answers
        // 202 because the total is not reached yet.
        Request firstPortion = new Request.Builder().url(uploadUrl)
                .header("Content-Range", "bytes 0-1048575/" + bytes.length)
                .put(RequestBody.create(null, Arrays.copyOf(bytes, 1048576))).build();
        try (Response response = client.newCall(firstPortion).execute()) {
            assertEquals(202, response.code());
        }

        JSONObject uploadInfo = new JSONObject().put("uploadUrl", uploadUrl);
        // The server answers 416 to any PUT that does not start at the byte count it already
        // holds, so success shows the provider went on from 1048576 instead of starting over.
        assertEquals("success", upload(provider, large, "/Resume", uploadInfo));
        assertStored(large, "Resume/" + large.getName());
    }

    @Test
    public void forbiddenSignsOutAndIsReportedAsAccessDenied() throws Exception {
        CloudSync.Provider provider = signIn(mContext, ONE_DRIVE);
        // Every call that carries a valid token now answers 403.
        mServer.denyAccess(true);
        try {
            assertEquals("failure accessDenied", upload(provider, localFile(10), "/Denied", new JSONObject()));
        } finally {
            mServer.denyAccess(false);
        }
        assertEquals("", GlobalSettings.getString(mContext, GlobalSettings.Name.SyncToken, ""));
        // The token is cleared, yet a new provider reports accessDenied and not the
        // userAuthorizationRequired seen after sign-out, so the reason is kept apart from the
        // token.
        assertEquals(CloudSync.CloudSyncError.accessDenied,
                CloudSync.createProviderInstance(mContext, ONE_DRIVE).checkSavedCredentials());
    }
}
