package com.peldato.app.model;

import org.json.JSONObject;

/**
 * A user referenced by a booking, as its "owner" or "bookedBy" object. Missing keys read as 0 or "".
 */
public class BookingUser {

    private long id;
    private String name, email;

    /**
     * A missing or non-numeric id reads as 0. A missing name or email reads as "". A null userJO
     * throws NullPointerException.
     */
    public BookingUser(JSONObject userJO) {
        id = userJO.optLong("id");
        name = userJO.optString("name");
        email = userJO.optString("email");
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "BookingUser{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                '}';
    }

}
