/*
 * Holds one flag. As a primitive boolean it defaults to false, so a rule whose flag was never set
 * allows no tips.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * Whether the merchant may take tips.
 */
public class TipRule {
    private boolean CanAcceptTips;

    public boolean getCanAcceptTips() {
        return CanAcceptTips;
    }

    public void setCanAcceptTips(boolean canAcceptTips) {
        CanAcceptTips = canAcceptTips;
    }
}
