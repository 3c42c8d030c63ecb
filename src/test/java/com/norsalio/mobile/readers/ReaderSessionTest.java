/*
 * Drives a card sale from start to finish. Each test first puts a card on the simulated reader,
 * then connects a TransactionManager set up for a Bluetooth reader. It then starts an AUTH credit
 * request and checks both the response and the merchant's ledger row on the server. One Recorder
 * receives every connect and transaction callback, and connect waits for a TerminalInfo event and
 * then clears what it recorded. The card must be presented before connect, and connect must run
 * before sale, because connect sets the manager and the merchant that row() searches.
 */
package com.norsalio.mobile.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norsalio.mobile.AppTest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;
import com.norsalio.sdk.transaction.enums.TenderType;
import com.norsalio.sdk.transaction.models.PaymentGatewayConfiguration;
import com.norvivan.payments.library.domain.TerminalConfiguration;
import com.norvivan.payments.library.domain.TerminalInfo;
import com.norvivan.payments.library.domain.TransactionConfiguration;
import com.norvivan.payments.library.domain.TransactionRequest;
import com.norvivan.payments.library.domain.TransactionResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.transaction.TransactionManager;
import merchant.server.MerchantState;
import simulator.SimulatedReader;
import simulator.TestCard;
import types.ConnectionType;
import types.TerminalType;
import types.TransactionResult;
import types.TransactionStatus2;
import types.TransactionType;

/**
 * Card sessions through TransactionManager, the reader controllers, the project's device managers,
 * builder and parser, the simulated reader and the stand-in merchant server: the magnetic-stripe
 * reply of the Bluetooth reader, and the chip's final answer after the host approved.
 */
@Config(application = Application.class)
public class ReaderSessionTest extends AppTest {
    /**
     * One listener serves both connect and startTransaction, so its events list holds the whole
     * session; the tests clear it or remove entries from it to keep each assertion to one step.
     */
    private final Recorder recorder = new Recorder();
    private TransactionManager manager;
    private MerchantState.User merchant;

    private void connect(TerminalType type, ConnectionType connection) throws Exception {
        // The seeded merchant user supplies the gateway settings for the manager, and its ledger
        // is where row() looks for the host's record.
        merchant = server.getState().user("merchant");
        PaymentGatewayConfiguration gateway = gatewayFor(merchant);
        TerminalConfiguration terminal = new TerminalConfiguration();
        terminal.setTerminalType(type);
        terminal.setConnectionType(connection);
        terminal.setHost("00:11:22:AA:BB:CC");
        manager = TransactionManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication(), terminal, new TransactionConfiguration(), gateway);
        manager.connect(recorder);
        // A TerminalInfo callback counts as proof that the reader connected; the failure message
        // prints everything recorded so far.
        assertTrue("connected: " + recorder.events, recorder.await(TerminalInfo.class) != null);
        // Clearing here keeps connection events out of the sale's checks, such as the
        // WAITING_FOR_CARD one.
        recorder.events.clear();
    }

    @Test
    public void swipedSaleOnMobyIsApprovedAndRecorded() throws Exception {
        SimulatedReader.get().present(TestCard.swipe());
        connect(TerminalType.INGENICO_MOBY_3000_NORSALIO, ConnectionType.BLUETOOTH);
        TransactionResponse response = sale(2000L);
        assertEquals(TransactionResult.APPROVED, response.getTransactionResult());
        // The response keeps the first six and last four digits and masks the middle, while the
        // ledger row below masks all but the last four.
        assertEquals("411111******1111", response.getReceipt().getMaskedPan());
        assertTrue(recorder.events.contains(TransactionStatus2.WAITING_FOR_CARD));
        TransactionData row = row(response);
        // An approved sale leaves the server's ledger row pending, not completed.
        assertEquals(TransactionStatus.NORSALIO_STATUS_PENDING, row.getStatus());
        assertEquals("************1111", row.getAccountNumber());
    }

    @Test
    public void chipThatDeclinesAfterHostApprovalIsReversed() throws Exception {
        SimulatedReader.get().present(TestCard.chipDecliningAfterHost());
        connect(TerminalType.INGENICO_MOBY_3000_NORSALIO, ConnectionType.BLUETOOTH);
        TransactionResponse response = sale(2000L);
        // The host approves but the chip then refuses, so the result is POST_AUTH_REVERSAL and the
        // ledger row ends as a void/refund.
        assertEquals(TransactionResult.POST_AUTH_REVERSAL, response.getTransactionResult());
        assertEquals(TransactionStatus.NORSALIO_STATUS_VOID_REFUND, row(response).getStatus());
    }

    private void start(long total) {
        TransactionRequest request = new TransactionRequest();
        request.setTransactionType(TransactionType.AUTH);
        request.setTenderType(TenderType.CreditCard);
        request.setTotal(total);
        manager.startTransaction(request, recorder);
    }

    private TransactionResponse sale(long total) throws InterruptedException {
        start(total);
        TransactionResponse response = recorder.await(TransactionResponse.class);
        assertNotNull("result: " + recorder.events, response);
        // Removing the response leaves only status events in the list for the checks that follow.
        recorder.events.remove(response);
        return response;
    }

    private TransactionData row(TransactionResponse response) {
        for (TransactionData row : merchant.ledger) {
            // Rows are matched by comparing their number as text with the host transaction id; for
            // example, number 2001 matches the id "2001".
            if (String.valueOf(row.getNumber()).equals(response.getHostTransactionId())) {
                return row;
            }
        }
        throw new AssertionError("no ledger row for " + response.getHostTransactionId());
    }
}
