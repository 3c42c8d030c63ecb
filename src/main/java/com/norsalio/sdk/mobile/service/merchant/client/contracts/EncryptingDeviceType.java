package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * Reader that encrypted the card data. The ordinal is stored in the database and in parcels, so
 * the order of the constants must never change.
 */
public enum EncryptingDeviceType {
    Unknown(0),
    Bbpos(1);

    public final int value;

    EncryptingDeviceType(int value) {
        this.value = value;
    }

    public static EncryptingDeviceType parse(int value) {
        for (EncryptingDeviceType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return Unknown;
    }
}
