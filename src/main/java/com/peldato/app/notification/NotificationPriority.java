package com.peldato.app.notification;

public enum NotificationPriority {
    /**
     * These values equal the NotificationManager importance constants for low, default and high.
     */
    LOW(2),
    DEFAULT(3),
    HIGH(4);
    int importance;

    NotificationPriority(int importance) {
        this.importance = importance;
    }
}
