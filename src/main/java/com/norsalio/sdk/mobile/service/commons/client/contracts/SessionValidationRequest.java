/*
 * A request body carrying one session GUID string, stored and returned exactly as given and null
 * until set.
 */
package com.norsalio.sdk.mobile.service.commons.client.contracts;

public class SessionValidationRequest {
    private String SessionGuid;

    public String getSessionGuid() {
        return SessionGuid;
    }

    public void setSessionGuid(String sessionGuid) {
        SessionGuid = sessionGuid;
    }
}
