/*
 * Each constant defines one Android notification channel: name() is the channel id, label the
 * shown channel name, description its description.
 */
package com.peldato.app.notification;

public enum NotificationChannelType {
    DEFAULT("General", "When something needs your attention, like when a booking is ready to be checked in"),
    BOOKINGS("Bookings", "All booking related notifications");

    String label;
    String description;

    NotificationChannelType(String label, String description) {
        this.label = label;
        this.description = description;
    }
}
