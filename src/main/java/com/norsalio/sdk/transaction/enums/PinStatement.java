package com.norsalio.sdk.transaction.enums;

/**
 * This enum is for pin statement information.
 */
public enum PinStatement {
    /**
     * Receipt holds one of these and prints its name in toString.
     */
    PinVerified,
    NoPin
}
