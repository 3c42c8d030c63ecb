/*
 * Builds TransactionEvent and CreditCard records from gateway responses and writes them through
 * the DatabaseManager singleton. Completion or error is passed on to an optional listener. The
 * public store methods map each response's result, response maps and receipt onto state and status
 * codes. They then call one of two private savers that wrap the database callbacks. Saving a
 * transaction also attaches the active signature from SignatureManager when one exists. These
 * methods return void, so callers learn the outcome only through the listener.
 */
package app.payment.util;

import android.text.TextUtils;

import com.norsalio.sdk.domain.CreditCard;
import com.norsalio.sdk.domain.TransactionEvent;
import com.norsalio.sdk.hardware.enums.EncryptionType;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.EncryptingDeviceType;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;
import com.norsalio.sdk.transaction.DatabaseManager;
import com.norsalio.sdk.transaction.SignatureManager;
import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norsalio.sdk.transaction.models.Receipt;
import com.norvivan.payments.library.domain.TransactionResponse;

import java.util.Map;

import app.entities.SafTransaction;
import types.TransactionResult;
import types.TransactionType;
import payment.TransactionData2;

public final class TransactionRecorder {
    /**
     * This log tag is used by every log line here except the untagged calls in
     * storeProcessedOfflineTransaction and storeSaleTransaction.
     */
    private static final String TAG = "r5.e";

    /**
     * The anonymous listeners call this accessor so they log under the same tag.
     */
    static String getTag() {
        return TAG;
    }

    /**
     * Saves the card as a payment method. A null listener means no notification at all.
     */
    private static void saveTokenizedCard(CreditCard creditCard, final DatabaseManager.DatabaseOperationListener listener) {
        LogHelper.write(TAG, "saveTokenizedCardRecord() called with creditCard=%s", creditCard);
        DatabaseManager.getInstance().savePaymentMethod(creditCard, new DatabaseManager.DatabaseOperationListener() {
            @Override
            public void onComplete(Long... rowIds) {
                LogHelper.write(getTag(), "saveTransactionRecord()->onComplete() called");
                if (listener != null)
                    listener.onComplete(rowIds);
            }


            // The no-argument completion is not passed on, so a listener hears of success only
            // through the row-id form.
            @Override
            public void onComplete() {
            }

            @Override
            public void onError() {
                LogHelper.write(getTag(), "saveTransactionRecord()->onError() called");
                if (listener != null)
                    listener.onError();
            }
        });
    }

    /**
     * The active signature is attached before saving, so it is stored with the event. When no
     * signature is active, the event keeps whatever signature it already had.
     */
    private static void saveTransaction(TransactionEvent transactionEvent, final DatabaseManager.DatabaseOperationListener listener) {
        LogHelper.write(TAG, "saveTransactionRecord()");
        if (SignatureManager.getInstance().getActiveSignature() != null) {
            transactionEvent.setSignature(SignatureManager.getInstance().getActiveSignature());
        }

        // The result is reported the same way as in saveTokenizedCard: row ids on success, onError
        // on failure, and nothing for the no-argument completion.
        DatabaseManager.getInstance().saveTransaction(transactionEvent, new DatabaseManager.DatabaseOperationListener() {
            @Override
            public void onComplete(Long... rowIds) {
                LogHelper.write(getTag(), "saveTransactionRecord()->onComplete() called");
                if (listener != null)
                    listener.onComplete(rowIds);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError() {
                LogHelper.write(getTag(), "saveTransactionRecord()->onError() called");
                if (listener != null)
                    listener.onError();
            }
        });
    }

    public static void storeApprovedCard(TransactionResponse transactionResponse, DatabaseManager.DatabaseOperationListener listener) {
        // For any result other than APPROVED, nothing is saved and the listener is never called.
        if (transactionResponse.getTransactionResult() == TransactionResult.APPROVED) {
            Receipt receipt = transactionResponse.getReceipt();
            // Builds a swipe-style card from the receipt's cardholder name and masked PAN, using
            // blanks when there is no receipt. TDES and Bbpos are fixed, and every other field is
            // empty.
            final CreditCard cardHolderInfo = CreditCard.createCreditCardInfoSwipe("", "",
                    receipt == null ? "" : receipt.getCardholderName(),
                    receipt == null ? "" : receipt.getMaskedPan(),
                    "", "",
                    EncryptionType.TDES, "",
                    EncryptingDeviceType.Bbpos);
            if (!TextUtils.isEmpty(transactionResponse.getCardHolderId())) {
                // The cardholder id is parsed as a long. A non-numeric value throws
                // NumberFormatException before anything is saved.
                cardHolderInfo.setPayerID(Long.parseLong(transactionResponse.getCardHolderId()));
            }
            // The card is marked as synced, and the gateway token becomes its payment method id.
            cardHolderInfo.setCaptureOfflineStatus(CreditCard.CaptureOfflineStatus.SYNCED);
            cardHolderInfo.setPaymentMethodID(transactionResponse.getToken());

            long creationDate;
            // The capture time is the receipt's transaction time, or the current time when there
            // is no receipt.
            if (receipt == null) {
                creationDate = System.currentTimeMillis();
            } else {
                creationDate = receipt.getTransactionDateTime().getTime();
            }

            cardHolderInfo.setCaptureTime(creationDate);
            TransactionRecorder.saveTokenizedCard(cardHolderInfo, listener);
        }
    }

    /**
     * Updates an existing offline event with the host's response and saves it. The response must
     * be non-null. Both maps are optional and are looked up by the response's own transaction
     * type, so a map without that key sets the field to null.
     */
    public static void storeProcessedOfflineTransaction(TransactionEvent transactionEvent, final TransactionResponse response, final DatabaseManager.DatabaseOperationListener listener) {
        LogHelper.write("storeProcessedOfflineTransaction() called");
        Receipt receipt = response.getReceipt();
        Map<TransactionType, String> responseCodes = response.getResponseCodeMap();
        Map<TransactionType, String> responseMessages = response.getResponseMap();
        if (responseMessages != null) {
            transactionEvent.setResponseMessage(responseMessages.get(response.getTransactionType()));
        }
        if (responseCodes != null) {
            transactionEvent.setResponseCode(responseCodes.get(response.getTransactionType()));
        }
        if (receipt != null) {
            transactionEvent.setTransactionId(receipt.getTransactionId());
            transactionEvent.setAuthCode(receipt.getAuthorizationCode());
            // Only a receipt supplies a new transaction time. Without a receipt, the event keeps
            // its earlier time.
            transactionEvent.setTransactionTime(receipt.getTransactionDateTime().getTime());
        } else {
            // a forwarded offline payment has no receipt: the gateway ids replace the local one
            transactionEvent.setTransactionId(response.getHostTransactionId());
            transactionEvent.setAuthCode(response.getHostAuthCode());
        }
        // A declined result keeps status 1, leaves the transaction state unchanged and is marked
        // declined (the stored copy is gone). An approved one gets state 4 and status 3, the same
        // pair as an approved capture elsewhere.
        int status = 1;
        if (response.getTransactionResult() == TransactionResult.APPROVED) {
            transactionEvent.setTransactionState(4);
            status = 3;
        } else {
            transactionEvent.setNorsaLioStatus(TransactionStatus.NORSALIO_STATUS_DECLINED);
        }
        transactionEvent.setStatus(status);
        TransactionRecorder.saveTransaction(transactionEvent, listener);
    }

    /**
     * Null tip and tax are stored as 0. Only AUTH, SALE and CAPTURE responses add response data; a
     * TOKENIZE response also stores the card. Other types save the event with the base fields only.
     */
    public static void storeProcessedSafTransaction(SafTransaction safTransaction, TransactionResponse response, final DatabaseManager.DatabaseOperationListener listener) {
        LogHelper.write(TAG, "storeProcessedSafTransaction() called");
        final Receipt receipt = response.getReceipt();

        // Builds a fresh event with -1 as the first argument and 2 as the fifth, the same values
        // storeSaleTransaction passes. Null amounts become 0, and the others are converted with
        // longValue(). The time is the receipt's time, or the current time.
        TransactionEvent transactionEvent = TransactionEvent.createTransactionEvent(
                -1,
                safTransaction.getAmount() == null ? 0 : safTransaction.getAmount().longValue(),
                safTransaction.getTip() == null ? 0 : safTransaction.getTip().longValue(),
                safTransaction.getSalesTax() == null ? 0 : safTransaction.getSalesTax().longValue(),
                2,
                safTransaction.getInvoiceNumber(),
                safTransaction.getCardHolderName(),
                safTransaction.getMaskedPan(),
                receipt == null ? System.currentTimeMillis() : receipt.getTransactionDateTime().getTime());

        // The saved signature file name is carried over. Separately, saveTransaction attaches the
        // active signature if there is one.
        transactionEvent.setSignatureLocation(safTransaction.getSignatureFileName());
        // The response's transaction type decides which branch fills in the event.
        TransactionType responseCode = response.getTransactionType();
        Map<TransactionType, String> responseMessages = response.getResponseMap();
        Map<TransactionType, String> responseCodes = response.getResponseCodeMap();

        // An approved auth gets state 3 and status 2. A declined auth gets status 1 and is also
        // marked NORSALIO_STATUS_DECLINED.
        if (responseCode == TransactionType.AUTH) {
            // Unlike the offline path, these maps are used without a null check, so both must be
            // non-null for AUTH, SALE and CAPTURE responses.
            if (responseMessages.containsKey(TransactionType.AUTH)) {
                transactionEvent.setResponseMessage(responseMessages.get(TransactionType.AUTH));
            }
            if (responseCodes.containsKey(TransactionType.AUTH)) {
                transactionEvent.setResponseCode(responseCodes.get(TransactionType.AUTH));
            }
            // Receipt values are used first, and the host transaction id and auth code fill in
            // otherwise. No time is set here, because the constructor already took it.
            if (receipt != null) {
                transactionEvent.setTransactionId(receipt.getTransactionId());
                transactionEvent.setAuthCode(receipt.getAuthorizationCode());
            } else {
                transactionEvent.setTransactionId(response.getHostTransactionId());
                transactionEvent.setAuthCode(response.getHostAuthCode());
            }

            if (response.getTransactionResult() == TransactionResult.APPROVED) {
                transactionEvent.setTransactionState(3);
                transactionEvent.setStatus(2);
            } else {
                transactionEvent.setStatus(1);
                transactionEvent.setNorsaLioStatus(TransactionStatus.NORSALIO_STATUS_DECLINED);
            }
        } else if (responseCode == TransactionType.SALE || responseCode == TransactionType.CAPTURE) {
            // Read under the response's own type (SALE or CAPTURE).
            if (responseMessages.containsKey(responseCode)) {
                transactionEvent.setResponseMessage(responseMessages.get(responseCode));
            }
            if (responseCodes.containsKey(responseCode)) {
                transactionEvent.setResponseCode(responseCodes.get(responseCode));
            }
            if (receipt != null) {
                transactionEvent.setTransactionId(receipt.getTransactionId());
                transactionEvent.setAuthCode(receipt.getAuthorizationCode());
            } else {
                transactionEvent.setTransactionId(response.getHostTransactionId());
                transactionEvent.setAuthCode(response.getHostAuthCode());
            }

            // A declined sale or capture gets status 1 but, unlike a declined auth, it does not
            // get the NORSALIO_STATUS_DECLINED mark.
            if (response.getTransactionResult() == TransactionResult.APPROVED) {
                transactionEvent.setTransactionState(4);
                transactionEvent.setStatus(3);
            } else {
                transactionEvent.setStatus(1);
            }
        } else if (responseCode == TransactionType.TOKENIZE) {
            // a card stored while offline is kept once the host has tokenized it (approved only)
            TransactionRecorder.storeApprovedCard(response, null);
        }

        // Every type reaches this save, including TOKENIZE and unlisted types, so the base event
        // is always saved. An approved TOKENIZE response therefore writes both a card and an
        // event, and the listener hears only about the event.
        TransactionRecorder.saveTransaction(transactionEvent, listener);
    }

    /**
     * Records a sale made of an auth response and a capture response, either of which may be null.
     * Capture fields are applied after auth fields, so when both carry a response message or code,
     * the capture's value is the one stored.
     */
    public static void storeSaleTransaction(TransactionData2 transactionData, TransactionResponse responseAuth, TransactionResponse responseCapture, DatabaseManager.DatabaseOperationListener listener) {
        LogHelper.write("storeSaleTransaction() called");
        // Only the auth receipt provides the cardholder name, masked PAN, time and ids. The
        // capture receipt is used only to fill a missing auth code.
        Receipt receipt = responseAuth == null ? null : responseAuth.getReceipt();
        Receipt captureReceipt = responseCapture == null ? null : responseCapture.getReceipt();

        // Tip and tax are passed as they come, with no null handling. The timestamp is the auth
        // receipt's time, or the current time.
        TransactionEvent transactionEvent = TransactionEvent.createTransactionEvent(
                -1,
                transactionData.getAmount(),
                transactionData.getTip(),
                transactionData.getTax(),
                2,
                transactionData.getInvoice(),
                receipt == null ? "" : receipt.getCardholderName(),
                receipt == null ? "" : receipt.getMaskedPan(),
                receipt == null ? System.currentTimeMillis() : receipt.getTransactionDateTime().getTime());

        if (responseAuth != null) {
            Map<TransactionType, String> responseMessages = responseAuth.getResponseMap();
            Map<TransactionType, String> responseCodes = responseAuth.getResponseCodeMap();
            // Null maps are tolerated here, unlike in storeProcessedSafTransaction, and only the
            // AUTH entry is read.
            if (responseMessages != null) {
                if (responseMessages.containsKey(TransactionType.AUTH)) {
                    transactionEvent.setResponseMessage(responseMessages.get(TransactionType.AUTH));
                }
            }
            if (responseCodes != null) {
                if (responseCodes.containsKey(TransactionType.AUTH)) {
                    transactionEvent.setResponseCode(responseCodes.get(TransactionType.AUTH));
                }
            }
            // There is no host-id fallback here. Without an auth receipt, the transaction id stays
            // unset, and the capture check below depends on that.
            if (receipt != null) {
                transactionEvent.setTransactionId(receipt.getTransactionId());
                transactionEvent.setAuthCode(receipt.getAuthorizationCode());
            }
            // An approved auth gives state 3 and status 2, the same pair as a SAF auth. An
            // approved capture below may raise them to 4 and 3.
            if (responseAuth.getTransactionResult() == TransactionResult.APPROVED) {
                transactionEvent.setTransactionState(3);
                transactionEvent.setStatus(2);
            } else {
                transactionEvent.setStatus(1);
                transactionEvent.setNorsaLioStatus(TransactionStatus.NORSALIO_STATUS_DECLINED);
            }
        } else {
            // A missing auth response is recorded as a declined sale.
            transactionEvent.setStatus(1);
            transactionEvent.setNorsaLioStatus(TransactionStatus.NORSALIO_STATUS_DECLINED);
        }

        // The capture step runs whatever the auth outcome was, so an approved capture replaces
        // status 1 or 2 with state 4 and status 3.
        if (responseCapture != null) {
            Map<TransactionType, String> responseCapCodes = responseCapture.getResponseCodeMap();
            Map<TransactionType, String> responseCapMessages = responseCapture.getResponseMap();
            if (responseCapMessages != null) {
                if (responseCapMessages.containsKey(TransactionType.CAPTURE)) {
                    transactionEvent.setResponseMessage(responseCapMessages.get(TransactionType.CAPTURE));
                }
            }
            if (responseCapCodes != null && responseCapCodes.containsKey(TransactionType.CAPTURE)) {
                transactionEvent.setResponseCode(responseCapCodes.get(TransactionType.CAPTURE));
            }
            if (responseCapture.getTransactionResult() == TransactionResult.APPROVED) {
                // The capture receipt's auth code is used only when the auth step left none.
                if (captureReceipt != null && TextUtils.isEmpty(transactionEvent.getAuthCode())) {
                    transactionEvent.setAuthCode(captureReceipt.getAuthorizationCode());
                }
                transactionEvent.setTransactionState(4);
                // An approved capture with no transaction id returns here: nothing is saved and
                // the listener is never called. For example, with a null auth response and an
                // approved capture, there is no receipt, so there is no id and the method stops.
                if (TextUtils.isEmpty(transactionEvent.getTransactionId())) {
                    LogHelper.write(TAG, "Unable to store locally because of missing transaction id. Will appear when user visits TransactionHistory screen");
                    return;
                }
                transactionEvent.setStatus(3);
            } else {
                // A declined capture lowers the status to 1 even after an approved auth, while
                // state 3 stays.
                transactionEvent.setStatus(1);
            }
        }

        // This save is reached when there is no capture, when the capture was declined, or when an
        // approved capture has a transaction id.
        TransactionRecorder.saveTransaction(transactionEvent, listener);
    }
}
