/*
 * Gson builds this holder from the getAccountDataForTransfer answer. Absent amounts read as 0, and
 * an absent AccountNumber reads as null. No figure is derived here: each value is the server's
 * own.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;

/**
 * Figures for a transfer, in cents.
 */
public class GetAccountDataForTransferResponse extends BaseResponse {
    /**
     * An int in cents tops out at 2,147,483,647, which is 21,474,836.47 in currency units.
     */
    private int CurrentAccountBalance;
    private int TransferFee;
    private int AvailableToTransfer;
    private int MinimumTransferAmount;
    /**
     * The account number is a String, so leading zeros survive.
     */
    private String AccountNumber;

    public int getCurrentAccountBalance() {
        return CurrentAccountBalance;
    }

    public void setCurrentAccountBalance(int currentAccountBalance) {
        CurrentAccountBalance = currentAccountBalance;
    }

    public int getTransferFee() {
        return TransferFee;
    }

    public void setTransferFee(int transferFee) {
        TransferFee = transferFee;
    }

    public int getAvailableToTransfer() {
        return AvailableToTransfer;
    }

    public void setAvailableToTransfer(int availableToTransfer) {
        AvailableToTransfer = availableToTransfer;
    }

    public int getMinimumTransferAmount() {
        return MinimumTransferAmount;
    }

    public void setMinimumTransferAmount(int minimumTransferAmount) {
        MinimumTransferAmount = minimumTransferAmount;
    }

    public String getAccountNumber() {
        return AccountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        AccountNumber = accountNumber;
    }
}
