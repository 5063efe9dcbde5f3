/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the real library is not usable in a
 * Maven build here). It keeps the topics this install subscribed to; no server is asked.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging mInstance = new FirebaseMessaging();

    private final Set<String> mTopics = Collections.synchronizedSet(new LinkedHashSet<>());

    public static FirebaseMessaging getInstance() {
        return mInstance;
    }

    public void subscribeToTopic(String topic) {
        mTopics.add(topic);
    }

    public Set<String> getSubscribedTopics() {
        return mTopics;
    }
}
