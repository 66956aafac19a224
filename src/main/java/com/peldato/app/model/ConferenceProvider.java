package com.peldato.app.model;

import org.json.JSONObject;

/**
 * An online-meeting provider, from the user's "conferenceProviders" or a booking's
 * "onlineMeeting.conferenceProvider". The join URL comes from the booking's "onlineMeeting" and is
 * null for the providers of the user's config. The name is null when the key is missing.
 */
public class ConferenceProvider {

    private long id;
    private String name;
    private String joinMeetingUrl;

    /**
     * joinUrl is kept as given, null included.
     */
    public ConferenceProvider(JSONObject providerJO, String joinUrl) {
        id = providerJO.optLong("id");
        // A null fallback instead of optString's usual "" lets callers tell a missing name from an
        // empty one.
        name = providerJO.optString("name", null);
        joinMeetingUrl = joinUrl;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getJoinMeetingUrl() {
        return joinMeetingUrl;
    }

    @Override
    public String toString() {
        return "ConferenceProvider{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", joinMeetingUrl='" + joinMeetingUrl + '\'' +
                '}';
    }

}
