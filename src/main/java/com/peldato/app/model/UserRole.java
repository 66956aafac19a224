/*
 * User roles keyed by their exact JSON text; parseString matches case-sensitively and returns null
 * for null or unknown labels.
 */
package com.peldato.app.model;

public enum UserRole {
    USER("USER"),;

    private String label;

    UserRole(String label) {
        this.label = label;
    }

    public static UserRole parseString(String label) {
        for (UserRole role : UserRole.values()) {
            if (label != null && label.equals(role.label())) {
                return role;
            }
        }
        return null;
    }

    public String label() {
        return label;
    }
}
