/*
 * Carries one row for a floor-plan list: a header type, title, subtitle, an enabled flag and the
 * linked floor plan and location id. The fields have no access modifier, so other classes in this
 * package can read and write them directly as well as through the accessors.
 */
package com.peldato.app.model;

public class FloorplanRecyclerItem {
    String headerType;
    String title;
    String subtitle;
    boolean enabled;
    Floorplan floorplan;
    long locationId;

    public FloorplanRecyclerItem() {
    }

    public Floorplan getFloorplan() {
        return floorplan;
    }

    public String getHeaderType() {
        return headerType;
    }

    public long getLocationId() {
        return locationId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFloorplan(Floorplan floorplan) {
        this.floorplan = floorplan;
    }

    public void setHeaderType(String headerType) {
        this.headerType = headerType;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Leaves out the floor plan and the location id, so two items that differ only in those fields
     * print the same.
     */
    @Override
    public String toString() {
        return "FloorplanRecyclerItem{" +
                "headerType=" + headerType +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", enabled=" + enabled +
                '}';
    }

    /**
     * Leaves headerType null and locationId 0; set them afterwards if needed.
     */
    public FloorplanRecyclerItem(String title, String subtitle, boolean enabled, Floorplan floorplan) {
        this.title = title;
        this.subtitle = subtitle;
        this.enabled = enabled;
        this.floorplan = floorplan;
    }
}
