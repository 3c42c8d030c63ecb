/*
 * Collects everything one payment request needs, such as amount, card data, identifiers, tax and
 * tip, customer and terminal details, together with the GatewayAction context it belongs to.
 * Instances can only come from the nested Builder, because the constructor is private. The builder
 * creates a single request when it is constructed, and each setter writes straight into that
 * object. build() then returns that same object. The outer class itself offers only getters, and
 * neither class validates, defaults or copies any value.
 */
package tsys.transaction;

import com.norvivan.payments.library.domain.Address;
import com.norvivan.payments.library.domain.CardData;
import com.norvivan.payments.library.domain.CommercialCardData;
import com.norvivan.payments.library.domain.Customer;
import com.norvivan.payments.library.domain.TerminalCapabilities;
import com.norvivan.payments.library.domain.TerminalInfo;

import com.norsalio.sdk.transaction.enums.TenderType;

import gatewaytypes.GatewayAction;
import types.PaymentMethod;
import types.TransactionType;
import w6.EntryMode;

public class TransactionRequest2
{
    /**
     * A primitive long, so a builder that never calls setAmount produces 0 rather than null;
     * nothing here checks its unit or range.
     */
    private long amount;
    private String currency;
    private CardData cardData;
    private String orderId;
    private String invoiceNumber;
    private String transactionKey;
    private PaymentMethod paymentMethod;
    private Long batchId;
    /**
     * Holds the very array passed to Builder.setTags, and getTags returns that same reference, so
     * later changes to the array by any holder show up in the request.
     */
    private int[] tags;
    private TenderType gateway;
    private String receipt;
    private TransactionType transactionType;
    private CommercialCardData commercialCardData;
    private String description;
    /**
     * A primitive flag that reads false when setPartial is never called; generateToken defaults to
     * false in the same way.
     */
    private boolean partial;
    private Address address;
    private TerminalCapabilities terminalCapabilities;
    private Customer customer;
    private EntryMode entryMode;
    private String note;
    /**
     * The host transaction id of the transaction this request refers to (capture, void, refund).
     */
    private String gatewayTransactionId;
    /**
     * Tip and tax are boxed Long, unlike amount, so null can mark a value that was never supplied;
     * callers that unbox them must handle null first.
     */
    private Long tip;
    private Long tax;
    private String taxCategory;
    private String posReferenceNumber;
    private boolean generateToken;
    private String cvmResult;
    private String operatingUserId;
    private String token;
    private String cardHolderId;
    private TerminalInfo terminalInfo;

    /**
     * Fixed by the constructor and given no builder setter, so every request built from one
     * Builder reports the context passed to new Builder(...).
     */
    private GatewayAction context;

    /**
     * Private, so requests are made only through the nested Builder, which Java allows to read and
     * write these private fields directly.
     */
    private TransactionRequest2(GatewayAction context) {
        this.context = context;
    }

    public Customer getCustomer() {
        return customer;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public GatewayAction getContext() {
        return context;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getCurrency() {
        return currency;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public int[] getTags()
    {
        return tags;
    }

    public String getReceipt() {
        return receipt;
    }

    public Long getBatchId() {
        return batchId;
    }

    public TenderType getGateway() {
        return gateway;
    }

    public TerminalInfo getTerminalInfo() {
        return terminalInfo;
    }

    public String getGatewayTransactionId() {
        return gatewayTransactionId;
    }

    public Long getTip() {
        return tip;
    }

    public Long getTax() {
        return tax;
    }

    public String getTaxCategory() {
        return taxCategory;
    }

    public String getPosReferenceNumber() {
        return posReferenceNumber;
    }

    public boolean isGenerateToken() {
        return generateToken;
    }

    public String getCvmResult() {
        return cvmResult;
    }

    public String getOperatingUserId() {
        return operatingUserId;
    }

    public String getToken() {
        return token;
    }

    public String getCardHolderId() {
        return cardHolderId;
    }

    public String getDescription() {
        return description;
    }

    public long getAmount() {
        return amount;
    }

    public boolean isPartial() {
        return partial;
    }

    public CardData getCardData() {
        return cardData;
    }

    public String getNote() {
        return note;
    }

    public Address getAddress() {
        return address;
    }

    public CommercialCardData getCommercialCardData() {
        return commercialCardData;
    }

    //region ::Transaction-request-builder

    public static class Builder
    {
        /**
         * The one request this builder fills. Setters write into it immediately instead of staging
         * values, and the last call to a setter wins, so calling one again with null clears the
         * earlier value.
         */
        private TransactionRequest2 request;

        public Builder(GatewayAction context)
        {
            // The request, and with it the context, exists before any setter runs, so the setters
            // can be called in any order.
            this.request = new TransactionRequest2(context);
        }

        /**
         * Returns the same instance the setters wrote to, without a copy and without checking
         * required fields. A setter called after build therefore changes the request already
         * handed out, and a second build returns the identical object.
         */
        public TransactionRequest2 build()
        {
            return this.request;
        }

        public Builder setAddress(final Address address)
        {
            this.request.address = address;
            return this;
        }

        public Builder setCardData(final CardData cardData)
        {
            this.request.cardData = cardData;
            return this;
        }

        public Builder setNote(final String note)
        {
            this.request.note = note;
            return this;
        }

        public Builder setCommercialCardData(final CommercialCardData commercialCardData)
        {
            this.request.commercialCardData = commercialCardData;
            return this;
        }


        public Builder setCustomer(final Customer customer)
        {
            this.request.customer = customer;
            return this;
        }

        public Builder setTransactionType(final TransactionType value)
        {
            this.request.transactionType = value;
            return this;
        }


        public Builder setPartial(final boolean partial)
        {
            this.request.partial = partial;
            return this;
        }


        public Builder setOrderId(final String orderId)
        {
            this.request.orderId = orderId;
            return this;
        }


        public Builder setInvoiceNumber(final String invoiceNumber)
        {
            this.request.invoiceNumber = invoiceNumber;
            return this;
        }


        public Builder setTransactionKey(final String transactionKey)
        {
            this.request.transactionKey = transactionKey;
            return this;
        }


        public Builder setCurrency(final String currency)
        {
            this.request.currency = currency;
            return this;
        }

        /**
         * Returns nothing, unlike the other setters except setReceipt, so it cannot sit inside a
         * fluent chain and has to be called as its own statement on the builder.
         */
        public void setTags(int[] tags)
        {
            this.request.tags = tags;
        }

        /**
         * Also returns void, so a chain has to end before this call and resume on the builder
         * variable afterwards.
         */
        public void setReceipt(String receipt)
        {
            this.request.receipt = receipt;
        }

        public Builder setBatchId(final Long batchId)
        {
            this.request.batchId = batchId;
            return this;
        }


        public Builder setEntryMode(final EntryMode entryMode)
        {
            this.request.entryMode = entryMode;
            return this;
        }


        public Builder setGateway(final TenderType gateway)
        {
            this.request.gateway = gateway;
            return this;
        }


        public Builder setTerminalCapabilities(final TerminalCapabilities terminalCapabilities)
        {
            this.request.terminalCapabilities = terminalCapabilities;
            return this;
        }


        public Builder setTerminalInfo(final TerminalInfo terminalInfo)
        {
            this.request.terminalInfo = terminalInfo;
            return this;
        }


        public Builder setGatewayTransactionId(final String gatewayTransactionId)
        {
            this.request.gatewayTransactionId = gatewayTransactionId;
            return this;
        }


        /**
         * Accepts null, which leaves getTip returning null, in contrast to setAmount, whose
         * primitive parameter cannot express absence.
         */
        public Builder setTip(final Long tip)
        {
            this.request.tip = tip;
            return this;
        }


        public Builder setTax(final Long tax)
        {
            this.request.tax = tax;
            return this;
        }


        public Builder setTaxCategory(final String taxCategory)
        {
            this.request.taxCategory = taxCategory;
            return this;
        }


        public Builder setPosReferenceNumber(final String posReferenceNumber)
        {
            this.request.posReferenceNumber = posReferenceNumber;
            return this;
        }


        public Builder setGenerateToken(final boolean generateToken)
        {
            this.request.generateToken = generateToken;
            return this;
        }


        public Builder setCvmResult(final String cvmResult)
        {
            this.request.cvmResult = cvmResult;
            return this;
        }


        public Builder setOperatingUserId(final String operatingUserId)
        {
            this.request.operatingUserId = operatingUserId;
            return this;
        }


        public Builder setToken(final String token)
        {
            this.request.token = token;
            return this;
        }


        public Builder setCardHolderId(final String cardHolderId)
        {
            this.request.cardHolderId = cardHolderId;
            return this;
        }


        public Builder setDescription(final String description)
        {
            this.request.description = description;
            return this;
        }


        /**
         * Stores the value unchecked, so zero or negative amounts pass straight through to whoever
         * reads getAmount.
         */
        public Builder setAmount(long value)
        {
            this.request.amount = value;
            return this;
        }


        public Builder setPaymentMethod(final PaymentMethod paymentMethod)
        {
            this.request.paymentMethod = paymentMethod;
            return this;
        }
    }

    //endregion
}
