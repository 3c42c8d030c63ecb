package u6;

import java.math.BigDecimal;

/**
 * Stores amounts in the SAF database as exact decimal text; null stays null.
 */
public final class DecimalConverter {
    private DecimalConverter() {
    }

    public static String fromDecimal(BigDecimal value) {
        return value == null ? null : value.toPlainString();
    }

    public static BigDecimal toDecimal(String value) {
        return value == null ? null : new BigDecimal(value);
    }
}
