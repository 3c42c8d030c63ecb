/*
 * Mutable bean holding four capability values: cardholder authentication, card input, operating
 * environment and receipt output. Each has a plain getter and setter with no checks, so a field
 * stays null until its setter runs.
 */
package com.norvivan.payments.library.domain;

import enums.Capability;
import payment.codes.CardholderAuthCapability;
import payment.codes.ReceiptCapability;
import payment.codes.TerminalOperatingEnvironment;

/**
 * Terminal capabilities sent to the gateway with a card read.
 */
public class TerminalCapabilities {
    /**
     * These four fields have the same types as the matching fields in TerminalConfiguration, where
     * the input capability is called capability. Values are stored exactly as given.
     */
    private CardholderAuthCapability authenticationCapability;
    private Capability inputCapability;
    private TerminalOperatingEnvironment operatingEnvironment;
    private ReceiptCapability outputCapability;

    public CardholderAuthCapability getAuthenticationCapability() {
        return authenticationCapability;
    }

    public void setAuthenticationCapability(CardholderAuthCapability authenticationCapability) {
        this.authenticationCapability = authenticationCapability;
    }

    public Capability getInputCapability() {
        return inputCapability;
    }

    public void setInputCapability(Capability inputCapability) {
        this.inputCapability = inputCapability;
    }

    public TerminalOperatingEnvironment getOperatingEnvironment() {
        return operatingEnvironment;
    }

    public void setOperatingEnvironment(TerminalOperatingEnvironment operatingEnvironment) {
        this.operatingEnvironment = operatingEnvironment;
    }

    public ReceiptCapability getOutputCapability() {
        return outputCapability;
    }

    public void setOutputCapability(ReceiptCapability outputCapability) {
        this.outputCapability = outputCapability;
    }
}
