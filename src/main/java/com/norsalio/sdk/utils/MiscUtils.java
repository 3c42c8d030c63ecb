package com.norsalio.sdk.utils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import payment.codes.CurrencyCode;

/**
 * Small formatting helpers shared by the domain objects.
 */
public final class MiscUtils {

    private MiscUtils() {
    }

    /**
     * Formats an amount in the currency's minor units (cents) as major units with two decimals,
     * e.g. 1230 gives "12.30", or "$12.30" with the symbol. The currency is the ISO 4217 numeric
     * code of the user's settings; an unknown code formats without a symbol. The last flag is
     * passed as false by every caller and changes nothing.
     */
    public static String convertPenniesToStringDollars(long pennies, int currencyNumber, boolean addDollarSign, boolean unusedFlag) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        String text = format.format(BigDecimal.valueOf(Math.abs(pennies), 2));

        if (addDollarSign) {
            text = currencySymbol(currencyNumber) + text;
        }
        return pennies < 0 ? "-" + text : text;
    }

    private static String currencySymbol(int currencyNumber) {
        CurrencyCode code = CurrencyCode.fromNumericCode(currencyNumber);
        try {
            return Currency.getInstance(code.getCurrencyCode()).getSymbol(Locale.US);
        } catch (RuntimeException e) {
            return "";
        }
    }
}
