/*
 * Wraps a SafeSharedPreferences file as a typed key-value store. Each direct put or remove on the
 * store calls apply straight after the write. The inner Buffer offers the same writes without
 * apply, so several can be chained and applied once with Buffer.apply. Buffers and the store share
 * one SafeSharedPreferences instance, and a Buffer holds no entries of its own.
 */
package io.qualetor.otgcamera.util;

import android.content.Context;

public class HashStorage {
    private SafeSharedPreferences mSafeSharedPreferences;

    /**
     * Package-private; built from a Context and a preference file name, as Session does with its
     * own file name.
     */
    HashStorage(Context context, String sharedPreferenceFileName) {
        this(new SafeSharedPreferences(context, sharedPreferenceFileName));
    }

    private HashStorage(SafeSharedPreferences safeSharedPreferences) {
        mSafeSharedPreferences = safeSharedPreferences;
    }

    /**
     * Each call returns a new Buffer, but every Buffer writes through the same
     * mSafeSharedPreferences.
     */
    public Buffer buffer() {
        return new Buffer();
    }

    public void clear() {
        mSafeSharedPreferences.clear();
    }

    /**
     * The one-argument getters pass false, 0 or an empty string as the default.
     */
    public boolean getBoolean(String key) {
        return mSafeSharedPreferences.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mSafeSharedPreferences.getBoolean(key, defaultValue);
    }

    public double getDouble(String key) {
        return mSafeSharedPreferences.getDouble(key, 0.0);
    }

    public double getDouble(String key, double defaultValue) {
        return mSafeSharedPreferences.getDouble(key, defaultValue);
    }

    public float getFloat(String key) {
        return mSafeSharedPreferences.getFloat(key, 0f);
    }

    public float getFloat(String key, float defaultValue) {
        return mSafeSharedPreferences.getFloat(key, defaultValue);
    }

    public int getInt(String key) {
        return mSafeSharedPreferences.getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return mSafeSharedPreferences.getInt(key, defaultValue);
    }

    public long getLong(String key) {
        return mSafeSharedPreferences.getLong(key, 0);
    }

    public long getLong(String key, long defaultValue) {
        return mSafeSharedPreferences.getLong(key, defaultValue);
    }

    /**
     * Strings have only a one-argument form, so callers cannot choose the default.
     */
    public String getString(String key) {
        return mSafeSharedPreferences.getString(key, "");
    }

    /**
     * Every single-value write is applied at once; for several related writes, buffer() avoids one
     * apply per key.
     */
    public void put(String key, double value) {
        mSafeSharedPreferences.put(key, value);
        mSafeSharedPreferences.apply();
    }

    public void put(String key, float value) {
        mSafeSharedPreferences.put(key, value);
        mSafeSharedPreferences.apply();
    }

    public void put(String key, int value) {
        mSafeSharedPreferences.put(key, value);
        mSafeSharedPreferences.apply();
    }

    public void put(String key, long value) {
        mSafeSharedPreferences.put(key, value);
        mSafeSharedPreferences.apply();
    }

    public void put(String key, String value) {
        mSafeSharedPreferences.put(key, value);
        mSafeSharedPreferences.apply();
    }

    public void put(String key, boolean value) {
        mSafeSharedPreferences.put(key, value);
        mSafeSharedPreferences.apply();
    }

    public void remove(String key) {
        mSafeSharedPreferences.remove(key);
        mSafeSharedPreferences.apply();
    }

    /**
     * Fluent writer: each put or remove returns this, so calls chain, e.g. buffer().put(a,
     * 1).remove(b).apply().
     */
    public class Buffer {
        Buffer() {
        }

        /**
         * The only Buffer method that calls apply; puts and removes made through the Buffer are
         * not followed by apply until this is called.
         */
        public void apply() {
            mSafeSharedPreferences.apply();
        }

        /**
         * Calls clearBuffers rather than the clear used by the outer store, which is a different
         * SafeSharedPreferences method.
         */
        public void clear() {
            mSafeSharedPreferences.clearBuffers();
        }

        public Buffer put(String key, double value) {
            mSafeSharedPreferences.put(key, value);
            return this;
        }

        public Buffer put(String key, float value) {
            mSafeSharedPreferences.put(key, value);
            return this;
        }

        public Buffer put(String key, int value) {
            mSafeSharedPreferences.put(key, value);
            return this;
        }

        public Buffer put(String key, long value) {
            mSafeSharedPreferences.put(key, value);
            return this;
        }

        public Buffer put(String key, String value) {
            mSafeSharedPreferences.put(key, value);
            return this;
        }

        public Buffer put(String key, boolean value) {
            mSafeSharedPreferences.put(key, value);
            return this;
        }

        /**
         * Like the puts, a removal made here is not followed by apply.
         */
        public Buffer remove(String key) {
            mSafeSharedPreferences.remove(key);
            return this;
        }
    }
}
