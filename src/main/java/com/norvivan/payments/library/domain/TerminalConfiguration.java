/*
 * Mutable settings bean: terminal and connection type, the four capability values also found in
 * TerminalCapabilities, the reader host, and the chip data lists. Every getter returns the stored
 * reference and every setter stores what it is given. Lists and the map are therefore shared with
 * the caller, not copied, and any field never set reads as null.
 */
package com.norvivan.payments.library.domain;

import java.util.List;
import java.util.Map;

import enums.Capability;
import models.Aid;
import payment.codes.CardholderAuthCapability;
import payment.codes.ReceiptCapability;
import payment.codes.TerminalOperatingEnvironment;
import types.ConnectionType;
import types.TerminalType;

/**
 * Which terminal to drive and how to reach it, plus the AID lists and TAC map loaded for chip
 * readers.
 */
public class TerminalConfiguration {
    private TerminalType terminalType;
    private ConnectionType connectionType;
    /**
     * Card input capability; TerminalCapabilities keeps the same Capability value under the name
     * inputCapability.
     */
    private Capability capability;
    private ReceiptCapability outputCapability;
    private CardholderAuthCapability authenticationCapability;
    private TerminalOperatingEnvironment operatingEnvironment;
    /**
     * Bluetooth address of the reader.
     */
    private String host;
    /**
     * Contact and contactless AIDs are kept apart, matching ReaderBase, which submits each kind
     * with its own command (SubmitAIDsList or SubmitContactlessAIDsList).
     */
    private List<Aid> contactAids;
    private List<Aid> contactlessAids;
    /**
     * String-to-String map; neither keys nor values are checked here, and a null map is stored as
     * is.
     */
    private Map<String, String> tacMap;

    public TerminalType getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(TerminalType terminalType) {
        this.terminalType = terminalType;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public Capability getCapability() {
        return capability;
    }

    public void setCapability(Capability capability) {
        this.capability = capability;
    }

    public ReceiptCapability getOutputCapability() {
        return outputCapability;
    }

    public void setOutputCapability(ReceiptCapability outputCapability) {
        this.outputCapability = outputCapability;
    }

    public CardholderAuthCapability getAuthenticationCapability() {
        return authenticationCapability;
    }

    public void setAuthenticationCapability(CardholderAuthCapability authenticationCapability) {
        this.authenticationCapability = authenticationCapability;
    }

    public TerminalOperatingEnvironment getOperatingEnvironment() {
        return operatingEnvironment;
    }

    public void setOperatingEnvironment(TerminalOperatingEnvironment operatingEnvironment) {
        this.operatingEnvironment = operatingEnvironment;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public List<Aid> getContactAids() {
        return contactAids;
    }

    public void setContactAids(List<Aid> contactAids) {
        this.contactAids = contactAids;
    }

    public List<Aid> getContactlessAids() {
        return contactlessAids;
    }

    public void setContactlessAids(List<Aid> contactlessAids) {
        this.contactlessAids = contactlessAids;
    }

    /**
     * Returns the live map, so changes the caller makes to it show up in this configuration.
     */
    public Map<String, String> getTacMap() {
        return tacMap;
    }

    public void setTacMap(Map<String, String> tacMap) {
        this.tacMap = tacMap;
    }
}
