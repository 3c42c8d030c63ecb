/*
 * Builds the gateway TransactionRequest for each payment step from the app's TransactionData2.
 * Every builder except the tokenize one copies the tip and total. A keyed AUTH carries card data,
 * address, tax, invoice and e-mail, and a card-less AUTH carries only the address and an optional
 * POS reference. A CAPTURE points back either to a gateway transaction id or to a stored token and
 * payer, and TOKENIZE carries only the active event id.
 */
package app.payment.util;

import com.norsalio.mobile.TSYSApplication;
import com.norsalio.sdk.transaction.SignatureManager;
import com.norvivan.payments.library.domain.Address;
import com.norvivan.payments.library.domain.CardData;
import com.norvivan.payments.library.domain.TransactionRequest;
import com.norvivan.payments.library.domain.TransactionResponse;

import account.Region;
import payment.TransactionData2;
import com.norsalio.sdk.transaction.enums.CardDataSource;

import types.TransactionType;

public final class TransactionRequests {

    public static TransactionRequest buildCaptureRequest(TransactionData2 transactionData2, TransactionResponse response) {
        TransactionRequest captureRequest = new TransactionRequest();

        captureRequest.setTransactionType(TransactionType.CAPTURE);
        captureRequest.setTip(transactionData2.getTip());
        captureRequest.setTotal(transactionData2.getTotal());

        // The gateway transaction id comes from the response receipt; with no response or no
        // receipt, the capture goes out without one.
        if (response != null && response.getReceipt() != null) {
            captureRequest.setGatewayTransactionId(response.getReceipt().getTransactionId());
        }

        // A signature bitmap is attached only while SignatureManager holds an active signature.
        if (SignatureManager.getInstance().getActiveSignature() != null) {
            captureRequest.setSignatureBitmap(SignatureManager.getInstance().getSignatureBlock(TSYSApplication.getInstance()));
        }

        return captureRequest;
    }

    public static TransactionRequest buildAuthRequest(TransactionData2 transactionData2) {
        TransactionRequest authRequest = new TransactionRequest();

        authRequest.setTransactionType(TransactionType.AUTH);
        authRequest.setTip(transactionData2.getTip());
        authRequest.setTotal(transactionData2.getTotal());

        // The same Address object is set on both the card data and the request, so a change to one
        // shows in the other.
        Address address = new Address();
        address.setPostalCode(transactionData2.getPostalCode());

        CardData cardData = new CardData();
        cardData.setPan(transactionData2.getMaskedPan());
        cardData.setCvv2(transactionData2.getCvvCode());
        cardData.setExpirationDate(transactionData2.getExpirationDate());
        cardData.setCardholderName(transactionData2.getName());
        // The card data is marked as manually keyed, however its fields were filled.
        cardData.setCardDataSource(CardDataSource.ManualKeyed);
        cardData.setCardholderAddress(address);

        authRequest.setAddress(address);
        authRequest.setKeyedCardData(cardData);
        // A keyed sale reaches the gateway with no host-processing answer, so the tax, invoice
        // and receipt e-mail travel on the request itself.
        authRequest.setTax(transactionData2.getTax());
        authRequest.setInvoiceNumber(transactionData2.getInvoice());
        authRequest.setEmailAddress(transactionData2.getEmail());
        // Asks the gateway for a card token when the transaction is flagged to store the card.
        authRequest.setGenerateToken(transactionData2.isShouldStoreCard());

        return authRequest;
    }

    public static TransactionRequest buildTokenCaptureRequest(TransactionData2 transactionData2) {
        TransactionRequest captureRequest = new TransactionRequest();
        captureRequest.setTransactionType(TransactionType.CAPTURE);

        captureRequest.setTip(transactionData2.getTip());
        captureRequest.setTotal(transactionData2.getTotal());

        // The payer id is sent as text through String.valueOf, and the stored payment method id is
        // sent as the token, so no card data is needed.
        captureRequest.setCardHolderId(String.valueOf(transactionData2.getPayerId()));
        captureRequest.setToken(transactionData2.getPaymentMethodId());

        return captureRequest;
    }

    public static TransactionRequest buildAuthRequestWithoutCard(TransactionData2 transactionData2) {
        TransactionRequest captureRequest = new TransactionRequest();
        captureRequest.setTransactionType(TransactionType.AUTH);

        captureRequest.setTip(transactionData2.getTip());
        captureRequest.setTotal(transactionData2.getTotal());

        Address address = new Address();
        address.setPostalCode(transactionData2.getPostalCode());
        captureRequest.setAddress(address);

        // A POS reference number holding the active event id is added only for MASTER_MERCHANT
        // accounts.
        if (PaymentUtils.getAccountType() == Region.MASTER_MERCHANT) {
            captureRequest.setPosReferenceNumber(PaymentUtils.getActiveEventId());
        }

        captureRequest.setGenerateToken(transactionData2.isShouldStoreCard());

        return captureRequest;
    }

    public static TransactionRequest buildTokenizeRequest() {
        TransactionRequest captureRequest = new TransactionRequest();
        captureRequest.setTransactionType(TransactionType.TOKENIZE);
        captureRequest.setPosReferenceNumber(PaymentUtils.getActiveEventId());

        return captureRequest;
    }
}
