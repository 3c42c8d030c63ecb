package com.norsalio.sdk.utils;

import android.text.TextUtils;

/**
 * Card number helpers: the brand of a number from its leading digits, its display name, masking
 * and the Luhn check. Brand codes are persisted (CardType columns, parcels), so they stay fixed:
 * 1 Visa, 2 MasterCard, 3 American Express, 4 Discover, 5 Diners Club, 6 JCB, 7 BC, 8 DinaCard,
 * 9 Maestro, 10 UnionPay, 11 unknown.
 */
public final class CardHelper {

    private static final String[] CARD_NAMES = {"Visa", "MasterCard", "American Express", "Discover",
            "Diners Club", "JCB", "BC", "DinaCard", "Maestro", "UnionPay"};

    private CardHelper() {
    }

    /**
     * Only the leading digits are read, so masked numbers that keep them ("411111******1111")
     * give the same brand as the full number. Null or unmatched numbers give 11.
     */
    public static int getCreditCardType(String pan) {
        String n = pan == null ? "" : pan.replace(" ", "");
        int p2 = prefix(n, 2), p3 = prefix(n, 3), p4 = prefix(n, 4), p6 = prefix(n, 6);
        if (n.startsWith("4")) {
            return 1;
        } else if ((p2 >= 51 && p2 <= 55) || (p4 >= 2221 && p4 <= 2720)) {
            return 2;
        } else if (p2 == 34 || p2 == 37) {
            return 3;
        } else if (p4 >= 3528 && p4 <= 3589) {
            return 6;
        } else if ((p3 >= 300 && p3 <= 305) || p2 == 36 || p2 == 38 || p2 == 39) {
            return 5;
        } else if (p4 == 9891 || (p6 >= 655670 && p6 <= 655697)) {
            return 8;
        } else if (p4 == 6011 || (p3 >= 644 && p3 <= 649) || p2 == 65) {
            return 4;
        } else if (p2 == 94) {
            return 7;
        } else if (p2 == 62 || p2 == 81) {
            return 10;
        } else if (p2 == 50 || (p2 >= 56 && p2 <= 58) || p2 == 63 || p2 == 67) {
            return 9;
        }
        return 11;
    }

    /** The number formed by the first count characters, or -1 when they are not all digits. */
    private static int prefix(String number, int count) {
        if (number.length() < count || !TextUtils.isDigitsOnly(number.substring(0, count))) {
            return -1;
        }
        return Integer.parseInt(number.substring(0, count));
    }

    public static String getCardName(int cardType) {
        if (cardType >= 1 && cardType <= CARD_NAMES.length) {
            return CARD_NAMES[cardType - 1];
        }
        return "BAD CARD TRANSACTION_TYPE";
    }

    /**
     * Keeps the first 6 and the last 4 characters, replaces the ones between with '*' and groups
     * the result by 4 with spaces ("4111111111111111" gives "4111 11** **** 1111"). Spaces in the
     * input are ignored, so formatted text can be masked again.
     */
    public static String maskCardNumber(String cardNumber) {
        String digits = cardNumber.replace(" ", "");
        StringBuilder masked = new StringBuilder(digits);
        for (int i = 6; i < digits.length() - 4; i++) {
            masked.setCharAt(i, '*');
        }
        return group(masked.toString());
    }

    /** Groups a stored (already masked) number by 4 for display. */
    public static String formatStoredCardNumber(String maskedNumber) {
        return maskedNumber == null ? "" : group(maskedNumber.replace(" ", ""));
    }

    private static String group(String number) {
        StringBuilder grouped = new StringBuilder(number.length() + number.length() / 4);
        for (int i = 0; i < number.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                grouped.append(' ');
            }
            grouped.append(number.charAt(i));
        }
        return grouped.toString();
    }

    /** The last 4 characters of the number, or all of it when it is shorter. */
    public static String getCardSuffix(String maskedNumber) {
        if (maskedNumber == null) {
            return "";
        }
        return maskedNumber.length() <= 4 ? maskedNumber : maskedNumber.substring(maskedNumber.length() - 4);
    }

    /** 12 to 19 digits that pass the Luhn check. */
    public static boolean validateCreditCardNumber(String number) {
        if (number == null || !number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
