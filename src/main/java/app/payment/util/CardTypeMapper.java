package app.payment.util;

public final class CardTypeMapper {

    /**
     * Codes are fixed and not contiguous: JCB is 6. A null or unlisted type gives 11, the unknown
     * code.
     */
    public static int getCardTypeCode(com.norsalio.sdk.transaction.enums.CardBrand cardType) {
        if (cardType != null) {
            switch (cardType) {
                case Visa:
                    return 1; // Card Type is Visa
                case MasterCard:
                    return 2; // Card Type is MasterCard
                case AmericanExpress:
                    return 3; // Card Type is American Express
                case Discover:
                    return 4; // Card Type is Discover
                case Jcb:
                    return 6; // Card Type is JCB
                default:
                    return 11; // Card Type is Unknown
            }
        }

        return 11; // Card Type is Unknown
    }

}
