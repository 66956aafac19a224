/*
 * Builds a location category from a JSON object: an id, kinds, long and short names in singular
 * and plural, a C/Q indicator, nested booking settings and a list of facilities. The kind,
 * location kind and indicator strings are turned into enum values by their parseString lookups,
 * which can produce null when the text is missing or not recognised. Booking settings are created
 * only when present as an object, and each facility entry that is an object becomes a Facility.
 * After construction every field stays mutable through setters.
 */
package com.peldato.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category {

    private long id;
    private CategoryKind kind;
    private LocationKind locationKind;
    private String nameSingle, namePlural;
    private String shortNameSingle, shortNamePlural;
    private CQIndicator cqIndicator;
    private BookingSettings bookingSettings;
    /**
     * Initialised here, so the list is empty rather than null when the payload has no facilities
     * array, and stays non-null unless setFacilities is given null.
     */
    private List<Facility> facilities = new ArrayList<>();

    public Category(JSONObject categoryJO) {

        this.id = categoryJO.optLong("id");
        // optString hands an empty string to the parser when the key is absent; for CategoryKind
        // and CQIndicator that yields null, since neither enum has an empty label.
        this.kind = CategoryKind.parseString(categoryJO.optString("kind"));
        this.locationKind = LocationKind.parseString(categoryJO.optString("locationKind"));
        this.nameSingle = categoryJO.optString("nameSingle");
        this.namePlural = categoryJO.optString("namePlural");
        this.shortNameSingle = categoryJO.optString("shortNameSingle");
        this.shortNamePlural = categoryJO.optString("shortNamePlural");
        this.cqIndicator = CQIndicator.parseString(categoryJO.optString("cqIndicator"));

        JSONObject settingsJO = categoryJO.optJSONObject("bookingSettings");
        if (settingsJO != null) {
            BookingSettings settings = new BookingSettings(settingsJO);
            bookingSettings = settings;
        }

        // Entries that are not objects are skipped, so the list can be shorter than the array; for
        // example two objects and a number give two facilities.
        JSONArray facilitiesJA = categoryJO.optJSONArray("facilities");
        if (facilitiesJA != null) {
            for (int f = 0; f < facilitiesJA.length(); f++) {
                JSONObject facilityJO = facilitiesJA.optJSONObject(f);
                if (facilityJO != null) {
                    Facility facility = new Facility(facilityJO);
                    this.facilities.add(facility);
                }
            }
        }
    }

    public BookingSettings getBookingSettings() {
        return bookingSettings;
    }

    public CQIndicator getCqIndicator() {
        return cqIndicator;
    }

    public List<Facility> getFacilities() {
        return facilities;
    }

    public long getId() {
        return id;
    }

    public CategoryKind getKind() {
        return kind;
    }

    public LocationKind getLocationKind() {
        return locationKind;
    }

    public String getNamePlural() {
        return namePlural;
    }

    public String getNameSingle() {
        return nameSingle;
    }

    public String getShortNamePlural() {
        return shortNamePlural;
    }

    public String getShortNameSingle() {
        return shortNameSingle;
    }

    public void setBookingSettings(BookingSettings bookingSettings) {
        this.bookingSettings = bookingSettings;
    }

    public void setCqIndicator(CQIndicator cqIndicator) {
        this.cqIndicator = cqIndicator;
    }

    public void setFacilities(List<Facility> facilities) {
        this.facilities = facilities;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setKind(CategoryKind kind) {
        this.kind = kind;
    }

    public void setLocationKind(LocationKind locationKind) {
        this.locationKind = locationKind;
    }

    public void setNamePlural(String namePlural) {
        this.namePlural = namePlural;
    }

    public void setNameSingle(String nameSingle) {
        this.nameSingle = nameSingle;
    }

    public void setShortNamePlural(String shortNamePlural) {
        this.shortNamePlural = shortNamePlural;
    }

    public void setShortNameSingle(String shortNameSingle) {
        this.shortNameSingle = shortNameSingle;
    }

    /**
     * Leaves out facilities; the names are quoted, so an empty name shows as ''.
     */
    @Override
    public String toString() {
        return "Category{" +
                "id=" + id +
                ", kind=" + kind +
                ", locationKind=" + locationKind +
                ", nameSingle='" + nameSingle + '\'' +
                ", namePlural='" + namePlural + '\'' +
                ", shortNameSingle='" + shortNameSingle + '\'' +
                ", shortNamePlural='" + shortNamePlural + '\'' +
                ", cqIndicator=" + cqIndicator +
                ", bookingSettings=" + bookingSettings +
                '}';
    }

}
