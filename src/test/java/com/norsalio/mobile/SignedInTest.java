package com.norsalio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import com.norsalio.mobile.ui.PinEnterActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.payment.util.PaymentUtils;
import merchant.server.MerchantState;

/**
 * Most screens are reached after sign-in: such tests start signed in through the app's PIN screen.
 */
public abstract class SignedInTest extends AppTest {
    protected String sessionGuid;

    /**
     * Leaves what an earlier password sign-in with a PIN on this device leaves: the stored user, its PIN token and
     * its local database; a right list replaces the merchant's rights on the server first. Returns the server's user.
     */
    protected MerchantState.User signedInBefore(String username, String... rights) {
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
        return user;
    }

    /**
     * Signs a seeded merchant in through the app's PIN screen, as after an earlier password sign-in on this device
     * (see signedInBefore). Returns the screen PIN entry started.
     */
    protected Intent signIn(String username, String... rights) throws Exception {
        MerchantState.User user = signedInBefore(username, rights);
        PinEnterActivity pinScreen = show(PinEnterActivity.class, new Intent());
        enterPin(pinScreen, user.pin);
        settle();
        sessionGuid = PaymentUtils.getSessionToken();
        return shadowOf(pinScreen).getNextStartedActivity();
    }

    /** Gives the device a fingerprint sensor with one enrolled finger; returns its shadow. */
    protected static ShadowFingerprintManager fingerprintSensor() {
        ShadowFingerprintManager fingerprints = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        return fingerprints;
    }

    /** Runs the main looper until the condition holds (server calls and database tasks run in the background). */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle(10);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    protected static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
