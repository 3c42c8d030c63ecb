package receipts;

import com.norsalio.sdk.transaction.enums.CardBrand;
import com.norsalio.sdk.utils.CardHelper;
import com.norvivan.payments.library.domain.CardData;

/**
 * Masked PAN and brand of the card data a transaction used.
 */
public final class CardDataUtils {
    private CardDataUtils() {
    }

    /**
     * First six and last four digits kept; null when the card data has no PAN.
     */
    public static String getMaskedPan(CardData cardData) {
        String pan = cardData == null ? null : cardData.getPan();
        if (pan == null || pan.length() < 10) {
            return pan;
        }
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            masked.append('*');
        }
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    /**
     * Brand from the PAN prefix (same codes as CardHelper); null for brands without a constant.
     */
    public static CardBrand getCardType(CardData cardData) {
        switch (CardHelper.getCreditCardType(cardData == null ? null : cardData.getPan())) {
            case 1:
                return CardBrand.Visa;
            case 2:
                return CardBrand.MasterCard;
            case 3:
                return CardBrand.AmericanExpress;
            case 4:
                return CardBrand.Discover;
            case 6:
                return CardBrand.Jcb;
            default:
                return null;
        }
    }
}
