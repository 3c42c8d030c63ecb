package com.norsalio.sdk.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Helper class for date formatting.
 *
 */
public final class DateHelper {

    /**
     * Formats the given time in milliseconds in the {@code MM/dd/yy} format.
     *
     * @return The date as a String.
     */
    public static String getCurrentDateFormatted(long currentTime) {
        // "MM/dd/yy" for Local DateFormat
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // The year has two digits. The calendar uses the device's default time zone, so the same
        // instant can give different days on devices in different zones.
        final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());

        calendar.setTimeInMillis(currentTime);

        return dateFormat.format(calendar.getTime());
    }

}
