/*
 * A mutable holder for one payment terminal request: its amounts (transaction, tax, tip, cash
 * back), tender and transaction types, gateway data and POS identifiers. Fields are filled through
 * setters and read back through getters, with no validation or cross-field checks. Every field
 * starts as null except the POS transaction id.
 */
package com.norsalio.sdk.hardware;

import androidx.annotation.Keep;

import com.norsalio.sdk.hardware.enums.TerminalTransactionType;
import com.norsalio.sdk.transaction.enums.TenderType;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps this class and its members from being removed or renamed by code shrinking.
 */
@Keep
public class PaymentTerminalRequest {

    private BigDecimal mCashBackAmount;
    private String mForceAuthGatewayCode;
    private Map<String, String> mGatewayProviderInfo;
    private Date mPosTimestamp;
    /**
     * Each new instance gets its own random UUID string. setPosTransactionId replaces it, and
     * passing null leaves the getter returning null.
     */
    private String mPosTransactionId = UUID.randomUUID().toString();

    /**
     * All amounts are BigDecimal and stay null until set. Nothing here checks their sign or scale,
     * or that they add up.
     */
    private BigDecimal mTaxAmount;
    private TenderType mTenderType;
    private String mTerminalTenderId;
    private TerminalTransactionType mTerminalTransactionType;
    private BigDecimal mTipAmount;
    private BigDecimal mTransactionAmount;

    public BigDecimal getCashBackAmount() {
        return mCashBackAmount;
    }

    public String getForceAuthGatewayCode() {
        return mForceAuthGatewayCode;
    }

    public Map<String, String> getGatewayProviderInfo() {
        return mGatewayProviderInfo;
    }

    public Date getPosTimestamp() {
        return mPosTimestamp;
    }

    public String getPosTransactionId() {
        return mPosTransactionId;
    }

    public BigDecimal getTaxAmount() {
        return mTaxAmount;
    }

    public TenderType getTenderType() {
        return mTenderType;
    }

    public String getTerminalTenderId() {
        return mTerminalTenderId;
    }

    public TerminalTransactionType getTerminalTransactionType() {
        return mTerminalTransactionType;
    }

    public BigDecimal getTipAmount() {
        return mTipAmount;
    }

    public BigDecimal getTransactionAmount() {
        return mTransactionAmount;
    }

    public void setCashBackAmount(BigDecimal mCashBackAmount) {
        this.mCashBackAmount = mCashBackAmount;
    }

    public void setForceAuthGatewayCode(String mForceAuthGatewayCode) {
        this.mForceAuthGatewayCode = mForceAuthGatewayCode;
    }

    /**
     * Stores the caller's map itself rather than a copy, so later changes to that map show through
     * getGatewayProviderInfo.
     */
    public void setGatewayProviderInfo(Map<String, String> mGatewayProviderInfo) {
        this.mGatewayProviderInfo = mGatewayProviderInfo;
    }

    /**
     * The Date is stored by reference as well, so mutating it afterwards alters this request's
     * timestamp.
     */
    public void setPosTimestamp(Date mPosTimestamp) {
        this.mPosTimestamp = mPosTimestamp;
    }

    public void setPosTransactionId(String mPosTransactionId) {
        this.mPosTransactionId = mPosTransactionId;
    }

    public void setTaxAmount(BigDecimal mTaxAmount) {
        this.mTaxAmount = mTaxAmount;
    }

    public void setTenderType(TenderType mTenderType) {
        this.mTenderType = mTenderType;
    }

    public void setTerminalTenderId(String mTerminalTenderId) {
        this.mTerminalTenderId = mTerminalTenderId;
    }

    public void setTerminalTransactionType(TerminalTransactionType mTerminalTransactionType) {
        this.mTerminalTransactionType = mTerminalTransactionType;
    }

    public void setTipAmount(BigDecimal mTipAmount) {
        this.mTipAmount = mTipAmount;
    }

    public void setTransactionAmount(BigDecimal mTransactionAmount) {
        this.mTransactionAmount = mTransactionAmount;
    }
}
