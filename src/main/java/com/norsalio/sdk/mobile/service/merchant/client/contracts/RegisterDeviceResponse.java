/*
 * Adds to BaseResponse the id under which the device was registered. It is held as a string and
 * reads null until set.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;

/**
 * Carries the id under which the device was registered.
 */
public class RegisterDeviceResponse extends BaseResponse {
    private String DeviceRegistrationId;

    public String getDeviceRegistrationId() {
        return DeviceRegistrationId;
    }

    public void setDeviceRegistrationId(String deviceRegistrationId) {
        DeviceRegistrationId = deviceRegistrationId;
    }
}
