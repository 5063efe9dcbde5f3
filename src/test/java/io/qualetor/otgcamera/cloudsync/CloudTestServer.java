/*
 * Gives the cloud-sync tests a shared base: one CloudStandInServer per test class, kept in a new
 * temporary folder, so every upload can be checked as a plain file under mRoot. It also gives
 * helpers that archive a test video and complete a sign-in. A sign-in calls provider.signIn,
 * receives startOAuth2 with the authorization URL, fetches that URL without following redirects,
 * hands the Location header to onAuthRedirect, and expects authSuccess. Recorder turns each
 * callback into a queued event string, so a test can wait for callbacks in order on its own
 * thread.
 */
package io.qualetor.otgcamera.cloudsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import io.qualetor.otgcamera.video.VideoMetadata;

import cloudstandin.CloudStandInServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Base of the tests that need the stand-in cloud server: it runs for each test class on the port
 * that otgcamera.cloud.url names. Sign-in through it.
 */
public class CloudTestServer {
    /**
     * Null when the system property is not set, and then startServer fails at URI.create.
     */
    public static final String URL = System.getProperty("otgcamera.cloud.url");
    /**
     * Static and public so test classes can drop requests, deny access or read the request log;
     * all tests of one class share it.
     */
    public static CloudStandInServer mServer;
    public static File mRoot;

    @BeforeClass
    public static void startServer() throws IOException {
        // A new folder for each class, so files left by earlier classes never appear in its
        // assertions.
        mRoot = Files.createTempDirectory("cloud").toFile();
        // Only the port of URL is used; the server binds the loopback address.
        mServer = new CloudStandInServer(mRoot, URI.create(URL).getPort());
        mServer.start();
    }

    @AfterClass
    public static void stopServer() {
        mServer.stop();
    }

    /**
     * Puts NAME.metadata, unsynced with an upload time in the past, and NAME.mp4 into the archive
     * folder; gives the metadata file.
     */
    public static File archiveVideo(String name) throws IOException {
        File archive = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "OTGCamera/Archive");
        // mkdirs just returns false when the folder exists, so repeated archives reuse it.
        archive.mkdirs();
        VideoMetadata metadata = new VideoMetadata();
        metadata.mCameraFrameFormats = new VideoMetadata.CameraFrameFormat[0];
        metadata.mDateTimeTaken = new Date();
        metadata.mName = name;
        // One minute back, so the video is already due; CloudSyncServiceTest checks that the
        // synced upload time is later than this.
        metadata.mUploadTime = new Date(System.currentTimeMillis() - 60000);
        assertTrue(metadata.saveToFile(new File(archive, name + ".metadata").getPath()));
        Files.write(new File(archive, name + ".mp4").toPath(), "video frames".getBytes(StandardCharsets.UTF_8));
        return new File(archive, name + ".metadata");
    }

    /** Opens the authorization page as a browser would and gives the URL it redirects to. */
    public static String authorize(String authorizationUrl) throws IOException {
        // Redirects are not followed, so the 302's Location, which is the app's redirect URI with
        // the code appended, can be read directly.
        try (Response response = new OkHttpClient.Builder().followRedirects(false).build()
                .newCall(new Request.Builder().url(authorizationUrl).build()).execute()) {
            // Null when the answer has no Location header, such as the 400 the server gives for a
            // missing redirect_uri.
            return response.header("Location");
        }
    }

    public static CloudSync.Provider signIn(Context context, CloudSync.ProviderType type) throws Exception {
        Recorder recorder = new Recorder();
        CloudSync.Provider provider = CloudSync.createProviderInstance(context, type);
        assertTrue(provider.signIn(recorder));
        // next waits for the first queued event, so a provider that skipped the OAuth2 step fails
        // here with authSuccess instead.
        assertEquals("startOAuth2", recorder.next());
        provider.onAuthRedirect(authorize(recorder.mAuthorizationUrl));
        assertEquals("authSuccess", recorder.next());
        return provider;
    }

    /** Records each callback as an event. */
    public static class Recorder implements CloudSync.AuthCallback, CloudSync.ResultCallback {
        /**
         * Unbounded, so callbacks from any thread never block, and next takes events in the order
         * they arrived.
         */
        private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
        /**
         * volatile because the provider may call startOAuth2 on a thread other than the test
         * thread that reads these fields.
         */
        public volatile String mAuthorizationUrl;
        public volatile String mRedirectUri;

        public String next() throws InterruptedException {
            // Gives null after 30 seconds without an event, so a missing callback fails an
            // assertEquals instead of hanging the test.
            return mEvents.poll(30, TimeUnit.SECONDS);
        }

        @Override
        public void startOAuth2(String authorizationUrl, String redirectUri) {
            mAuthorizationUrl = authorizationUrl;
            mRedirectUri = redirectUri;
            mEvents.add("startOAuth2");
        }

        @Override
        public void onAuthSuccess() {
            mEvents.add("authSuccess");
        }

        @Override
        public void onAuthError(CloudSync.CloudSyncError error) {
            // The error goes in through its toString, so tests compare against text such as
            // "authError invalidState".
            mEvents.add("authError " + error);
        }

        @Override
        public void onSuccess() {
            mEvents.add("success");
        }

        @Override
        public void onFailure(CloudSync.CloudSyncError error) {
            mEvents.add("failure " + error);
        }
    }
}
