/*
 * Holds one room layout option for a location, parsed from JSON. Its code falls back to
 * LayoutCode.UNKNOWN whenever it is missing or cannot be parsed.
 */
package com.peldato.app.model;

import com.peldato.app.util.AppUtils;

import timber.log.Timber;

import org.json.JSONObject;

public class LocationLayout
{
    private long id;
    private String kind;
    private LayoutCode code;
    private String text;

    /**
     * Missing "id", "kind" or "text" become 0 or an empty string, so text is never null on this
     * path, which the descending sort in Location.getLayouts relies on.
     */
    public LocationLayout(JSONObject layJO)
    {
        id = layJO.optLong("id");
        kind = layJO.optString("kind");
        text = layJO.optString("text");
        try
        {
            String layoutCode = layJO.optString("code");
            // optString returns an empty string for a missing key, so a layout without "code"
            // takes the UNKNOWN branch here instead of going through parseString.
            if(!AppUtils.isEmptyOrNull(layoutCode))
                code = LayoutCode.parseString(layoutCode);
            else
                code = LayoutCode.UNKNOWN;
        }
        catch(Exception e)
        {
            Timber.e("Error getting LayoutCode enum. String = %s", layJO.optString("code"));
            code = LayoutCode.UNKNOWN;
        }
    }

    public LayoutCode getCode() {
        return code;
    }

    public long getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public String getText() {
        return text;
    }

    public void setCode(LayoutCode code) {
        this.code = code;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "LocationLayout{" +
                "id=" + id +
                ", kind='" + kind + '\'' +
                ", code=" + code +
                ", text='" + text + '\'' +
                '}';
    }
}
