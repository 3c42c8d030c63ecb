/*
 * Drives the offline payment path end to end through the app's screens and background jobs. It
 * watches the seeded merchant's server ledger to tell when a payment has been forwarded.
 * payStoredCardWithoutNetwork takes a stored-card payment while the connectivity shadow reports no
 * network, waits for NorsaLioProcessor to hold a row, then restores the network. Each test
 * forwards that row one way: the details screen's Process now, the periodic WorkManager job, or
 * PendingProcessService. signIn sets the merchant field, and the current transaction is cleared
 * before every test so no sale carries over.
 */
package com.norsalio.mobile.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.norsalio.mobile.SignedInTest;
import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.services.os.PendingProcessService;
import com.norsalio.mobile.ui.PaymentActivity;
import com.norsalio.mobile.ui.SettingsActivity;
import com.norsalio.mobile.ui.StartTransactionActivity;
import com.norsalio.mobile.ui.StoredActivity;
import com.norsalio.mobile.ui.TransactionHistoryActivity;
import com.norsalio.mobile.ui.history.TransactionDetailsActivity;
import com.norsalio.sdk.domain.UserSettingsData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.UUID;
import java.util.concurrent.Executors;

import app.norsalio.NorsaLioProcessor;
import app.payment.util.CurrentTransactionHolder;
import app.payment.util.PaymentUtils;
import merchant.server.MerchantState;
import processing.ProcessMode;

/**
 * The offline jobs as the app runs them, signed in as a seeded merchant: a stored-card payment taken without network
 * is stored and shows as pending in the history; "Process now" on its details forwards it to the server.
 */
public class OfflineJobsTest extends SignedInTest {
    /**
     * The seeded merchant's server-side state, set by signIn; its ledger gains one row when a
     * payment reaches the server.
     */
    private MerchantState.User merchant;

    @Before
    public void newSale() {
        // the sale in progress is process-wide, as in the app
        CurrentTransactionHolder.clear();
    }

    @Test
    public void offlinePaymentShowsPendingAndProcessNowForwardsIt() throws Exception {
        signIn();
        // The ledger size is taken before paying, so later checks can demand exactly one forwarded
        // row.
        int rows = merchant.ledger.size();
        payStoredCardWithoutNetwork("2345");
        assertEquals("nothing reaches the server while offline", rows, merchant.ledger.size());

        TransactionHistoryActivity history = show(TransactionHistoryActivity.class, new Intent());
        // rowShowing looks only at the RecyclerView's current child views, so the list is settled
        // before searching it.
        settle();
        // The digits "2345" typed as the amount appear as "$23.45", and the pending status appears
        // in the row's card text.
        View row = rowShowing(history, "$23.45");
        assertEquals(history.getString(R.string.status_pending),
                ((TextView) row.findViewById(R.id.transaction_history_card_text)).getText().toString());

        row.performClick();
        // The row opens its details for a result, so the intent comes from the for-result queue
        // rather than getNextStartedActivity.
        Intent details = shadowOf(history).getNextStartedActivityForResult().intent;
        TransactionDetailsActivity screen = show(TransactionDetailsActivity.class, details);
        assertEquals(screen.getString(R.string.transaction_details_button_process_now),
                ((TextView) screen.findViewById(R.id.transaction_detail_process_button)).getText().toString());
        screen.findViewById(R.id.transaction_detail_process_button).performClick();
        settle();

        // The last ledger row is the newest, the payment just forwarded.
        TransactionData forwarded = merchant.ledger.get(merchant.ledger.size() - 1);
        assertEquals(rows + 1, merchant.ledger.size());
        assertEquals(2345L, forwarded.getNetAmount());
        assertEquals(TransactionStatus.NORSALIO_STATUS_COMPLETED, forwarded.getStatus());
        assertEquals(3, shadowOf(screen).getResultCode());
    }

    @Test
    public void periodicWorkForwardsAStoredPaymentWithoutTheScreens() throws Exception {
        // A single-thread executor runs the worker off the test thread, so the test has to poll
        // with until and the loop below.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        signIn();
        // the background run has no session: it signs in with the device's PIN token and PIN
        PaymentUtils.setPinKey(merchant.pin);
        int rows = merchant.ledger.size();
        payStoredCardWithoutNetwork("1500");

        // auto-process on, as the settings screen sets it
        SettingsActivity settings = show(SettingsActivity.class, new Intent());
        ViewGroup settingRows = settings.findViewById(R.id.settings_background);
        // Index 2 is the auto-process row, the same position SettingsTest names AUTO_PROCESS.
        settingRows.getChildAt(2).findViewById(R.id.settings_switch).performClick();
        WorkInfo work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork("offline_transaction_processing_user_merchant").get().get(0);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication());
        // TestDriver marks the constraints and the period delay as met, so the periodic work runs
        // now instead of after its interval.
        driver.setAllConstraintsMet(work.getId());
        driver.setPeriodDelayMet(work.getId());
        // the worker publishes its store before opening it: the store is read once the payment has reached the server
        until(() -> merchant.ledger.size() > rows);
        // Polls at most 250 times with 20 ms sleeps, about 5 seconds, idling the main looper
        // between checks, until the forwarded row has left the store.
        for (int i = 0; i < 250 && !storeIsEmpty(); i++) {
            Thread.sleep(20);
            idle(0);
        }

        assertTrue("a forwarded row leaves the store", storeIsEmpty());
        assertEquals(rows + 1, merchant.ledger.size());
        assertEquals(1500L, merchant.ledger.get(rows).getNetAmount());
        assertEquals(TransactionStatus.NORSALIO_STATUS_COMPLETED, merchant.ledger.get(rows).getStatus());
        // the run ends once the forwarded payment is recorded, and the periodic work waits for its next period
        until(() -> state(work.getId()) == WorkInfo.State.ENQUEUED);
    }

    @Test
    public void offlinePaymentWithAutoProcessOnIsForwardedByTheServiceOnceTheNetworkIsBack() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        signIn();
        PaymentUtils.setPinKey(merchant.pin);
        UserSettingsData settings = PaymentUtils.getCurrentSettings();
        settings.setSettingsAutoProcessOn(true);
        PaymentUtils.saveUserSettings(settings);
        int rows = merchant.ledger.size();
        payStoredCardWithoutNetwork("1800");

        // the payment screen started the service; Android would run it, now with the network back
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service must be started in batch mode, read from its "process_mode" extra.
        assertEquals(ProcessMode.BATCH_TRANSACTIONS, start.getSerializableExtra("process_mode"));
        // A one-element array lets the anonymous receiver set a flag that the until lambda reads,
        // since captured locals must be effectively final.
        boolean[] reported = new boolean[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reported[0] = true;
            }
        }, new IntentFilter("com.norsalio.mobile.services.process_result"));
        // The service is built and started by hand with the captured intent; startCommand(0, 1)
        // passes no flags and start id 1.
        PendingProcessService service = Robolectric.buildService(PendingProcessService.class, start).create()
                .startCommand(0, 1).get();
        until(() -> merchant.ledger.size() > rows);
        // once the worker has recorded the payment, the service reports and stops itself
        until(() -> reported[0]);
        assertTrue(shadowOf(service).isStoppedBySelf());

        assertEquals(1800L, merchant.ledger.get(rows).getNetAmount());
        assertEquals(TransactionStatus.NORSALIO_STATUS_COMPLETED, merchant.ledger.get(rows).getStatus());
    }

    /**
     * Turns the checked exceptions of the future's get into an AssertionError, so the method can
     * be called inside an until condition.
     */
    private static WorkInfo.State state(UUID id) {
        try {
            return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfoById(id).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean storeIsEmpty() throws Exception {
        // The store is read through onWorker rather than directly on the test thread.
        return onWorker(() -> NorsaLioProcessor.getInstance().getAllValidTransactions()).isEmpty();
    }

    /** Signs the seeded merchant in through the PIN screen; payments take the card reader set up as reader 0. */
    private void signIn() throws Exception {
        signIn("merchant");
        merchant = server.getState().user("merchant");
        UserSettingsData settings = PaymentUtils.getCurrentSettings();
        settings.setDefaultReader(0);
        PaymentUtils.saveUserSettings(settings);
    }

    /**
     * On the payment screens: amount, a stored card, Process payment while the app sees no network, Continue, Done;
     * waits until the payment is stored, then the network is back.
     */
    private void payStoredCardWithoutNetwork(String digits) throws Exception {
        PaymentUtils.setCurrencyCountryNumber(840);
        StartTransactionActivity start = show(StartTransactionActivity.class, new Intent());
        ((EditText) start.findViewById(R.id.amount_edit_text)).setText(digits);
        start.findViewById(R.id.next_button).performClick();
        // started drains the application's started-activity queue until it finds the
        // PaymentActivity intent.
        PaymentActivity payment = show(PaymentActivity.class, started(PaymentActivity.class));
        payment.findViewById(R.id.paymentStoredButton).performClick();
        idle(100);
        ShadowActivity.IntentForResult pick = shadowOf(payment).getNextStartedActivityForResult();
        // StoredActivity is built straight from the intent PaymentActivity started for a result.
        StoredActivity stored = Robolectric.buildActivity(StoredActivity.class, pick.intent).setup().visible().get();
        settle();
        RecyclerView cards = stored.findViewById(R.id.stored_card_rv);
        // The list gets a measure and a 400 by 800 layout so it creates child views; without them
        // getChildAt(0) would be null.
        cards.measure(0, 0);
        cards.layout(0, 0, 400, 800);
        cards.getChildAt(0).performClick();
        // The stored screen's result code and intent are handed back to the payment screen, as
        // Android would deliver them.
        shadowOf(payment).receiveResult(pick.intent, shadowOf(stored).getResultCode(), shadowOf(stored).getResultIntent());
        idle(100);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back once the payment is stored.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection, which leads to the
        // no-connectivity Continue button clicked below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        payment.findViewById(R.id.btn_process_payment).performClick();
        idle(100);
        payment.findViewById(R.id.btn_process_continue_no_connectivity).performClick();
        idle(100);
        payment.findViewById(R.id.button_done).performClick();
        // Polls at most 250 times at 20 ms for a stored row; getInstance is checked for null first
        // so storeIsEmpty is not called before the processor exists.
        for (int i = 0; i < 250 && (NorsaLioProcessor.getInstance() == null || storeIsEmpty()); i++) {
            Thread.sleep(20);
            idle(0);
        }
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Fails if the loop above ran out without the row being stored.
        assertTrue("stored offline", !storeIsEmpty());
        settle();
    }

    /** The screen the app started last of the given class, as Android would start it. */
    private static Intent started(Class<?> type) {
        // Intents of other classes are removed from the queue on the way, so a later call cannot
        // see them.
        for (Intent next; (next = shadowOf(TSYSApplication.getInstance()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("not started: " + type.getName());
    }

    /**
     * Returns the first child view that holds a TextView whose trimmed text equals the given text
     * exactly.
     */
    private static View rowShowing(TransactionHistoryActivity history, String text) {
        RecyclerView list = history.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Recursive depth-first search over the view tree; the match is exact after trimming, so
     * "$23.45" does not match "$23.450".
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
