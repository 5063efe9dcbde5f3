/*
 * Tests the Google Drive provider against the local server: it must create missing folders once,
 * store uploaded files intact, and report a missing local file and a forbidden account.
 */
package io.qualetor.otgcamera.cloudsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveProviderTest extends CloudTestServer {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * The return value of uploadFile is ignored; the result is the first callback event, or null
     * after 30 seconds.
     */
    private static String upload(CloudSync.Provider provider, File file, String remoteDirectory) throws Exception {
        Recorder recorder = new Recorder();
        provider.uploadFile(file, remoteDirectory, new JSONObject(), recorder);
        return recorder.next();
    }

    /**
     * The server creates folders on POST to the files path; uploads go to the separate /upload
     * path, so they are not counted.
     */
    private static long folderCreations() {
        return mServer.requests().stream().filter(r -> r.equals("POST /drive/v3/files")).count();
    }

    @Test
    public void uploadCreatesMissingFoldersOnceAndStoresTheFile() throws Exception {
        CloudSync.Provider provider = signIn(mContext, CloudSync.ProviderType.GoogleDrive);
        File first = mFolder.newFile("first.mp4");
        // The content holds a CRLF followed by "--", so bytes that look like a multipart delimiter
        // must still come through unchanged.
        Files.write(first.toPath(), "first video\r\n--not a boundary".getBytes());
        assertEquals("success", upload(provider, first, "/St. Mary's/Exams"));
        // Two folders are created, one per path segment; the apostrophe has to be
        // backslash-escaped in the Drive query, or the server's folder lookup answers 400.
        assertEquals(2, folderCreations());

        File second = mFolder.newFile("second.metadata");
        Files.write(second.toPath(), "{\"name\":\"second\"}".getBytes());
        assertEquals("success", upload(provider, second, "/St. Mary's/Exams/"));
        // The same path with a trailing slash leaves the count at 2, so existing folders must be
        // found by query and not created again.
        assertEquals(2, folderCreations());
        for (File file : new File[]{first, second}) {
            assertArrayEquals(Files.readAllBytes(file.toPath()),
                    Files.readAllBytes(new File(mRoot, "St. Mary's/Exams/" + file.getName()).toPath()));
        }
    }

    @Test
    public void unreadableFileAndForbiddenAreReported() throws Exception {
        CloudSync.Provider provider = signIn(mContext, CloudSync.ProviderType.GoogleDrive);
        // A local file that does not exist must come back as fileReadError.
        assertEquals("failure fileReadError", upload(provider, new File(mFolder.getRoot(), "missing.mp4"), "/OTGCamera"));

        mServer.denyAccess(true);
        try {
            assertEquals("failure accessDenied", upload(provider, mFolder.newFile("denied.mp4"), "/OTGCamera"));
        } finally {
            mServer.denyAccess(false);
        }
        // A new provider still reports accessDenied after the 403, so that state outlives the
        // provider that hit it.
        assertEquals(CloudSync.CloudSyncError.accessDenied,
                CloudSync.createProviderInstance(mContext, CloudSync.ProviderType.GoogleDrive).checkSavedCredentials());
    }
}
