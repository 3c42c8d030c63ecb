/*
 * Exercises the store-and-forward layer directly through TransactionManager and NorsaLioProcessor
 * against the seeded merchant, with no screens. Before each test initManager sets up the manager
 * with a gateway for that merchant and a cache whose retention is RETENTION. Tests then store
 * rows, list them with retrieveSafTransactions and forward them by local id. Manager calls report
 * through a Recorder. The helpers take its first event and cast it to a list, a response or an
 * error string.
 */
package com.norsalio.mobile.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.norsalio.mobile.AppTest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.StoredCardData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;
import com.norsalio.sdk.transaction.enums.CardDataSource;
import com.norsalio.sdk.transaction.models.PaymentGatewayConfiguration;
import com.norvivan.payments.library.domain.CardData;
import com.norvivan.payments.library.domain.TerminalInfo;
import com.norvivan.payments.library.domain.TransactionConfiguration;
import com.norvivan.payments.library.domain.TransactionRequest;
import com.norvivan.payments.library.domain.TransactionResponse;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.entities.SafTransaction;
import app.norsalio.NorsaLioProcessor;
import app.transaction.TransactionManager;
import gatewaytypes.GatewayAction;
import gatewaytypes.GatewayType;
import merchant.server.MerchantState;
import options.CacheSettings;
import options.GatewayOptions;
import tsys.transaction.TransactionRequest2;
import types.TerminalType;
import types.TransactionResult;
import types.TransactionType;

/**
 * The store-and-forward rules under the payments engine: what is stored offline, what is listed, how a stored row is
 * found again and forwarded, and what expires (a plain Application: no app start needed).
 */
@Config(application = Application.class)
public class OfflineStoreRulesTest extends AppTest {
    /** The app's retention (TransactionFactory): 10 * 60 * 1000 hours. */
    static final long RETENTION = TimeUnit.HOURS.toMillis(10 * 60 * 1000);

    /**
     * The process-wide engine instance, set up again with store-and-forward before every test.
     */
    private TransactionManager manager;
    private MerchantState.User merchant;

    @Before
    public void initManager() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // SynchronousExecutor runs the work the engine enqueues on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        merchant = server.getState().user("merchant");
        PaymentGatewayConfiguration gateway = gatewayFor(merchant);
        manager = TransactionManager.getInstance();
        // CacheSettings takes caching on, the retention and its unit; RETENTION is in
        // milliseconds, so the unit passed must stay MILLISECONDS.
        manager.initializeWithSaf(context, null, new TransactionConfiguration(), gateway, new GatewayOptions(context,
                "norsalio_rules", "password", new CacheSettings(true, RETENTION, TimeUnit.MILLISECONDS), GatewayType.NORSALIO));
    }

    @Test
    public void offlineStoredCardPaymentKeepsItsTokenAndIsForwardedByItsLocalId() throws Exception {
        StoredCardData card = merchant.storedCards.get(0);
        TransactionRequest capture = new TransactionRequest();
        capture.setTransactionType(TransactionType.CAPTURE);
        capture.setTotal(2500L);
        capture.setTip(300L);
        capture.setToken(card.getPaymentMethodId());
        capture.setCardHolderId(String.valueOf(card.getPayerId()));
        // With the network marked unavailable the engine stores the capture instead of sending it,
        // so the result is SAF and the ledger is unchanged.
        capture.setNetworkUnavailable(true);
        int rows = merchant.ledger.size();

        assertEquals(TransactionResult.SAF, run(capture).getTransactionResult());
        assertEquals("nothing reaches the host while offline", rows, merchant.ledger.size());

        List<SafTransaction> stored = list();
        assertEquals(1, stored.size());
        SafTransaction row = stored.get(0);
        // The stored row keeps the card's payment method id as its token, which is what forwarding
        // later charges.
        assertEquals(card.getPaymentMethodId(), row.getToken());
        assertEquals(2500L, row.getAmount().longValue());
        assertEquals(300L, row.getTip().longValue());

        // Forwarding by local id returns a response list, and the response carries that id back as
        // a string.
        List<TransactionResponse> responses = forward(row.getSafLocalId());
        assertEquals(TransactionResult.APPROVED, responses.get(0).getTransactionResult());
        assertEquals(String.valueOf(row.getSafLocalId()), responses.get(0).getSafLocalId());
        assertEquals(TransactionStatus.NORSALIO_STATUS_COMPLETED, merchant.ledger.get(merchant.ledger.size() - 1).getStatus());
        assertEquals(2500L, merchant.ledger.get(merchant.ledger.size() - 1).getNetAmount());
        assertTrue("a forwarded row leaves the store", list().isEmpty());
    }

    @Test
    public void swipedAuthIsStoredWithItsCardAndAmountsAndGoesBackAsSale() throws Exception {
        // store and getAllValidTransactions run through onWorker, while toGatewayRequest is called
        // on the test thread.
        final NorsaLioProcessor store = NorsaLioProcessor.getInstance();
        CardData card = new CardData();
        card.setPan("4111111111111111");
        card.setExpirationDate("1230");
        card.setCardholderName("PAT DOE");
        card.setTrack2(";4111111111111111=3012?");
        card.setCardDataSource(CardDataSource.Swipe);
        TerminalInfo terminal = new TerminalInfo();
        terminal.setTerminalType(TerminalType.BBPOS_C2X);
        final TransactionRequest2 auth = new TransactionRequest2.Builder(GatewayAction.AUTH).setAmount(1200).setTip(100L)
                .setTax(80L).setInvoiceNumber("INV-7").setCardData(card).setTerminalInfo(terminal).build();

        // store returns the new row's local id, which the listed row must carry.
        long id = onWorker(() -> store.store(store.createSafTransaction(auth)));
        SafTransaction row = onWorker(() -> store.getAllValidTransactions().get(0));
        assertEquals(id, row.getSafLocalId());
        assertEquals("INV-7", row.getInvoiceNumber());
        // Only the last four digits of the PAN remain in the masked value.
        assertEquals("************1111", row.getMaskedPan());

        TransactionRequest2 again = store.toGatewayRequest(row);
        // An auth stored offline is sent back as a SALE when forwarded.
        assertEquals("nothing captures an offline auth later", GatewayAction.SALE, again.getContext());
        assertEquals(1200, again.getAmount());
        assertEquals(Long.valueOf(100), again.getTip());
        assertEquals(Long.valueOf(80), again.getTax());
        assertEquals(CardDataSource.Swipe, again.getCardData().getCardDataSource());
        assertEquals(";4111111111111111=3012?", again.getCardData().getTrack2());
        assertEquals(TerminalType.BBPOS_C2X, again.getTerminalInfo().getTerminalType());
        // The swiped row has no token; its track data and card source are forwarded instead.
        assertNull(again.getToken());
    }

    @Test
    public void rowsOlderThanTheRetentionAreNeitherListedNorForwarded() throws Exception {
        // RETENTION is 600,000 hours, which is 2,160,000,000,000 ms; the old row is dated 1 s
        // beyond that, so it falls outside the window.
        long oldId = storeRowAt(System.currentTimeMillis() - RETENTION - 1000);
        long freshId = storeRowAt(System.currentTimeMillis());

        List<SafTransaction> listed = list();
        assertEquals(1, listed.size());
        assertEquals(freshId, listed.get(0).getSafLocalId());
        // For an expired id the manager reports the string "Saf Transactions not found" instead of
        // a response list.
        assertEquals("Saf Transactions not found", forwardError(oldId));
    }

    /** A stored row written at the given time (the store is used off the main thread, as the engine does). */
    static long storeRowAt(long time) throws Exception {
        // Only the transaction time is set; every other field keeps the new object's value.
        final SafTransaction row = new SafTransaction();
        row.setTransactionTime(new Date(time));
        return onWorker(() -> NorsaLioProcessor.getInstance().store(row));
    }

    private List<SafTransaction> list() throws InterruptedException {
        Recorder results = new Recorder();
        // The first recorded event is taken to be the listed rows.
        manager.retrieveSafTransactions(results);
        return cast(results.first());
    }

    private List<TransactionResponse> forward(long id) throws InterruptedException {
        Recorder results = new Recorder();
        manager.processSafTransactionsByPosReferenceIds(Collections.singletonList(id), results);
        Object answer = results.first();
        // On failure the message includes every recorded event, which shows an error string
        // reported instead of a list.
        assertTrue("forward: " + results.events, answer instanceof List);
        return cast(answer);
    }

    private String forwardError(long id) throws InterruptedException {
        Recorder results = new Recorder();
        manager.processSafTransactionsByPosReferenceIds(Collections.singletonList(id), results);
        // The first event is cast to String without a check; a list here would throw
        // ClassCastException.
        return (String) results.first();
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> cast(Object list) {
        // Unchecked cast: element types are not checked until the elements are used.
        return (List<T>) list;
    }

    private TransactionResponse run(TransactionRequest request) throws InterruptedException {
        Recorder results = new Recorder();
        manager.startTransaction(request, results);
        Object result = results.first();
        // Any other kind of first event fails here, and the message includes the full event
        // record.
        assertTrue("result: " + results.events, result instanceof TransactionResponse);
        return (TransactionResponse) result;
    }
}
