package receipts;

import com.norsalio.sdk.transaction.models.Receipt;
import com.norvivan.payments.library.domain.CardData;
import com.norvivan.payments.library.domain.TransactionRequest;

import java.util.Date;

import gatewaymessages.GatewayResponse;
import tsys.transaction.TransactionRequest2;

/**
 * Builds the receipt of a card transaction from the request, the gateway reply (which may be null
 * when the payment was stored offline) and the card data.
 */
public final class ReceiptBuilder {
    private ReceiptBuilder() {
    }

    public static Receipt buildSwipeReceipt(TransactionRequest request, GatewayResponse response, CardData cardData) {
        Receipt receipt = new Receipt();
        receipt.setTransactionTime(new Date());
        receipt.setMaskedPan(CardDataUtils.getMaskedPan(cardData));
        receipt.setCardholderName(cardData.getCardholderName());
        receipt.setCardBrand(CardDataUtils.getCardType(cardData));
        receipt.setCardDataSource(cardData.getCardDataSource());
        if (request != null) {
            receipt.setTenderType(request.getTenderType());
        }
        if (response != null) {
            receipt.setTransactionId(response.getHostTransactionId());
            receipt.setApprovalCode(response.getHostAuthCode());
            receipt.setGatewayResponseCode(response.getResponseCode());
            receipt.setGatewayResponseMessage(response.getResponseMessage());
            if (response.getMaskedPan() != null) {
                receipt.setMaskedPan(response.getMaskedPan());
            }
        }
        return receipt;
    }

    /**
     * The swipe receipt plus the chip data the terminal reported (its CVM result).
     */
    public static Receipt buildEmvReceipt(TransactionRequest request, TransactionRequest2 gatewayRequest, GatewayResponse response,
                                          CardData cardData) {
        Receipt receipt = buildSwipeReceipt(request, response, cardData);
        receipt.setCardholderVerificationResult(gatewayRequest != null && gatewayRequest.getCvmResult() != null
                ? gatewayRequest.getCvmResult() : cardData.getCvmResult());
        return receipt;
    }
}
