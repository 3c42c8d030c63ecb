/*
 * Checks DatabaseManager's local history cache through its asynchronous API. Each test opens a
 * cache with saving allowed, writes rows with saveTransaction or savePaymentMethod, runs a merge
 * or a purge, and reads the result back. Every call reports through a listener: DatabaseOperation
 * and DatabaseResults keep the outcome in AtomicReferences, and await idles the main looper until
 * one is set. Each helper waits for its task before returning, so a write has finished before any
 * later merge, purge or load starts.
 */
package com.norsalio.mobile.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.norsalio.sdk.database.SQLiteHelper;
import com.norsalio.sdk.domain.CreditCard;
import com.norsalio.sdk.domain.TransactionEvent;
import com.norsalio.sdk.hardware.enums.EncryptionType;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.BaseCreditCard;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.EncryptingDeviceType;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;
import com.norsalio.sdk.transaction.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The rules of the local history cache (a plain Application: the cache needs no app start): server rows merged
 * into cached ones, expired rows purged, and a cache that can't be read reported as an error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordsDatabaseTest {
    /**
     * Milliseconds in one day, used to date rows relative to the current time.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void openCache() {
        // This runs before each test, so every test starts from an init for the user "merchant"
        // with saving allowed.
        DatabaseManager.Configuration configuration = new DatabaseManager.Configuration();
        configuration.setSaveAllowed(true);
        DatabaseManager.init(RuntimeEnvironment.getApplication(), "merchant", configuration);
    }

    @Test
    public void serverRowsMergeIntoCachedRows() throws Exception {
        long now = System.currentTimeMillis();
        // Cached row 2001 carries a signature path, a column the server record doesn't have, so
        // the test can check that the column survives the merge.
        TransactionEvent kept = TransactionEvent.createTransactionEvent(3, 2000, 0, 0, 3, "INV-1", "PAT DOE", "4111111111111111", now - 3 * DAY);
        kept.setTransactionId("2001");
        kept.setSignatureLocation("/signatures/2001.jpeg");
        save(kept);
        // Row 2002 is cached without an e-mail; the server will report it as declined and with an
        // e-mail.
        TransactionEvent declined = TransactionEvent.createTransactionEvent(3, 900, 0, 0, 3, "INV-2", "SAM ROE", "5555555555554444", now - 2 * DAY);
        declined.setTransactionId("2002");
        save(declined);

        // The first merge updates cached rows 2001 and 2002 and adds 2003, which exists only on
        // the server, giving three rows.
        merge(record(2001, "+CC Sale", 2000, "kept@example.com", now - 3 * DAY),
                record(2002, "Sale Declined", 900, "new@example.com", now - 2 * DAY),
                record(2003, "+CC Sale", 700, "", now - DAY));
        // The second merge sends 2001 again with 1500 and an empty e-mail, so the refreshed row
        // must show the later amount.
        merge(record(2001, "+CC Sale", 1500, "", now - 3 * DAY));

        List<TransactionEvent> events = loadHistory();
        // Three ids give three rows, so a merge updates rows in place rather than adding
        // duplicates.
        assertEquals(3, events.size());
        // The history comes newest first: 2003 is one day old, 2002 two days and 2001 three days,
        // which puts them at indexes 0, 1 and 2.
        assertEquals("2003", events.get(0).getTransactionId());
        TransactionEvent refreshed = events.get(2);
        assertEquals(1500, refreshed.getAmount());
        // an empty e-mail from the server keeps the cached one, and local-only columns stay
        assertEquals("kept@example.com", refreshed.getEmail());
        assertEquals("/signatures/2001.jpeg", refreshed.getSignatureLocation());
        // a declined row with an e-mail: the type comes from the cached row, the e-mail from the server
        TransactionEvent nowDeclined = events.get(1);
        assertEquals(1, nowDeclined.getStatus());
        assertEquals(3, nowDeclined.getTransactionType());
        assertEquals("new@example.com", nowDeclined.getEmail());
    }

    private static void merge(TransactionData... records) throws InterruptedException {
        DatabaseOperation merged = new DatabaseOperation();
        DatabaseManager.getInstance().mergeRemoteTransactionsIntoLocal(records, merged);
        // The merge must report "complete" before the test goes on, so each merge ends before the
        // next one starts.
        assertEquals("complete", await(merged.result));
    }

    @Test
    public void expiredRowsArePurged() throws Exception {
        long now = System.currentTimeMillis();
        // These two rows sit on either side of the purge age: the 46-day-old row is removed and
        // the 44-day-old one stays, so the cutoff lies between those ages.
        TransactionEvent old = TransactionEvent.createTransactionEvent(3, 100, 0, 0, 3, "", "OLD", "4111111111111111", now - 46 * DAY);
        old.setTransactionId("3001");
        save(old);
        TransactionEvent recent = TransactionEvent.createTransactionEvent(3, 200, 0, 0, 3, "", "NEW", "4111111111111111", now - 44 * DAY);
        recent.setTransactionId("3002");
        save(recent);
        CreditCard oldCard = CreditCard.createCreditCardInfoSwipe("", "", "OLD CARD", "4111111111111111", "1229", "",
                EncryptionType.values()[0], "", EncryptingDeviceType.values()[0]);
        // Only the old card gets a capture time 15 days back; the new card keeps its default, and
        // only the new card is left after the purge.
        oldCard.setCaptureTime(now - 15 * DAY);
        CreditCard newCard = CreditCard.createCreditCardInfoSwipe("", "", "NEW CARD", "5555555555554444", "1229", "",
                EncryptionType.values()[0], "", EncryptingDeviceType.values()[0]);
        DatabaseOperation saved = new DatabaseOperation();
        DatabaseManager.getInstance().savePaymentMethod(oldCard, saved);
        // Each save is awaited before the next call, so the purge sees both cards.
        await(saved.result);
        saved = new DatabaseOperation();
        DatabaseManager.getInstance().savePaymentMethod(newCard, saved);
        await(saved.result);

        DatabaseOperation purged = new DatabaseOperation();
        DatabaseManager.getInstance().purgeExpiredTransactions(purged);
        // Both purges must report complete before the history and the cards are read.
        assertEquals("complete", await(purged.result));
        purged = new DatabaseOperation();
        DatabaseManager.getInstance().purgeExpiredStoredPaymentMethods(purged);
        assertEquals("complete", await(purged.result));

        List<TransactionEvent> events = loadHistory();
        assertEquals(1, events.size());
        assertEquals("NEW", events.get(0).getName());
        DatabaseResults<BaseCreditCard> cards = new DatabaseResults<>();
        DatabaseManager.getInstance().loadSalesRepCards(cards);
        // loadSalesRepCards answers through onResults, so the list reference is the one awaited.
        List<BaseCreditCard> left = await(cards.results);
        assertEquals(1, left.size());
        assertEquals("NEW CARD", left.get(0).getCardHolderName());
    }

    @Test
    public void unreadableCacheReportsAnError() throws Exception {
        save(TransactionEvent.createTransactionEvent(3, 100, 0, 0, 3, "", "ANY", "4111111111111111", System.currentTimeMillis()));
        // A separate helper opens the same database and drops the TransactionEvents table, so the
        // cache still exists but its table is gone.
        SQLiteHelper helper = new SQLiteHelper(RuntimeEnvironment.getApplication());
        helper.getWritableDatabase("").execSQL("DROP TABLE TransactionEvents");
        helper.close();

        DatabaseResults<TransactionEvent> history = new DatabaseResults<>();
        DatabaseManager.getInstance().loadTransactionHistoryFromCache(50, history);
        // await returns true only once onError has run; a list delivered instead would leave it
        // waiting until its rounds run out and the test fails.
        assertTrue(await(history.error));
    }

    /**
     * Every record built here is COMPLETED with the same name and masked account, so records
     * differ only in number, type, amount, e-mail and time.
     */
    private static TransactionData record(long number, String type, long amount, String email, long time) {
        TransactionData data = new TransactionData();
        data.setNumber(number);
        data.setType(type);
        data.setStatus(TransactionStatus.NORSALIO_STATUS_COMPLETED);
        data.setNetAmount(amount);
        data.setEmail(email);
        data.setName("SERVER NAME");
        data.setAccountNumber("************1111");
        data.setDate(new Date(time));
        return data;
    }

    private static void save(TransactionEvent event) throws InterruptedException {
        DatabaseOperation saved = new DatabaseOperation();
        DatabaseManager.getInstance().saveTransaction(event, saved);
        await(saved.result);
    }

    private static List<TransactionEvent> loadHistory() throws InterruptedException {
        DatabaseResults<TransactionEvent> history = new DatabaseResults<>();
        DatabaseManager.getInstance().loadTransactionHistoryFromCache(50, history);
        return await(history.results);
    }

    /** Runs the main looper until the database task has called back. */
    private static <T> T await(AtomicReference<T> reference) throws InterruptedException {
        // Each round idles the main looper and then sleeps 10 ms; 200 rounds allow about two
        // seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (reference.get() != null) {
                return reference.get();
            }
            Thread.sleep(10);
        }
        fail("the database task did not call back");
        // fail throws, so this return only completes the method.
        return null;
    }

    /** Keeps how a database task ended: "complete" or "error". */
    static final class DatabaseOperation implements DatabaseManager.DatabaseOperationListener {
        /**
         * The value stays null until a callback runs, which is what await polls for.
         */
        final AtomicReference<String> result = new AtomicReference<>();

        @Override
        public void onComplete() {
            result.set("complete");
        }

        @Override
        public void onComplete(Long... extra) {
            result.set("complete");
        }

        @Override
        public void onError() {
            result.set("error");
        }
    }

    /**
     * Keeps a list result or an error; onResult for a single item does nothing, so only loads that
     * answer through onResults can be awaited on results.
     */
    private static final class DatabaseResults<T> implements DatabaseManager.DatabaseResultsListener<T> {
        final AtomicReference<List<T>> results = new AtomicReference<>();
        /**
         * A Boolean rather than a boolean, so that null means no error has been reported yet.
         */
        final AtomicReference<Boolean> error = new AtomicReference<>();

        @Override
        public void onResult(T result) {
        }

        @Override
        public void onResults(List<T> list) {
            results.set(list);
        }

        @Override
        public void onError() {
            error.set(true);
        }
    }
}
