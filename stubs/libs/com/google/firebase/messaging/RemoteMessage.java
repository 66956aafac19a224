package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Messaging's RemoteMessage, which no registry here serves: a pushed message
 * built from the Bundle of its data, as the messaging service hands it over; getData returns the
 * data payload (the bundle's string values).
 */
public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Unlike Firebase, reserved keys such as from stay in.
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
