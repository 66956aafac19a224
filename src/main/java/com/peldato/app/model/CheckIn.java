/*
 * Holds the check-in rules read from a JSON object: whether check-in is required, how many minutes
 * early it may happen, whether and after how many minutes an unchecked booking is cancelled,
 * whether proximity is required, a permission kind and a consecutive no-show count. Every field is
 * read with an opt getter, so absent keys give false, 0 or an empty string.
 */
package com.peldato.app.model;

import org.json.JSONObject;

public class CheckIn {

    private boolean isRequired, autoCancel;
    /**
     * Plain minute counts with no range check; a missing key reads as 0.
     */
    private int minutesAllowedEarly, minutesAutoCancel;
    private boolean proximityRequired;
    private String permissionKind;
    private int consecutiveNoShows;

    public CheckIn(JSONObject checkInJO) {

        isRequired = checkInJO.optBoolean("isRequired");
        autoCancel = checkInJO.optBoolean("autoCancel");
        // optInt also converts numeric text, so a value of "15" becomes 15; anything that cannot
        // be read as a number becomes 0.
        minutesAllowedEarly = checkInJO.optInt("minutesAllowedEarly");
        minutesAutoCancel = checkInJO.optInt("minutesAutoCancel");
        proximityRequired = checkInJO.optBoolean("proximityRequired");
        permissionKind = checkInJO.optString("permissionKind");
        consecutiveNoShows = checkInJO.optInt("consecutiveNoShows");

    }

    public int getConsecutiveNoShows() {
        return consecutiveNoShows;
    }

    public int getMinutesAllowedEarly() {
        return minutesAllowedEarly;
    }

    public int getMinutesAutoCancel() {
        return minutesAutoCancel;
    }

    public String getPermissionKind() {
        return permissionKind;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    public boolean isProximityRequired() {
        return proximityRequired;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    public void setConsecutiveNoShows(int consecutiveNoShows) {
        this.consecutiveNoShows = consecutiveNoShows;
    }

    /**
     * setIsRequired and setRequired both write the same isRequired field, so either can be used.
     */
    public void setIsRequired(boolean required) {
        isRequired = required;
    }

    public void setMinutesAllowedEarly(int minutesAllowedEarly) {
        this.minutesAllowedEarly = minutesAllowedEarly;
    }

    public void setMinutesAutoCancel(int minutesAutoCancel) {
        this.minutesAutoCancel = minutesAutoCancel;
    }

    public void setPermissionKind(String permissionKind) {
        this.permissionKind = permissionKind;
    }

    public void setProximityRequired(boolean proximityRequired) {
        this.proximityRequired = proximityRequired;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    @Override
    public String toString() {
        return "CheckIn{" +
                "isRequired=" + isRequired +
                ", autoCancel=" + autoCancel +
                ", minutesAllowedEarly=" + minutesAllowedEarly +
                ", minutesAutoCancel=" + minutesAutoCancel +
                ", proximityRequired=" + proximityRequired +
                ", permissionKind=" + permissionKind +
                ", consecutiveNoShows=" + consecutiveNoShows +
                '}';
    }

}
