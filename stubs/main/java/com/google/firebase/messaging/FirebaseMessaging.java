/* Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not rebuilt): no server. getToken()
 * answers a completed Task with a token made once per process from a random UUID;
 * subscribeToTopic records the topic in subscribedTopics and answers a completed Task. Tasks come
 * from the real play-services-tasks library. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String TOKEN = "stand-in-fcm-token:" + UUID.randomUUID();

    /** Every topic passed to subscribeToTopic, in call order. */
    public static final List<String> subscribedTopics = Collections.synchronizedList(new ArrayList<>());

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }

    public Task<Void> subscribeToTopic(String topic) {
        subscribedTopics.add(topic);
        return Tasks.forResult(null);
    }
}
