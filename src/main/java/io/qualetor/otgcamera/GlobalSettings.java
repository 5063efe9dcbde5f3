/*
 * Gives typed access to one private SharedPreferences file named "Settings", with keys taken only
 * from the Name enum. Enums are stored as text and JSON as its serialized string. Readers fall
 * back to a default, or to null for JSON, when the stored text is empty or cannot be parsed.
 * Writes use apply(), so values are visible at once but reach disk asynchronously. Every accessor
 * is synchronized on the class.
 */
package io.qualetor.otgcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalSettings {

    private static final String SETTINGS_PREFS = "Settings";
    public enum Name
    {
        Hospital("Hospital"),
        HospitalUnit("HospitalUnit"),
        KioskLevel("KioskLevel"),
        PhotoNumber("PhotoNumber"),
        RecordNumber("RecordNumber"),
        /**
         * The stored key is "USBCameraPreferences", not the constant's name. Renaming the constant
         * keeps existing data, but changing the string would orphan it.
         */
        CameraPreferences("USBCameraPreferences"),
        SyncToken("SyncToken"),
        SyncJobId("SyncJobId"),
        SyncProvider("SyncProvider"),
        SyncState("SyncState"),
        SyncError("SyncError");

        private final String nameString;

        Name(String nameString) {
            this.nameString = nameString;
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized String getString(Context context, Name name, String defaultValue) {
        return getPreferences(context).getString(name.nameString, defaultValue);
    }

    public static synchronized int getInt(Context context, Name name, int defaultValue) {
        return getPreferences(context).getInt(name.nameString, defaultValue);
    }

    public static synchronized void putString(Context context, Name name, String value) {
        getPreferences(context).edit().putString(name.nameString, value).apply();
    }

    public static synchronized void putInt(Context context, Name name, int value) {
        getPreferences(context).edit().putInt(name.nameString, value).apply();
    }

    public static synchronized void remove(Context context, Name name) {
        getPreferences(context).edit().remove(name.nameString).apply();
    }

    /**
     * Null is stored as an empty string, which getEnum maps back to its default. The round trip
     * relies on toString returning the constant's name, because valueOf matches by name.
     */
    public static synchronized <T extends Enum<T>> void putEnum(Context context, Name name, @Nullable Enum<T> value) {
        putString(context, name,
                value != null ? value.toString() : "");
    }

    public static synchronized <T extends Enum<T>>  T getEnum(Context context, Name name, Class<T> enumType, T defaultValue) {
        String enumStr = getString(context, name, "");

        if( enumStr.isEmpty() ) {
            return defaultValue;
        } else {
            try {
                // For example, stored "taskLock" read as KioskLevel yields KioskLevel.taskLock. A
                // renamed or removed constant throws and yields the default instead.
                return Enum.valueOf(enumType, enumStr);
            } catch(IllegalArgumentException ex) {
                return defaultValue;
            }
        }
    }

    public static synchronized void putJson(Context context, Name name, JSONObject value) {
        putString(context, name, value.toString());
    }

    @Nullable
    public static synchronized JSONObject getJson(Context context, Name name) {
        // A missing key, an empty value or malformed text such as "{bad" all give null.
        String str = getString(context, name, "");
        JSONObject jsonObject = null;

        if( ! str.isEmpty() ) {
            try {
                jsonObject = new JSONObject(str);
            } catch(JSONException ex) {
                jsonObject = null;
            }
        }

        return jsonObject;
    }
}
