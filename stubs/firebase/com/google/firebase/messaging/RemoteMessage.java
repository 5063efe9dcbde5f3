/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: the extras of the delivering intent, the
 * "to" extra as its address and every other string extra as its data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String KEY_TO = "to";

    private final String mTo;
    private final Map<String, String> mData = new HashMap<>();

    RemoteMessage(Bundle extras) {
        mTo = (extras != null) ? extras.getString(KEY_TO) : null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!key.equals(KEY_TO) && value instanceof String) {
                    mData.put(key, (String) value);
                }
            }
        }
    }

    public String getTo() {
        return mTo;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
