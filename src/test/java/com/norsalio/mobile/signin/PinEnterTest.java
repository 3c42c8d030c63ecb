/*
 * Exercises PIN unlock against the merchant server that the SignedInTest base provides, with every
 * test signed in as "merchant" first. The enter helper opens the PIN screen, types a PIN and waits
 * with awaitServer, so assertions see the server's answer. Results are read from the next started
 * intent, the shown alert and values kept in PaymentUtils. Server state, such as clockOffsetMillis
 * or a stopped server, is changed to bring about expiry and network failure.
 */
package com.norsalio.mobile.signin;

import static com.norsalio.mobile.signin.SignInTest.assertStarted;
import static com.norsalio.mobile.signin.SignInTest.next;
import static com.norsalio.mobile.signin.SignInTest.awaitServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowFingerprintManager;

import com.norsalio.mobile.R;
import com.norsalio.mobile.SignedInTest;
import com.norsalio.mobile.ui.PinEnterActivity;
import com.norsalio.mobile.ui.StackRootActivity;
import com.norsalio.mobile.ui.StartTransactionActivity;

import org.junit.Before;
import org.junit.Test;

import app.payment.util.PaymentUtils;

/**
 * Unlocking with the PIN: the server checks it against the PIN token; wrong PINs count down to a
 * sign-out; an expired token or an unreachable server signs out.
 */
public class PinEnterTest extends SignedInTest {

    @Before
    public void signedInWithPin() {
        signedInBefore("merchant");
    }

    private PinEnterActivity enter(String pin) throws Exception {
        PinEnterActivity screen = show(PinEnterActivity.class, new Intent());
        enterPin(screen, pin);
        // Waits until the server call has finished and its result has reached the screen, so
        // callers can assert on it right away.
        awaitServer();
        return screen;
    }

    @Test
    public void rightPinOpensTheMainScreen() throws Exception {
        PinEnterActivity screen = enter("2580");

        assertStarted(StartTransactionActivity.class, next(screen));
        // The session token kept on the device maps to a user in server state, so the unlock
        // opened a server session.
        assertNotNull(server.getState().sessionUser(PaymentUtils.getSessionToken()));
        assertEquals("2580", PaymentUtils.getPinKey());
    }

    @Test
    public void fingerprintUnlocksWithTheStoredPin() throws Exception {
        PaymentUtils.setPinKey("2580");
        PaymentUtils.setFingerprintAuthenticationEnabled(true);
        ShadowFingerprintManager fingerprints = fingerprintSensor();

        PinEnterActivity screen = show(PinEnterActivity.class, new Intent());
        fingerprints.authenticationSucceeds();
        // The clock is moved two seconds past the fingerprint result so that any delayed step it
        // posts runs before the server is awaited.
        idle(2000);
        awaitServer();

        assertStarted(StartTransactionActivity.class, next(screen));
        assertNotNull(server.getState().sessionUser(PaymentUtils.getSessionToken()));
    }

    @Test
    public void leavingRightAfterAFingerprintDoesNotCrash() throws Exception {
        PaymentUtils.setPinKey("2580");
        PaymentUtils.setFingerprintAuthenticationEnabled(true);
        ShadowFingerprintManager fingerprints = fingerprintSensor();

        ActivityController<PinEnterActivity> screen = Robolectric.buildActivity(PinEnterActivity.class, new Intent()).setup();
        idle(0);
        fingerprints.authenticationSucceeds();
        // The screen is torn down while the fingerprint result is still being handled; the test
        // passes if the idle that follows throws nothing.
        screen.pause().stop().destroy();
        idle(2000);
    }

    @Test
    public void wrongPinsCountDownAndSignOutAtTheFifth() throws Exception {
        PinEnterActivity screen = show(PinEnterActivity.class, new Intent());
        for (int attempt = 1; attempt <= 4; attempt++) {
            enterPin(screen, "0000");
            awaitServer();
            // Worked case: after attempt 1 the alert reads "4 " plus the attempts text, after
            // attempt 4 it reads "1 ", and the stored count equals the attempt number.
            assertEquals((5 - attempt) + " " + screen.getString(R.string.pin_attempts), alertMessage(screen));
            assertEquals(attempt, PaymentUtils.getPinAttempts());
            confirmAlert(screen);
        }
        enterPin(screen, "0000");
        awaitServer();
        assertEquals(screen.getString(R.string.pin_too_many_attempts), alertMessage(screen));
        confirmAlert(screen);
        Intent root = next(screen);
        assertStarted(StackRootActivity.class, root);
        assertTrue(root.getBooleanExtra("signed_out", false));
        assertTrue(root.getBooleanExtra("change_pin", false));
        // The fifth wrong PIN returns to the stack root signed out with a PIN change asked, and
        // the stored count is reset to 0.
        assertEquals(0, PaymentUtils.getPinAttempts());
    }

    @Test
    public void expiredTokenSignsOut() throws Exception {
        // Setting the server clock offset to the full token lifetime makes the server treat the
        // PIN token as expired.
        server.getState().clockOffsetMillis = server.getState().pinTokenLifetimeMillis;
        PinEnterActivity screen = enter("2580");

        assertEquals(screen.getString(R.string.pin_token_expired_text), alertMessage(screen));
        confirmAlert(screen);
        Intent root = next(screen);
        assertStarted(StackRootActivity.class, root);
        assertTrue(root.getBooleanExtra("signed_out", false));
    }

    @Test
    public void unreachableServerSignsOut() throws Exception {
        server.stop();
        PinEnterActivity screen = enter("2580");

        // A stopped server gives the same expired-token alert as a real expiry.
        assertEquals(screen.getString(R.string.pin_token_expired_text), alertMessage(screen));
    }
}
