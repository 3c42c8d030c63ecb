/*
 * Holds one history record: its number, date, type text and status, the net, tip and fee amounts
 * in cents, and strings for the codes, account, invoice, e-mail and name. Every member is a plain
 * getter or setter with no checks or derived values.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import java.util.Date;

/**
 * One record of the account history as the server keeps it; amounts in cents.
 */
public class TransactionData {
    private long Number;
    /**
     * The field named Date does not hide the type. Declarations such as the getter's return type
     * still resolve Date to java.util.Date.
     */
    private Date Date;
    private String Type;
    /**
     * TransactionStatus.parse maps an int code to this enum and gives NORSALIO_STATUS_UNKNOWN for
     * an unmatched code. A status set from parse is therefore never null, but a direct
     * setStatus(null) is stored as given.
     */
    private TransactionStatus Status;
    /**
     * Long cents. MiscUtils.convertPenniesToStringDollars(1230, code, false, false) gives "12.30",
     * and a negative amount such as -1230 gives "-12.30".
     */
    private long NetAmount;
    private long TipAmount;
    /**
     * The fee is kept apart from NetAmount. This class never adds the two or subtracts one from
     * the other.
     */
    private long Fee;
    private String AuthorizationCode;
    private String AvsCode;
    private String AccountNumber;
    private String InvoiceNumber;
    private String Email;
    private String Name;

    public long getNumber() {
        return Number;
    }

    public void setNumber(long number) {
        Number = number;
    }

    public Date getDate() {
        return Date;
    }

    /**
     * Keeps the caller's Date object, not a copy, so mutating that object later changes this
     * record.
     */
    public void setDate(Date date) {
        Date = date;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public TransactionStatus getStatus() {
        return Status;
    }

    public void setStatus(TransactionStatus status) {
        Status = status;
    }

    public long getNetAmount() {
        return NetAmount;
    }

    public void setNetAmount(long netAmount) {
        NetAmount = netAmount;
    }

    public long getTipAmount() {
        return TipAmount;
    }

    public void setTipAmount(long tipAmount) {
        TipAmount = tipAmount;
    }

    public long getFee() {
        return Fee;
    }

    public void setFee(long fee) {
        Fee = fee;
    }

    public String getAuthorizationCode() {
        return AuthorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        AuthorizationCode = authorizationCode;
    }

    public String getAvsCode() {
        return AvsCode;
    }

    public void setAvsCode(String avsCode) {
        AvsCode = avsCode;
    }

    public String getAccountNumber() {
        return AccountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        AccountNumber = accountNumber;
    }

    public String getInvoiceNumber() {
        return InvoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        InvoiceNumber = invoiceNumber;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }
}
