/*
 * Schedules and runs background uploads of archived videos, one metadata-and-video pair per job.
 * updateSchedule picks the unsynced metadata with the earliest upload time and schedules a
 * persisted JobScheduler job carrying both paths and the remote directory. onStartJob signs in the
 * configured provider, and its callbacks upload the files in list order. The next index is saved
 * in the SyncState setting, so a rescheduled job resumes where it stopped. After the last file,
 * continueSync clears that state and schedules the next pair, and the class monitor guards
 * mSyncInProgress and mActiveProviders across jobs and the static entry points.
 */
package io.qualetor.otgcamera.cloudsync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.os.PersistableBundle;

import io.qualetor.otgcamera.GlobalSettings;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSyncService extends JobService {
    /**
     * Keys shared by the job's extras bundle and the saved SyncState JSON; a persisted job or
     * saved state written under other keys reads back as missing.
     */
    private static final String JOB_FILE_LIST = "file_list";
    private static final String JOB_SYNC_FILE_INDEX = "file_index";
    private static final String JOB_SYNC_PROVIDER_SPECIFIC = "provider_specific";
    private static final String JOB_REMOTE_DIRECTORY = "remote_directory";

    /**
     * The id is fixed, so scheduling again replaces any pending sync job instead of queuing a
     * second one.
     */
    private static final int JOB_ID = 1;
    /**
     * Set from the start of a job until its callbacks end it; while set, onStartJob refuses new
     * work and updateSchedule schedules nothing.
     */
    private static boolean mSyncInProgress = false;

    /**
     * Providers of running jobs, kept so stopAllOperations can cancel them; added in onStartJob
     * and removed when the job ends.
     */
    private static final ArrayList<CloudSync.Provider> mActiveProviders = new ArrayList<>();

    @Override
    public boolean onStartJob(final JobParameters jobParams) {
        // This is the same monitor the static synchronized methods use, so the check and the
        // setting of mSyncInProgress cannot interleave with updateSchedule or continueSync.
        synchronized (CloudSyncService.class) {
            // Returning false tells JobScheduler no work is pending for this job.
            if (mSyncInProgress)
                return false;

            // The provider type is read from settings with a null default, so with no configured
            // provider the job ends at once.
            final CloudSync.Provider provider = CloudSync.createProviderInstance(this, GlobalSettings.getEnum(this, GlobalSettings.Name.SyncProvider, CloudSync.ProviderType.class, null));
            if (provider == null)
                return false;

            mSyncInProgress = true;
            mActiveProviders.add(provider);

            provider.signIn(new CloudSync.AuthCallback() {
                // Clears the shared state under the class lock first and only then reports to
                // JobScheduler; needsReschedule true asks for a retry under the 30-second
                // exponential backoff.
                private void jobFinished(boolean needsReschedule) {
                    synchronized (CloudSyncService.class) {
                        mActiveProviders.remove(provider);
                        mSyncInProgress = false;
                    }

                    CloudSyncService.this.jobFinished(jobParams, needsReschedule);
                }

                @Override
                public void startOAuth2(String authorizationUrl, String redirectUri) {
                    // Interactive authorization is needed, which this job does not start; it ends
                    // without reschedule and the pair stays unsynced.
                    jobFinished(false);
                }

                @Override
                public void onAuthSuccess() {
                    final JSONObject savedSyncState = GlobalSettings.getJson(CloudSyncService.this, GlobalSettings.Name.SyncState);

                    try {
                        // With no saved state the upload starts at index 0 with empty
                        // provider-specific data; saved state from an interrupted run resumes at
                        // its stored index.
                        final JSONObject syncState = ((savedSyncState == null) ? new JSONObject().put(JOB_SYNC_FILE_INDEX, 0).put(JOB_SYNC_PROVIDER_SPECIFIC, new JSONObject()) : savedSyncState);
                        final int fileIndex = syncState.getInt(JOB_SYNC_FILE_INDEX);
                        final JSONObject syncProviderSpecific = syncState.getJSONObject(JOB_SYNC_PROVIDER_SPECIFIC);

                        final String[] filesToSync = jobParams.getExtras().getStringArray(JOB_FILE_LIST);
                        final String remoteDirectory = jobParams.getExtras().getString(JOB_REMOTE_DIRECTORY);

                        // Missing extras or an index already past the end of the list mean nothing
                        // is left to upload, so the pair is treated as done and the next one is
                        // scheduled.
                        if ((filesToSync == null) || (remoteDirectory == null) || (fileIndex >= filesToSync.length)) {
                            jobFinished(false);
                            continueSync(CloudSyncService.this);
                        } else {
                            final CloudSync.ResultCallback uploadCallback = new CloudSync.ResultCallback() {
                                @Override
                                public void onSuccess() {
                                    try {
                                        // The index is read back from syncState rather than from
                                        // the captured fileIndex, because this same callback
                                        // object serves every later upload in the chain.
                                        final int nextFileIndex = syncState.getInt(JOB_SYNC_FILE_INDEX) + 1;

                                        // For the two-entry list from getFilesToSync, index 1
                                        // finishing means the metadata file and the video are both
                                        // uploaded; the local metadata at index 0 is then marked
                                        // synced with the current time, so getFilesToSync skips it
                                        // from now on.
                                        if (nextFileIndex >= filesToSync.length) {
                                            final VideoMetadata metadata = new VideoMetadata();
                                            if (metadata.readFromFile(filesToSync[0])) {
                                                metadata.mUploadTime = new Date();
                                                metadata.mSynced = true;
                                                metadata.saveToFile(filesToSync[0]);
                                            }

                                            jobFinished(false);
                                            continueSync(CloudSyncService.this);
                                        } else {
                                            // The new index is saved before the next upload, so a
                                            // failure or a stop resumes at this file instead of
                                            // re-sending earlier ones.
                                            syncState.put(JOB_SYNC_FILE_INDEX, nextFileIndex);
                                            GlobalSettings.putJson(CloudSyncService.this, GlobalSettings.Name.SyncState, syncState);

                                            provider.uploadFile(new File(filesToSync[nextFileIndex]), remoteDirectory, syncProviderSpecific, this);
                                        }
                                    } catch (JSONException e) {
                                        // do nothing
                                    }
                                }

                                @Override
                                public void onFailure(CloudSync.CloudSyncError error) {
                                    // Saves the current index so that a retried job restarts at
                                    // the file that failed.
                                    GlobalSettings.putJson(CloudSyncService.this, GlobalSettings.Name.SyncState, syncState);

                                    switch (error) {
                                        // Credential errors end the job without a retry; every
                                        // other error asks JobScheduler for a retry with backoff.
                                        case userAuthorizationRequired:
                                        case accessDenied:
                                            jobFinished(false);
                                            mSyncInProgress = false;
                                            break;

                                        default:
                                            jobFinished(true);
                                            break;
                                    }
                                }
                            };

                            // Starts the first upload; each further file is chained from
                            // uploadCallback.onSuccess.
                            provider.uploadFile(new File(filesToSync[fileIndex]), remoteDirectory, syncProviderSpecific, uploadCallback);
                        }
                    } catch (JSONException e) {
                        // Malformed saved state ends the job without a reschedule and leaves that
                        // state saved.
                        jobFinished(false);
                    }
                }

                @Override
                public void onAuthError(CloudSync.CloudSyncError error) {
                    // A sign-in failure ends the job without a retry.
                    jobFinished(false);
                }
            });

            // The sync goes on in the callbacks, which end the job with jobFinished
            return true;
        }
    }

    /**
     * The list is copied and cleared under the lock, and cancelOperation is called only after the
     * lock is released, so provider code never runs while the class lock is held.
     */
    public static void stopAllOperations() {
        final ArrayList<CloudSync.Provider> copyOfActiveProviders = new ArrayList<>();

        synchronized (CloudSyncService.class) {
            copyOfActiveProviders.addAll(mActiveProviders);
            mActiveProviders.clear();
        }

        for (CloudSync.Provider provider : copyOfActiveProviders) {
            provider.cancelOperation();
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks JobScheduler not to reschedule a job the system has stopped.
        stopAllOperations();
        return false;
    }

    /**
     * Does nothing while a sync is running; continueSync clears the flag before calling here to
     * queue the next pair.
     */
    public static synchronized void updateSchedule(Context context) {
        if (mSyncInProgress)
            return;

        final ArrayList<String> pathname = new ArrayList<>();
        // Fills pathname with at most one metadata/video pair and returns the delay in ms until
        // its upload time, or -1 when there is no candidate.
        long minimumLatency = getFilesToSync(context, pathname);
        if (minimumLatency < 0)
            return;

        if (pathname.size() == 0)
            return;

        final PersistableBundle syncJobExtras = new PersistableBundle();
        syncJobExtras.putStringArray(JOB_FILE_LIST, pathname.toArray(new String[pathname.size()]));
        syncJobExtras.putString(JOB_REMOTE_DIRECTORY, "/" + VideoMetadata.VIDEO_SUBDIRECTORY);

        // The job runs only on an unmetered network while the device is charging, and it survives
        // reboots.
        final JobInfo.Builder jobBuilder = new JobInfo.Builder(JOB_ID, new ComponentName(context, CloudSyncService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setRequiresCharging(true)
                .setBackoffCriteria(30 * 1000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)
                .setExtras(syncJobExtras);
        // A latency of 0 means the upload time has already passed, so the job may run as soon as
        // its constraints allow.
        if (minimumLatency > 0) {
            jobBuilder.setMinimumLatency(minimumLatency);
        }

        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(jobBuilder.build());
    }

    /**
     * Scans the archive directory for .metadata files whose sibling .mp4 is readable and whose
     * metadata is unsynced and has an upload time. The one with the earliest upload time is left
     * in pathname as [metadata path, video path].
     */
    private static long getFilesToSync(Context context, final ArrayList<String> pathname) {
        final String ArchiveDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + VideoMetadata.VIDEO_SUBDIRECTORY + File.separator + VideoMetadata.ARCHIVE_SUBDIRECTORY;

        VideoMetadata oldestMetadata = null;

        String[] metadataFiles = new File(ArchiveDir).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".metadata");
            }
        });
        // The archive directory may not exist yet
        if (metadataFiles == null)
            return -1;

        for (String metadataName : metadataFiles) {
            final String metadataFileName = ArchiveDir + File.separator + metadataName;
            // For example, clip.metadata maps to clip.mp4 in the same directory.
            final File videoFile = new File(metadataFileName.substring(0, metadataFileName.length() - ".metadata".length()) + ".mp4");
            if (!videoFile.canRead())
                continue;

            final VideoMetadata metadata = new VideoMetadata();
            if (!metadata.readFromFile(metadataFileName))
                continue;

            if (metadata.mSynced || (metadata.mUploadTime == null))
                continue;

            // Only a strictly earlier time replaces the current pick, so on a tie the file listed
            // first wins.
            if ((oldestMetadata != null) && !metadata.mUploadTime.before(oldestMetadata.mUploadTime))
                continue;

            oldestMetadata = metadata;
            // Replacing the contents keeps pathname at exactly two entries, those of the current
            // earliest pick.
            pathname.clear();
            pathname.add(metadataFileName);
            pathname.add(videoFile.getAbsolutePath());
        }

        Date currentTime = new Date();
        // An upload time ten minutes ahead gives 600000; an upload time in the past gives 0.
        return ((oldestMetadata == null) || (oldestMetadata.mUploadTime == null)) ? -1 : Math.max(oldestMetadata.mUploadTime.getTime() - currentTime.getTime(), 0);
    }

    /**
     * Called when a pair is finished: clears the flag and the saved index so that the next pair
     * starts at index 0, then schedules it.
     */
    private static synchronized void continueSync(Context context) {
        mSyncInProgress = false;
        GlobalSettings.remove(context, GlobalSettings.Name.SyncState);
        updateSchedule(context);
    }
}
