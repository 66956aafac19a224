/*
 * Mutable holder for one floor plan: ids linking it to a location and a parent, reference
 * dimensions, media and the list of elements placed on it. Either the empty constructor plus
 * setters or the all-fields constructor fills it in. No checks are made, so values are kept
 * exactly as given.
 */
package com.peldato.app.model;

import java.util.List;

public class Floorplan {
    private long id;
    private long locationId;
    private long parentId;
    private String parentName;
    private String name;
    private int referenceWidth;
    private int referenceHeight;
    private FloorplanMedia media;
    /**
     * Holds the caller's list itself; later changes to that list show up here.
     */
    private List<FloorplanElement> elements;

    /**
     * Leaves the ids at 0, the reference size at 0, and media and elements at null until the
     * setters are called.
     */
    public Floorplan() {
    }

    public List<FloorplanElement> getElements() {
        return elements;
    }

    public long getId() {
        return id;
    }

    public long getLocationId() {
        return locationId;
    }

    public FloorplanMedia getMedia() {
        return media;
    }

    public String getName() {
        return name;
    }

    public long getParentId() {
        return parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public int getReferenceHeight() {
        return referenceHeight;
    }

    public int getReferenceWidth() {
        return referenceWidth;
    }

    public void setElements(List<FloorplanElement> elements) {
        this.elements = elements;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public void setMedia(FloorplanMedia media) {
        this.media = media;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public void setReferenceHeight(int referenceHeight) {
        this.referenceHeight = referenceHeight;
    }

    public void setReferenceWidth(int referenceWidth) {
        this.referenceWidth = referenceWidth;
    }

    /**
     * Ids arrive as int and are widened to the long fields, so values outside the int range can
     * only be set through the setters.
     */
    public Floorplan(int id, int locationId, int parentId, String parentName, String name, int referenceWidth, int referenceHeight, FloorplanMedia media, List<FloorplanElement> elements) {
        this.id = id;
        this.locationId = locationId;
        this.parentId = parentId;
        this.parentName = parentName;
        this.name = name;
        this.referenceWidth = referenceWidth;
        this.referenceHeight = referenceHeight;
        this.media = media;
        this.elements = elements;
    }
}
