package format;

/**
 * Turns displayed amounts back into their plain digits ("$1,234.56" gives "123456").
 */
public final class AmountFormatter {

    private AmountFormatter() {
    }

    public static String removeFormatting(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }
}
