/*
 * Checks that GlobalSettings keeps strings, ints, enums and JSON objects per Name in the
 * "Settings" preferences file, and that remove brings back the caller's default. It also checks
 * that enum and JSON reads fall back to the given default or to null, instead of throwing, when
 * the stored value is null, unknown or unparsable.
 */
package io.qualetor.otgcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import io.qualetor.otgcamera.cloudsync.CloudSync;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void valuesRoundTripAndRemoveGivesDefaults() throws Exception {
        GlobalSettings.putString(mContext, GlobalSettings.Name.Hospital, "North");
        GlobalSettings.putInt(mContext, GlobalSettings.Name.RecordNumber, 42);
        GlobalSettings.putEnum(mContext, GlobalSettings.Name.SyncProvider, CloudSync.ProviderType.GoogleDrive);
        // A JSON object round-trips as an object, so fields can be read back by name.
        GlobalSettings.putJson(mContext, GlobalSettings.Name.SyncState, new JSONObject().put("file_index", 1));

        assertEquals("North", GlobalSettings.getString(mContext, GlobalSettings.Name.Hospital, ""));
        assertEquals(42, GlobalSettings.getInt(mContext, GlobalSettings.Name.RecordNumber, 0));
        assertEquals(CloudSync.ProviderType.GoogleDrive, GlobalSettings.getEnum(mContext,
                GlobalSettings.Name.SyncProvider, CloudSync.ProviderType.class, null));
        assertEquals(1, GlobalSettings.getJson(mContext, GlobalSettings.Name.SyncState).getInt("file_index"));
        // Stored under its name string, not the constant's name
        GlobalSettings.putString(mContext, GlobalSettings.Name.CameraPreferences, "p");
        // The raw preferences file is read here to see the actual key, USBCameraPreferences.
        assertEquals("p", mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getString("USBCameraPreferences", null));

        GlobalSettings.remove(mContext, GlobalSettings.Name.Hospital);
        assertEquals("none", GlobalSettings.getString(mContext, GlobalSettings.Name.Hospital, "none"));
    }

    @Test
    public void enumAndJsonFallBackOnNullUnknownOrInvalid() {
        // Putting a null enum leaves nothing readable, so the default passed to getEnum comes
        // back.
        GlobalSettings.putEnum(mContext, GlobalSettings.Name.SyncProvider, null);
        assertEquals(CloudSync.ProviderType.OneDrive, GlobalSettings.getEnum(mContext,
                GlobalSettings.Name.SyncProvider, CloudSync.ProviderType.class, CloudSync.ProviderType.OneDrive));
        // A name that matches no ProviderType reads as the default, here null, rather than
        // throwing.
        GlobalSettings.putString(mContext, GlobalSettings.Name.SyncProvider, "Dropbox");
        assertNull(GlobalSettings.getEnum(mContext, GlobalSettings.Name.SyncProvider, CloudSync.ProviderType.class, null));

        GlobalSettings.putString(mContext, GlobalSettings.Name.SyncState, "{not json");
        // Unparsable JSON gives null instead of an exception.
        assertNull(GlobalSettings.getJson(mContext, GlobalSettings.Name.SyncState));
        // A key never written also reads as null.
        assertNull(GlobalSettings.getJson(mContext, GlobalSettings.Name.SyncError));
    }
}
