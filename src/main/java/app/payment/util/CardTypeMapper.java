package app.payment.util;

public final class CardTypeMapper {

    /**
     * Codes are fixed and not contiguous: JCB is 6. A null or unlisted type gives 11, the unknown
     * code.
     */
    public static int getCardTypeCode(enums.CardType cardType) {
        if (cardType != null) {
            switch (cardType) {
                case VISA:
                    return 1; // Card Type is Visa
                case MASTERCARD:
                    return 2; // Card Type is MasterCard
                case AMERICAN_EXPRESS:
                    return 3; // Card Type is American Express
                case DISCOVER:
                    return 4; // Card Type is Discover
                case JCB:
                    return 6; // Card Type is JCB
                default:
                    return 11; // Card Type is Unknown
            }
        }

        return 11; // Card Type is Unknown
    }

}
