package com.peldato.app.notification;

// Actions a notification or its action button can trigger
public enum NotificationAction {
    /**
     * Names are used as intent action strings and matched by text in NotificationService.
     */
    NONE,
    EDIT_BOOKING,
    CHECK_IN,
    BOOKING_LIST
}
