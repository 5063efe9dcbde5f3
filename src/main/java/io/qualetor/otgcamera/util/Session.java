/*
 * Stores one float, the PRIF filter duration, in a HashStorage backed by the .session preferences
 * file.
 */
package io.qualetor.otgcamera.util;

import android.content.Context;

public class Session {
    private static final String FILE_NAME = ".session";

    private static final String KEY_PRIF_FILTER_DURATION = "KEY_PRIF_FILTER_DURATION";

    private HashStorage mHashStorage;

    public Session(Context context) {
        mHashStorage = new HashStorage(context, FILE_NAME);
    }

    public void clear() {
        mHashStorage.clear();
    }

    /**
     * Returns 0 when no duration has been set, through the one-argument getFloat of HashStorage.
     */
    public float getPRIFDuration() {
        return mHashStorage.getFloat(KEY_PRIF_FILTER_DURATION);
    }

    /**
     * Applied immediately, since HashStorage.put calls apply.
     */
    public void setPRIFDuration(float duration) {
        mHashStorage.put(KEY_PRIF_FILTER_DURATION, duration);
    }
}
