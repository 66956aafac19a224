/*
 * Models a request for an extra item, built either empty, stamped with the creation time, or from
 * a JSON object that holds a nested "extra" object and date strings. The note, quantity and date
 * setters raise the changed flag only when they replace a value that is already set with a
 * different one, so the first assignment does not count as an edit. Equality and hashing use only
 * the text and the quantity. Date strings are parsed first with seconds and milliseconds and, if
 * that fails, with a pattern that stops at minutes.
 */
package com.peldato.app.model;

import timber.log.Timber;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class ExtraRequest {

    /**
     * Shared counter across all instances. Each new object pre-increments it in the uid
     * initializer, so the first object gets 1001, the next 1002, and so on.
     */
    private static int UNIQUE_ID = 1000;

    /**
     * Only this constructor sets timestamp. Objects built from JSON keep a timestamp of 0.
     */
    public ExtraRequest() {
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Fallback for "timeTo" values with no seconds part. kk reads hours 1 to 24. On failure the
     * error is only logged and endDate keeps its previous value, which is null for a new object.
     */
    private void tryAnotherFormatEndDate(String endDate) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm", Locale.UK);
        if (null != endDate && !endDate.trim().equals("")) {
            try {
                this.endDate = df.parse(endDate);
            } catch (ParseException ex) {
                Timber.e(ex);
            }
        }
    }

    /**
     * Mirror of the end-date fallback for "timeFrom". DateFormat.parse(String) may stop before the
     * end of the text, so a value with seconds but no milliseconds fails the first pattern and
     * lands here, with the seconds dropped.
     */
    private void tryAnotherFormatStartDate(String startDate) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm", Locale.UK);
        if (null != startDate && !startDate.trim().equals("")) {
            try {
                this.startDate = df.parse(startDate);
            } catch (ParseException ex) {
                Timber.e(ex);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExtraRequest)) return false;
        ExtraRequest that = (ExtraRequest) o;
        // Id, dates, note and codes are ignored, so two requests with the same text and quantity
        // are equal. This matches hashCode, which hashes the same two fields.
        return this.getQuantity() == that.getQuantity() && Objects.equals(this.getText(), that.getText());
    }

    public boolean getChanged() {
        return changed;
    }

    public String getCode() {
        return code;
    }

    public Date getEndDate() {
        return endDate;
    }

    public long getExtraId() {
        return extraId;
    }

    public long getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getQuantityType() {
        return quantityType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getText() {
        return text;
    }

    public String getTimeType() {
        return timeType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getText(), this.getQuantity());
    }

    public boolean isCostCodeRequired() {
        return costCodeRequired;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCostCodeRequired(boolean costCodeRequired) {
        this.costCodeRequired = costCodeRequired;
    }

    public void setEndDate(Date endDate) {
        // Replacing a set date with a different one, including with null, marks the request
        // changed. Setting it from null does not. Nothing here clears the flag again; only
        // setChanged does.
        if (null != this.endDate && !this.endDate.equals(endDate)) {
            this.changed = true;
        }
        this.endDate = endDate;
    }

    public void setExtraId(long extraId) {
        this.extraId = extraId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNote(String note) {
        // Notes from the JSON constructor come from optString and are never null, so any later
        // different note on such an object sets changed.
        if (null != this.note && !Objects.equals(this.note, note)) {
            this.changed = true;
        }
        this.note = note;
    }

    public void setQuantity(int quantity) {
        // A quantity of 0 is treated as unset. Going from 0 to 5 leaves changed alone, while going
        // from 5 to 0 sets it.
        if (this.quantity != 0 && this.quantity != quantity) {
            this.changed = true;
        }
        this.quantity = quantity;
    }

    public void setQuantityType(String quantityType) {
        this.quantityType = quantityType;
    }

    public void setStartDate(Date startDate) {
        if (null != this.startDate && !this.startDate.equals(startDate)) {
            this.changed = true;
        }
        this.startDate = startDate;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ExtraRequest(JSONObject json) {
        // Field initializers, uid among them, run before this body, so uid already holds its
        // counter value when the id falls back to it.
        this.id = json.optLong("id");
        // no id in the JSON: fall back to the locally generated one
        if (this.id == 0)
            this.id = uid;
        // With no "extra" object, text, code and the type fields stay null, and equals still works
        // through Objects.equals.
        JSONObject extra = json.optJSONObject("extra");
        if (null != extra) {
            this.extraId = extra.optLong("id");
            this.text = extra.optString("text");
            this.code = extra.optString("code");
            this.type = extra.optString("type");
            this.timeType = extra.optString("timeType");
            this.quantityType = extra.optString("quantityType");
            this.costCodeRequired = extra.optBoolean("costCodeRequired");
        }
        // Full pattern with seconds and milliseconds, for example a time part like T09:15:30.000.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS", Locale.UK);
        // optString returns an empty string for a missing key, so the check mainly filters out
        // empty or blank values.
        String sStartDate = json.optString("timeFrom");
        if (null != sStartDate && !sStartDate.trim().equals("")) {
            try {
                this.startDate = df.parse(sStartDate);
            } catch (ParseException ex) {
                tryAnotherFormatStartDate(sStartDate);
            }
        }
        String sEndDate = json.optString("timeTo");
        if (null != sEndDate && !sEndDate.trim().equals("")) {
            try {
                this.endDate = df.parse(sEndDate);
            } catch (ParseException ex) {
                tryAnotherFormatEndDate(sEndDate);
            }
        }
        // optInt gives 0 when "quantity" is absent, which setQuantity later treats as unset.
        this.quantity = json.optInt("quantity");
        this.note = json.optString("note");
    }

    private boolean changed = false;
    /**
     * Taken from the shared counter when the object is created and used only as the id fallback in
     * the JSON constructor.
     */
    private int uid = ++ExtraRequest.UNIQUE_ID;
    private long id;
    private long extraId;
    private long timestamp;
    private String text;
    private String code;
    private String type;
    private String timeType;
    private String quantityType;
    private Date startDate;
    private Date endDate;
    private int quantity;
    private String note;
    private boolean costCodeRequired;
}
