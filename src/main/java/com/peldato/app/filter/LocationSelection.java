/*
 * Shared working copy of the locations ticked in the location picker, keyed by location id. The
 * picker seeds it with a clone of the filter's locations, edits it, and copies it back on OK.
 */
package com.peldato.app.filter;

import android.util.LongSparseArray;

import com.peldato.app.model.Location;

public class LocationSelection {
    private static LocationSelection instance = new LocationSelection();

    private LongSparseArray<Location> locations = new LongSparseArray<>();

    /**
     * Constructor.
     */
    private LocationSelection() {}

    /**
     * Returns the shared instance.
     */
    public static LocationSelection getInstance() {
        return instance;
    }

    /**
     * Adds new location to elements.
     */
    public void addLocation(Location location) {
        locations.append(location.getId(), location);
    }

    /**
     * Stores the given array itself, so later changes here go to the caller's array.
     */
    public void setLocations(LongSparseArray<Location> locations) {
        this.locations = locations;
    }

    public LongSparseArray<Location> getLocations() {
        return locations;
    }

    public void clearLocations() {
        locations.clear();
    }

    public void removeLocation(Location location) {
        locations.remove(location.getId());
    }

}
