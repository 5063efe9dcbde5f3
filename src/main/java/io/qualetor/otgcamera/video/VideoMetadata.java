/*
 * Holds the metadata for one recorded video and stores it as an indented UTF-8 JSON object in a
 * file. saveToFile turns the fields into JSON, writing dates as "yyyy-MM-dd HH:mm:ss" text and
 * each frame format as an object in an array. readFromFile reverses this and overwrites the fields
 * in place. Both return false instead of throwing when JSON, date parsing or file I/O fails.
 */
package io.qualetor.otgcamera.video;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoMetadata {
    // 給照片和影片用的
    public static final String DELETED_SUBDIRECTORY = "Deleted";
    public static final String ARCHIVE_SUBDIRECTORY = "Archive";
    public static final String VIDEO_SUBDIRECTORY = "OTGCamera";

    // 記錄影片格式
    public static class CameraFrameFormat {
        public int mWidth;
        public int mHeight;
        public int mFps;
    }
    /**
     * Must be set before saveToFile, which reads its length. readFromFile replaces it with a new
     * array that matches the stored order.
     */
    public CameraFrameFormat[] mCameraFrameFormats;
    /**
     * Must be set before saving, because it is always formatted. The stored text keeps whole
     * seconds only, so 12:00:00.750 reads back as 12:00:00.000.
     */
    public Date mDateTimeTaken;
    public long mRunningTimeInNs;
    public long mNumberOfFrames;
    public String mName; // 影片名稱
    public String mHospital = ""; // 所屬醫院
    public String mHospitalUnit = ""; // 所屬醫院部門
    /**
     * Null means no upload time. It is saved as an empty string, and readFromFile turns an empty
     * string back into null.
     */
    public Date mUploadTime = null; // 上傳時間
    public boolean mSynced = false; // whether this video is synced

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * One formatter is shared by every instance for both writing and parsing. Locale.US keeps the
     * digits in the same form whatever the device locale is.
     */
    private static DateFormat mDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);

    // JSON的欄位名字（date_video_taken 儲存時用 日期時間格式）
    private static final String DATE_FIELD = "date_video_taken";
    private static final String RUNNING_TIME_NS_FIELD = "running_time_ns";
    private static final String NUMBER_OF_FRAMES_FIELD = "number_of_frames";
    private static final String NAME_FIELD = "name";
    private static final String CAMERA_FRAME_FORMATS_FIELD = "camera_frame_formats";
    private static final String WIDTH_FIELD = "width";
    private static final String HEIGHT_FIELD = "height";
    private static final String FPS_FIELD = "fps";
    private static final String HOSPITAL_FIELD = "hospital";
    private static final String HOSPITAL_UNIT_FIELD = "hospital_unit";
    private static final String UPLOAD_TIME_FIELD = "upload_time";
    private static final String SYNCED_FIELD = "synced";

    // 儲存JSON object
    public boolean saveToFile(String file) {
        JSONObject videoJsonObject = new JSONObject();

        try {
            JSONArray arrayFormat = new JSONArray();
            // Putting each entry at index i keeps the JSON array in the same order as
            // mCameraFrameFormats.
            for (int i = 0; i < mCameraFrameFormats.length; ++i)
                arrayFormat.put(
                    i,
                    new JSONObject()
                        .put(WIDTH_FIELD, mCameraFrameFormats[i].mWidth)
                        .put(HEIGHT_FIELD, mCameraFrameFormats[i].mHeight)
                        .put(FPS_FIELD, mCameraFrameFormats[i].mFps));

            videoJsonObject
                .put(DATE_FIELD, mDateFormat.format(mDateTimeTaken))
                .put(RUNNING_TIME_NS_FIELD, mRunningTimeInNs)
                .put(NUMBER_OF_FRAMES_FIELD, mNumberOfFrames)
                .put(NAME_FIELD, null != mName ? mName : "")
                .put(CAMERA_FRAME_FORMATS_FIELD, arrayFormat)
                .put(HOSPITAL_FIELD, mHospital)
                .put(HOSPITAL_UNIT_FIELD, mHospitalUnit)
                .put(UPLOAD_TIME_FIELD, (null != mUploadTime) ? mDateFormat.format(mUploadTime) : "")
                .put(SYNCED_FIELD, mSynced);

            // 寫入檔案中
            File fileInJasonFormat = new File(file);
            try (FileOutputStream fs = new FileOutputStream(fileInJasonFormat)) {
                // An indent of 2 makes the file readable. readFromFile accepts any valid JSON
                // spacing.
                String message = videoJsonObject.toString(2);
                fs.write(message.getBytes("UTF-8"));
            }

            return true;
        }
        catch (JSONException | IOException e) {
            return false;
        }
    }

    // 讀取JSON object
    public boolean readFromFile(String file) {
        try {
            File fileInJasonFormat = new File(file);
            // The buffer is sized to the file length, which is cast to int.
            byte bytes[] = new byte[(int)fileInJasonFormat.length()];
            try (FileInputStream fs = new FileInputStream(fileInJasonFormat)) {
                int bytesRead = fs.read(bytes);
                // One read must fill the whole buffer, and a short read counts as failure. An
                // empty file reads 0 bytes, then fails as JSON.
                if (bytesRead != fileInJasonFormat.length()) {
                    return false; // read fail, didn't get enough bytes
                }
            }

            String text = new String(bytes, "UTF-8");
            JSONObject videoJsonObject = new JSONObject(text);

            // From here, each required key that is missing or has the wrong type throws a
            // JSONException and the method returns false. Fields assigned before that point keep
            // their new values, so a failed read can leave the object partly updated.
            mDateTimeTaken = mDateFormat.parse(videoJsonObject.getString(DATE_FIELD));
            mRunningTimeInNs = videoJsonObject.getLong(RUNNING_TIME_NS_FIELD);
            mNumberOfFrames = videoJsonObject.getLong(NUMBER_OF_FRAMES_FIELD);
            mName = videoJsonObject.getString(NAME_FIELD);

            JSONArray arrayFormat = videoJsonObject.getJSONArray(CAMERA_FRAME_FORMATS_FIELD);
            mCameraFrameFormats = new CameraFrameFormat[arrayFormat.length()];
            for (int i = 0; i < arrayFormat.length(); ++i) {
                final JSONObject frameFormat = arrayFormat.getJSONObject(i);
                // The anonymous subclass's initializer fills the fields. frameFormat is final so
                // that the initializer can capture it.
                mCameraFrameFormats[i] = new CameraFrameFormat() {{
                    mWidth = frameFormat.getInt(WIDTH_FIELD);
                    mHeight = frameFormat.getInt(HEIGHT_FIELD);
                    mFps = frameFormat.getInt(FPS_FIELD);
                }};
            }

            // These keys are optional: missing strings become "" and a missing synced flag becomes
            // false.
            mHospital = videoJsonObject.optString(HOSPITAL_FIELD);
            mHospitalUnit = videoJsonObject.optString(HOSPITAL_UNIT_FIELD);
            String uploadTime = videoJsonObject.optString(UPLOAD_TIME_FIELD);
            mUploadTime = uploadTime.isEmpty() ? null : mDateFormat.parse(uploadTime);
            mSynced = videoJsonObject.optBoolean(SYNCED_FIELD);

            return true;
        }
        catch (JSONException|ParseException|IOException e) {
            return false;
        }
    }
}
