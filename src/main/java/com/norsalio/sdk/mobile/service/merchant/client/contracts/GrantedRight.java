package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * One right of the signed-in user, matched by its exact name.
 */
public class GrantedRight {
    private String RightName;

    public String getRightName() {
        return RightName;
    }

    public void setRightName(String rightName) {
        RightName = rightName;
    }
}
