/*
 * Runs keyed, token and reader payments through TransactionManager and checks the answers against
 * the merchant server's state: ledger rows, balance and stored cards. Each test starts with a
 * manager initialized without a terminal; the reader test initializes it again with a chip reader
 * before connecting. Every request goes through run. run starts the request and answers the
 * proceed-to-host question from proceedToHost when a test has set it. It returns the first event
 * the recorder receives and fails if that event is not a TransactionResponse.
 */
package com.norsalio.mobile.payments.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norsalio.mobile.AppTest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;
import com.norsalio.sdk.transaction.enums.CardDataSource;
import com.norsalio.sdk.transaction.enums.TenderType;
import com.norsalio.sdk.transaction.models.PaymentGatewayConfiguration;
import com.norvivan.payments.library.domain.CardData;
import com.norvivan.payments.library.domain.CardholderInteractionRequest;
import com.norvivan.payments.library.domain.CardholderInteractionResult;
import com.norvivan.payments.library.domain.TerminalConfiguration;
import com.norvivan.payments.library.domain.TerminalInfo;
import com.norvivan.payments.library.domain.TransactionConfiguration;
import com.norvivan.payments.library.domain.TransactionRequest;
import com.norvivan.payments.library.domain.TransactionResponse;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.transaction.TransactionManager;
import merchant.server.MerchantState;
import simulator.SimulatedReader;
import simulator.TestCard;
import types.CardholderInteractionResultType;
import types.ConnectionType;
import types.TerminalType;
import types.TransactionResult;
import types.TransactionType;

/**
 * TransactionManager's rules for keyed payments, through the real NORSALIO gateway controller and the stand-in
 * merchant server (no app start needed, so a plain Application).
 */
@Config(application = Application.class)
public class TransactionManagerTest extends AppTest {
    private TransactionManager manager;
    private MerchantState.User merchant;
    private PaymentGatewayConfiguration gateway;
    /** The answer given when the reader asks to go to the host (null = no reader in the test). */
    private Boolean proceedToHost;

    @Before
    public void initManager() throws Exception {
        merchant = server.getState().user("merchant");
        gateway = gatewayFor(merchant);
        manager = TransactionManager.getInstance();
        // A null terminal configuration: keyed and token requests need no reader.
        manager.initialize(RuntimeEnvironment.getApplication(), null, new TransactionConfiguration(), gateway);
    }

    @Test
    public void keyedAuthThenCaptureSettlesTheLedgerRow() throws Exception {
        long balance = merchant.balance;
        // A keyed authorization of 1000 only reserves the amount; the ledger row it creates stays
        // pending until a capture completes it.
        TransactionResponse auth = run(keyed(TransactionType.AUTH, "4111111111111111", "1230", 1000L));
        assertEquals(TransactionResult.APPROVED, auth.getTransactionResult());
        assertEquals(auth.getHostAuthCode(), auth.getReceipt().getAuthorizationCode());
        // The receipt's transaction id is the number of the merchant's ledger row.
        TransactionData row = row(Long.parseLong(auth.getReceipt().getTransactionId()));
        assertEquals(TransactionStatus.NORSALIO_STATUS_PENDING, row.getStatus());
        // Only the last four digits of the card number reach the ledger.
        assertEquals("************1111", row.getAccountNumber());

        TransactionRequest capture = new TransactionRequest();
        capture.setTransactionType(TransactionType.CAPTURE);
        // The total includes the tip: the 1000 authorized plus the 150 tip gives 1150, which
        // becomes the row's net amount and the rise in the merchant balance.
        capture.setTotal(1150L);
        capture.setTip(150L);
        // Points the capture at the authorization's ledger row, so the capture completes that row
        // instead of creating a new one.
        capture.setGatewayTransactionId(auth.getReceipt().getTransactionId());
        TransactionResponse captured = run(capture);

        assertEquals(TransactionResult.APPROVED, captured.getTransactionResult());
        assertEquals(auth.getHostTransactionId(), captured.getHostTransactionId());
        assertEquals(TransactionStatus.NORSALIO_STATUS_COMPLETED, row.getStatus());
        assertEquals(1150L, row.getNetAmount());
        // The balance rises only on capture, by the captured 1150, not by the 1000 authorized.
        assertEquals(balance + 1150L, merchant.balance);
        // a second capture of the same authorization is refused by the host
        assertEquals(TransactionResult.DECLINED_ONLINE, run(capture).getTransactionResult());
    }

    @Test
    public void declinesCarryTheHostMessageAndLeaveNoLedgerRow() throws Exception {
        int rows = merchant.ledger.size();
        // Expiry "0120", in the same MMYY form as the approved "1230", is long past.
        TransactionResponse expired = run(keyed(TransactionType.AUTH, "4111111111111111", "0120", 1000L));
        assertEquals(TransactionResult.DECLINED_ONLINE, expired.getTransactionResult());
        assertEquals("The card has expired.", expired.getResponseMap().get(TransactionType.AUTH));

        // Differs from the approved number only in its last digit, and the host answers with the
        // invalid-number message.
        TransactionResponse badNumber = run(keyed(TransactionType.AUTH, "4111111111111112", "1230", 1000L));
        assertEquals("Invalid card number.", badNumber.getResponseMap().get(TransactionType.AUTH));

        // A total equal to the merchant's limit is refused with the remaining-limit message.
        TransactionResponse overLimit = run(keyed(TransactionType.AUTH, "5555555555554444", "1230", merchant.limit));
        assertEquals(TransactionResult.DECLINED_ONLINE, overLimit.getTransactionResult());
        assertEquals("The amount exceeds the remaining limit.", overLimit.getResponseMap().get(TransactionType.AUTH));
        // None of the three declines added a ledger row.
        assertEquals(rows, merchant.ledger.size());
    }

    @Test
    public void serverDownIsAnErrorDecline() throws Exception {
        // With the server stopped the request still ends in a TransactionResponse, a decline with
        // no host transaction id, not an exception.
        server.stop();
        TransactionResponse response = run(keyed(TransactionType.AUTH, "4111111111111111", "1230", 1000L));
        assertEquals(TransactionResult.DECLINED_ONLINE, response.getTransactionResult());
        assertEquals(null, response.getHostTransactionId());
    }

    @Test
    public void storedCardCaptureChargesTheTokenAndTokenizedAuthReturnsOne() throws Exception {
        TransactionRequest tokenCapture = new TransactionRequest();
        tokenCapture.setTransactionType(TransactionType.CAPTURE);
        tokenCapture.setTotal(2000L);
        // A token capture names the stored card's payment method and payer instead of card data or
        // an earlier authorization.
        tokenCapture.setToken(merchant.storedCards.get(0).getPaymentMethodId());
        tokenCapture.setCardHolderId(String.valueOf(merchant.storedCards.get(0).getPayerId()));
        TransactionResponse charged = run(tokenCapture);
        assertEquals(TransactionResult.APPROVED, charged.getTransactionResult());
        // Here the host transaction id, not a receipt id, finds the row, and the charge created it
        // already completed.
        assertEquals(TransactionStatus.NORSALIO_STATUS_COMPLETED, row(Long.parseLong(charged.getHostTransactionId())).getStatus());

        TransactionRequest store = keyed(TransactionType.AUTH, "378282246310005", "1230", 500L);
        // Asks the host to keep the card. The answer's token is the payment method id of the
        // newest stored card, and the cardholder id is made of digits only.
        store.setGenerateToken(true);
        TransactionResponse stored = run(store);
        assertNotNull(stored.getToken());
        assertTrue(stored.getCardHolderId().matches("\\d+"));
        assertEquals(stored.getToken(), merchant.storedCards.get(merchant.storedCards.size() - 1).getPaymentMethodId());
    }

    @Test
    public void cardholderNotProceedingCancelsWithoutHostCall() throws Exception {
        connectChipReader();
        int rows = merchant.ledger.size();
        SimulatedReader.get().present(TestCard.chip());
        // run answers the reader's proceed question with no.
        proceedToHost = false;
        assertEquals(TransactionResult.CANCELLED, run(readerAuth()).getTransactionResult());
        // The cardholder's refusal ends the payment on the device, so no ledger row is written.
        assertEquals(rows, merchant.ledger.size());
    }

    private static TransactionRequest readerAuth() {
        // No card data is set, so the card has to come from the connected reader.
        TransactionRequest request = new TransactionRequest();
        request.setTransactionType(TransactionType.AUTH);
        request.setTenderType(TenderType.CreditCard);
        request.setTotal(1000L);
        return request;
    }

    /** Sets the manager up with the stand-in chip reader and connects it (with its AID setup round trip). */
    private void connectChipReader() throws Exception {
        TerminalConfiguration terminal = new TerminalConfiguration();
        terminal.setTerminalType(TerminalType.BBPOS_C2X);
        terminal.setConnectionType(ConnectionType.BLUETOOTH);
        TransactionConfiguration transaction = new TransactionConfiguration();
        transaction.setChipEnabled(true);
        // Has the reader flow ask the cardholder to confirm before going to the host, the question
        // that run answers from proceedToHost.
        transaction.setUserConfirmationForHostProcessingEnabled(true);
        manager.initialize(RuntimeEnvironment.getApplication(), terminal, transaction, gateway);
        Recorder connected = new Recorder();
        manager.connect(connected);
        // Connecting must report TerminalInfo as its first event; if it does not, the message
        // lists every event received.
        assertTrue("connect: " + connected.events, connected.first() instanceof TerminalInfo);
    }

    private static TransactionRequest keyed(TransactionType type, String pan, String expiry, long total) {
        CardData card = new CardData();
        card.setPan(pan);
        card.setExpirationDate(expiry);
        card.setCardholderName("PAT DOE");
        card.setCardDataSource(CardDataSource.ManualKeyed);
        TransactionRequest request = new TransactionRequest();
        request.setTransactionType(type);
        request.setTenderType(TenderType.CreditCard);
        request.setKeyedCardData(card);
        request.setTotal(total);
        return request;
    }

    /**
     * Searches the server's ledger one row at a time by row number; a missing row fails the test
     * with the number it looked for.
     */
    private TransactionData row(long number) {
        for (TransactionData row : merchant.ledger) {
            if (row.getNumber() == number) {
                return row;
            }
        }
        throw new AssertionError("no ledger row " + number);
    }

    /** Starts the request and runs the main looper until the manager delivers its result. */
    private TransactionResponse run(TransactionRequest request) throws InterruptedException {
        Recorder results = new Recorder() {
            @Override
            public void onCardholderInteractionRequested(CardholderInteractionRequest interaction) {
                // Only the proceed-to-host question is answered here, and only when the test has
                // set proceedToHost; every other request, and that one while it is null, gets the
                // plain Recorder handling.
                if (interaction.getCardholderInteractionType() == CardholderInteractionResultType.REQUEST_PROCEED_HOST_PROCESSING
                        && proceedToHost != null) {
                    CardholderInteractionResult answer = new CardholderInteractionResult(interaction.getCardholderInteractionType());
                    answer.setContinueHostProcessingConfirmed(proceedToHost);
                    answer.setNetworkUnavailable(false);
                    manager.sendCardholderInteractionResult(answer);
                } else {
                    super.onCardholderInteractionRequested(interaction);
                }
            }
        };
        manager.startTransaction(request, results);
        Object result = results.first();
        // Any other first event, such as an error, fails with the list of events received.
        assertTrue("result: " + results.events, result instanceof TransactionResponse);
        return (TransactionResponse) result;
    }
}
