package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * Back-office system of an account; travels as its int code.
 */
public enum CamsSystem {
    Default(0);

    private final int code;

    CamsSystem(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static CamsSystem parse(int code) {
        for (CamsSystem system : values()) {
            if (system.code == code) {
                return system;
            }
        }
        return null;
    }
}
