package locale;

import java.util.Locale;

/**
 * The locale whose separators the amount fields and keypad use ('.' decimal, ',' grouping), the
 * same separators PaymentUtils formats with.
 */
public final class LocaleConstants {

    public static final Locale LOCALE = Locale.US;

    private LocaleConstants() {
    }
}
