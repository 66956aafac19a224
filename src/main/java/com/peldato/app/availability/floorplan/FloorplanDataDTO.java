package com.peldato.app.availability.floorplan;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldato.app.model.FloorplanElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * The payload sent to the floor map page: {"type":..., "data":{"mapSize":{"width":..,"height":..},
 * "mapSrc":..., "markers":[FloorplanElement...], "zoomAt":FloorplanElement or null}}.
 */
public class FloorplanDataDTO {

    private final String type;
    /**
     * Insertion order is kept, so the sizes are written in the order they were added, e.g. width
     * before height.
     */
    private final Map<String, Integer> mapSize = new LinkedHashMap<>();
    private String mapSrc;
    private final List<FloorplanElement> markers = new ArrayList<>();
    private FloorplanElement zoomAt;

    public FloorplanDataDTO(String type) {
        this.type = type;
    }

    public void addMapSize(String key, int value) {
        mapSize.put(key, value);
    }

    public void setMapSrc(String mapSrc) {
        this.mapSrc = mapSrc;
    }

    public void addMarker(FloorplanElement marker) {
        markers.add(marker);
    }

    public void zoomAtMarker(FloorplanElement marker) {
        zoomAt = marker;
    }

    /**
     * The payload as a JSON string; if it cannot be written, the error is logged and only the type
     * is sent.
     */
    public String toJson() {
        // Linked maps keep the JSON keys in the documented order.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("mapSize", mapSize);
        data.put("mapSrc", mapSrc);
        data.put("markers", markers);
        // Written as null when no marker was chosen.
        data.put("zoomAt", zoomAt);
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", type);
        payload.put("data", data);
        try {
            return new ObjectMapper().writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            Timber.e(e);
            // quote() escapes the type, so the fallback stays valid JSON whatever characters the
            // type holds.
            return "{\"type\":" + org.json.JSONObject.quote(type) + "}";
        }
    }
}
