package com.peldato.app.util;

import org.threeten.bp.o;
import org.threeten.bp.p;

public class DateUtils {

    /**
     * Returns "" for null or blank input; otherwise shifts the timestamp into the device's zone
     * and keeps its local date.
     */
    public static String toLocalDisplayDate(String value) {
        if(value == null || value.trim().isEmpty()) return "";

        o zoneId = o.u();

        return org.threeten.bp.e_2.R(value).s(p.o).X(zoneId).A().toString();
    }

}
