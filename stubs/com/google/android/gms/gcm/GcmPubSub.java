package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for Play services' GcmPubSub (no served package). A topic subscription is recorded
 * for the token in the app's "gcm_pubsub" preferences, the way the push service would keep it.
 */
public class GcmPubSub {

    private final SharedPreferences mPreferences;

    private GcmPubSub(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, android.os.Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.length() == 0) {
            throw new IOException("INVALID_PARAMETERS");
        }
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]{1,900}")) {
            throw new IOException("Invalid topic name: " + topic);
        }
        synchronized (GcmPubSub.class) {
            Set<String> topics = new HashSet<>(mPreferences.getStringSet(registrationToken, new HashSet<String>()));
            topics.add(topic);
            mPreferences.edit().putStringSet(registrationToken, topics).commit();
        }
    }
}
