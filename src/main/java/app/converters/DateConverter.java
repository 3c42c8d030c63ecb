package app.converters;

import java.util.Date;

/**
 * Stores dates in the SAF database as epoch milliseconds; null stays null.
 */
public final class DateConverter {
    private DateConverter() {
    }

    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    public static Date fromTimestamp(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }
}
