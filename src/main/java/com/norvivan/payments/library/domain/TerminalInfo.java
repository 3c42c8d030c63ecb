/*
 * Holds what a terminal reports about itself: model name, firmware version text and terminal type.
 * Each field is set and read independently with no checks, and any field not yet set reads as
 * null.
 */
package com.norvivan.payments.library.domain;

import types.TerminalType;

/**
 * What a connected terminal reports about itself.
 */
public class TerminalInfo {
    private String model;
    private String firmwareVersion;
    private TerminalType terminalType;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public TerminalType getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(TerminalType terminalType) {
        this.terminalType = terminalType;
    }
}
