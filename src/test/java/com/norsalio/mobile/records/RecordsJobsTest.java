/*
 * Runs merchant tasks through the app's own screens under Robolectric, against the merchant
 * server's state. Each test signs in the seeded merchant and changes that user's stored cards,
 * ledger or balance. It then opens a screen, acts as a person would, and checks both the screen
 * and the server state. next() chains screens by building whatever activity the previous one
 * started, and receiveResult carries results back as Android would deliver them. until and idle do
 * the waiting, and texts, find and shown walk the view tree, matching only views that are shown.
 */
package com.norsalio.mobile.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.SignedInTest;
import com.norsalio.mobile.ui.AccountActivity;
import com.norsalio.mobile.ui.CreateInvoiceActivity;
import com.norsalio.mobile.ui.NewAccountActivity;
import com.norsalio.mobile.ui.NorsaLioTransferActivity;
import com.norsalio.mobile.ui.ReturnActivity;
import com.norsalio.mobile.ui.SendInvoiceActivity;
import com.norsalio.mobile.ui.SignatureViewActivity;
import com.norsalio.mobile.ui.StoredActivity;
import com.norsalio.mobile.ui.StoredDetailsActivity;
import com.norsalio.mobile.ui.StoredEditActivity;
import com.norsalio.mobile.ui.SubmitNorsaLioTransferActivity;
import com.norsalio.mobile.ui.TransactionHistoryActivity;
import com.norsalio.mobile.ui.TransferActivity;
import com.norsalio.mobile.ui.history.TransactionDetailsActivity;
import com.norsalio.sdk.domain.CreditCard;
import com.norsalio.sdk.domain.TransactionEvent;
import com.norsalio.sdk.hardware.enums.EncryptionType;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.EncryptingDeviceType;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.StoredCardData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;
import com.norsalio.sdk.transaction.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import account.Region;
import app.entities.SafTransaction;
import app.norsalio.NorsaLioProcessor;
import app.norsalio.NorsaLioProcessorFactory;
import app.payment.util.PaymentUtils;
import app.payment.util.TransactionFactory;
import merchant.server.MerchantState;
import saf.SafManager;

/**
 * The record jobs of a signed-in merchant, each from the screen the app reaches it through, against the stand-in
 * merchant server: stored cards, an invoice, transfers, the history with its cache, and a refund.
 */
public class RecordsJobsTest extends SignedInTest {
    /**
     * This is the signed-in user's state on the server; tests change its lists and balance
     * directly and read them back after acting.
     */
    private MerchantState.User merchant;

    /** Leaves the settings a sign-in of the seeded merchant leaves: user, local cache, live session. */
    @Before
    public void signIn() {
        merchant = signedInBefore("merchant");
        // The screens' calls carry the token of a session the server opened for this user.
        PaymentUtils.setSessionToken(server.getState().openSession(merchant).guid);
    }

    @Test
    public void storedCardsAreListedAndSearched() throws Exception {
        // A second card joins the seeded PAT DOE card, so the list shows two names before the
        // search.
        merchant.storedCards.add(card("************4242", "SAM ROE", 502, "7002"));
        StoredActivity list = show(StoredActivity.class, new Intent());
        until(() -> texts(list, R.id.transaction_event_card_text).size() == 2);
        assertEquals(List.of("PAT DOE", "SAM ROE"), texts(list, R.id.transaction_event_card_text));

        ((SearchView) list.findViewById(R.id.search_view)).setQuery("sam", false);
        // The query is set without being submitted; the pause lets the filter reach the list.
        idle(100);
        assertEquals(List.of("SAM ROE"), texts(list, R.id.transaction_event_card_text));
    }

    @Test
    public void salesRepCardsComeFromTheDevice() throws Exception {
        // With the account type set to MASTER_MERCHANT, the list shows the card saved on the
        // device instead of the seeded server card.
        PaymentUtils.setAccountType(Region.MASTER_MERCHANT);
        CreditCard card = CreditCard.createCreditCardInfoSwipe("", "", "LOCAL CARD", "4111111111111111", "1229", "",
                EncryptionType.values()[0], "", EncryptingDeviceType.values()[0]);
        // This reuses the listener from RecordsDatabaseTest and waits for the save to report
        // complete before the list opens.
        RecordsDatabaseTest.DatabaseOperation saved = new RecordsDatabaseTest.DatabaseOperation();
        DatabaseManager.getInstance().savePaymentMethod(card, saved);
        until(() -> "complete".equals(saved.result.get()));

        StoredActivity list = show(StoredActivity.class, new Intent());
        until(() -> texts(list, R.id.transaction_event_card_text).size() == 1);
        assertEquals(List.of("LOCAL CARD"), texts(list, R.id.transaction_event_card_text));
    }

    @Test
    public void storedCardIsEditedAndDeleted() throws Exception {
        StoredDetailsActivity details = openFirstCard();
        assertEquals("PAT DOE", text(details, R.id.stored_detail_name));

        details.findViewById(R.id.button_edit).performClick();
        StoredEditActivity edit = (StoredEditActivity) next(details);
        ((EditText) edit.findViewById(R.id.stored_detail_name_value_text)).setText("PAT SMITH");
        ((EditText) edit.findViewById(R.id.stored_detail_date_value_text)).setText("11/30");
        edit.findViewById(R.id.stored_detail_save_button).performClick();
        until(edit::isFinishing);
        assertTrue(edit.isFinishing());
        assertEquals("PAT SMITH", merchant.storedCards.get(0).getCardHolderName());
        // The date typed as 11/30 reaches the server as 1130, without the slash.
        assertEquals("1130", merchant.storedCards.get(0).getExpirationDate());
        // Hands the details screen the edit screen's result with RESULT_OK, after which it shows
        // the new name.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals("PAT SMITH", text(details, R.id.stored_detail_name));

        details.findViewById(R.id.button_delete).performClick();
        idle(100);
        // The delete is confirmed by clicking the dialog button whose label is the yes string.
        click(ShadowDialog.getLatestDialog(), RuntimeEnvironment.getApplication().getString(R.string.dialog_yes));
        until(details::isFinishing);
        assertTrue(merchant.storedCards.isEmpty());
        show(StoredActivity.class, new Intent());
        // A new list over the now empty server shows the no-cards message in a dialog.
        until(() -> shown(RuntimeEnvironment.getApplication().getString(R.string.stored_no_cards_available)));
    }

    @Test
    public void invoiceIsSentAndRecorded() throws Exception {
        // The amount 2000 and the tax 150 arrive as extras; the invoice stored on the server
        // carries their sum, 2150.
        Intent start = new Intent().putExtra("amount", 2000L).putExtra("tax", 150L);
        CreateInvoiceActivity form = show(CreateInvoiceActivity.class, start);
        ((EditText) form.findViewById(R.id.field_first_name)).setText("Ann");
        ((EditText) form.findViewById(R.id.field_last_name)).setText("Lee");
        ((EditText) form.findViewById(R.id.field_phone_number)).setText("555-123-4567");
        // Next is enabled once the first name, last name and phone are filled in.
        assertTrue(form.findViewById(R.id.next_button).isEnabled());
        form.findViewById(R.id.next_button).performClick();

        SendInvoiceActivity send = (SendInvoiceActivity) next(form);
        assertEquals("Ann Lee", text(send, R.id.customer_name));
        ((EditText) send.findViewById(R.id.field_note)).setText("Thanks");
        // Sending goes straight through the handler with a null view instead of through a click.
        send.onSendInvoice(null);
        until(() -> !merchant.invoices.isEmpty());
        assertEquals(1, merchant.invoices.size());
        assertEquals(2150, merchant.invoices.get(0).getAmount());
        assertEquals("555-123-4567", merchant.invoices.get(0).getCustomerContactDetails());
        assertEquals("Thanks", merchant.invoices.get(0).getNotes());
    }

    @Test
    public void bankTransferLowersTheBalanceOnTheAccountSummary() throws Exception {
        // the account screen shows the transfer button by the rights that the PIN sign-in applies
        signIn("merchant");
        AccountActivity account = show(AccountActivity.class, new Intent());
        // The seeded balance of 125000 in cents shows as 1,250.00.
        until(() -> text(account, R.id.account_available_balance).contains("1,250.00"));

        account.findViewById(R.id.account_transfer_button).performClick();
        idle(100);
        // The transfer button offers a choice in a dialog, and the bank option is picked by its
        // label.
        click(ShadowDialog.getLatestDialog(), RuntimeEnvironment.getApplication().getString(R.string.transfer_to_bank));
        TransferActivity transfer = (TransferActivity) next(account);
        until(() -> text(transfer, R.id.balance_text).length() > 0);
        type(transfer, "10000");
        transfer.findViewById(R.id.button_submit).performClick();
        until(() -> shown(RuntimeEnvironment.getApplication().getString(R.string.transfer_success_text)));
        // The server balance falls by both the amount and the merchant's transfer fee.
        assertEquals(125000 - 10000 - merchant.transferFee, merchant.balance);

        AccountActivity again = show(AccountActivity.class, new Intent());
        // 125000 minus 10000 is 115000, and a summary of 1,148.50 means 114850, so the fee taken
        // here is 150.
        until(() -> text(again, R.id.account_available_balance).contains("1,148.50"));
    }

    @Test
    public void transferToAnotherAccountHolderIsSent() throws Exception {
        // The starting balance lets the wait below end on any change and the check compare the
        // exact drop.
        long before = merchant.balance;
        NorsaLioTransferActivity amount = show(NorsaLioTransferActivity.class, new Intent());
        until(() -> text(amount, R.id.amount_available_text).length() > 0);
        type(amount, "2500");
        amount.findViewById(R.id.button_next).performClick();
        NewAccountActivity recipient = (NewAccountActivity) next(amount);
        ((EditText) recipient.findViewById(R.id.recipient_name)).setText("Kim Park");
        ((EditText) recipient.findViewById(R.id.recipient_email)).setText("kim@example.com");
        recipient.findViewById(R.id.button_next).performClick();
        SubmitNorsaLioTransferActivity submit = (SubmitNorsaLioTransferActivity) next(recipient);
        // The submit screen repeats the e-mail entered on the screen before it.
        assertEquals("kim@example.com", text(submit, R.id.email));

        submit.onTransferClicked(null);
        until(() -> merchant.balance != before);
        assertEquals(before - 2500, merchant.balance);
        // The transfer shows up as the last ledger row, carrying the recipient's e-mail and the
        // amount.
        TransactionData sent = merchant.ledger.get(merchant.ledger.size() - 1);
        assertEquals("kim@example.com", sent.getEmail());
        assertEquals(2500, sent.getNetAmount());
    }

    @Test
    public void historyShowsServerRowsUnderDatesThenFromTheCache() throws Exception {
        // The declined row shares the first ledger row's date, so it falls under an existing
        // header, giving at least three names under two headers.
        TransactionData declined = new TransactionData();
        declined.setNumber(1003);
        declined.setDate(merchant.ledger.get(0).getDate());
        declined.setType("+CC Declined");
        declined.setStatus(TransactionStatus.NORSALIO_STATUS_COMPLETED);
        declined.setName("LEE KIM");
        merchant.ledger.add(declined);
        TransactionHistoryActivity history = show(TransactionHistoryActivity.class, new Intent());
        until(() -> texts(history, R.id.transaction_history_name_text).size() >= 3);
        List<String> names = texts(history, R.id.transaction_history_name_text);
        assertTrue(names.containsAll(List.of("PAT DOE", "SAM ROE")));
        assertEquals(2, texts(history, R.id.transaction_header_text).size());
        // a row view that showed a sale, reused for the declined row, shows it as a new one does
        RecyclerView rows = history.findViewById(R.id.recycler_view);
        // position() returns -1 for a name that isn't shown, so both rows must be on screen for
        // this rebind.
        RecyclerView.ViewHolder reused = rows.findViewHolderForAdapterPosition(position(rows, "PAT DOE"));
        rows.getAdapter().bindViewHolder(reused, position(rows, "LEE KIM"));
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.transaction_history_status_image).getVisibility());
        ((SearchView) history.findViewById(R.id.search_view)).setQuery("sam", false);
        idle(100);
        assertEquals(List.of("SAM ROE"), texts(history, R.id.transaction_history_name_text));

        // a second start without a connection shows the rows from the local cache
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the network info and the server are removed before the second screen is built.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.stop();
        // This screen is built directly rather than through next(), because no screen started it.
        TransactionHistoryActivity again = Robolectric.buildActivity(TransactionHistoryActivity.class, new Intent()).setup().get();
        until(() -> texts(again, R.id.transaction_history_name_text).size() >= 2);
        assertTrue(texts(again, R.id.transaction_history_name_text).containsAll(List.of("PAT DOE", "SAM ROE")));
    }

    @Test
    public void historyLoadsMoreThanOnePage() throws Exception {
        // Sixty server rows one second apart join the seeded rows, which makes 62 in all.
        for (int i = 0; i < 60; i++) {
            TransactionData row = new TransactionData();
            row.setNumber(5000 + i);
            row.setDate(new Date(1765200000000L + i * 1000L));
            row.setType("+CC Sale");
            row.setStatus(TransactionStatus.NORSALIO_STATUS_COMPLETED);
            row.setNetAmount(100 + i);
            row.setName("CUSTOMER " + i);
            merchant.ledger.add(row);
        }
        TransactionHistoryActivity history = show(TransactionHistoryActivity.class, new Intent());
        RecyclerView rows = history.findViewById(R.id.recycler_view);
        // a date header, the 50 newest rows and the footer
        until(() -> rows.getAdapter().getItemCount() == 1 + 50 + 1);
        // The button only becomes findable after scrolling, because find matches shown views only.
        loadMore(rows).performClick();
        // all 62 rows under three dates, and the button is offered again
        until(() -> rows.getAdapter().getItemCount() == 3 + 62 + 1);
        assertNotNull(loadMore(rows));
    }

    private static View loadMore(RecyclerView rows) {
        // Scrolling to the last item brings the footer on screen, so its button can be found by
        // its text.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        idle(100);
        return find(rows, RuntimeEnvironment.getApplication().getString(R.string.history_load_more));
    }

    @Test
    public void detailsShowTheSignatureOfASale() throws Exception {
        TransactionEvent sale = TransactionEvent.createTransactionEvent(3, 4200, 0, 0, 3, "INV-9", "LEE KIM",
                "4111111111111111", System.currentTimeMillis());
        sale.setTransactionId("9001");
        Bitmap signature = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // A 40 by 20 black bitmap; its width reaching the signature view shows that the saved
        // image came back.
        signature.eraseColor(Color.BLACK);
        sale.setSignature(signature);
        RecordsDatabaseTest.DatabaseOperation saved = new RecordsDatabaseTest.DatabaseOperation();
        DatabaseManager.getInstance().saveTransaction(sale, saved);
        until(() -> "complete".equals(saved.result.get()));

        // The details screen is opened by the event's row id, read after the save, under the key
        // "mEventID".
        TransactionDetailsActivity details = show(TransactionDetailsActivity.class,
                new Intent().putExtra("mEventID", sale.getRowId()));
        until(() -> "LEE KIM".equals(text(details, R.id.transaction_detail_name_value_text)));
        details.findViewById(R.id.transaction_detail_view_signature_button).performClick();
        SignatureViewActivity view = (SignatureViewActivity) next(details);
        Drawable shown = ((ImageView) view.findViewById(R.id.signature_view_image)).getDrawable();
        // Only the width is checked: 40 matches the bitmap drawn above.
        assertEquals(40, shown.getIntrinsicWidth());
    }

    @Test
    public void outstandingOfflinePaymentIsCancelled() throws Exception {
        SafTransaction stored = new SafTransaction();
        stored.setTransactionTime(new Date());
        stored.setAmount(new BigDecimal(1800));
        stored.setCardHolderName("OFF LINE");
        // The offline store comes from NorsaLioProcessorFactory with the app's gateway options,
        // and store runs through onWorker, as the other processor calls here do.
        SafManager store = new NorsaLioProcessorFactory().create(TransactionFactory.createGatewayOptions());
        onWorker(() -> store.store(stored));
        TransactionHistoryActivity history = show(TransactionHistoryActivity.class, new Intent());
        until(() -> texts(history, R.id.transaction_history_name_text).contains("OFF LINE"));

        TransactionDetailsActivity details = (TransactionDetailsActivity) openRow(history, "OFF LINE");
        details.findViewById(R.id.transaction_detail_cancel_button).performClick();
        until(details::isFinishing);
        // After the cancel, the processor holds no valid transactions.
        assertTrue(onWorker(() -> NorsaLioProcessor.getInstance().getAllValidTransactions()).isEmpty());
        // The history receives the details screen's result intent with code 3, as in the refund
        // test below.
        shadowOf(history).receiveResult(shadowOf(history).getNextStartedActivity(), 3, shadowOf(details).getResultIntent());
        idle(100);
        assertTrue(!texts(history, R.id.transaction_history_name_text).contains("OFF LINE"));
        ((SearchView) history.findViewById(R.id.search_view)).setQuery("off", false);
        idle(100);
        // The cancelled row stays absent when a search is set, so filtering doesn't bring it back.
        assertTrue(!texts(history, R.id.transaction_history_name_text).contains("OFF LINE"));
    }

    @Test
    public void refundOfPartOfASaleShowsTheNewAmount() throws Exception {
        TransactionData sale = merchant.ledger.get(0);
        // A net of 2000 and no fee keep the numbers exact: refunding 500 leaves 1500.
        sale.setNetAmount(2000);
        sale.setFee(0);
        TransactionHistoryActivity history = show(TransactionHistoryActivity.class, new Intent());
        until(() -> texts(history, R.id.transaction_history_name_text).size() >= 2);
        TransactionDetailsActivity details = (TransactionDetailsActivity) openRow(history, "PAT DOE");
        // The refund screen is reached through the cancel handler, called with a null view.
        details.onCancelButtonClicked(null);
        ReturnActivity refund = (ReturnActivity) next(details);
        type(refund, "500");
        refund.findViewById(R.id.return_button).performClick();
        until(refund::isFinishing);
        assertEquals(1500, sale.getNetAmount());
        // The balance drops by the refund, from the seeded 125000 to 124500.
        assertEquals(merchant.balance, 125000 - 500);

        Intent result = shadowOf(refund).getResultIntent();
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivity(), Activity.RESULT_OK, result);
        // After the result arrives, the details amount must equal formatAmount of 1500.
        assertEquals(PaymentUtils.formatAmount(details, 1500, true, true), text(details, R.id.transaction_detail_amount_value_text));
        shadowOf(history).receiveResult(shadowOf(history).getNextStartedActivity(), 3, shadowOf(details).getResultIntent());
        idle(100);
        // the row shows the amount with the text after its last digit moved to the front (here nothing and a space)
        assertTrue(texts(history, R.id.transaction_history_total_text).contains(" " + PaymentUtils.formatAmount(history, 1500, true, true)));
    }

    @Test
    public void refundBeyondWhatIsLeftIsRefused() throws Exception {
        TransactionData sale = merchant.ledger.get(0);
        TransactionHistoryActivity history = show(TransactionHistoryActivity.class, new Intent());
        until(() -> texts(history, R.id.transaction_history_name_text).size() >= 2);
        TransactionDetailsActivity details = (TransactionDetailsActivity) openRow(history, "PAT DOE");
        details.onCancelButtonClicked(null);
        ReturnActivity refund = (ReturnActivity) next(details);
        // 300000 is far more than the sale's net of 2500, so the refund is refused and the screen
        // stays open.
        type(refund, "300000");
        refund.findViewById(R.id.return_button).performClick();
        until(() -> shown("The amount exceeds what is left to refund."));
        // The ledger row keeps its net amount of 2500.
        assertEquals(2500, sale.getNetAmount());
        assertTrue(!refund.isFinishing());
    }

    // ---- helpers: what a person sees and does

    private StoredDetailsActivity openFirstCard() throws Exception {
        StoredActivity list = show(StoredActivity.class, new Intent());
        // The seeded merchant has one stored card, so the list is ready once it shows one name.
        until(() -> texts(list, R.id.transaction_event_card_text).size() == 1);
        RecyclerView rows = list.findViewById(R.id.stored_card_rv);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        return (StoredDetailsActivity) next(list);
    }

    private Activity openRow(TransactionHistoryActivity history, String name) throws Exception {
        RecyclerView rows = history.findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // A row matches by its name and by a visible list-item view, which skips rows whose
            // item part is hidden.
            if (name.equals(((TextView) row.findViewById(R.id.transaction_history_name_text)).getText().toString())
                    && row.findViewById(R.id.transaction_event_list_item).getVisibility() == View.VISIBLE) {
                row.performClick();
                return next(history);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** Starts the activity that the given one started, as Android would. */
    private static Activity next(Activity from) throws Exception {
        // peek leaves the started intent in place, so later receiveResult calls can still take it
        // with getNextStartedActivity.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        // The activity class is read from the intent's component, so any screen can come next.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idle(100);
        return activity;
    }

    /** Taps the keys of the screen's keypad. */
    private static void type(Activity activity, String keys) {
        View keypad = activity.findViewById(R.id.keypad);
        for (char key : keys.toCharArray()) {
            // Each character is tapped as the keypad key with that label; a key that isn't there
            // makes find return null and performClick throw.
            find(keypad, String.valueOf(key)).performClick();
        }
    }

    /** Whether the latest dialog shows this text. */
    private static boolean shown(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog yet counts as not shown.
        return dialog != null && find(dialog.getWindow().getDecorView(), text) != null;
    }

    private static void click(Dialog dialog, String label) {
        find(dialog.getWindow().getDecorView(), label).performClick();
    }

    private static int position(RecyclerView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (find(rows.getChildAt(i), name) != null) {
                return rows.getChildAdapterPosition(rows.getChildAt(i));
            }
        }
        return -1;
    }

    private static View find(View view, String text) {
        // contentEquals compares the text whatever CharSequence type the view holds, and views
        // that aren't shown never match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        // The search is depth-first, so the first match in child order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown texts of the views with this id, in screen order. */
    private static List<String> texts(Activity activity, int id) {
        List<String> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        return found;
    }

    private static void collect(View view, int id, List<String> found) {
        // Only shown text views count, so rows hidden by a filter don't appear.
        if (view.getId() == id && view instanceof TextView && view.isShown()) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /**
     * Every card built here has the expiration date 1229.
     */
    private static StoredCardData card(String number, String name, long payerId, String methodId) {
        StoredCardData card = new StoredCardData();
        card.setCardNumber(number);
        card.setCardHolderName(name);
        card.setExpirationDate("1229");
        card.setPayerId(payerId);
        card.setPaymentMethodId(methodId);
        return card;
    }
}
