/*
 * Two-value enum whose constants carry a label string, with a lookup from text back to a constant.
 */
package com.peldato.app.model;

public enum CQIndicator {
    C("C"),
    Q("Q");

    private String label;

    CQIndicator(String label) {
        this.label = label;
    }

    /**
     * Return a {@code CQIndicator} from a String
     *
     * @param cqIndicatorStr String
     * @return {@code CQIndicator}
     */
    public static CQIndicator parseString(String cqIndicatorStr) {
        // Matching is exact and case-sensitive against the label: Q gives Q, while q, an empty
        // string, null or any other text gives null.
        CQIndicator cqIndicator = null;
        if (cqIndicatorStr != null) {
            for (CQIndicator thisOne : CQIndicator.values()) {
                if (cqIndicatorStr.equals(thisOne.label())) {
                    cqIndicator = thisOne;
                    break;
                }
            }
        }
        return cqIndicator;
    }

    public String label() {
        return this.label;
    }

}
