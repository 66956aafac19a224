/*
 * Lists the known facility kinds, each paired with a label string equal to its constant name.
 * parseString maps text from the server to a constant and falls back to OTHER, so callers never
 * get null or an exception for an unknown kind.
 */
package com.peldato.app.model;

public enum FacilityKind {

    AIRCON          ("AIRCON"),
    COMPUTER        ("COMPUTER"),
    CONFPHONE       ("CONFPHONE"),
    DVDVIDEO        ("DVDVIDEO"),
    DISABLED        ("DISABLED"),
    DISPLAY         ("DISPLAY"),
    DOUBLEDOOR      ("DOUBLEDOOR"),
    FLIPCHART       ("FLIPCHART"),
    SUNLIGHT        ("SUNLIGHT"),
    PIANO           ("PIANO"),
    PROJECTOR       ("PROJECTOR"),
    SMARTBOARD      ("SMARTBOARD"),
    SOUNDSYST       ("SOUNDSYST"),
    SPRUNGFLR       ("SPRUNGFLR"),
    STREETACC       ("STREETACC"),
    TELEPHONE       ("TELEPHONE"),
    TELEVISION      ("TELEVISION"),
    VIDEOCONF       ("VIDEOCONF"),
    WHITEBOARD      ("WHITEBOARD"),
    WIFI            ("WIFI"),

    COFFEE_MACHINE                      ("COFFEE_MACHINE"),
    CYCLE_RACK                          ("CYCLE_RACK"),
    DOCKING_STATION                     ("DOCKING_STATION"),
    HEARING_INDUCTION_LOOP              ("HEARING_INDUCTION_LOOP"),
    HEIGHT_ADJUSTABLE_DESK              ("HEIGHT_ADJUSTABLE_DESK"),
    INFORMAL_MEETING_SPACE              ("INFORMAL_MEETING_SPACE"),
    KEYBOARD_MOUSE                      ("KEYBOARD_MOUSE"),
    KITCHENETTE                         ("KITCHENETTE"),
    LAPTOP_RISER                        ("LAPTOP_RISER"),
    TABLE                               ("TABLE"),

    NETWORK_ACCESS                      ("NETWORK_ACCESS"),
    PRINTER                             ("PRINTER"),
    RADIO                               ("RADIO"),

    OTHER   ("OTHER");

    private String label;

    FacilityKind(String label) {
        this.label = label;
    }

    /**
     * Linear scan with an exact, case-sensitive match against each label. "WIFI" returns WIFI,
     * while "wifi", an empty string or null returns OTHER. Because the labels match the constant
     * names, the result equals valueOf for known names, but without its exception for unknown
     * ones.
     */
    public static FacilityKind parseString(String label) {
        FacilityKind result = null;
        for (FacilityKind e : FacilityKind.values()) {
            if (label != null && label.equals(e.label())) {
                result = e;
                break;
            }
        }
        // Falling back to OTHER means a new kind sent by the server is reported as OTHER, not
        // rejected.
        return (result == null) ? FacilityKind.OTHER : result;
    }

    public String label() {
        return label;
    }
}
