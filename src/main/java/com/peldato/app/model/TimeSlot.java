/*
 * Represents one time slot: a display text, a parsed time, an expanded flag and the availabilities
 * found at that time, built from a JSON object whose availability array becomes Availability
 * objects. equals and hashCode use the same four fields, so equal slots hash alike. toString
 * leaves out the expanded flag.
 */
package com.peldato.app.model;

import android.text.TextUtils;

import timber.log.Timber;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeSlot {

    /**
     * Created empty with the object, so addAvailability works even when the JSON had no
     * availability array. setAvailabilities stores the caller's list itself, so later additions go
     * into that list.
     */
    private List<Availability> availabilities = new ArrayList<>();
    private boolean expanded;
    private String text;
    private Date time;

    public void addAvailability(Availability availability) {
        availabilities.add(availability);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeSlot timeSlot = (TimeSlot) o;
        // This slot's text must be non-null here; it comes from optString and is never null. time
        // is null when "time" is missing or unparseable.
        return expanded == timeSlot.expanded
                && text.equals(timeSlot.text)
                && Objects.equals(time, timeSlot.time)
                && availabilities.equals(timeSlot.availabilities);
    }


    public List<Availability> getAvailabilities() {
        return availabilities;
    }


    public String getText() {
        return text;
    }

    public Date getTime() {
        return time;
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, time, availabilities, expanded);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setAvailabilities(List<Availability> availabilities) {
        this.availabilities = availabilities;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "TimeSlot{" +
                "text='" + text + '\'' +
                ", time=" + time +
                ", availabilities=" + availabilities +
                '}';
    }

    public TimeSlot(JSONObject timeslotObject) {
        text = timeslotObject.optString("text");

        // Same pattern as RepeatBooking: no zone, so the time is read in the device's default time
        // zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS", Locale.UK);
        String timeString = timeslotObject.optString("time");
        // A string of only spaces passes this check, fails to parse and is only logged, leaving
        // time null.
        if (!TextUtils.isEmpty(timeString)) {
            try {
                time = df.parse(timeString);
            } catch (ParseException ex) {
                Timber.e(ex);
            }
        }

        // Entries that are not JSON objects, such as nulls or numbers, are skipped, so the list
        // can be shorter than the array while keeping its order.
        JSONArray availabilityArray = timeslotObject.optJSONArray("availability");
        if (availabilityArray != null) {
            for (int i = 0; i < availabilityArray.length(); i++) {
                JSONObject availabilityObject = availabilityArray.optJSONObject(i);
                if (availabilityObject != null) {
                    Availability availability = new Availability(availabilityObject);
                    availabilities.add(availability);
                }
            }
        }
    }

}
