/*
 * Enum with a single constant, LOCATION, and a lookup from text to that constant.
 */
package com.peldato.app.model;

public enum CategoryKind {
    LOCATION("LOCATION");

    private String label;

    CategoryKind(String label) {
        this.label = label;
    }

    /**
     * Return a {@code CategoryKind} from a String
     *
     * @param catKindStr String
     * @return {@code CategoryKind}
     */
    public static CategoryKind parseString(String catKindStr) {
        // Only the exact text LOCATION matches; lower case, empty text, null or anything else
        // returns null.
        CategoryKind catKind = null;
        if (catKindStr != null) {
            for (CategoryKind thisOne : CategoryKind.values()) {
                if (catKindStr.equals(thisOne.label())) {
                    catKind = thisOne;
                    break;
                }
            }
        }
        return catKind;
    }

    public String label() {
        return this.label;
    }

}
