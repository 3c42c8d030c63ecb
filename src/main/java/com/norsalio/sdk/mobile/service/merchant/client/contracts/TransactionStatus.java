package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * Status of a history record. The int value is the wire form and is also stored in the database
 * and in parcels, so the values must never change.
 */
public enum TransactionStatus {
    NORSALIO_STATUS_UNKNOWN(0, ""),
    NORSALIO_STATUS_COMPLETED(1, "Completed"),
    NORSALIO_STATUS_PENDING(2, "Pending"),
    NORSALIO_STATUS_P2P(3, "Sent"),
    NORSALIO_STATUS_DECLINED(4, "Declined"),
    NORSALIO_STATUS_VOID_REFUND(5, "Refunded");

    public final int value;
    private final String description;

    TransactionStatus(int value, String description) {
        this.value = value;
        this.description = description;
    }

    /**
     * Never null: an unknown code gives NORSALIO_STATUS_UNKNOWN, because callers switch on it.
     */
    public static TransactionStatus parse(int value) {
        for (TransactionStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return NORSALIO_STATUS_UNKNOWN;
    }

    /**
     * Text of the status row; empty for an unknown status, which hides the row.
     */
    public String getDescription() {
        return description;
    }
}
