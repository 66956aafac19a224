/*
 * Maps option keys from an organisation's "options" JSON onto enum constants. Only one option is
 * known.
 */
package com.peldato.app.model;

public enum OrganisationOption
{
    BOOKING_LABEL_REQUIRED("bookingLabelRequired");

    private String label;

    OrganisationOption(String label)
    {
        this.label = label;
    }

    /**
     * Unlike LocationKind.parseString, this returns null for an unknown or null key, and
     * Organisation relies on that null to skip the key.
     */
    public static OrganisationOption parseString(String label)
    {
        OrganisationOption returnKind = null;
        for (OrganisationOption i : values())
        {
            if(label != null && label.equals(i.label()))
            {
                returnKind = i;
                break;
            }
        }

        return returnKind;
    }

    public String label()
    {
        return label;
    }
}
