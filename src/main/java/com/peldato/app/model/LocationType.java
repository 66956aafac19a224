/*
 * Describes one location kind the organisation supports: the kind itself, the kind that is used by
 * default for its sub-locations, a label, and left and right integers. Organisation builds one of
 * these from each entry of its "locationKinds" array and looks up default sub-kinds through them.
 */
package com.peldato.app.model;

import org.json.JSONObject;

public class LocationType
{
    private LocationKind kind;
    private LocationKind defaultSubKind;
    private String label;
    private int left;
    private int right;

    /**
     * Both kinds go through LocationKind.parseString, so a missing or unknown value becomes OTHER
     * and never null. Missing "left" or "right" become 0, and a missing "label" becomes an empty
     * string.
     */
    public LocationType(JSONObject jo)
    {
        kind = LocationKind.parseString(jo.optString("kind"));
        defaultSubKind = LocationKind.parseString(jo.optString("defaultSubKind"));
        label = jo.optString("label");
        left = jo.optInt("left");
        right = jo.optInt("right");
    }

    /**
     * Can only be null when set that way through setDefaultSubKind, which is the case the null
     * check in Organisation.getDefaultLocationKind covers.
     */
    public LocationKind getDefaultSubKind()
    {
        return defaultSubKind;
    }

    public LocationKind getKind()
    {
        return kind;
    }

    public String getLabel()
    {
        return label;
    }

    public int getLeft()
    {
        return left;
    }

    public int getRight()
    {
        return right;
    }

    public void setDefaultSubKind(LocationKind defaultSubKind)
    {
        this.defaultSubKind = defaultSubKind;
    }

    public void setKind(LocationKind kind)
    {
        this.kind = kind;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setLeft(int left)
    {
        this.left = left;
    }

    public void setRight(int right)
    {
        this.right = right;
    }

    @Override
    public String toString()
    {
        return "LocationType{" +
                "kind=" + kind +
                ", defaultSubKind=" + defaultSubKind +
                ", label='" + label + '\'' +
                ", left=" + left +
                ", right=" + right +
                '}';
    }
}
