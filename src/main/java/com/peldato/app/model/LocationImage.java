package com.peldato.app.model;

import org.json.JSONObject;

/**
 * One photo of a location, from its "images" array. A missing url reads as "".
 */
public class LocationImage {

    private String url;

    public LocationImage(JSONObject imageJO) {
        // The url is kept as text and not checked as an address.
        url = imageJO.optString("url");
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "LocationImage{" +
                "url='" + url + '\'' +
                '}';
    }

}
