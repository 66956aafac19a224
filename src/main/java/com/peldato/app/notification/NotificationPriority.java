/*
 * Maps each priority to a NotificationManager importance, used as the channel importance and,
 * shifted, as the older priority.
 */
package com.peldato.app.notification;

import android.app.NotificationManager;

public enum NotificationPriority {
    LOW(NotificationManager.IMPORTANCE_LOW),
    DEFAULT(NotificationManager.IMPORTANCE_DEFAULT),
    HIGH(NotificationManager.IMPORTANCE_HIGH);
    int importance;

    NotificationPriority(int importance) {
        this.importance = importance;
    }
}
