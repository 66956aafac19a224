/*
 * Describes how a booking repeats: an id, a display text, a repeat kind and an optional end date.
 * getRepeatKind returns the stored kind string, or, when that is null, looks up a name by
 * repeatKindId in a small id-to-name map. The map is filled only by the no-arg constructor, while
 * the JSON constructor leaves it empty and always sets repeatKind.
 */
package com.peldato.app.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class BookingGroup {

    private long id;
    private String repeatText;

    private long repeatKindId;
    private String repeatKind;
    private String repeatEndDate;

    private DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);

    /**
     * Ids 1 to 5 map to names; for example repeatKindId 3 resolves to WEEKLY when repeatKind is
     * null, and an id outside 1 to 5 gives null.
     */
    private Map<Integer, String> map = new HashMap<>();

    public BookingGroup() {

        map.put(1, "DAILY");
        map.put(2, "WORK_DAILY");
        map.put(3, "WEEKLY");
        map.put(4, "FORTNIGHTLY");
        map.put(5, "MONTHLY");
    }

    public long getId() {
        return id;
    }

    public String getRepeatEndDate() {
        return repeatEndDate;
    }

    public String getRepeatKind() {
        if (this.repeatKind == null) {
            // the map is keyed by Integer, so the id must be looked up as an int
            return map.get((int) this.repeatKindId);
        } else {
            return this.repeatKind;
        }
    }

    public String getRepeatText() {
        return repeatText;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Stores the date as a yyyy-MM-dd string in the device's default time zone, dropping the time
     * of day.
     */
    public void setRepeatEndDate(Date endDate) {
        this.repeatEndDate = mDateFormat.format(endDate);
    }

    public void setRepeatKind(String repeatKind) {
        this.repeatKind = repeatKind;
    }

    public void setRepeatKindId(long repeatKindId) {
        this.repeatKindId = repeatKindId;
    }

    public void setRepeatText(String repeatText) {
        this.repeatText = repeatText;
    }

    public BookingGroup(JSONObject bookingGroupJO) {
        this.id = bookingGroupJO.optLong("id");
        this.repeatKind = bookingGroupJO.optString("repeatKind");
        this.repeatText = bookingGroupJO.optString("repeatText");
    }

}
