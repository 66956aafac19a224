/*
 * Holds a default cost code and a set of default search locations keyed by location id, built from
 * JSON or filled through setters.
 */
package com.peldato.app.model;

import android.util.LongSparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

public class Defaults {

    private String costCode;
    private LongSparseArray<Location> searchLocations;

    public Defaults() {}

    public String getCostCode() {
        return costCode;
    }

    public LongSparseArray<Location> getSearchLocations() {
        return searchLocations;
    }

    public void setCostCode(String costCode) {
        this.costCode = costCode;
    }

    public void setSearchLocations(LongSparseArray<Location> searchLocations) {
        this.searchLocations = searchLocations;
    }

    public Defaults(JSONObject defaultsJO) {

        this.costCode = defaultsJO.optString("costCode");

        // searchLocations stays null when the array is absent. Otherwise each entry becomes a
        // Location under its id, a later entry with the same id replaces an earlier one, and a
        // missing id reads as 0.
        JSONArray searchLocationsJA = defaultsJO.optJSONArray("searchLocations");
        if (searchLocationsJA != null) {
            this.searchLocations = new LongSparseArray<>();
            for (int s = 0; s < searchLocationsJA.length(); s++) {
                JSONObject searchLocationJO = searchLocationsJA.optJSONObject(s);
                String name = searchLocationJO.optString("name");
                long id = searchLocationJO.optLong("id");
                this.searchLocations.put(id, new Location(id, name));
            }
        }
    }

}
