/*
 * Models one bookable place in a location tree, built from a server JSON object whose nested
 * "locations" array is parsed recursively into child Location objects, so one call builds the
 * whole subtree. Facilities, images, layouts, extras and booking settings are parsed by their own
 * model constructors, while the floor plan and occupancy are handed to Jackson as JSON text. The
 * recursive helpers walk the parsed children: one flattens the subtree into a list, and the other
 * searches it depth-first for a kind label. The object stays mutable through its setters, and
 * getLayouts reorders its stored list each time it is called.
 */
package com.peldato.app.model;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import timber.log.Timber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Location
{
    private long id;
    /**
     * Stays 0 when the JSON has no "parentId", because optLong falls back to 0.
     */
    private long parentId;
    private int bookingCategoryId;
    private LocationKind kind;
    private String name;
    private String alert;
    /**
     * Never read from JSON; the JSON constructor sets it to an empty string, and only
     * setOccupancyAlert changes it afterwards.
     */
    private String occupancyAlert;
    private String description;

    private String shortQualifier;
    private String longQualifier;
    private boolean isBookable;
    private int capacity;

    private List<Facility> facilities;

    private BookingSettings bookingSettings;

    private List<LocationImage> images;
    private List<LocationLayout> layouts;
    /**
     * Holds direct children only; deeper levels live inside each child's own list.
     */
    private List<Location> childLocations;
    private List<LocationExtra> locationExtras;

    private int left;
    private int right;
    private boolean hasChildLocations;
    /**
     * These three flags are copied from the raw "bookingSettings" JSON rather than from the parsed
     * BookingSettings object, and each stays false when its sub-object is missing.
     */
    private boolean isCostCodeRequired;
    private boolean isLabelRequired;
    private boolean isApprovalRequired;

    private Floorplan floorplan;
    private LocationOccupancy occupancy;

    /**
     * Sets only id and name, so every list field, kind and bookingSettings stays null until a
     * setter fills it.
     */
    public Location(long id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Missing keys fall back to the org.json defaults (0, empty string, false), and array entries
     * that are not JSON objects are skipped rather than failing the parse.
     */
    public Location(JSONObject jo)
    {
        id = jo.optLong("id");
        parentId = jo.optLong("parentId");
        bookingCategoryId = jo.optInt("bookingCategoryId");
        // LocationKind.parseString turns a missing or unknown "kind" into OTHER, so kind is never
        // null on this path.
        kind = LocationKind.parseString(jo.optString("kind"));
        name = jo.optString("name");
        alert= jo.optString("alert");
        occupancyAlert= "";
        description= jo.optString("description");
        shortQualifier= jo.optString("shortQualifier");
        left= jo.optInt("left");
        right= jo.optInt("right");
        longQualifier= jo.optString("longQualifier");
        isBookable= jo.optBoolean("isBookable");
        capacity= jo.optInt("capacity");

        facilities = new ArrayList<>();
        // Both helpers log and return null on a Jackson parse failure, so a bad floor plan or
        // occupancy leaves that field null without aborting the rest of the location.
        floorplan = getFloorplanFromJson(jo);
        occupancy = getOccupancyFromJson(jo);

        JSONArray facilitiesArray = jo.optJSONArray("facilities");

        if(facilitiesArray != null)
        {
            for(int i=0; i< facilitiesArray.length(); i++)
            {
                JSONObject fo = facilitiesArray.optJSONObject(i);
                if(fo != null)
                {
                    Facility f = new Facility(fo);
                    facilities.add(f);
                }
            }
        }

        images = new ArrayList<>();
        JSONArray imgArray = jo.optJSONArray("images");

        if(imgArray != null)
        {
            for (int i = 0; i < imgArray.length(); i++)
            {
                JSONObject io = imgArray.optJSONObject(i);
                if (io != null)
                    images.add(new LocationImage(io));
            }
        }

        layouts = new ArrayList<>();
        JSONArray layArray = jo.optJSONArray("layouts");

        if(layArray != null)
        {
            for (int i = 0; i < layArray.length(); i++)
            {
                JSONObject lo = layArray.optJSONObject(i);
                if (lo != null)
                    layouts.add(new LocationLayout(lo));
            }
        }

        JSONObject settingsJO = jo.optJSONObject("bookingSettings");

        if(settingsJO != null)
        {
            bookingSettings = new BookingSettings(settingsJO);
        }

        locationExtras = new ArrayList<>();
        JSONArray extraArray = jo.optJSONArray("extras");
        if(extraArray != null)
        {
            for (int i = 0; i < extraArray.length(); i++)
            {
                JSONObject lo = extraArray.optJSONObject(i);
                if (lo != null)
                    locationExtras.add(new LocationExtra(lo));
            }
        }

        // Each child goes through this same constructor, so grandchildren and deeper levels are
        // all parsed here, before the parent's constructor returns.
        childLocations = new ArrayList<>();
        JSONArray cArray = jo.optJSONArray("locations");
        if(cArray != null)
        {
            // Set as soon as the "locations" key holds an array, even an empty one, whereas
            // hasChildren() counts the entries actually added to the list.
            hasChildLocations = true;

            for (int i = 0; i < cArray.length(); i++)
            {
                JSONObject cLoc = cArray.optJSONObject(i);

                if (cLoc != null)
                    childLocations.add(new Location(cLoc));
            }
        }

        JSONObject bookingSettingsJO = jo.optJSONObject("bookingSettings");
        if(bookingSettingsJO != null)
        {
            JSONObject costCodeJO = bookingSettingsJO.optJSONObject("costCode");
            if(costCodeJO != null)
            {
                isCostCodeRequired = costCodeJO.optBoolean("isRequired");
            }

            JSONObject labelJO = bookingSettingsJO.optJSONObject("label");
            if(labelJO != null)
            {
                isLabelRequired = labelJO.optBoolean("isRequired");
            }

            JSONObject approvalJO = bookingSettingsJO.optJSONObject("approval");
            if(approvalJO != null)
            {
                isApprovalRequired = approvalJO.optBoolean("isRequired");
            }
        }
    }

    /**
     * Re-serialises the "floorPlan" value to a string and lets Jackson map it onto Floorplan; it
     * returns null when the key is absent or the mapping throws IOException.
     */
    private Floorplan getFloorplanFromJson(JSONObject jo)
    {
        try
        {
            if(jo.opt("floorPlan") != null)
            {
                ObjectMapper mapper = new ObjectMapper();
                return mapper.readValue(jo.opt("floorPlan").toString(), Floorplan.class);
            }
        }
        catch (IOException e)
        {
            Timber.e(e);
        }

        return null;
    }

    /**
     * Works like getFloorplanFromJson, but maps the "occupancy" value onto LocationOccupancy.
     */
    private LocationOccupancy getOccupancyFromJson(JSONObject jo)
    {
        try
        {
            if(jo.opt("occupancy") != null)
            {
                ObjectMapper mapper = new ObjectMapper();
                return mapper.readValue(jo.opt("occupancy").toString(), LocationOccupancy.class);
            }
        }
        catch (IOException e)
        {
            Timber.e(e);
        }

        return null;
    }

    /**
     * Depth-first search: for each location in order, it first compares the location's own kind
     * label and then recurses into its children. It returns true at the first match. An empty
     * label, a null list or an empty list gives false.
     */
    private boolean checkForSameKind(String kindLabel, List<Location> locations)
    {
        if(!TextUtils.isEmpty(kindLabel) && locations != null && locations.size() > 0)
        {
            for (Location loc : locations)
            {
                if(loc.getKind().label().equals(kindLabel))
                    return true;
                else
                {
                    if(loc.hasChildren() && checkForSameKind(kindLabel, loc.getLocations()))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Flattens this location and its whole subtree in pre-order, with this location first. For A
     * with children B (which has child C) and D, the result is [A, B, C, D].
     */
    public List<Location> getAllChildrenLocations()
    {
        List<Location> returnList = new ArrayList<>();
        returnList.add(this);

        if(childLocations != null && childLocations.size() > 0)
        {
            for(Location childLoc : childLocations)
            {
                List<Location> grandChildLocations = childLoc.getAllChildrenLocations();

                if(grandChildLocations != null && grandChildLocations.size() > 0)
                {
                    returnList.addAll(grandChildLocations);
                }
            }
        }

        return returnList;
    }

    public String getAlert()
    {
        return alert;
    }

    public int getBookingCategoryId()
    {
        return bookingCategoryId;
    }

    public BookingSettings getBookingSettings()
    {
        return bookingSettings;
    }

    public int getCapacity()
    {
        return capacity;
    }

    public String getDescription() { return description;}

    public List<Facility> getFacilities() {
        return facilities;
    }

    public Floorplan getFloorplan() { return floorplan; }

    public long getId() {
        return id;
    }

    public List<LocationImage> getImages() {
        return images;
    }

    public LocationKind getKind() {
        return kind;
    }

    /**
     * Sorts the stored list in place, so the new order stays visible to anyone holding the list.
     * JSON-built layouts have non-empty-safe text, because optString gives "" for a missing key.
     */
    public List<LocationLayout> getLayouts() {
        // Sorts the layouts by text in descending order
        Collections.sort(layouts, new Comparator<LocationLayout>()
        {
            @Override
            public int compare(LocationLayout o1, LocationLayout o2)
            {
                // String.compareTo compares UTF-16 code units, so case matters: "Theatre" sorts
                // before "Boardroom", and lowercase "board" sorts before both.
                return o2.getText().compareTo(o1.getText());
            }
        });

        return layouts;
    }

    public int getLeft() {
        return left;
    }

    public List<LocationExtra> getLocationExtras() {
        return locationExtras;
    }

    public List<Location> getLocations() {
        return childLocations;
    }

    public String getLongQualifier() {
        return longQualifier;
    }

    public String getName() {
        return name;
    }

    public LocationOccupancy getOccupancy() {
        return occupancy;
    }

    public String getOccupancyAlert()
    {
        return occupancyAlert;
    }

    public long getParentId() {
        return parentId;
    }

    public int getRight() {
        return right;
    }

    public String getShortQualifier() {
        return shortQualifier;
    }

    /**
     * Counts the entries in the parsed list, unlike the hasChildLocations flag, which only records
     * that the key was present.
     */
    public boolean hasChildren()
    {
        return childLocations.size() > 0;
    }

    /**
     * Searches only below this location; a match on this location's own kind does not count.
     */
    public boolean hasChildrenOfSameKind(String kindLabel)
    {
        return checkForSameKind(kindLabel, childLocations);
    }
    /**
     * Looks at direct children only; a non-bookable grandchild does not make this return true.
     */
    public boolean hasNonBookableChildren()
    {
        for (Location i : childLocations)
        {
            if (!i.isBookable) {return true;}
        }

        return false;
    }

    public boolean isApprovalRequired() {
        return isApprovalRequired;
    }

    public boolean isBookable()
    {
        return isBookable;
    }

    public boolean isCostCodeRequired() {
        return isCostCodeRequired;
    }

    public boolean isLabelRequired() {
        return isLabelRequired;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public void setBookable(boolean bookable) {
        isBookable = bookable;
    }

    /**
     * The Integer is auto-unboxed into the int field, so passing null throws NullPointerException.
     */
    public void setBookingCategoryId(Integer bookingCategoryId) {
        this.bookingCategoryId = bookingCategoryId;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setFacilities(List<Facility> facilities) {
        this.facilities = facilities;
    }

    public void setFloorplan(Floorplan floorplan)
    {
        this.floorplan = floorplan;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImages(List<LocationImage> images) {
        this.images = images;
    }

    public void setKind(LocationKind kind) {
        this.kind = kind;
    }

    public void setLabelRequired(boolean labelRequired) {
        isLabelRequired = labelRequired;
    }

    public void setLayouts(List<LocationLayout> layouts) {
        this.layouts = layouts;
    }

    public void setLocationExtras(List<LocationExtra> locationExtras) {
        this.locationExtras = locationExtras;
    }

    public void setLocations(List<Location> locations) {
        this.childLocations = locations;
    }

    public void setLongQualifier(String longQualifier) {
        this.longQualifier = longQualifier;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOccupancy(LocationOccupancy occupancy) {
        this.occupancy = occupancy;
    }

    public void setOccupancyAlert(String occupancyAlert) {
        this.occupancyAlert = occupancyAlert;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setShortQualifier(String shortQualifier) {
        this.shortQualifier = shortQualifier;
    }

    /**
     * Leaves out parentId-derived flags, the floor plan, occupancy and the occupancy alert.
     */
    @Override
    public String toString() {
        return "Location{" +
                "id=" + id +
                ", parentId=" + parentId +
                ", bookingCategoryId=" + bookingCategoryId +
                ", kind=" + kind +
                ", name='" + name + '\'' +
                ", alert='" + alert + '\'' +
                ", shortQualifier='" + shortQualifier + '\'' +
                ", longQualifier='" + longQualifier + '\'' +
                ", isBookable=" + isBookable +
                ", capacity=" + capacity +
                ", facilities=" + facilities +
                ", bookingSettings=" + bookingSettings +
                ", images=" + images +
                ", layouts=" + layouts +
                ", locations=" + childLocations +
                ", extras=" + locationExtras +
                '}';
    }
}
