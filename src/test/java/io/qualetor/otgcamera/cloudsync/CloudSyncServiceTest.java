/*
 * Runs the scheduled cloud-sync job from start to finish against the local server that
 * CloudTestServer starts. Before each test, the setup signs in to OneDrive, makes OneDrive the
 * sync provider and archives one unsynced video with its metadata. Each test then runs the pending
 * job the way JobScheduler would. The first test checks that both files arrive unchanged under
 * OTGCamera on the server, that the local metadata becomes synced with a fresh upload time, and
 * that nothing is scheduled afterwards. The second test cuts off the video upload partway through,
 * expects a reschedule request, and checks that a second run finishes the sync.
 */
package io.qualetor.otgcamera.cloudsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import io.qualetor.otgcamera.GlobalSettings;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncServiceTest extends CloudTestServer {
    private static final String NAME = "exam-2026-12-01";

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The tests expect CloudSyncService.updateSchedule to register its job under id 1, which is
     * the id runScheduledJob fetches.
     */
    private final JobScheduler mJobScheduler = mContext.getSystemService(JobScheduler.class);
    private File mMetadata;
    private File mVideo;

    /** An archived, unsynced video whose upload time has come, from a signed-in OneDrive. */
    @Before
    public void archiveVideo() throws Exception {
        signIn(mContext, CloudSync.ProviderType.OneDrive);
        GlobalSettings.putEnum(mContext, GlobalSettings.Name.SyncProvider, CloudSync.ProviderType.OneDrive);

        mMetadata = archiveVideo(NAME);
        // archiveVideo writes the video next to the metadata, so its path comes from the
        // metadata's folder.
        mVideo = new File(mMetadata.getParentFile(), NAME + ".mp4");
    }

    /** Runs the scheduled sync job as JobScheduler does, until the job reports it is finished. */
    private ShadowJobService runScheduledJob() throws Exception {
        JobInfo job = mJobScheduler.getPendingJob(1);
        assertNotNull(job);
        // A fresh service object on each call, so the second run in the retry test starts with
        // none of the first run's object state.
        CloudSyncService service = Robolectric.buildService(CloudSyncService.class).create().get();
        // Only the job id and extras come from the pending JobInfo; every other argument is left
        // null, false or 0.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        // true from onStartJob means the work goes on in the background and the service reports
        // the end itself through jobFinished, which the loop below waits for.
        assertTrue(service.onStartJob(params));
        ShadowJobService shadow = shadowOf(service);
        // Polls every 100 ms for at most 300 rounds, about 30 seconds, because the upload finishes
        // on another thread; the assert after the loop fails the test if jobFinished never came.
        for (int i = 0; i < 300 && !shadow.getIsJobFinished(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadow.getIsJobFinished());
        return shadow;
    }

    /**
     * Compares the local file byte for byte with the copy the server stored under OTGCamera/ in
     * its root folder.
     */
    private void assertUploaded(File local) throws Exception {
        assertArrayEquals(Files.readAllBytes(local.toPath()),
                Files.readAllBytes(new File(mRoot, "OTGCamera/" + local.getName()).toPath()));
    }

    private void assertSynced() {
        VideoMetadata metadata = new VideoMetadata();
        assertTrue(metadata.readFromFile(mMetadata.getPath()));
        assertTrue(metadata.mSynced);
        // The upload time must fall within the last 10 seconds, which tells it apart from the time
        // one minute back that archiveVideo wrote.
        assertTrue(metadata.mUploadTime.getTime() > System.currentTimeMillis() - 10000);
    }

    @Test
    public void scheduledJobUploadsArchivedVideoAndMarksItSynced() throws Exception {
        CloudSyncService.updateSchedule(mContext);
        // Read before the job runs, because the job rewrites the local metadata as synced while
        // the server is expected to hold the unsynced bytes.
        byte[] unsyncedMetadata = Files.readAllBytes(mMetadata.toPath());
        // false means jobFinished came without a request to reschedule.
        assertFalse(runScheduledJob().getIsRescheduleNeeded());

        assertArrayEquals(unsyncedMetadata, Files.readAllBytes(new File(mRoot, "OTGCamera/" + mMetadata.getName()).toPath()));
        assertUploaded(mVideo);
        assertSynced();

        // The finished job leaves the scheduler, and nothing is left to sync
        mJobScheduler.cancelAll();
        // cancelAll removes the job that the first updateSchedule created, so a null pending job
        // here shows the second call scheduled nothing for the now synced video.
        CloudSyncService.updateSchedule(mContext);
        assertNull(mJobScheduler.getPendingJob(1));
    }

    @Test
    public void networkFailureMidSyncIsRetriedAndTheRetryFinishes() throws Exception {
        CloudSyncService.updateSchedule(mContext);
        // The server closes every connection whose path contains .mp4 without answering, so the
        // metadata upload gets through and the video upload fails.
        mServer.dropRequests(".mp4");
        try {
            assertTrue(runScheduledJob().getIsRescheduleNeeded());
        } finally {
            // Cleared in finally, because the server is shared by the whole class and would
            // otherwise keep dropping uploads.
            mServer.dropRequests(null);
        }
        assertUploaded(mMetadata);
        assertFalse(new File(mRoot, "OTGCamera/" + mVideo.getName()).exists());

        // runScheduledJob asserts that job 1 is still pending, so the first run must have left it
        // scheduled; this second run must finish without a reschedule.
        assertFalse(runScheduledJob().getIsRescheduleNeeded());
        assertUploaded(mVideo);
        assertSynced();
    }
}
