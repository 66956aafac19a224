/*
 * Parses an organisation's JSON into its boolean options, facilities, location trees, supported
 * location types and booking categories. Each top-level location carries its own child tree. The
 * location types answer default sub-kind lookups, and the location trees can be flattened to
 * gather category ids. All collections except the options map are created even when their key is
 * missing, so they default to empty lists.
 */
package com.peldato.app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Organisation
{
    private long id;
    private String name;
    private String domain;
    private String uuid;

    /**
     * Left null when the JSON has no "options" object, so getOptions can return null.
     */
    private Map<OrganisationOption, Boolean> options;
    private List<Category> categories;
    private List<Facility> facilities;
    private List<Location> locations;
    private List<LocationType> locationTypes;

    public Organisation(JSONObject jo)
    {
        id = jo.optLong("id");
        name = jo.optString("name");
        domain = jo.optString("domain");
        uuid = jo.optString("uuid");

        // Keys that OrganisationOption does not recognise make parseString return null and are
        // dropped. A recognised key whose value is not a boolean is stored as false by optBoolean.
        JSONObject optionsJSON = jo.optJSONObject("options");
        if(optionsJSON != null)
        {
            options = new HashMap<>();
            Iterator<String> iter = optionsJSON.keys();
            while (iter.hasNext())
            {
                String key = iter.next();
                OrganisationOption oOption = OrganisationOption.parseString(key);
                if (oOption != null)
                {
                    boolean val = optionsJSON.optBoolean(key);
                    options.put(oOption, val);
                }
            }
        }

        facilities = new ArrayList<>();
        JSONArray facilitiesJA = jo.optJSONArray("facilities");
        if (facilitiesJA != null)
        {
            for (int i = 0; i < facilitiesJA.length(); i++)
            {
                JSONObject io = facilitiesJA.optJSONObject(i);
                if (io != null)
                    facilities.add(new Facility(io));
            }
        }

        locations = new ArrayList<>();
        JSONArray jsonLocArray = jo.optJSONArray("locations");
        if (jsonLocArray != null)
        {
            for (int i = 0; i < jsonLocArray.length(); i++)
            {
                JSONObject locJO = jsonLocArray.optJSONObject(i);
                if (locJO != null)
                    locations.add(new Location(locJO));
            }
        }

        // The JSON key is "locationKinds" even though the entries are parsed into LocationType
        // objects.
        locationTypes = new ArrayList<>();
        JSONArray locationKindsJA = jo.optJSONArray("locationKinds");
        if(locationKindsJA != null)
        {
            for (int i = 0; i < locationKindsJA.length(); i++)
            {
                JSONObject lJO = locationKindsJA.optJSONObject(i);
                if (lJO != null)
                    locationTypes.add(new LocationType(lJO));
            }
        }

        categories = new ArrayList<>();
        JSONArray catJA = jo.optJSONArray("categories");
        if (catJA != null)
        {
            for (int i = 0; i < catJA.length(); i++)
            {
                JSONObject catJO = catJA.optJSONObject(i);
                if (catJO != null)
                    categories.add(new Category(catJO));
            }
        }
    }

    /**
     * Flattens each top-level location with getAllChildrenLocations and collects the category ids
     * of the bookable entries. The HashSet removes duplicates, so the returned list order is
     * unspecified. A bookable location with no "bookingCategoryId" adds 0.
     */
    private List<Integer> getIsBookableCategoryIds()
    {
        Set<Integer> uniqueList = new HashSet<>();
        Iterator<Location> allLocs = locations.iterator();

        while(allLocs.hasNext())
        {
            Location i = allLocs.next();
            List<Location> locs = i.getAllChildrenLocations();
            Iterator<Location> childLocs = locs.iterator();
            while(childLocs.hasNext())
            {
                Location childLoc = childLocs.next();
                if(childLoc.isBookable())
                {
                    uniqueList.add(Integer.valueOf(childLoc.getBookingCategoryId()));
                }
            }
        }

        return new ArrayList<>(uniqueList);
    }

    public List<Category> getCategories()
    {
        return categories;
    }

    /**
     * Returns the default sub-kind label of the first location type whose kind label equals
     * kindLabel and whose default sub-kind is not null. For example, a FLOOR type with default
     * sub-kind ROOM makes "FLOOR" return "ROOM". A matching type with a null sub-kind is skipped
     * and the scan continues.
     */
    public String getDefaultLocationKind(String kindLabel)
    {
        String defaultKind = null;
        Iterator<LocationType> iter = locationTypes.iterator();
        while(iter.hasNext())
        {
            LocationType next = iter.next();
            String kind = next.getKind().label();
            if(next.getDefaultSubKind() != null)
                defaultKind = next.getDefaultSubKind().label();

            // defaultKind is reset after every type that does not return, so once the loop ends it
            // is always null, including when the list is empty.
            if(kind.equals(kindLabel) && defaultKind != null)
                return defaultKind;
            else
                defaultKind = null;
        }

        return defaultKind;
    }

    public String getDomain()
    {
        return domain;
    }

    public List<Facility> getFacilities()
    {
        return facilities;
    }

    public long getId()
    {
        return id;
    }

    public List<LocationType> getLocationTypes()
    {
        return locationTypes;
    }

    public List<Location> getLocations()
    {
        return locations;
    }

    public String getName()
    {
        return name;
    }

    public Map<OrganisationOption, Boolean> getOptions()
    {
        return options;
    }

    public String getUuid() { return uuid; }

    public void setCategories(List<Category> categories)
    {
        this.categories = categories;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public void setFacilities(List<Facility> facilities)
    {
        this.facilities = facilities;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public void setLocationTypes(List<LocationType> locationTypes)
    {
        this.locationTypes = locationTypes;
    }

    public void setLocations(List<Location> locations)
    {
        this.locations = locations;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setOptions(Map<OrganisationOption, Boolean> options)
    {
        this.options = options;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return "Organisation{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", domain='" + domain + '\'' +
                ", options=" + options +
                ", categories=" + categories +
                ", facilities=" + facilities +
                ", locations=" + locations +
                ", locationTypes=" + locationTypes +
                '}';
    }
}
