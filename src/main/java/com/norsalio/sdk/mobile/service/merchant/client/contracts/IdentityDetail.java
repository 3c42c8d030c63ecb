package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * What the server knows of the signed-in identity; callers read only its rights.
 */
public class IdentityDetail {
    private GrantedRight[] GrantedRights;

    public GrantedRight[] getGrantedRights() {
        return GrantedRights;
    }

    public void setGrantedRights(GrantedRight[] grantedRights) {
        GrantedRights = grantedRights;
    }
}
