/*
 * Holds one facility read from JSON: an id, a kind and display text. The kind goes through
 * FacilityKind.parseString, so a missing or unrecognised value becomes OTHER rather than null.
 */
package com.peldato.app.model;

import org.json.JSONObject;

public class Facility {
    private long id;
    private FacilityKind kind;
    private String text;

    /**
     * Missing keys give id 0 and an empty text, because optLong and optString return those
     * defaults.
     */
    public Facility(JSONObject json) {
        id = json.optLong("id");
        kind = FacilityKind.parseString(json.optString("kind"));
        text = json.optString("text");
    }

    public long getId() {
        return id;
    }

    public FacilityKind getKind() {
        return kind;
    }

    public String getText() {
        return text;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setKind(FacilityKind kind) {
        this.kind = kind;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "Facility{" +
                "id=" + id +
                ", kind=" + kind +
                ", text='" + text + '\'' +
                '}';
    }
}
