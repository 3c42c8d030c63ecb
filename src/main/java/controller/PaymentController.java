/*
 * Abstract presenter that turns each public request method into a call to one abstract hook and
 * does no work of its own. All behaviour lives in the subclass that implements the hooks. Some
 * requests share a hook: reset() and finishTransaction() both end in onRequestReleaseReader. The
 * controller keeps no state, so it imposes no call order and checks nothing before passing
 * arguments on.
 */
package controller;

import android.os.Bundle;

import com.norsalio.sdk.mobile.service.merchant.client.contracts.ManualCardData;

import java.util.Map;

import flow.CardEntryMode;
import flow.PaymentStep;

/**
 * Presenter between the payment fragments and the activity that drives the transaction. The
 * fragments call the request methods; the activity implements the hooks.
 */
public abstract class PaymentController {

    public void setCardEntryMode(CardEntryMode cardEntryMode) {
        onCardEntryModeSet(cardEntryMode);
    }

    /**
     * Uses the same hook as finishTransaction(), so the subclass cannot tell the two calls apart.
     */
    public void reset() {
        onRequestReleaseReader();
    }

    public void setTitle(String title) {
        onRequestSetTitle(title);
    }

    /**
     * The networkAvailable flag is passed through unchanged; the subclass decides how an offline
     * swipe is handled.
     */
    public void processSwipedCard(Map<String, Object> params, boolean networkAvailable) {
        onRequestProcessMsrAuth(params, networkAvailable);
    }

    public void processManualCard(ManualCardData cardData) {
        onRequestProcessManualEntryAuth(cardData);
    }

    /**
     * processStoredCard and startStoredCardFlow reach different hooks,
     * onRequestProcessWithStoredCard and onRequestProcessStoreCard, despite their similar names.
     */
    public void processStoredCard(boolean networkAvailable) {
        onRequestProcessWithStoredCard(networkAvailable);
    }

    public void processEmvTransaction(Map<String, Object> params) {
        onRequestContinueEmvTransaction(params);
    }

    public void startStoredCardFlow(boolean networkAvailable) {
        onRequestProcessStoreCard(networkAvailable);
    }

    /**
     * Passes params on untouched, including null.
     */
    public void navigateTo(PaymentStep step, Bundle params) {
        onRequestPaymentStep(step, params);
    }

    public void capture(Map<String, Object> params) {
        onRequestProcessCapture(params);
    }

    /**
     * Leaves the payment flow for the app's root screen.
     */
    public void cancel() {
        onRequestStartStackRoot();
    }

    /**
     * The transaction is done: the reader is released before the next one starts.
     */
    public void finishTransaction() {
        onRequestReleaseReader();
    }

    public abstract void onCardEntryModeSet(CardEntryMode cardEntryMode);

    public abstract void onRequestReleaseReader();

    public abstract void onRequestSetTitle(String title);

    public abstract void onRequestProcessMsrAuth(Map<String, Object> params, boolean isNetworkAvailable);

    public abstract void onRequestProcessManualEntryAuth(ManualCardData cardData);

    public abstract void onRequestProcessWithStoredCard(boolean isNetworkAvailable);

    public abstract void onRequestContinueEmvTransaction(Map<String, Object> params);

    public abstract void onRequestProcessStoreCard(boolean isNetworkAvailable);

    public abstract void onRequestPaymentStep(PaymentStep newStep, Bundle params);

    public abstract void onRequestProcessCapture(Map<String, Object> params);

    public abstract void onRequestStartStackRoot();
}
