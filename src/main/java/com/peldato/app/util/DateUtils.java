/*
 * Converts a UTC timestamp without offset to the device's local calendar date.
 */
package com.peldato.app.util;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;

public class DateUtils {

    public static String toLocalDisplayDate(String value) {
        if(value == null || value.trim().isEmpty()) return "";

        ZoneId zoneId = ZoneId.systemDefault();

        // Near midnight the local date can differ from the UTC date.
        return LocalDateTime.parse(value).atOffset(ZoneOffset.UTC).atZoneSameInstant(zoneId).toLocalDate().toString();
    }

}
