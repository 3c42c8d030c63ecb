/*
 * Checks the account summary screen after a PIN sign-in: the figures it reads from the server user
 * and ledger, the balance it stores in the current settings, sign-out through a confirm dialog,
 * the transfer chooser by region, and which sections a right list shows. Each test calls signIn
 * first so the session, PIN token and local database exist, then edits the server state before the
 * screen asks for it. settle runs after showing the screen so its background server calls finish
 * before the assertions read the views.
 */
package com.norsalio.mobile.navigation;

import com.norsalio.mobile.SignedInTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.norsalio.mobile.R;
import com.norsalio.mobile.ui.AccountActivity;
import com.norsalio.mobile.ui.LoginActivity;
import com.norsalio.mobile.ui.TransferActivity;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import account.Region;
import app.payment.util.PaymentUtils;
import com.norsalio.mobile.TSYSApplication;

public class AccountTest extends SignedInTest {

    @Test
    public void summaryShowsAndCachesTheServersFigures() throws Exception {
        signIn("merchant");
        // a card sale still waiting for capture: pending, and counted against the limit
        TransactionData sale = new TransactionData();
        sale.setType("+CC Sale");
        sale.setStatus(TransactionStatus.NORSALIO_STATUS_PENDING);
        sale.setNetAmount(2500);
        // Clearing the ledger leaves this sale as the only entry, so the pending and processed
        // figures come from it alone.
        server.getState().user("merchant").ledger.clear();
        server.getState().user("merchant").ledger.add(sale);

        AccountActivity account = show(AccountActivity.class, new Intent());
        settle();

        // Amounts are in cents: the sale's 2500 shows as $25.00 both as pending and as processed
        // against the limit, and the remaining $9,975.00 is $25.00 less than $10,000.00.
        assertEquals("$1,250.00", text(account, R.id.account_available_balance));
        assertEquals("$25.00", text(account, R.id.account_pending_amount));
        assertEquals("$25.00", text(account, R.id.account_processed_limit));
        assertEquals("$9,975.00", text(account, R.id.account_processed_remaining));
        assertEquals("4000123456", text(account, R.id.account_number));
        // The balance must also land in the settings PaymentUtils keeps, in the same formatted
        // string the screen shows.
        assertEquals("$1,250.00", PaymentUtils.getCurrentSettings().getAmountAvailableBalance());
    }

    @Test
    public void signOutEndsTheServerSessionAndReturnsToSignIn() throws Exception {
        signIn("merchant");
        // Built through a controller rather than show so the test can later drive the screen
        // through pause, stop, restart and resume.
        ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class, new Intent()).setup();
        AccountActivity account = screen.get();
        settle();

        // a cancelled prompt leaves the summary refreshing when the screen comes back
        account.findViewById(R.id.account_sign_out_button).performClick();
        // Lets the sign-out prompt appear before its button is looked up.
        idle(100);
        alertDialog(account).findViewById(R.id.alertLeftButton).performClick();
        // 200000 cents would show as $2,000.00 only if coming back to the screen fetches the
        // summary again.
        server.getState().user("merchant").balance = 200000;
        screen.pause().stop().restart().resume();
        settle();
        assertEquals("$2,000.00", text(account, R.id.account_available_balance));

        account.findViewById(R.id.account_sign_out_button).performClick();
        idle(100);
        // Confirming the same prompt this time runs the sign-out.
        confirmAlert(account);
        settle();

        assertTrue(account.isFinishing());
        assertFalse(PaymentUtils.isUserLoggedIn());
        // sessionGuid was read from PaymentUtils during signIn, so this checks that the server
        // dropped exactly that session.
        assertFalse(server.getState().sessions.containsKey(sessionGuid));
        assertEquals(LoginActivity.class, follow(account).getClass());
    }

    @Test
    public void transferChooserOffersAccountHolderTransferOutsideAustralia() throws Exception {
        signIn("merchant");
        AccountActivity account = show(AccountActivity.class, new Intent());
        account.findViewById(R.id.account_transfer_button).performClick();
        // The chooser opens as an AlertDialog, so the latest one Robolectric recorded is taken.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Before the region is set to Australia the account-holder transfer option is visible.
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.norsalio_transfer_button).getVisibility());
        chooser.findViewById(R.id.bank_transfer_button).performClick();
        assertEquals(TransferActivity.class.getName(),
                shadowOf(account).getNextStartedActivity().getComponent().getClassName());

        // Changing the session region on the application alone changes the chooser on the next
        // click, with no new screen.
        TSYSApplication.getInstance().setSession(Region.AUSTRALIA);
        account.findViewById(R.id.account_transfer_button).performClick();
        chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, chooser.findViewById(R.id.norsalio_transfer_button).getVisibility());
    }

    @Test
    public void sectionsFollowTheGrantedRights() throws Exception {
        // The right list replaces the merchant's server rights, leaving MobileProcessCard as the
        // only one.
        signIn("merchant", "MobileProcessCard");
        AccountActivity account = show(AccountActivity.class, new Intent());
        assertEquals(View.GONE, account.findViewById(R.id.account_available_balance_layout).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.account_transfer_button).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.account_pending_layout).getVisibility());
        // a card right alone shows the processing summary block
        assertEquals(View.VISIBLE, account.findViewById(R.id.account_processing_summary_layout).getVisibility());
    }
}
