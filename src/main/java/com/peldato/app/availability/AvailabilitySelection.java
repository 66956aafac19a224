/*
 * Holds one process-wide selection of location, availability and time slot, shared between screens
 * of the availability flow. AvailabilityDetailsFragment reads the location id from it. Creation is
 * lazy on the first getInstance call.
 */
package com.peldato.app.availability;

import com.peldato.app.model.Availability;
import com.peldato.app.model.Location;
import com.peldato.app.model.TimeSlot;

public class AvailabilitySelection {

    private static AvailabilitySelection instance;

    private Location location;
    private Availability availability;
    private TimeSlot timeSlot;

    public Availability getAvailability() {
        return availability;
    }

    public Location getLocation() {
        return location;
    }

    public void setAvailability(Availability availability) {
        this.availability = availability;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setTimeSlot(TimeSlot timeSlot) {
        this.timeSlot = timeSlot;
    }

    private AvailabilitySelection() {

    }

    public static AvailabilitySelection getInstance() {

        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * The synchronized re-check means threads that race on first access all get the one instance.
     */
    private static synchronized AvailabilitySelection createInstance() {

        return instance == null
                ? instance = new AvailabilitySelection()
                : instance;
    }

    /**
     * True until the first getInstance call creates the singleton.
     */
    public static boolean isUninitialized() {
        return instance == null;
    }
}
