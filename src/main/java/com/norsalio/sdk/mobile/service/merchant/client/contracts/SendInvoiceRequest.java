/*
 * Gathers the data of a send-invoice call on top of the session fields of
 * SessionValidationRequest: the amount, the customer's contact details and names, an invoice
 * number and notes. Every member is a plain getter or setter, with no checks or derived values.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.SessionValidationRequest;

/**
 * Asks the server to send an invoice for the amount in cents, tax included.
 */
public class SendInvoiceRequest extends SessionValidationRequest {
    /**
     * Amount in cents as a long, so 1999 stands for 19.99 in major units. No range is checked
     * here, so zero or negative amounts are stored as given.
     */
    private long Amount;
    /**
     * A single free-text field. The code neither splits it into parts nor checks it.
     */
    private String CustomerContactDetails;
    private String CustomerFirstName;
    private String CustomerLastName;
    private String InvoiceNumber;
    private String Notes;

    public long getAmount() {
        return Amount;
    }

    public void setAmount(long amount) {
        Amount = amount;
    }

    public String getCustomerContactDetails() {
        return CustomerContactDetails;
    }

    public void setCustomerContactDetails(String customerContactDetails) {
        CustomerContactDetails = customerContactDetails;
    }

    public String getCustomerFirstName() {
        return CustomerFirstName;
    }

    public void setCustomerFirstName(String customerFirstName) {
        CustomerFirstName = customerFirstName;
    }

    public String getCustomerLastName() {
        return CustomerLastName;
    }

    public void setCustomerLastName(String customerLastName) {
        CustomerLastName = customerLastName;
    }

    public String getInvoiceNumber() {
        return InvoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        InvoiceNumber = invoiceNumber;
    }

    public String getNotes() {
        return Notes;
    }

    public void setNotes(String notes) {
        Notes = notes;
    }
}
