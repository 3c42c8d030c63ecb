package com.norsalio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norsalio.mobile.ui.PinEnterActivity;

import java.util.ArrayList;
import java.util.Arrays;

import app.payment.util.PaymentUtils;
import app.ui.AlertDialogFragment;
import merchant.server.MerchantState;

/**
 * Most screens are reached after sign-in: such tests start signed in through the app's PIN screen.
 */
public abstract class SignedInTest extends AppTest {
    protected String sessionGuid;

    /**
     * Signs a seeded merchant in through the app's PIN screen, as after an earlier password sign-in on this device;
     * a right list replaces the merchant's rights on the server first. Returns the screen PIN entry started.
     */
    protected Intent signIn(String username, String... rights) throws Exception {
        MerchantState state = server.getState();
        MerchantState.User user = state.user(username);
        if (rights.length > 0) {
            user.rights = new ArrayList<>(Arrays.asList(rights));
        }
        user.pin = "2580";
        user.pinToken = "11111111-2222-3333-4444-555555555555";
        user.pinTokenIssued = state.now();
        PaymentUtils.setUserId(username);
        PaymentUtils.setLoggedIn(true);
        PaymentUtils.setPinToken(user.pinToken);
        TSYSApplication.getInstance().initDatabase();

        PinEnterActivity pinScreen = show(PinEnterActivity.class, new Intent());
        int[] ids = {R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4};
        for (int i = 0; i < ids.length; i++) {
            EditText field = pinScreen.findViewById(ids[i]);
            field.requestFocus();
            field.setText(user.pin.substring(i, i + 1));
        }
        settle();
        sessionGuid = PaymentUtils.getSessionToken();
        return shadowOf(pinScreen).getNextStartedActivity();
    }

    /** The dialog an AlertDialogFragment shows, or null. */
    protected static Dialog alertDialog(FragmentActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AlertDialogFragment.TAG);
        return fragment == null ? null : fragment.getDialog();
    }

    protected static String alertMessage(FragmentActivity activity) {
        return ((TextView) alertDialog(activity).findViewById(R.id.alertMessage)).getText().toString();
    }

    /** Taps the right (positive) button of the shown AlertDialogFragment. */
    protected static void confirmAlert(FragmentActivity activity) {
        alertDialog(activity).findViewById(R.id.alertRightButton).performClick();
        idle(100);
    }

    protected static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
