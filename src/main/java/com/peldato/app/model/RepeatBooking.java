/*
 * Models one occurrence of a repeating booking: its booking and location ids plus start and end
 * times parsed from JSON strings. compareTo sorts occurrences by end time.
 */
package com.peldato.app.model;

import timber.log.Timber;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class RepeatBooking implements Comparable<RepeatBooking> {
    private long bookingId;
    private Date endDate;
    private long locationId;
    private Date startDate;

    public long getBookingId() {
        return bookingId;
    }

    public Date getEndDate() {
        return endDate;
    }

    public long getLocationId() {
        return locationId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setBookingId(long bookingId) {
        this.bookingId = bookingId;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public RepeatBooking() {
    }

    /**
     * Missing ids read as 0 through optLong. The times come from the keys timeFrom and timeTo. A
     * blank string, or one that fails to parse, leaves that date null, and a parse failure is only
     * logged.
     */
    public RepeatBooking(JSONObject object) {
        bookingId = object.optLong("bookingId");
        locationId = object.optLong("locationId");
        // Date fields
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS", Locale.UK);

        // The pattern has no zone, so times are read in the device's default time zone; kk is the
        // 1 to 24 hour field.
        String startDateString = object.optString("timeFrom");
        if (startDateString != null && !startDateString.trim().equals("")) {
            try {
                startDate = df.parse(startDateString);
            } catch (ParseException ex) {
                Timber.e(ex);
            }
        }
        String endDateString = object.optString("timeTo");
        if (endDateString != null && !endDateString.trim().equals("")) {
            try {
                endDate = df.parse(endDateString);
            } catch (ParseException ex) {
                Timber.e(ex);
            }
        }
    }

    /**
     * Sorting puts the earliest end date first; both objects need a non-null end date for the
     * comparison to work.
     */
    @Override
    public int compareTo(RepeatBooking o) {
        return this.getEndDate().compareTo(o.getEndDate());
    }

}
