/*
 * Encryption schemes known to the hardware layer, with NONE meaning none.
 */
package com.norsalio.sdk.hardware.enums;

public enum EncryptionType {
    VOLTAGE,
    TDES,
    IDT_TDES,
    NONE
}
