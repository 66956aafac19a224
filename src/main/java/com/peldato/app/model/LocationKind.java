/*
 * Lists the location kinds. Each kind pairs the label used in server JSON with display text, and
 * parseString maps a label back to its constant.
 */
package com.peldato.app.model;

public enum LocationKind
{
    AREA("AREA", "Area"),
    BUILDING("BUILDING", "Building"),
    CAR_PARK("CAR_PARK", "Car Park"),
    CAR_SPACE("CAR_SPACE", "Car Space"),
    DESK("DESK", "Desk"),
    EQUIPMENT("EQUIPMENT", "Equipment"),
    DESK_BANK("DESK_BANK", "Desk Bank"),
    FLOOR("FLOOR", "Floor"),
    OFFICE("OFFICE", "Office"),
    PASS("PASS", "Access Pass"),
    ROOM("ROOM", "Meeting Room"),
    REGION("REGION", "Region"),
    ORL("ORL", "Organisation Root"),
    SITE("SITE", "Site"),
    BEDROOM("BEDROOM", "Bedrooms"),
    APARTMENT("APARTMENT", "Apartment"),
    TRANS_SEAT("TRANS_SEAT", "Transport"),
    CAR_LEVEL("CAR_LEVEL", "Car Level"),
    OTHER("OTHER", "Other");

    private String label;
    private String text;

    LocationKind(String label, String text)
    {
        this.label = label;
        this.text = text;
    }

    /**
     * Does a linear, case-sensitive match on label. A null or unrecognised label yields OTHER
     * instead of null, so callers always get a constant: "DESK" gives DESK, but "desk" gives
     * OTHER.
     */
    public static LocationKind parseString(String label)
    {
        LocationKind returnKind = null;
        for (LocationKind i : values())
        {
            if(label != null && label.equals(i.label()))
            {
                returnKind = i;
                break;
            }
        }

        return returnKind == null ? OTHER : returnKind;
    }

    public String label()   { return label; }
    public String text()    { return text; }
}
