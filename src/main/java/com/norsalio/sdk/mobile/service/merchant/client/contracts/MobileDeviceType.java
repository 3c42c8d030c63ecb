package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * Kind of mobile device; travels as its int value.
 */
public enum MobileDeviceType {
    Android(0);

    public final int value;

    MobileDeviceType(int value) {
        this.value = value;
    }

    public static MobileDeviceType parse(int value) {
        for (MobileDeviceType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
