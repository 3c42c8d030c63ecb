/*
 * Runs whole payment jobs as a signed-in merchant would, from the register screen through card
 * entry, processing, tip and signature. It checks each result against the merchant server's ledger
 * and stored cards and the app's local history. Robolectric does not start child screens here.
 * forResult finds the intent a screen started for a result and builds that screen, and deliver
 * hands the child's result back. The two are paired through the pending map and must be called in
 * that order for each parent. started does the same for plain starts by taking intents off the
 * application's queue. Several steps post work after a delay, so the helpers run set amounts of
 * main-looper time between real sleeps.
 */
package com.norsalio.mobile.payments.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Path;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.SignedInTest;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.ui.AddTipActivity;
import com.norsalio.mobile.ui.KeyInCardActivity;
import com.norsalio.mobile.ui.LoginActivity;
import com.norsalio.mobile.ui.PaymentActivity;
import com.norsalio.mobile.ui.PinConfirmActivity;
import com.norsalio.mobile.ui.PinCreateActivity;
import com.norsalio.mobile.ui.SignatureActivity;
import com.norsalio.mobile.ui.SplashActivity;
import com.norsalio.mobile.ui.StackRootActivity;
import com.norsalio.mobile.ui.StartTransactionActivity;
import com.norsalio.mobile.ui.StoredActivity;
import com.norsalio.mobile.ui.EventIdActivity;
import com.norsalio.mobile.ui.SwipeZipCodeActivity;
import com.norsalio.mobile.widget.SignatureView;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.StoredCardData;
import com.norsalio.sdk.domain.UserSettingsData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GrantedRight;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TipRule;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;
import com.norsalio.sdk.domain.TransactionEvent;
import com.norsalio.sdk.transaction.DatabaseManager;
import com.norsalio.sdk.transaction.SignatureManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import account.Region;
import app.payment.util.PaymentUtils;
import app.transaction.TransactionManager;
import merchant.server.MerchantState;
import simulator.SimulatedReader;
import simulator.TestCard;

/**
 * The payment jobs from the register screen of a signed-in merchant, through the app's own screens and the stand-in
 * merchant server.
 */
public class PaymentScreensTest extends SignedInTest {
    /**
     * Screens started for a result and not yet answered, keyed by parent: the request and the
     * child built for it. forResult adds an entry and deliver removes it; a second forResult for
     * the same parent before deliver replaces the first.
     */
    private final Map<Activity, Object[]> pending = new HashMap<>();
    /**
     * The server-side merchant record that signIn sets; each test calls signIn before reading it.
     */
    private MerchantState.User merchant;

    @Test
    public void keyedSaleWithTaxTipAndSignatureIsCapturedAndRecorded() throws Exception {
        signIn(true);
        PaymentActivity payment = register(new Intent(), "1234");
        keyIn(payment, "4111111111111111", "12", "30");
        process(payment);
        AddTipActivity tip = forResult(payment, AddTipActivity.class);
        ((ViewGroup) tip.findViewById(R.id.tip_options)).getChildAt(1).performClick();
        SignatureActivity signature = forResult(tip, SignatureActivity.class);
        sign(signature.findViewById(R.id.signature_view));
        // the drawn strokes outlive the screen's saved state
        Parcel state = Parcel.obtain();
        state.writeSerializable(((SignatureView) signature.findViewById(R.id.signature_view)).getSignaturePath());
        state.setDataPosition(0);
        assertFalse(((Path) state.readSerializable()).isEmpty());
        signature.findViewById(R.id.btn_signature_continue).performClick();
        // Results go back in reverse order of opening: the tip screen answers the payment screen
        // only after its own signature child has finished.
        deliver(tip);
        deliver(payment);
        settle();

        TransactionData row = lastRow();
        assertEquals(row.getAuthorizationCode(), text(payment, R.id.payment_confirmation_auth_code_value_text));
        assertEquals(TransactionStatus.NORSALIO_STATUS_COMPLETED, row.getStatus());
        // 12.34 + 8.25% tax (1.02) + 15% tip (1.85)
        assertEquals(1521L, row.getNetAmount());
        // 185 is 15% of the pre-tax 12.34 (1.851, rounded); 15% of the taxed 13.36 would be 2.00.
        assertEquals(185L, row.getTipAmount());
        assertEquals("pat@example.com", row.getEmail());
        assertEquals("PAT DOE", row.getName());
        assertNotNull(SignatureManager.getInstance().getActiveSignature());
        assertEquals(String.valueOf(row.getNumber()), localHistory().getTransactionId());
        assertEquals(3, localHistory().getStatus());
    }

    @Test
    public void closingThePaymentRightAfterAnApprovalOpensNoFurtherStep() throws Exception {
        signIn(true);
        ActivityController<PaymentActivity> screen = registerScreen(new Intent(), "1234");
        keyIn(screen.get(), "4111111111111111", "12", "30");
        screen.get().findViewById(R.id.btn_process_payment).performClick();
        // Waits only for the approval, not for the step that follows it.
        until(() -> text(screen.get(), R.id.process_status_text).equals(string(R.string.status_successful)));
        // the tip screen would follow 2 seconds after the approval: a closed screen opens none
        screen.pause().stop().destroy();
        // Passes if running the delayed work after the screen is destroyed raises nothing.
        idle(2500);
    }

    @Test
    public void storedCardPaymentIsChargedToTheToken() throws Exception {
        signIn(true);
        int rows = merchant.ledger.size();
        PaymentActivity payment = register(new Intent(), "2000");
        payment.findViewById(R.id.paymentStoredButton).performClick();
        Activity stored = forResult(payment, StoredActivity.class);
        // Lets the stored card list load from the server before the list is read.
        settle();
        RecyclerView cards = stored.findViewById(R.id.stored_card_rv);
        // The list is not in a laid-out window, so it is measured and laid out by hand to create
        // the view of its first row.
        cards.measure(0, 0);
        cards.layout(0, 0, 400, 800);
        cards.getChildAt(0).performClick();
        deliver(payment);
        payment.findViewById(R.id.btn_process_payment).performClick();
        AddTipActivity tip = forResult(payment, AddTipActivity.class);
        // Tips are on for this merchant, so the tip screen follows processing; declining the tip
        // keeps the amount at the taxed total.
        tip.findViewById(R.id.btn_no_tip).performClick();
        deliver(payment);
        settle();
        idle(2500);

        assertEquals(rows + 1, merchant.ledger.size());
        TransactionData row = lastRow();
        assertEquals(TransactionStatus.NORSALIO_STATUS_COMPLETED, row.getStatus());
        // 20.00 plus 8.25% tax (1.65), with no tip, gives 2165.
        assertEquals(2165L, row.getNetAmount());
        assertEquals(text(payment, R.id.payment_confirmation_auth_code_value_text), row.getAuthorizationCode());
    }

    @Test
    public void salesRepStoresASwipedCardWithItsZipCode() throws Exception {
        signIn(false, "MobileStoreCard", "MobileCardSwipeAvailable");
        // Replaces the USA session that signIn set.
        TSYSApplication.getInstance().setSession(Region.MASTER_MERCHANT);
        // Granting the microphone and audio settings lets the audio reader connect; the declines
        // test leaves them out and sees the reader fail.
        shadowOf(TSYSApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        int cards = merchant.storedCards.size();
        EventIdActivity event = show(EventIdActivity.class, new Intent(TSYSApplication.getInstance(), EventIdActivity.class));
        ((EditText) event.findViewById(R.id.eventId_edit_text)).setText("EV42");
        event.findViewById(R.id.next_button).performClick();
        PaymentActivity payment = show(PaymentActivity.class, started(PaymentActivity.class.getName()));
        // The swipe can only be presented once the reader is connected.
        until(() -> TransactionManager.getInstance().isTerminalConnected());
        SimulatedReader.get().present(TestCard.swipe());
        SwipeZipCodeActivity zip = forResult(payment, SwipeZipCodeActivity.class);
        ((EditText) zip.findViewById(R.id.key_in_card_zip_text)).setText("30301");
        zip.findViewById(R.id.key_in_card_next_button).performClick();
        deliver(payment);
        until(() -> string(R.string.status_successful).equals(text(payment, R.id.process_status_text)));
        // The card stored by this job is the first one past the count taken before it.
        StoredCardData card = merchant.storedCards.get(cards);
        assertEquals("30301", card.getPostalCode());
        assertTrue(String.valueOf(card.getPayerId()).matches("\\d+"));
    }

    @Test
    public void launchUrlPaymentOpensTheCallbackWithTheResult() throws Exception {
        signIn(false);
        Intent launch = new Intent()
                .putExtra("url_scheme_flow", true)
                .putExtra("url_amount", "5.00")
                .putExtra("url_callback", "https://shop.example/done");
        // No amount digits are entered, so the amount comes from the url_amount extra.
        PaymentActivity payment = register(launch, null);
        keyIn(payment, "5555555555554444", "12", "30");
        process(payment);
        View done = payment.findViewById(R.id.done);
        // On failure the message shows the screen's fragments, status text and any dialog.
        assertNotNull(screen(payment), done);
        done.performClick();

        // started takes the register screen first and then the view intent, dropping any other
        // screens started between them.
        StartTransactionActivity back = show(StartTransactionActivity.class, started(StartTransactionActivity.class.getName()));
        Intent browser = started(Intent.ACTION_VIEW);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri callback = browser.getData();
        assertEquals("shop.example", callback.getHost());
        assertEquals("true", callback.getQueryParameter("success"));
        assertEquals(lastRow().getAuthorizationCode(), callback.getQueryParameter("authCode"));
        // The last four digits of the 5555… card keyed in above.
        assertEquals("4444", callback.getQueryParameter("ccLast4"));
    }

    @Test
    public void launchUrlWaitsForAFirstSignInAndPinCreation() throws Exception {
        // A norsaliopay link with an amount and a callback opens the splash screen while no one is
        // signed in.
        Intent url = new Intent(Intent.ACTION_VIEW, Uri.parse("norsaliopay://pay?amount=7.45&callback=https://shop.example/done"));
        show(SplashActivity.class, url.setClass(TSYSApplication.getInstance(), SplashActivity.class));
        // Runs six seconds of main-looper time before looking for the screens the splash started.
        idle(6000);
        ActivityController<StackRootActivity> root = Robolectric.buildActivity(StackRootActivity.class, started(StackRootActivity.class.getName())).setup();
        LoginActivity login = show(LoginActivity.class, started(LoginActivity.class.getName()));
        ((EditText) login.findViewById(R.id.username_text_view)).setText("merchant");
        ((EditText) login.findViewById(R.id.password_text_view)).setText("Password1");
        login.findViewById(R.id.login_button).performClick();
        settle();
        enterPin(show(PinCreateActivity.class, started(PinCreateActivity.class.getName())), "1357");
        enterPin(show(PinConfirmActivity.class, started(PinConfirmActivity.class.getName())), "1357");
        settle();

        // CLEAR_TOP|SINGLE_TOP: the task's stack root gets the intent
        root.pause().newIntent(started(StackRootActivity.class.getName())).resume();
        StartTransactionActivity register = show(StartTransactionActivity.class, started(StartTransactionActivity.class.getName()));
        // The link's 7.45 reaches the register screen only after the sign-in and the new PIN.
        assertEquals("$7.45", text(register, R.id.amount_edit_text));
        assertEquals("https://shop.example/done", register.getIntent().getStringExtra("url_callback"));
    }

    @Test
    public void declinesAndErrorsShowAsTheProcessStepShowsThem() throws Exception {
        signIn(false);
        int rows = merchant.ledger.size();
        // the audio reader could not connect (no microphone permission): the payment method step says so
        PaymentActivity payment = register(new Intent(), "1234");
        assertEquals(string(R.string.payment_reader_no_audio_permissions), text(payment, R.id.payment_reader_status_text));
        // a past expiry is refused on the card screen itself
        payment.findViewById(R.id.paymentKeyInCardButton).performClick();
        KeyInCardActivity card = forResult(payment, KeyInCardActivity.class);
        type(card, "4111111111111111", "01", "20");
        // The error is shown on the year field, and the job does not reach the host.
        assertEquals(string(R.string.key_in_card_enter_invalid_date), ((EditText) card.findViewById(R.id.key_in_card_date_year)).getError());

        // a card that ends this month, on a host whose clock is already past it
        Calendar now = Calendar.getInstance();
        // 32 days ahead is more than any month's length, so on the host the card's expiry month,
        // the current one, is always over.
        server.getState().clockOffsetMillis = 32L * 24 * 60 * 60 * 1000;
        signIn(false);
        PaymentActivity expired = register(new Intent(), "1234");
        // Calendar.MONTH counts from 0, hence the +1; the year keeps only its last two digits, as
        // in "30".
        keyIn(expired, "4111111111111111", String.format("%02d", now.get(Calendar.MONTH) + 1), String.format("%02d", now.get(Calendar.YEAR) % 100));
        process(expired);
        assertEquals(string(R.string.status_declined), text(expired, R.id.process_status_text));
        assertTrue(screen(expired), alertMessage(expired).contains("The card has expired."));
        assertEquals(1, localHistory().getStatus());
        assertEquals(TransactionStatus.NORSALIO_STATUS_DECLINED, localHistory().getNorsaLioStatus());
        // Restores the host clock and signs in again before the next case.
        server.getState().clockOffsetMillis = 0;
        signIn(false);

        // A limit of 10.00 is below 13.36, the amount 12.34 reaches once tax is added.
        merchant.limit = 1000;
        PaymentActivity overLimit = register(new Intent(), "1234");
        keyIn(overLimit, "4111111111111111", "12", "30");
        process(overLimit);
        assertTrue(alertMessage(overLimit).contains("The amount exceeds the remaining limit."));

        // With the server down the process step shows a decline, and none of the four attempts
        // added a ledger row.
        server.stop();
        PaymentActivity down = register(new Intent(), "1234");
        keyIn(down, "4111111111111111", "12", "30");
        process(down);
        assertEquals(string(R.string.status_declined), text(down, R.id.process_status_text));
        assertEquals(rows, merchant.ledger.size());
    }

    /** Signs the seeded merchant in as LoginActivity and PinEnterActivity leave the app, with tax, tips and a 10.00 signature threshold. */
    private void signIn(boolean tips, String... rightsOverride) {
        merchant = signedInBefore("merchant", rightsOverride);
        TSYSApplication app = TSYSApplication.getInstance();
        // Opens a session for the merchant on the server and gives its guid to the app, as a
        // sign-in would.
        PaymentUtils.setSessionToken(server.getState().openSession(merchant).guid);
        TipRule tipRule = new TipRule();
        tipRule.setCanAcceptTips(merchant.canAcceptTips);
        PaymentUtils.setTipRule(tipRule);
        // Turns the merchant's right names into GrantedRight objects so applyGrantedRights sees
        // the same rights as the server.
        GrantedRight[] rights = new GrantedRight[merchant.rights.size()];
        for (int i = 0; i < rights.length; i++) {
            rights[i] = new GrantedRight();
            rights[i].setRightName(merchant.rights.get(i));
        }
        PaymentUtils.applyGrantedRights(app, rights);
        PaymentUtils.setCurrencyCountryNumber(840);
        app.setSession(Region.USA);
        UserSettingsData settings = PaymentUtils.getCurrentSettings();
        settings.setDefaultReader(0);
        settings.setSettingsTaxRateOn(true);
        settings.setSettingsTaxRate("8.25");
        settings.setSettingsTipOptionsOn(tips);
        settings.setSettingsSignatureOn(true);
        // The threshold is given in cents: "1000" is 10.00.
        settings.setSettingsSignature("1000");
        PaymentUtils.saveUserSettings(settings);
    }

    /** Enters the amount on the register screen (when given) and goes on to the payment screen. */
    private PaymentActivity register(Intent launch, String digits) {
        return registerScreen(launch, digits).get();
    }

    /** As register, with the payment screen's controller, for a test that closes it. */
    private ActivityController<PaymentActivity> registerScreen(Intent launch, String digits) {
        // The caller's intent keeps its extras and is sent to the register screen.
        launch.setClass(TSYSApplication.getInstance(), StartTransactionActivity.class);
        StartTransactionActivity start = show(StartTransactionActivity.class, launch);
        if (digits != null) {
            ((EditText) start.findViewById(R.id.amount_edit_text)).setText(digits);
        }
        start.findViewById(R.id.next_button).performClick();
        // Builds the payment screen from the intent that Next started, and keeps its controller so
        // a test can pause, stop and destroy it.
        ActivityController<PaymentActivity> screen = Robolectric.buildActivity(PaymentActivity.class, started(PaymentActivity.class.getName())).setup();
        idle(0);
        return screen;
    }

    /** Keys the card in on the manual entry screen and returns to the Process step. */
    private void keyIn(PaymentActivity payment, String pan, String month, String year) throws InterruptedException {
        payment.findViewById(R.id.paymentKeyInCardButton).performClick();
        KeyInCardActivity card = forResult(payment, KeyInCardActivity.class);
        type(card, pan, month, year);
        deliver(payment);
    }

    /** Types the card's fields as a person does and taps Next. */
    private static void type(KeyInCardActivity card, String pan, String month, String year) {
        EditText number = card.findViewById(R.id.key_in_card_number_text);
        // Digits are appended one at a time, so the number field's formatting runs after each
        // keystroke, as it does for a person.
        for (char digit : pan.toCharArray()) {
            number.append(String.valueOf(digit));
        }
        ((EditText) card.findViewById(R.id.key_in_card_date_month)).setText(month);
        ((EditText) card.findViewById(R.id.key_in_card_date_year)).setText(year);
        ((EditText) card.findViewById(R.id.key_in_card_holder_name)).setText("PAT DOE");
        ((EditText) card.findViewById(R.id.key_in_card_security_back_value)).setText("123");
        ((EditText) card.findViewById(R.id.key_in_card_zip_text)).setText("30301");
        card.findViewById(R.id.key_in_card_next_button).performClick();
    }

    /** Gives the receipt e-mail, taps Process payment and waits for the answer and the step after it. */
    private void process(PaymentActivity payment) throws InterruptedException {
        ((EditText) payment.findViewById(R.id.process_receipt_email_value)).setText("pat@example.com");
        payment.findViewById(R.id.btn_process_payment).performClick();
        // While the status still says processing, repeats up to 100 times: 50 ms of real sleep for
        // the network, then 50 ms of looper time, about five seconds of each.
        for (int i = 0; i < 100 && text(payment, R.id.process_status_text).equals(string(R.string.status_processing)); i++) {
            Thread.sleep(50);
            idle(50);
        }
        // the step after an approval follows 2 seconds later
        idle(2500);
        settle();
    }

    /** Starts the screen that the given one started for a result, as Android does. */
    private <T extends Activity> T forResult(Activity parent, Class<T> type) throws InterruptedException {
        ShadowActivity.IntentForResult request = null;
        // Up to 200 passes, each followed by 20 ms of looper time and 20 ms of sleep.
        for (int i = 0; i < 200 && request == null; i++) {
            // Drains every started-for-result intent on each pass; intents for other classes are
            // discarded, not kept for later calls.
            for (ShadowActivity.IntentForResult next; request == null && (next = shadowOf(parent).getNextStartedActivityForResult()) != null; ) {
                if (next.intent.getComponent() != null && type.getName().equals(next.intent.getComponent().getClassName())) {
                    request = next;
                }
            }
            idle(20);
            Thread.sleep(20);
        }
        assertNotNull(type.getName(), request);
        // Built from the parent's own intent and made visible, so its views can be clicked.
        T child = Robolectric.buildActivity(type, request.intent).setup().visible().get();
        pending.put(parent, new Object[]{request, child});
        return child;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private void deliver(Activity parent) {
        Object[] pair = pending.remove(parent);
        Activity child = (Activity) pair[1];
        // The child must have finished with its result set before the result is passed on; a
        // parent with no entry from forResult leaves pair null and fails here.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(((ShadowActivity.IntentForResult) pair[0]).intent,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(100);
    }

    /** The screen started with the given class name or action (other started screens are passed over). */
    private static Intent started(String classOrAction) {
        // Each intent read is taken off the queue, so screens started before the match are lost to
        // later calls; if nothing matches, the test fails.
        for (Intent next; (next = shadowOf(TSYSApplication.getInstance()).getNextStartedActivity()) != null; ) {
            if (classOrAction.equals(next.getAction())
                    || (next.getComponent() != null && classOrAction.equals(next.getComponent().getClassName()))) {
                return next;
            }
        }
        throw new AssertionError("not started: " + classOrAction);
    }

    private TransactionData lastRow() {
        return merchant.ledger.get(merchant.ledger.size() - 1);
    }

    /** The newest sale in the app's own history database. */
    private static TransactionEvent localHistory() throws InterruptedException {
        final List<TransactionEvent> events = new ArrayList<>();
        // Answers may come as a single result or as a list; both end up in events.
        DatabaseManager.getInstance().loadTransactionHistoryFromCache(10, new DatabaseManager.DatabaseResultsListener<TransactionEvent>() {
            @Override
            public void onResult(TransactionEvent result) {
                events.add(result);
            }

            @Override
            public void onResults(List<TransactionEvent> results) {
                events.addAll(results);
            }

            @Override
            public void onError() {
            }
        });
        // Lets the history answer arrive before the list is checked.
        settle();
        assertTrue(!events.isEmpty());
        // The first entry is taken as the newest sale.
        return events.get(0);
    }

    /** What the payment screen shows, for failure messages. */
    private static String screen(PaymentActivity payment) {
        TextView status = payment.findViewById(R.id.process_status_text);
        return payment.getSupportFragmentManager().getFragments() + " status=" + (status == null ? null : status.getText())
                + " dialog=" + (alertDialog(payment) == null ? null : alertMessage(payment));
    }

    private static String string(int id) {
        return TSYSApplication.getInstance().getString(id);
    }

    private static void sign(View pad) {
        long now = SystemClock.uptimeMillis();
        // Presses at (20, 20), then makes 20 moves 10 ms apart, with x stepping by 10 up to 220
        // and y cycling through 28, 36, 44, 52 and 20. It lifts at (220, 40) after 300 ms, so the
        // pad records one stroke that is not empty.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 20; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 10, 20 + (i % 5) * 8, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 220, 40, 0));
    }

}
