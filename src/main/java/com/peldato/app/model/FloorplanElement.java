/*
 * Mutable holder for one element on a floor plan, with its ids, position, shape and flags for
 * alert, selection and booking status. Only the name and parent-name setters escape apostrophes;
 * the all-fields constructor stores both names exactly as given.
 */
package com.peldato.app.model;

/**
 * A bookable item placed on a floor plan at posX/posY. Names are stored with single quotes
 * replaced by the HTML entity "&apos;".
 */
public class FloorplanElement {
    private long id;
    private long locationId;
    private long parentId;
    private String parentName;
    private String name;
    private int posX;
    private int posY;
    private FloorplanElementShape shape;
    /**
     * Stored and exposed only; nothing in this class acts on alert or selected.
     */
    private boolean alert;
    private boolean selected;
    /**
     * Free-form text with no fixed set of values in this class.
     */
    private String  bookingStatus;

    public FloorplanElement() {
    }

    public String getBookingStatus() {
        return bookingStatus;
    }

    public long getId() {
        return id;
    }

    public long getLocationId() {
        return locationId;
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

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public FloorplanElementShape getShape() {
        return shape;
    }

    public boolean isAlert() {
        return alert;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }

    public void setBookingStatus(String bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public void setName(String name) {
        // Every apostrophe becomes "&apos;", e.g. "Bob's desk" is stored as "Bob&apos;s desk". A
        // null name throws NullPointerException.
        this.name = name.replaceAll("'", "&apos;");
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * A null or empty parent name is ignored and the previous value stays. So passing null leaves
     * an earlier name in place, and "Main's floor" becomes "Main&apos;s floor".
     */
    public void setParentName(String parentName) {
        if (null != parentName && !parentName.isEmpty())
            this.parentName = parentName.replaceAll("'", "&apos;");
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setShape(FloorplanElementShape shape) {
        this.shape = shape;
    }

    @Override
    public String toString() {
        return "FloorplanElement{" +
                "id=" + id +
                ", locationId=" + locationId +
                ", parentId=" + parentId +
                ", parentName='" + parentName + '\'' +
                ", name='" + name + '\'' +
                ", posX=" + posX +
                ", posY=" + posY +
                ", shape=" + shape +
                ", alert=" + alert +
                ", selected=" + selected +
                ", bookingStatus='" + bookingStatus + '\'' +
                '}';
    }

    /**
     * Unlike the setters, this stores name and parentName without escaping apostrophes and accepts
     * a null name. bookingStatus stays null and both flags stay false.
     */
    public FloorplanElement(int id, int locationId, int parentId, String parentName, String name, int posX, int posY, FloorplanElementShape shape) {
        this.id = id;
        this.locationId = locationId;
        this.parentId = parentId;
        this.parentName = parentName;
        this.name = name;
        this.posX = posX;
        this.posY = posY;
        this.shape = shape;
    }
}
