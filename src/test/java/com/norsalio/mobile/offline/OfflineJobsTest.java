package com.norsalio.mobile.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norsalio.mobile.AppTest;
import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.ui.TransactionHistoryActivity;
import com.norsalio.mobile.ui.history.TransactionDetailsActivity;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GrantedRight;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.StoredCardData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TipRule;
import com.norvivan.payments.library.domain.CardholderInteractionRequest;
import com.norvivan.payments.library.domain.TransactionRequest;
import com.norvivan.payments.library.domain.TransactionResponse;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.norsalio.mobile.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import account.Region;
import app.norsalio.NorsaLioProcessor;
import app.payment.util.PaymentUtils;
import app.payment.util.TransactionFactory;
import app.transaction.TransactionManager;
import callbacks.TransactionCallbacks;
import errors.ErrorMessage;
import merchant.server.MerchantState;
import types.TransactionResult;
import types.TransactionStatus2;
import types.TransactionType;

/**
 * The offline jobs as the app runs them, signed in as a seeded merchant: a stored-card payment taken without network
 * is stored and shows as pending in the history; "Process now" on its details forwards it to the server.
 */
public class OfflineJobsTest extends AppTest {
    private MerchantState.User merchant;

    @Test
    public void offlinePaymentShowsPendingAndProcessNowForwardsIt() throws Exception {
        signIn();
        int rows = merchant.ledger.size();
        assertEquals(TransactionResult.SAF, payOffline(2345L).getTransactionResult());
        assertEquals(rows, merchant.ledger.size());

        TransactionHistoryActivity history = show(TransactionHistoryActivity.class, new Intent());
        settle();
        View row = rowShowing(history, "$23.45");
        assertEquals(history.getString(R.string.status_pending),
                ((TextView) row.findViewById(R.id.transaction_history_card_text)).getText().toString());

        row.performClick();
        Intent details = shadowOf(history).getNextStartedActivityForResult().intent;
        TransactionDetailsActivity screen = show(TransactionDetailsActivity.class, details);
        assertEquals(screen.getString(R.string.transaction_details_button_process_now),
                ((TextView) screen.findViewById(R.id.transaction_detail_process_button)).getText().toString());
        screen.findViewById(R.id.transaction_detail_process_button).performClick();
        settle();

        TransactionData forwarded = merchant.ledger.get(merchant.ledger.size() - 1);
        assertEquals(rows + 1, merchant.ledger.size());
        assertEquals(2345L, forwarded.getNetAmount());
        assertEquals(TransactionStatus.NORSALIO_STATUS_COMPLETED, forwarded.getStatus());
        assertEquals(3, shadowOf(screen).getResultCode());
    }

    @Test
    public void periodicWorkForwardsStoredPaymentsWithoutTheScreens() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        signIn();
        // the background run has no session: it signs in with the device's PIN token
        merchant.pin = "1234";
        merchant.pinToken = "pin-token-1";
        merchant.pinTokenIssued = server.getState().now();
        PaymentUtils.setPinKey("1234");
        PaymentUtils.setPinToken("pin-token-1");
        payOffline(1500L);
        payOffline(2700L);
        int rows = merchant.ledger.size();

        // auto-process on, as the settings screen sets it
        SettingsActivity settings = show(SettingsActivity.class, new Intent());
        ViewGroup settingRows = settings.findViewById(R.id.settings_background);
        settingRows.getChildAt(2).findViewById(R.id.settings_switch).performClick();
        WorkInfo work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork("offline_transaction_processing_user_merchant").get().get(0);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication());
        driver.setAllConstraintsMet(work.getId());
        driver.setPeriodDelayMet(work.getId());
        for (int i = 0; i < 250 && !storeIsEmpty(); i++) {
            Thread.sleep(20);
            idle(0);
        }

        assertTrue("forwarded rows leave the store", storeIsEmpty());
        assertEquals(rows + 2, merchant.ledger.size());
        assertEquals(1500L + 2700L, merchant.ledger.get(rows).getNetAmount() + merchant.ledger.get(rows + 1).getNetAmount());
    }

    private static boolean storeIsEmpty() throws Exception {
        return OfflineStoreRulesTest.onWorker(() -> NorsaLioProcessor.getInstance().getAllValidTransactions()).isEmpty();
    }

    /** Leaves the app as PIN entry does for the seeded merchant with an open server session. */
    private void signIn() {
        MerchantState state = server.getState();
        merchant = state.user("merchant");
        GrantedRight[] rights = new GrantedRight[merchant.rights.size()];
        for (int i = 0; i < rights.length; i++) {
            rights[i] = new GrantedRight();
            rights[i].setRightName(merchant.rights.get(i));
        }
        PaymentUtils.setUserId("merchant");
        PaymentUtils.setLoggedIn(true);
        PaymentUtils.setSessionToken(state.openSession(merchant).guid);
        PaymentUtils.applyGrantedRights(RuntimeEnvironment.getApplication(), rights);
        TipRule tipRule = new TipRule();
        tipRule.setCanAcceptTips(merchant.canAcceptTips);
        PaymentUtils.setTipRule(tipRule);
        TSYSApplication.getInstance().setSession(Region.USA);
        TSYSApplication.getInstance().initDatabase();
    }

    /** A stored-card payment while the app sees no network, started as the payment screen starts it. */
    private TransactionResponse payOffline(long total) throws InterruptedException {
        StoredCardData card = merchant.storedCards.get(0);
        TransactionRequest capture = new TransactionRequest();
        capture.setTransactionType(TransactionType.CAPTURE);
        capture.setTotal(total);
        capture.setToken(card.getPaymentMethodId());
        capture.setCardHolderId(String.valueOf(card.getPayerId()));
        capture.setNetworkUnavailable(true);
        TransactionManager manager = TransactionFactory.initTransactionManager2(RuntimeEnvironment.getApplication(),
                TransactionFactory.createTransactionConfiguration(), null,
                TransactionFactory.createGatewayConfiguration(false), TransactionFactory.createGatewayOptions());
        final List<Object> results = Collections.synchronizedList(new ArrayList<>());
        manager.startTransaction2(capture, new TransactionCallbacks() {
            @Override
            public void onError(ErrorMessage error) {
                results.add(error.getMessage());
            }

            @Override
            public void onCardholderInteractionRequested(CardholderInteractionRequest interaction) {
                results.add(interaction);
            }

            @Override
            public void onTransactionComplete(TransactionResponse response) {
                results.add(response);
            }

            @Override
            public void onStatusUpdate(TransactionStatus2 status) {
            }
        });
        for (int i = 0; i < 250 && results.isEmpty(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        TransactionFactory.releaseTransactionManager();
        assertTrue("result: " + results, !results.isEmpty() && results.get(0) instanceof TransactionResponse);
        return (TransactionResponse) results.get(0);
    }

    private static View rowShowing(TransactionHistoryActivity history, String text) {
        RecyclerView list = history.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        StringBuilder seen = new StringBuilder();
        dump(list, seen);
        throw new AssertionError("no row shows " + text + ": " + list.getChildCount() + " " + seen);
    }

    private static void dump(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), out);
    }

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
