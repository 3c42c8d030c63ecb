/*
 * Formats epoch milliseconds as short date strings: one pattern is chosen by the session region,
 * the other is a fixed year-first form.
 */
package app.payment.util;

import com.norsalio.mobile.TSYSApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class DateFormats {

    public static String formatDateLocalized(long dateInMillis) {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        DateFormat dateFormat;

        // A Canada session gets the day-first dd/MM/yy pattern in Canadian French. Any other
        // session gets the month-first MM/dd/yy pattern in the default locale.
        if (TSYSApplication.getInstance().getSession() == account.Region.CANADA) {
            c = Calendar.getInstance(Locale.CANADA_FRENCH);
            dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.CANADA_FRENCH);
        } else {
            dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
        }
        c.setTimeInMillis(dateInMillis);

        return dateFormat.format(c.getTime());
    }

    public static String formatIsoDate(long dateInMillis) {
        // The Calendar uses the default time zone, so the date is the local calendar day, written
        // as a four-digit year, then the month, then the day.
        Calendar c = Calendar.getInstance(Locale.getDefault());
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        c.setTimeInMillis(dateInMillis);
        return dateFormat.format(c.getTime());
    }
}
