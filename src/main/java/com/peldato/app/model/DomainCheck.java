/*
 * Describes a domain: an id, a name, a time zone, two option flags from a nested options object
 * and a list of authentication methods. The option flags stay false when options is absent. The
 * authentication list is created only for a non-empty array, so getAuthentications can return
 * null.
 */
package com.peldato.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainCheck {

    private long id;
    private String name, timeZone;
    private boolean approveNewUsers, visitorSignIn;
    private List<Authentication> authentications;

    public DomainCheck(JSONObject domainJO) {

        this.id = domainJO.optLong("id");
        this.name = domainJO.optString("name");
        // Kept as the raw string from the payload; no zone object is built here.
        timeZone = domainJO.optString("timeZone");

        JSONObject optionsJO = domainJO.optJSONObject("options");

        if (optionsJO != null) {
            visitorSignIn = optionsJO.optBoolean("visitorSignIn");
            approveNewUsers = optionsJO.optBoolean("approveNewUsers");
        }

        // An absent key, a non-array value or an empty array all leave authentications null rather
        // than an empty list, while an array whose entries are all non-objects yields an empty
        // list instead.
        if (domainJO.has("authentications")) {
            JSONArray authenticationsJA = domainJO.optJSONArray("authentications");
            if (authenticationsJA != null && authenticationsJA.length() > 0) {
                authentications = new ArrayList<>();
                for (int a = 0; a < authenticationsJA.length(); a++) {
                    JSONObject authenticationJO = authenticationsJA.optJSONObject(a);
                    if (authenticationJO != null) {
                        Authentication authentication = new Authentication(authenticationJO);
                        authentications.add(authentication);
                    }
                }
            }
        }
    }

    public List<Authentication> getAuthentications() {
        return authentications;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public boolean isApproveNewUsers() {
        return approveNewUsers;
    }

    public boolean isVisitorSignIn() {
        return visitorSignIn;
    }

    public void setApproveNewUsers(boolean approveNewUsers) {
        this.approveNewUsers = approveNewUsers;
    }

    public void setAuthentications(List<Authentication> authentications) {
        this.authentications = authentications;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setVisitorSignIn(boolean visitorSignIn) {
        this.visitorSignIn = visitorSignIn;
    }

}
