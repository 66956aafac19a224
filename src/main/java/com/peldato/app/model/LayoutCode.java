/*
 * Lists the room layout codes, each label equal to its constant name. parseString maps text to a
 * constant and returns UNKNOWN for null or unmatched input.
 */
package com.peldato.app.model;

public enum LayoutCode {
    FORMAL          ("FORMAL"),
    SQUARE          ("SQUARE"),
    CLASS           ("CLASS"),
    BANQUET         ("BANQUET"),
    BUFFET          ("BUFFET"),
    CABARET         ("CABARET"),
    CIRCLE          ("CIRCLE"),
    COMMITTEE       ("COMMITTEE"),
    CONFERENCE      ("CONFERENCE"),
    EMPTY           ("EMPTY"),
    GALLERY         ("GALLERY"),
    HERRINGBONE     ("HERRINGBONE"),
    RECEPTION       ("RECEPTION"),
    THEATRE         ("THEATRE"),
    USHAPE          ("USHAPE"),
    UNKNOWN         ("UNKNOWN");

    private String label;

    LayoutCode(String label) {
        this.label = label;
    }

    /**
     * Exact, case-sensitive scan. "THEATRE" gives THEATRE, while "theatre" or null gives UNKNOWN.
     */
    public static LayoutCode parseString(String label) {
        LayoutCode result = null;
        for (LayoutCode e : LayoutCode.values()) {
            if ((null != label) && (label.equals(e.label()))) {
                result = e;
                break;
            }
        }
        return (null == result) ? LayoutCode.UNKNOWN : result;
    }

    public String label() {
        return label;
    }
}
