/*
 * Converts between gateway requests and stored transaction records in both directions:
 * toTransactionRecord flattens a request into a SafTransaction row, and toRequest rebuilds a
 * request from that row. Actions and terminal types are stored as integer codes and mapped back
 * through the private helpers. Money goes through BigDecimal and back to long. A record with a
 * token is rebuilt as a token payment, otherwise as card data, so both paths need updating when
 * card fields are added.
 */
package app.norsalio;

import android.text.TextUtils;

import com.norvivan.payments.library.domain.Address;
import com.norvivan.payments.library.domain.CardData;
import com.norvivan.payments.library.domain.TerminalInfo;

import java.math.BigDecimal;
import java.util.Date;

import payment.codes.TerminalCode;

import com.norsalio.sdk.transaction.enums.CardDataSource;
import com.norsalio.sdk.transaction.enums.TenderType;
import com.norsalio.sdk.utils.CardHelper;
import com.norvivan.payments.library.domain.Customer;

import tsys.transaction.TransactionRequest2;

import app.entities.SafTransaction;

import gatewaytypes.GatewayAction;

import types.TerminalType;

class PaymentMapper {
    public static SafTransaction toTransactionRecord(TransactionRequest2 request) {
        SafTransaction record = new SafTransaction();
        record.setGatewayTransactionId(toGatewayTransactionId(request.getGatewayTransactionId()));
        record.setAmount(BigDecimal.valueOf(request.getAmount()));
        // Tip and tax stay null when the request has none, and toRequest maps null back to null.
        record.setTip(request.getTip() == null ? null : BigDecimal.valueOf(request.getTip()));
        record.setSalesTax(request.getTax() == null ? null : BigDecimal.valueOf(request.getTax()));
        record.setInvoiceNumber(request.getInvoiceNumber());
        // The stored time is when the record is made, not a time taken from the request.
        record.setTransactionTime(new Date(System.currentTimeMillis()));
        record.setTransactionType(toTransactionCode(request.getContext()));
        record.setStatus(2);
        if (request.getAddress()!=null) {
            record.setZipCode(request.getAddress().getPostalCode());
        }
        if (request.getCustomer() != null) {
            record.setCardHolderEmail(request.getCustomer().getEmail());
        }
        // a stored-card payment carries its token instead of card data
        record.setToken(request.getToken());
        record.setCardholderId(request.getCardHolderId());
        record.setStoreCard(request.isGenerateToken());

        if (request.getCardData()!=null) {
            record.setExpirationDate(request.getCardData().getExpirationDate());
            record.setCardHolderName(request.getCardData().getCardholderName());
            record.setCardNumber(request.getCardData().getPan());
            record.setCardType(CardHelper.getCreditCardType(request.getCardData().getPan()));
            record.setCvvCode(request.getCardData().getCvv2());
            record.setTrack1(request.getCardData().getTrack1());
            record.setTrack2(request.getCardData().getTrack2());
            record.setTrack3(request.getCardData().getTrack3());
            record.setKsn(request.getCardData().getKsn());
            // Terminal type is recorded only alongside card data, and it reads
            // request.getTerminalInfo(), so a request carrying card data also needs terminal info.
            record.setTerminalType(TerminalCode.ofTerminalType(request.getTerminalInfo().getTerminalType()).code);
        }

        record.setSignatureFileName(request.getReceipt());
        return record;
    }

    public static TransactionRequest2 toRequest(SafTransaction transaction) {
        TerminalInfo terminal = new TerminalInfo();
        // toTerminalType yields null for codes it does not list, and that null is set on the
        // terminal as is.
        terminal.setTerminalType(toTerminalType(transaction.getTerminalType()));

        // The stored amount is sent as 0 when null; the tender is always CreditCard.
        TransactionRequest2.Builder builder = new TransactionRequest2.Builder(toTransactionType(transaction.getTransactionType()))
        .setGateway(TenderType.CreditCard)
        .setAmount(transaction.getAmount() == null ? 0 : transaction.getAmount().longValue())
        .setTip(transaction.getTip() == null ? null : transaction.getTip().longValue())
        .setTax(transaction.getSalesTax() == null ? null : transaction.getSalesTax().longValue())
        .setGatewayTransactionId(transaction.getGatewayTransactionId() == 0 ? null : String.valueOf(transaction.getGatewayTransactionId()))
        .setInvoiceNumber(transaction.getInvoiceNumber())
        .setGenerateToken(transaction.isStoreCard())
        .setAddress(toAddress(transaction))
        .setTerminalInfo(terminal);

        if (transaction.getCardHolderEmail() != null) {
            Customer customer = new Customer();
            customer.setEmail(transaction.getCardHolderEmail());
            builder.setCustomer(customer);
        }

        // A non-empty token wins, and card data is then left out even if the record holds card
        // fields; a null or empty token sends the stored card data instead.
        if (!TextUtils.isEmpty(transaction.getToken())) {
            builder.setToken(transaction.getToken())
            .setCardHolderId(transaction.getCardholderId());
        } else {
            builder.setCardData(toCardData(transaction));
        }

        if (!TextUtils.isEmpty(transaction.getSignatureFileName())) {
            builder.setReceipt(transaction.getSignatureFileName());
        }
        return builder.build();
    }

    private static Address toAddress(SafTransaction transaction) {
        Address address = new Address();
        address.setPostalCode(transaction.getZipCode());
        return address;
    }

    private static CardData toCardData(SafTransaction transaction) {
        CardData data = new CardData();
        data.setExpirationDate(transaction.getExpirationDate());
        data.setCardholderName(transaction.getCardHolderName());
        data.setPan(transaction.getCardNumber());
        data.setCvv2(transaction.getCvvCode());
        data.setTrack1(transaction.getTrack1());
        data.setTrack2(transaction.getTrack2());
        data.setTrack3(transaction.getTrack3());
        data.setKsn(transaction.getKsn());
        // Every rebuilt card is marked as swiped, however it was first captured.
        data.setCardDataSource(CardDataSource.Swipe);
        return data;
    }

    /** Offline auths are stored as code 1 and forwarded as sales: nothing captures them later. */
    private static GatewayAction toTransactionType(int type) {
        // Round trip with toTransactionCode: CAPTURE is stored as 4 and comes back as CAPTURE, and
        // TOKENIZE_CARD as 7 and back. -1 or any other code gives a null action.
        switch (type) {
            case 1:
                return GatewayAction.SALE;
            case 4:
                return GatewayAction.CAPTURE;
            case 7:
                return GatewayAction.TOKENIZE_CARD;
        }

        return null;
    }

    /** The column is numeric; an id that is not a number is not kept. */
    private static int toGatewayTransactionId(String id) {
        try {
            // For example, "1234" gives 1234, while null, "A12" or a number above
            // Integer.MAX_VALUE all give 0.
            return id == null ? 0 : Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int toTransactionCode(GatewayAction type) {
        if (type == null) {
            // A missing action is stored as -1, which toTransactionType turns into null.
            return -1;
        }

        switch (type) {
            case SALE:
            case AUTH:
                return 1;
            case CAPTURE:
                return 4;
            case TOKENIZE_CARD:
                return 7;
        }

        // Actions other than the four handled cases are also stored as -1.
        return -1;
    }

    private static TerminalType toTerminalType(int type) {
        TerminalCode terminalCode = TerminalCode.ofCode(type);
        // Stays null for terminal codes with no case below.
        TerminalType terminalType = null;
        switch (terminalCode) {
            case MobyBdk:
                terminalType = TerminalType.INGENICO_MOBY_8500;
                break;
            case Moby3000:
                terminalType = TerminalType.INGENICO_MOBY_3000;
                break;
            case Moby3000_NorsaLio:
                terminalType = TerminalType.INGENICO_MOBY_3000_NORSALIO;
                break;
            case Bbpos:
                terminalType = TerminalType.BBPOS_C2X;
                break;
            case RoamData:
                terminalType = TerminalType.ROAM_G5X_TSYS_DECRYPTION;
                break;
            case SyviViaADynamo:
                terminalType = TerminalType.SYVIVIA_ADYNAMO;
                break;
        }

        return terminalType;
    }
}
