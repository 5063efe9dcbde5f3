package io.qualetor.otgcamera.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Set;

/**
 * SharedPreferences whose getters give the default instead of throwing when a key holds a value
 * of another type. Puts and removes are staged until apply() writes them together.
 */
public class SafeSharedPreferences {
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    public SafeSharedPreferences(Context context, String fileName) {
        mSharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            return mSharedPreferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    /**
     * SharedPreferences has no double type: a double is kept exactly as the one string of a
     * string set, a type that no other getter here reads.
     */
    public double getDouble(String key, double defaultValue) {
        try {
            Set<String> value = mSharedPreferences.getStringSet(key, null);
            return (value != null && value.size() == 1) ? Double.parseDouble(value.iterator().next()) : defaultValue;
        } catch (ClassCastException | NumberFormatException e) {
            return defaultValue;
        }
    }

    public float getFloat(String key, float defaultValue) {
        try {
            return mSharedPreferences.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public int getInt(String key, int defaultValue) {
        try {
            return mSharedPreferences.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            return mSharedPreferences.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public String getString(String key, String defaultValue) {
        try {
            return mSharedPreferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    private synchronized SharedPreferences.Editor editor() {
        if (mEditor == null) {
            mEditor = mSharedPreferences.edit();
        }
        return mEditor;
    }

    public void put(String key, boolean value) {
        editor().putBoolean(key, value);
    }

    public void put(String key, double value) {
        editor().putStringSet(key, Collections.singleton(Double.toString(value)));
    }

    public void put(String key, float value) {
        editor().putFloat(key, value);
    }

    public void put(String key, int value) {
        editor().putInt(key, value);
    }

    public void put(String key, long value) {
        editor().putLong(key, value);
    }

    public void put(String key, String value) {
        editor().putString(key, value);
    }

    public void remove(String key) {
        editor().remove(key);
    }

    /**
     * Writes the staged puts and removes together.
     */
    public synchronized void apply() {
        if (mEditor != null) {
            mEditor.apply();
            mEditor = null;
        }
    }

    /**
     * Drops the staged puts and removes without writing them.
     */
    public synchronized void clearBuffers() {
        mEditor = null;
    }

    /**
     * Empties the whole file, staged changes included.
     */
    public synchronized void clear() {
        mEditor = null;
        mSharedPreferences.edit().clear().apply();
    }
}
