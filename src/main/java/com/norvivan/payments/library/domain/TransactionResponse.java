/*
 * Read-only result object: all fields are private, only getters are public, and the private
 * constructor leaves the nested Builder as the only way to make one. A Builder creates a single
 * response when it is constructed. Each setter writes straight into that response and returns the
 * Builder, so calls can be chained. build() returns that same object rather than a copy. A setter
 * called after build() therefore changes a response already handed out, and two build() calls
 * return the same instance.
 */
package com.norvivan.payments.library.domain;

import com.norsalio.sdk.transaction.enums.CardBrand;
import com.norsalio.sdk.transaction.enums.CardDataSource;
import com.norsalio.sdk.transaction.enums.TenderType;
import com.norsalio.sdk.transaction.models.Receipt;

import java.util.Map;

import types.TransactionResult;
import types.TransactionType;

/**
 * Final result of a transaction session, built by TransactionManager through Builder.
 */
public class TransactionResponse {
    private TransactionType transactionType;
    private TenderType tenderType;
    /**
     * Amounts are boxed Long and stay null when the Builder never set them, so callers must check
     * before unboxing.
     */
    private Long approvedAmount;
    private String hostAuthCode;
    private Long tipAmount;
    private String hostTransactionId;
    private String token;
    private String maskedPan;
    /**
     * The original* fields describe an earlier transaction and are all Strings, including
     * originalAuthAmt, whereas approvedAmount and tipAmount are Long.
     */
    private String originalGatewayTxnId;
    private String originalRspDT;
    private String originalClientTxnId;
    private String originalAuthCode;
    private String originalRefNbr;
    private String originalAuthAmt;
    private String originalCardType;
    private String originalCardNbrLast4;
    private TransactionResult transactionResult;
    /**
     * Both maps are keyed by TransactionType, so one response can carry a text and a code for
     * several transaction types. Both are stored by reference.
     */
    private Map<TransactionType, String> responseMap;
    private Map<TransactionType, String> responseCodeMap;
    /**
     * Card brand as the SDK enum, whereas originalCardType is a plain String.
     */
    private CardBrand cardType;
    private String cardHolderId;
    private CardDataSource cardDataSourceType;
    private Receipt receipt;
    private String safLocalId;

    /**
     * Private, so only the nested Builder can create instances; a nested class may call its
     * enclosing class's private constructor.
     */
    private TransactionResponse() {
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public TenderType getTenderType() {
        return tenderType;
    }

    public Long getApprovedAmount() {
        return approvedAmount;
    }

    public String getHostAuthCode() {
        return hostAuthCode;
    }

    public Long getTipAmount() {
        return tipAmount;
    }

    public String getHostTransactionId() {
        return hostTransactionId;
    }

    public String getToken() {
        return token;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public String getOriginalGatewayTxnId() {
        return originalGatewayTxnId;
    }

    public String getOriginalRspDT() {
        return originalRspDT;
    }

    public String getOriginalClientTxnId() {
        return originalClientTxnId;
    }

    public String getOriginalAuthCode() {
        return originalAuthCode;
    }

    public String getOriginalRefNbr() {
        return originalRefNbr;
    }

    public String getOriginalAuthAmt() {
        return originalAuthAmt;
    }

    public String getOriginalCardType() {
        return originalCardType;
    }

    public String getOriginalCardNbrLast4() {
        return originalCardNbrLast4;
    }

    public TransactionResult getTransactionResult() {
        return transactionResult;
    }

    /**
     * Returns the map given to the Builder, not a copy, so a change to it is seen by every holder
     * of the response.
     */
    public Map<TransactionType, String> getResponseMap() {
        return responseMap;
    }

    public Map<TransactionType, String> getResponseCodeMap() {
        return responseCodeMap;
    }

    public CardBrand getCardType() {
        return cardType;
    }

    public String getCardHolderId() {
        return cardHolderId;
    }

    public CardDataSource getCardDataSourceType() {
        return cardDataSourceType;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public String getSafLocalId() {
        return safLocalId;
    }

    /**
     * Chainable setters; build() hands out the response filled so far.
     */
    public static class Builder {
        /**
         * Created once per Builder; every setter writes into this same instance, so one Builder
         * yields exactly one response.
         */
        private final TransactionResponse response = new TransactionResponse();

        /**
         * Returns the live instance with no copy and no check for required fields; a response with
         * nothing set has every field null.
         */
        public TransactionResponse build() {
            return response;
        }

        public Builder setTransactionType(TransactionType transactionType) {
            // Writes the enclosing class's private field directly, which Java allows because
            // Builder is nested in TransactionResponse.
            response.transactionType = transactionType;
            return this;
        }

        public Builder setTenderType(TenderType tenderType) {
            response.tenderType = tenderType;
            return this;
        }

        /**
         * Null is accepted and stored, and getApprovedAmount() later returns it unchanged.
         */
        public Builder setApprovedAmount(Long approvedAmount) {
            response.approvedAmount = approvedAmount;
            return this;
        }

        public Builder setHostAuthCode(String hostAuthCode) {
            response.hostAuthCode = hostAuthCode;
            return this;
        }

        public Builder setTipAmount(Long tipAmount) {
            response.tipAmount = tipAmount;
            return this;
        }

        public Builder setHostTransactionId(String hostTransactionId) {
            response.hostTransactionId = hostTransactionId;
            return this;
        }

        public Builder setToken(String token) {
            response.token = token;
            return this;
        }

        public Builder setMaskedPan(String maskedPan) {
            response.maskedPan = maskedPan;
            return this;
        }

        public Builder setOriginalGatewayTxnId(String originalGatewayTxnId) {
            response.originalGatewayTxnId = originalGatewayTxnId;
            return this;
        }

        public Builder setOriginalRspDT(String originalRspDT) {
            response.originalRspDT = originalRspDT;
            return this;
        }

        public Builder setOriginalClientTxnId(String originalClientTxnId) {
            response.originalClientTxnId = originalClientTxnId;
            return this;
        }

        public Builder setOriginalAuthCode(String originalAuthCode) {
            response.originalAuthCode = originalAuthCode;
            return this;
        }

        public Builder setOriginalRefNbr(String originalRefNbr) {
            response.originalRefNbr = originalRefNbr;
            return this;
        }

        public Builder setOriginalAuthAmt(String originalAuthAmt) {
            response.originalAuthAmt = originalAuthAmt;
            return this;
        }

        public Builder setOriginalCardType(String originalCardType) {
            response.originalCardType = originalCardType;
            return this;
        }

        public Builder setOriginalCardNbrLast4(String originalCardNbrLast4) {
            response.originalCardNbrLast4 = originalCardNbrLast4;
            return this;
        }

        public Builder setTransactionResult(TransactionResult transactionResult) {
            response.transactionResult = transactionResult;
            return this;
        }

        /**
         * Stores the caller's map as is; later changes to that map show through getResponseMap().
         */
        public Builder setResponseMap(Map<TransactionType, String> responseMap) {
            response.responseMap = responseMap;
            return this;
        }

        public Builder setResponseCodeMap(Map<TransactionType, String> responseCodeMap) {
            response.responseCodeMap = responseCodeMap;
            return this;
        }

        public Builder setCardType(CardBrand cardType) {
            response.cardType = cardType;
            return this;
        }

        public Builder setCardHolderId(String cardHolderId) {
            response.cardHolderId = cardHolderId;
            return this;
        }

        public Builder setCardDataSourceType(CardDataSource cardDataSourceType) {
            response.cardDataSourceType = cardDataSourceType;
            return this;
        }

        public Builder setReceipt(Receipt receipt) {
            response.receipt = receipt;
            return this;
        }

        /**
         * Like every setter here, this overwrites any earlier value, so calling it twice keeps
         * only the second value.
         */
        public Builder setSafLocalId(String safLocalId) {
            response.safLocalId = safLocalId;
            return this;
        }
    }
}
