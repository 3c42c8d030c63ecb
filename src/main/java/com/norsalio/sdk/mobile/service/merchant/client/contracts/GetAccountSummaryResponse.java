/*
 * Holds the figures of an account summary reply as BigDecimal values, plus the account number and
 * its expiration, on top of what BaseResponse carries. Each getter returns its field as stored and
 * each setter stores the given value without checks, so any field reads null until it is set.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Account figures in dollars, with the account number and its expiration.
 */
public class GetAccountSummaryResponse extends BaseResponse {
    /**
     * BigDecimal keeps decimal amounts exact, unlike double. Compare these values with compareTo,
     * because equals also checks scale, so 1.0 and 1.00 are not equal.
     */
    private BigDecimal AvailableBalance;
    private BigDecimal TransactionsInProcess;
    private BigDecimal LimitProcessed;
    private BigDecimal LimitRemaining;
    private String AccountNumber;
    private Date AccountExpiration;

    public BigDecimal getAvailableBalance() {
        return AvailableBalance;
    }

    public void setAvailableBalance(BigDecimal availableBalance) {
        AvailableBalance = availableBalance;
    }

    public BigDecimal getTransactionsInProcess() {
        return TransactionsInProcess;
    }

    public void setTransactionsInProcess(BigDecimal transactionsInProcess) {
        TransactionsInProcess = transactionsInProcess;
    }

    public BigDecimal getLimitProcessed() {
        return LimitProcessed;
    }

    public void setLimitProcessed(BigDecimal limitProcessed) {
        LimitProcessed = limitProcessed;
    }

    public BigDecimal getLimitRemaining() {
        return LimitRemaining;
    }

    public void setLimitRemaining(BigDecimal limitRemaining) {
        LimitRemaining = limitRemaining;
    }

    public String getAccountNumber() {
        return AccountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        AccountNumber = accountNumber;
    }

    public Date getAccountExpiration() {
        return AccountExpiration;
    }

    /**
     * Stores the caller's Date reference, not a copy, so later changes to that Date object show
     * through getAccountExpiration.
     */
    public void setAccountExpiration(Date accountExpiration) {
        AccountExpiration = accountExpiration;
    }
}
