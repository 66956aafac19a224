package com.peldato.app.model;

/**
 * The background image of a floor plan, bound by Jackson from "floorPlan.media".
 */
public class FloorplanMedia {
    private String url;

    /**
     * Jackson needs this constructor. A missing url stays null.
     */
    public FloorplanMedia() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "FloorplanMedia{" +
                "url='" + url + '\'' +
                '}';
    }
}
