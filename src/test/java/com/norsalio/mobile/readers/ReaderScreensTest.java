/*
 * Drives whole card payments through the app's screens under Robolectric. Each test signs a
 * merchant in with chosen reader settings, enters an amount on the register screen and opens the
 * payment screen from the intent it launched. The simulated reader is then handed a test card, and
 * the test waits on screen texts before each next step; screen gathers those texts from the
 * activity and its open dialogs. Dialog buttons and list rows are found by walking view trees, and
 * the signature screen is run by hand with its result fed back. Outcomes are checked on the last
 * row of the merchant's ledger in the server state.
 */
package com.norsalio.mobile.readers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.norsalio.mobile.SignedInTest;
import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.ui.DeviceManagementSettingActivity;
import com.norsalio.mobile.ui.PaymentActivity;
import com.norsalio.mobile.ui.SignatureActivity;
import com.norsalio.mobile.ui.StartTransactionActivity;
import com.norsalio.sdk.domain.UserSettingsData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import app.payment.util.PaymentUtils;
import app.payment.util.TransactionFactory;
import app.transaction.TransactionManager;
import merchant.server.MerchantState;
import simulator.SimulatedReader;
import simulator.TestCard;

/**
 * Card-reader payments of 20.00 from the register screen of a signed-in merchant, through the app's
 * own screens, the reader controllers, the simulated reader and the stand-in merchant server.
 */
public class ReaderScreensTest extends SignedInTest {
    /**
     * Set by signIn from the server state; its ledger grows with each captured sale and is read by
     * lastRow and the cancel test.
     */
    private MerchantState.User merchant;

    @Test
    public void chipSaleOnReader3OffersTheApplicationsAndIsCaptured() throws Exception {
        signIn(0, false);
        // signIn set default reader 0; the fourth device entry is chosen and confirmed here,
        // before the payment screen opens.
        DeviceManagementSettingActivity readers = show(DeviceManagementSettingActivity.class, new Intent());
        readers.findViewById(R.id.device_four).performClick();
        readers.findViewById(R.id.btn_select_reader).performClick();
        PaymentActivity payment = register();
        // no Bluetooth device chosen yet: scan once allowed (one scan receiver), and pick the reader the scan found
        shadowOf(TSYSApplication.getInstance()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // With the scan permission denied, the scan button asks for permission instead of
        // scanning.
        payment.findViewById(R.id.btn_scan).performClick();
        // The permissions actually requested are read back and granted, so the test does not
        // depend on which set the screen asks for.
        String[] asked = shadowOf(payment).getLastRequestedPermission().requestedPermissions;
        shadowOf(TSYSApplication.getInstance()).grantPermissions(asked);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reads as granted.
        payment.onRequestPermissionsResult(112, asked, new int[asked.length]);
        // Exactly one discovery-finished receiver shows the grant led to a single scan
        // registration, not two.
        assertEquals(1, shadowOf(TSYSApplication.getInstance())
                .getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)).size());
        // The found device carries the address and name that the cancel test saves as the chosen
        // reader.
        BluetoothDevice moby = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(moby).setName("MOBY3000-0042");
        shadowOf(moby).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // The scan results arrive as the system's broadcasts would: one device found, then
        // discovery finished.
        payment.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, moby));
        payment.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        until(() -> screen(payment).contains("MOBY3000-0042"));
        SimulatedReader.get().present(TestCard.chipTwoApplications());
        // Position 0 picks the first row of the list dialog, the one device the scan found.
        chooseInDialog(payment, 0);
        // screen joins texts with " | ", so this matches the two application names as adjacent
        // rows of the choice dialog.
        until(() -> screen(payment).contains("VISA CREDIT | VISA ELECTRON"));
        assertEquals("Card detected", text(payment, R.id.payment_reader_status_text));
        // This second list dialog holds the applications; position 0 takes the first one.
        chooseInDialog(payment, 0);
        until(() -> payment.findViewById(R.id.btn_process_payment) != null);
        process(payment);
        signAndReturn(payment);
        until(() -> lastRow().getStatus() == TransactionStatus.NORSALIO_STATUS_COMPLETED);
        TransactionData row = lastRow();
        // The amount field got 2000 for 20.00, so amounts are in cents; the net amount matches
        // because tax and tips were turned off in signIn.
        assertEquals(2000L, row.getNetAmount());
        // The code shown on the confirmation screen has to be the one stored with the sale.
        assertEquals(row.getAuthorizationCode(), text(payment, R.id.payment_confirmation_auth_code_value_text));
    }

    @Test
    public void swipedSaleOnReader0WaitsForTheCardAndIsCaptured() throws Exception {
        signIn(0, false);
        PaymentActivity payment = register();
        String waiting = string(R.string.payment_reader_ready_to_swipe);
        until(() -> waiting.equals(text(payment, R.id.payment_reader_status_text)));
        SimulatedReader.get().present(TestCard.swipe());
        until(() -> payment.findViewById(R.id.btn_process_payment) != null);
        process(payment);
        signAndReturn(payment);
        until(() -> lastRow().getStatus() == TransactionStatus.NORSALIO_STATUS_COMPLETED);
        TransactionData row = lastRow();
        // The ledger stores the account masked to its last four digits behind twelve asterisks.
        assertEquals("************1111", row.getAccountNumber());
    }

    @Test
    public void cancelWhileTheReaderWaitsEndsTheCardSession() throws Exception {
        // Reader 3 with the device already saved, so the swipe prompt comes without a scan or
        // device dialog.
        signIn(3, true);
        // Ledger size before the session, compared at the end to show nothing was posted.
        int rows = merchant.ledger.size();
        PaymentActivity payment = register();
        String waiting = string(R.string.payment_reader_ready_to_swipe);
        until(() -> waiting.equals(text(payment, R.id.payment_reader_status_text)));
        // Exit brings up a confirmation dialog; idling lets it show before its Yes button is
        // searched for.
        payment.findViewById(R.id.button_exit).performClick();
        idle(100);
        clickInDialog(payment, "Yes");
        until(() -> !TransactionManager.getInstance().isTerminalConnected());
        // Cancelling has to clear the factory's transaction manager as well as disconnect the
        // terminal.
        assertEquals(null, TransactionFactory.getTransactionManager());
        // A card presented after the cancel must not start a sale; the real-time sleep and the
        // idle give any late reader work time to post before the ledger is counted.
        SimulatedReader.get().present(TestCard.swipe());
        Thread.sleep(300);
        idle(100);
        assertEquals(rows, merchant.ledger.size());
    }

    /**
     * Signs the seeded merchant in through the PIN screen with the given default reader and no tax or
     * tips; a device chosen earlier is saved when asked for. The app has the Bluetooth and audio
     * permissions, as granted on an earlier run.
     */
    private void signIn(int reader, boolean bluetoothDeviceChosen) throws Exception {
        signIn("merchant");
        merchant = server.getState().user("merchant");
        // Settings are read, changed and saved back before any screen opens, so the screens see
        // the chosen reader and tax and tips off.
        UserSettingsData settings = PaymentUtils.getCurrentSettings();
        settings.setDefaultReader(reader);
        if (bluetoothDeviceChosen) {
            settings.setBluetoothReaderName("MOBY3000-0042");
            settings.setBluetoothReaderAddress("00:11:22:AA:BB:CC");
        }
        settings.setSettingsTaxRateOn(false);
        settings.setSettingsTipOptionsOn(false);
        PaymentUtils.saveUserSettings(settings);
        // The scan test later denies BLUETOOTH_SCAN again to force a prompt.
        shadowOf(TSYSApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    /** Enters 20.00 on the register screen and goes on to the payment screen. */
    private PaymentActivity register() {
        StartTransactionActivity start = show(StartTransactionActivity.class,
                new Intent(TSYSApplication.getInstance(), StartTransactionActivity.class));
        ((EditText) start.findViewById(R.id.amount_edit_text)).setText("2000");
        start.findViewById(R.id.next_button).performClick();
        // The payment screen is built from the exact intent the start screen launched, so it gets
        // whatever the next button put in it.
        return show(PaymentActivity.class, shadowOf(start).getNextStartedActivity());
    }

    /** Taps Process payment and waits for the host's answer. */
    private static void process(PaymentActivity payment) throws InterruptedException {
        payment.findViewById(R.id.btn_process_payment).performClick();
        // Waits until "Approved" appears anywhere on the screen or in its dialogs.
        until(() -> screen(payment).contains("Approved"));
    }

    /** The customer signs on the signature screen, which hands its result back; the sale is captured. */
    private static void signAndReturn(PaymentActivity payment) throws InterruptedException {
        // A one-element array, because the lambda given to until cannot assign a local variable.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        until(() -> {
            ShadowActivity.IntentForResult next = shadowOf(payment).getNextStartedActivityForResult();
            // Other activities started for a result are taken off the shadow's queue and skipped;
            // only the one aimed at SignatureActivity is kept.
            while (next != null && !new ComponentName(payment, SignatureActivity.class).equals(next.intent.getComponent())) {
                next = shadowOf(payment).getNextStartedActivityForResult();
            }
            started[0] = next;
            return next != null;
        });
        ShadowActivity.IntentForResult request = started[0];
        // The signature screen is built apart from the payment screen, from the intent it was
        // sent.
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, request.intent).setup().visible().get();
        View pad = signature.findViewById(R.id.signature_view);
        // One stroke: down at (20,20), then twenty moves 10 ms apart stepping x by 10 up to 220
        // while y cycles 20, 28, 36, 44, 52 as i % 5 runs 0 to 4, then up at (220,40) at 300 ms.
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 20; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 10, 20 + (i % 5) * 8, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 220, 40, 0));
        signature.findViewById(R.id.btn_signature_continue).performClick();
        // Robolectric does not pass the result back on its own, so the signature screen's result
        // code and intent are handed to the payment screen for the same request.
        shadowOf(payment).receiveResult(request.intent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        until(() -> screen(payment).contains("Payment Complete"));
    }

    /** Taps the button with the text in the dialog on screen. */
    private static void clickInDialog(PaymentActivity activity, String label) {
        // Only dialog fragments whose dialog exists are searched, and the first matching button
        // found is clicked.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                View button = button(((DialogFragment) fragment).getDialog().getWindow().getDecorView(), label);
                if (button != null) {
                    button.performClick();
                    return;
                }
            }
        }
        // Reached when no shown dialog has a clickable view with that text.
        throw new AssertionError("no dialog button " + label);
    }

    private static View button(View view, String label) {
        // A match is a clickable TextView, buttons included, whose text equals the label exactly;
        // the tree is searched depth first.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.isClickable()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the item at the position in the list dialog on screen. */
    private static void chooseInDialog(PaymentActivity activity, int position) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                ListView list = find(((DialogFragment) fragment).getDialog().getWindow().getDecorView());
                if (list != null) {
                    // A ListView makes its row views only when laid out, so it is measured and
                    // laid out at 400 by 400 first; getChildAt then counts visible rows, which
                    // matches the adapter position while the list sits at its top.
                    list.measure(0, 0);
                    list.layout(0, 0, 400, 400);
                    list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
                    return;
                }
            }
        }
        throw new AssertionError("no list dialog");
    }

    private static ListView find(View view) {
        // Returns the first ListView met depth first, or null.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private TransactionData lastRow() {
        // The newest sale; throws if the ledger is empty.
        return merchant.ledger.get(merchant.ledger.size() - 1);
    }

    private static String string(int id) {
        return TSYSApplication.getInstance().getString(id);
    }

    /** The visible texts of the screen and its dialogs, joined with " | ". */
    private static String screen(PaymentActivity activity) {
        StringBuilder texts = new StringBuilder();
        // The activity's own views come first, then each shown dialog's, so the text order follows
        // that sequence.
        collect(activity.getWindow().getDecorView(), texts);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                collect(((DialogFragment) fragment).getDialog().getWindow().getDecorView(), texts);
            }
        }
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text, EditText included, is appended with the " | " separator; empty
        // ones add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
