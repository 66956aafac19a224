/*
 * Enum of three extras, each with a display label, plus a lookup from text to a constant.
 */
package com.peldato.app.model;

public enum ExtraCode {
    FLIPCHART("Flipchart"),
    REFRESHMENTS("Refreshments"),
    LUNCH("Lunch");

    private String label;

    ExtraCode(String label) {
        this.label = label;
    }

    /**
     * Return a {@code ExtraCode} from a String
     *
     * @param extraCodeStr String
     * @return {@code ExtraCode}
     */
    public static ExtraCode parseString(String extraCodeStr) {
        ExtraCode extraCode = null;
        if (extraCodeStr != null) {
            for (ExtraCode thisOne : ExtraCode.values()) {
                // Compares against the constant name, not the label, ignoring case: lunch and
                // LUNCH both give LUNCH, and unmatched text or null gives null.
                if (thisOne.toString().toUpperCase().equals(extraCodeStr.toUpperCase())) {
                    extraCode = thisOne;
                    break;
                }
            }
        }
        return extraCode;
    }

    public String label() {
        return this.label;
    }

}
