/*
 * Models a user account read from a JSON object, with names, contact details, organisation,
 * optional defaults and roles parsed through UserRole. getJson writes back only id, first, last
 * and nick names, contact number and defaults. Email, name, organisation, roles and the two flags
 * are left out of it. toString joins the role labels into one string for logging.
 */
package com.peldato.app.model;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private String contactNumber;
    private Defaults defaults;
    private String email;
    private String firstName;
    private long id;
    private String lastName;
    private String name;
    private String nickName;
    private long organisationId;
    /**
     * Null when the JSON has no roles array, but an empty list when every entry was blank or
     * unknown, so callers see two different empty states.
     */
    private List<UserRole> roles;
    private boolean enabled;
    private boolean user;

    public String getContactNumber() {
        return contactNumber;
    }

    public Defaults getDefaults() {
        return defaults;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public long getId() {
        return id;
    }

    /**
     * Builds a new JSONObject on each call. org.json drops a key whose value is null, so a field
     * set to null through its setter is left out rather than written as null. Any JSONException is
     * logged and the object built so far is returned.
     */
    public JSONObject getJson() {

        JSONObject object = new JSONObject();

        try {
            object.put("id", id);
            object.put("firstName", firstName);
            object.put("lastName", lastName);
            object.put("nickName", nickName);
            object.put("contactNumber", contactNumber);

            // defaults is written only when present. Within it, costCode is always put, and
            // searchLocations only when there is at least one entry.
            if (defaults != null) {
                JSONObject defaultsObject = new JSONObject();
                defaultsObject.put("costCode", defaults.getCostCode());
                if (defaults.getSearchLocations() != null && defaults.getSearchLocations().size() > 0) {
                    JSONArray searchArray = new JSONArray();
                    // Entries are read by position: keyAt(i) gives the id and valueAt(i) the name,
                    // so the array follows the collection's own order.
                    for (int i = 0; i < defaults.getSearchLocations().size(); i++) {
                        JSONObject locationObject = new JSONObject();
                        locationObject.put("id", defaults.getSearchLocations().keyAt(i));
                        locationObject.put("name", defaults.getSearchLocations().valueAt(i).getName());
                        searchArray.put(locationObject);
                    }
                    defaultsObject.put("searchLocations", searchArray);
                }
                object.put("defaults", defaultsObject);
            }
        } catch (JSONException ex) {
            Timber.e(ex);
        }

        return object;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public String getNickName() {
        return nickName;
    }

    public long getOrganisationId() {
        return organisationId;
    }

    public List<UserRole> getRoles() {
        return roles;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isUser() {
        return user;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public void setDefaults(Defaults defaults) {
        this.defaults = defaults;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setOrganisationId(long organisationId) {
        this.organisationId = organisationId;
    }

    public void setRoles(List<UserRole> roles) {
        this.roles = roles;
    }

    public void setUser(boolean user) {
        this.user = user;
    }

    /**
     * Strings missing from the JSON become empty strings and ids become 0. isUser and isEnabled
     * default to true, so only an explicit false turns either flag off.
     */
    public User(JSONObject object) {
        id = object.optLong("id");
        organisationId = object.optLong("organisationId");
        firstName = object.optString("firstName");
        lastName = object.optString("lastName");
        nickName = object.optString("nickName");
        contactNumber = object.optString("contactNumber");
        name = object.optString("name");
        email = object.optString("email");
        user = object.optBoolean("isUser", true);
        enabled = object.optBoolean("isEnabled", true);

        JSONObject defaultsObject = object.optJSONObject("defaults");
        if (defaultsObject != null) {
            defaults = new Defaults(defaultsObject);
        }

        JSONArray rolesArray = object.optJSONArray("roles");
        if (rolesArray != null) {
            roles = new ArrayList<>();
            // Blank entries and labels that UserRole.parseString does not know are dropped without
            // notice; for example ["USER", "", "X"] gives a list holding USER alone.
            for (int i = 0; i < rolesArray.length(); i++) {
                String roleString = rolesArray.optString(i);
                if (roleString == null || roleString.trim().equals("")) {
                    continue;
                }
                UserRole role = UserRole.parseString(roleString);
                if (role != null) {
                    roles.add(role);
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The separator goes before every entry after the first, even a null one, so roles [USER,
        // null, USER] print as "USER, , USER".
        if (roles != null) {
            for (int i = 0; i < roles.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                UserRole role = roles.get(i);
                if (role != null)
                {
                    sb.append(role.label());
                }
            }
        }
        return "User{" +
                "id=" + id +
                ", organisationId=" + organisationId +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", nickName='" + nickName + '\'' +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", roles='" + sb + '\'' +
                '}';
    }
}
