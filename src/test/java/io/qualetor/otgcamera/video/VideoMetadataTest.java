/*
 * Checks that VideoMetadata.saveToFile and readFromFile round-trip every field. It also checks
 * that a JSON file without the hospital, unit, upload time and synced keys still reads, with
 * defaults for them. Files missing required keys, with an unparsable date, or not present at all
 * must make readFromFile give false.
 */
package io.qualetor.otgcamera.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoMetadataTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void everyFieldRoundTrips() throws Exception {
        VideoMetadata metadata = new VideoMetadata();
        VideoMetadata.CameraFrameFormat format = new VideoMetadata.CameraFrameFormat();
        format.mWidth = 1280;
        format.mHeight = 720;
        format.mFps = 30;
        metadata.mCameraFrameFormats = new VideoMetadata.CameraFrameFormat[]{format};
        // Both dates are whole seconds, so a date format that keeps only seconds, like the date
        // text of the older file below, would still compare equal.
        metadata.mDateTimeTaken = new Date(1700000000000L);
        // 5000000000 is more than Integer.MAX_VALUE, so the running time must stay a long through
        // the file.
        metadata.mRunningTimeInNs = 5_000_000_000L;
        metadata.mNumberOfFrames = 150;
        metadata.mName = "exam 1";
        metadata.mHospital = "North";
        metadata.mHospitalUnit = "ENT";
        metadata.mUploadTime = new Date(1700000600000L);
        metadata.mSynced = true;
        String file = mFolder.newFile().getPath();
        assertTrue(metadata.saveToFile(file));

        VideoMetadata read = new VideoMetadata();
        assertTrue(read.readFromFile(file));
        assertEquals(1700000000000L, read.mDateTimeTaken.getTime());
        assertEquals(5_000_000_000L, read.mRunningTimeInNs);
        assertEquals(150, read.mNumberOfFrames);
        assertEquals("exam 1", read.mName);
        assertEquals(1, read.mCameraFrameFormats.length);
        assertEquals(1280, read.mCameraFrameFormats[0].mWidth);
        assertEquals(720, read.mCameraFrameFormats[0].mHeight);
        assertEquals(30, read.mCameraFrameFormats[0].mFps);
        assertEquals("North", read.mHospital);
        assertEquals("ENT", read.mHospitalUnit);
        assertEquals(1700000600000L, read.mUploadTime.getTime());
        assertTrue(read.mSynced);
    }

    @Test
    public void olderFileDefaultsOptionalFieldsAndBadFilesFail() throws Exception {
        File older = mFolder.newFile();
        // Holds only an older file's keys: the date as yyyy-MM-dd HH:mm:ss text, running time,
        // frame count, name and an empty frame format list.
        Files.write(older.toPath(), ("{\"date_video_taken\":\"2024-01-02 03:04:05\",\"running_time_ns\":1,"
                + "\"number_of_frames\":2,\"name\":\"old\",\"camera_frame_formats\":[]}").getBytes(StandardCharsets.UTF_8));
        VideoMetadata read = new VideoMetadata();
        // Preset to true so the check below shows that reading sets mSynced to false when the key
        // is absent, instead of leaving the old value.
        read.mSynced = true;
        assertTrue(read.readFromFile(older.getPath()));
        assertEquals("", read.mHospital);
        assertEquals("", read.mHospitalUnit);
        assertNull(read.mUploadTime);
        assertFalse(read.mSynced);

        File missingField = mFolder.newFile();
        Files.write(missingField.toPath(), "{\"running_time_ns\":1}".getBytes(StandardCharsets.UTF_8));
        // A file with only running_time_ns lacks required keys and must be rejected.
        assertFalse(new VideoMetadata().readFromFile(missingField.getPath()));
        File badDate = mFolder.newFile();
        Files.write(badDate.toPath(), ("{\"date_video_taken\":\"yesterday\"}").getBytes(StandardCharsets.UTF_8));
        assertFalse(new VideoMetadata().readFromFile(badDate.getPath()));
        // A path with no file behind it gives false instead of throwing.
        assertFalse(new VideoMetadata().readFromFile(new File(mFolder.getRoot(), "absent").getPath()));
    }
}
