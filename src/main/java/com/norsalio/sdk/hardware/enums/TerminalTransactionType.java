/*
 * Kinds of terminal transaction, passed in through
 * PaymentTerminalRequest.setTerminalTransactionType.
 */
package com.norsalio.sdk.hardware.enums;

public enum TerminalTransactionType {
    Goods,
    Services,
    BalanceInquiry,
    Refund,
    Cashback
}
