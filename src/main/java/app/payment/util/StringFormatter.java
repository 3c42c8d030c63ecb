/*
 * Provides display helpers for strings. They split an expiry date into its digit runs, optionally
 * with month and year labels, put spaces between characters, strip out non-digits, and remove
 * regex matches from text.
 */
package app.payment.util;

import android.content.Context;
import android.text.TextUtils;

import com.norsalio.mobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringFormatter {

    public static String formatExpiryDate(Context context, String rawExpiryDate) {
        return formatExpiryDateWithOptions(context, false, rawExpiryDate);
    }

    public static String formatExpiryDateWithOptions(Context context, boolean showPrefixes, String rawExpiryDate) {
        if (TextUtils.isEmpty(rawExpiryDate)) return null;

        // Each run of digits becomes one part. For example, "12/25" gives [12, 25], while "1225"
        // gives the single part [1225].
        Matcher namesMatcher = Pattern.compile("\\d+").matcher(rawExpiryDate.trim());

        List<String> namesList = new ArrayList<>();
        while (namesMatcher.find()) {
            namesList.add(namesMatcher.group());
        }

        if (namesList.isEmpty()) return null;

        // Only the first two parts are ever used, so a third part is ignored. With prefixes,
        // "12/25" gives the month label, then 12, then the year label, then 25.
        if (namesList.size() == 1) return showPrefixes ? String.format("%s %s", context.getString(R.string.common_month), namesList.get(0)) : namesList.get(0);

        return showPrefixes ? String.format("%s %s %s %s", context.getString(R.string.common_month), namesList.get(0), context.getString(R.string.common_year), namesList.get(1))
                : String.format("%s %s", namesList.get(0), namesList.get(1));
    }

    public static String spaceDigits(String raw) {
        if (TextUtils.isEmpty(raw)) return raw;

        StringBuilder spacedAccountNum = new StringBuilder();
        // Splitting on the empty string gives one-character pieces. Whitespace pieces are skipped,
        // so "12 34" becomes "1 2 3 4".
        String[] splitInputString = raw.split("");
        for (String digit : splitInputString) {
            if (TextUtils.isEmpty(digit.trim())) continue;

            spacedAccountNum.append(digit).append(" ");
        }

        return spacedAccountNum.toString().trim();
    }

    public static String digitsOnly(String raw) {
        // Unlike spaceDigits, null or empty input returns null instead of the input. For example,
        // "4x1-2" becomes "4 1 2".
        return TextUtils.isEmpty(raw)
                ? null
                : spaceDigits(raw.replaceAll("[\\D]","" ));
    }

    public static String removeMatches(String filter, String rawText) {
        // The filter is treated as a regex. After its matches are removed, every colon becomes a
        // space.
        return TextUtils.isEmpty(rawText)
                ? null
                : rawText.replaceAll(filter, "").replaceAll(":", " ");
    }
}
