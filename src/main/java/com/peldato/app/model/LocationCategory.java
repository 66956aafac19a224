/*
 * Holds only the numeric id read from a category JSON object; optLong gives 0 when "id" is missing
 * or not a number.
 */
package com.peldato.app.model;

import org.json.JSONObject;

/**
 * The category a location's booking settings belong to ("bookingSettings.category").
 */
public class LocationCategory {

    private long id;

    public LocationCategory(JSONObject categoryJO) {
        id = categoryJO.optLong("id");
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "LocationCategory{" +
                "id=" + id +
                '}';
    }

}
