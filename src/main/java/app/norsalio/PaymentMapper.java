package app.norsalio;

import android.text.TextUtils;

import com.norvivan.payments.library.domain.Address;
import com.norvivan.payments.library.domain.CardData;
import com.norvivan.payments.library.domain.TerminalInfo;

import java.math.BigDecimal;
import java.util.Date;

import payment.codes.TerminalCode;

import app.cards.CardTypes;

import tsys.transaction.TransactionRequest2;

import app.entities.SafTransaction;

import app.enums.CardDataSource2;
import app.enums.Gateway;
import app.enums.TerminalType;

import app.types.TransactionType;

class PaymentMapper {
    public static SafTransaction toTransactionRecord(TransactionRequest2 request) {
        SafTransaction record = new SafTransaction();
        record.setTransactionId(request.getTransactionId() == null ? BigDecimal.valueOf(0) : BigDecimal.valueOf(request.getTransactionId()));
        record.setBatchId(request.getBatchId() == null ? BigDecimal.valueOf(0) : BigDecimal.valueOf(request.getBatchId()));
        record.setAmount(BigDecimal.valueOf(request.getAmount()));
        record.setInvoiceNumber(request.getInvoiceNumber());
        record.setDate(new Date(System.currentTimeMillis()));
        record.setTransactionCode(toTransactionCode(request.getContext()));
        record.setStatus(2);
        if (request.getAddress()!=null) {
            record.setPostalCode(request.getAddress().getPostalCode());
        }

        if (request.getCardData()!=null) {
            record.setExpirationDate(request.getCardData().getExpirationDate());
            record.setCardholderName(request.getCardData().getCardholderName());
            record.setCardNumber(request.getCardData().getPan());
            record.setCardType(CardTypes.getCardType(request.getCardData().getPan()));
            record.setCvv2(request.getCardData().getCvv2());
            record.setTrack1(request.getCardData().getTrack1());
            record.setTrack2(request.getCardData().getTrack2());
            record.setTrack3(request.getCardData().getTrack3());
            record.setKsn(request.getCardData().getKsn());
            record.setTerminalType(TerminalCode.ofTerminalType(request.getTerminalInfo().getTerminalType()).code);
        } else {
            record.setDescription(request.getDescription());
            record.setNote(request.getNote());
        }

        record.setPartial(request.isPartial());
        record.setReceipt(request.getReceipt());
        return record;
    }

    public static TransactionRequest2 toRequest(SafTransaction transaction) {
        TerminalInfo terminal = new TerminalInfo();
        terminal.setTerminalType(toTerminalType(transaction.getTerminalType()));

        TransactionRequest2.Builder builder = new TransactionRequest2.Builder(toTransactionType(transaction.getTransactionType()))
        .setGateway(Gateway.CREDIT)
        .setAmount(transaction.getAmount() == null ? 0 : transaction.getAmount().longValue())
        .setTransactionId(transaction.getTransactionId() == null ? 0 : transaction.getTransactionId().longValue())
        .setInvoiceNumber(transaction.getInvoiceNumber())
        .setBatchId(transaction.getBatchId() == null ? 0 : transaction.getBatchId().longValue())
        .setPartial(transaction.isPartial())
        .setAddress(toAddress(transaction))
        .setTerminalInfo(terminal);

        if (transaction.getDescription() != null && transaction.getNote() != null){
            builder.setDescription(transaction.getDescription())
            .setNote(transaction.getNote());
        } else {
            builder.setCardData(toCardData(transaction));
        }

        if (!TextUtils.isEmpty(transaction.getReceipt())) {
            builder.setReceipt(transaction.getReceipt());
        }
        return builder.build();
    }

    private static Address toAddress(SafTransaction transaction) {
        Address address = new Address();
        address.setPostalCode(transaction.getPostalCode());
        return address;
    }

    private static CardData toCardData(SafTransaction transaction) {
        CardData data = new CardData();
        data.setExpirationDate(transaction.getExpirationDate());
        data.setCardholderName(transaction.getCardholderName());
        data.setPan(transaction.getPan());
        data.setCvv2(transaction.getCvv2());
        data.setTrack1(transaction.getTrack1());
        data.setTrack2(transaction.getTrack2());
        data.setTrack3(transaction.getTrack3());
        data.setKsn(transaction.getKsn());
        data.setCardDataSource(CardDataSource2.MSR);
        return data;
    }

    private static TransactionType toTransactionType(int type) {
        switch (type) {
            case 1:
                return TransactionType.SALE;
            case 4:
                return TransactionType.CAPTURE;
            case 7:
                return TransactionType.TOKENIZE_CARD;
        }

        return null;
    }

    private static int toTransactionCode(TransactionType type) {
        if (type == null) {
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

        return -1;
    }

    private static TerminalType toTerminalType(int type) {
        TerminalCode terminalCode = TerminalCode.ofCode(type);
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
