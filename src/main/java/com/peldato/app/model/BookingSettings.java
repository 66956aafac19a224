/*
 * Groups per-category booking rules read from a JSON object: whether a label is required, plus
 * optional cost-code, check-in and category sub-objects. Each sub-object is parsed only when
 * present as an object, so costCode, checkIn and category can each be null and callers must check
 * before use. labelRequired defaults to false.
 */
package com.peldato.app.model;

import org.json.JSONObject;

public class BookingSettings {

    private boolean labelRequired;
    private CostCode costCode;
    private CheckIn checkIn;
    private LocationCategory category;

    /**
     * A missing or non-object sub-key leaves the matching field null rather than holding an empty
     * object.
     */
    public BookingSettings(JSONObject bookingSettingsJO) {

        labelRequired = bookingSettingsJO.optBoolean("labelRequired");

        JSONObject costCodeJO = bookingSettingsJO.optJSONObject("costCode");
        if (costCodeJO != null) {
            CostCode costCode = new CostCode(costCodeJO);
            this.costCode = costCode;
        }

        JSONObject checkInJO = bookingSettingsJO.optJSONObject("checkIn");
        if (checkInJO != null) {
            CheckIn checkIn = new CheckIn(checkInJO);
            this.checkIn = checkIn;
        }

        JSONObject categoryJO = bookingSettingsJO.optJSONObject("category");
        if (categoryJO != null) {
            LocationCategory category = new LocationCategory(categoryJO);
            this.category = category;
        }
    }

    /**
     * There is no setter for category, so it can only come from the JSON constructor.
     */
    public LocationCategory getCategory() {
        return category;
    }

    public CheckIn getCheckIn() {
        return checkIn;
    }

    public CostCode getCostCode() {
        return costCode;
    }

    public boolean isLabelRequired() {
        return labelRequired;
    }

    public void setCheckIn(CheckIn checkIn) {
        this.checkIn = checkIn;
    }

    public void setCostCode(CostCode costCode) {
        this.costCode = costCode;
    }

    public void setLabelRequired(boolean labelRequired) {
        this.labelRequired = labelRequired;
    }

    @Override
    public String toString() {
        return "BookingSettings{" +
                "labelRequired=" + labelRequired +
                ", costCode=" + costCode +
                ", checkIn=" + checkIn +
                ", category=" + category +
                '}';
    }

}
