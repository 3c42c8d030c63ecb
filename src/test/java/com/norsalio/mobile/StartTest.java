/*
 * Drives the app's entry screens under Robolectric and checks the screen each start path ends on.
 * The launcher test builds the splash activity from a MAIN/LAUNCHER intent and follows the
 * activities it starts to the sign-in screen. The routing test seeds a stored sign-in with
 * signedInBefore, then shows the stack root before and after clearing the logged-in flag. The last
 * test delivers new intents to a stack root that already exists and reads what it starts or
 * whether it finishes.
 */
package com.norsalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.norsalio.mobile.ui.LoginActivity;
import com.norsalio.mobile.ui.PinEnterActivity;
import com.norsalio.mobile.ui.SplashActivity;
import com.norsalio.mobile.ui.StackRootActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.payment.util.PaymentUtils;

/** The app's start: launcher → splash → stack root → sign-in or PIN unlock. */
public class StartTest extends SignedInTest {

    @Test
    public void launcherReachesSignInScreen() throws Exception {
        // The component is set explicitly so Robolectric builds SplashActivity with the same
        // action and category a launcher sends; follow then walks the chain of started activities
        // to the screen it ends on.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        Activity screen = follow(Robolectric.buildActivity(SplashActivity.class, main).setup().get());

        assertEquals(LoginActivity.class, screen.getClass());
        // isShown is stricter than a visibility check: it also needs every ancestor visible and
        // the view attached to a window.
        assertTrue(screen.findViewById(R.id.username_text_view).isShown());
        assertTrue(screen.findViewById(R.id.password_text_view).isShown());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void stackRootRoutesBySignInAndPinToken() throws Exception {
        // The stored user, logged-in flag and PIN token left here should send the root to PIN
        // unlock rather than to password sign-in.
        signedInBefore("merchant");
        Activity screen = follow(show(StackRootActivity.class, new Intent(RuntimeEnvironment.getApplication(), StackRootActivity.class)));
        assertEquals(PinEnterActivity.class, screen.getClass());

        // Only the logged-in flag changes; the PIN token is still stored, yet the root must now
        // route to sign-in.
        PaymentUtils.setLoggedIn(false);
        screen = follow(show(StackRootActivity.class, new Intent(RuntimeEnvironment.getApplication(), StackRootActivity.class)));
        assertEquals(LoginActivity.class, screen.getClass());
    }

    @Test
    public void existingRootKeepsTheFlagsOfANewIntent() {
        ActivityController<StackRootActivity> root = Robolectric.buildActivity(StackRootActivity.class).setup();
        // Drains the screen the first launch started, so later getNextStartedActivity calls see
        // only what the new intents start.
        shadowOf(root.get()).getNextStartedActivity();

        // signed out after too many PIN attempts: sign-in, then PIN creation
        root.pause().newIntent(new Intent().putExtra("signed_out", true).putExtra("change_pin", true)).resume();
        // Pausing before newIntent and resuming after matches how an existing activity receives a
        // new intent; the change_pin extra must reach the LoginActivity intent.
        Intent login = shadowOf(root.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("change_pin", false));

        // leaving the URL flow ends the app without starting a screen
        root.pause().newIntent(new Intent().putExtra("first_start", true).putExtra("exit_app", true)).resume();
        // With first_start and exit_app the root finishes, and the null check proves no screen was
        // queued.
        assertTrue(root.get().isFinishing());
        assertNull(shadowOf(root.get()).getNextStartedActivity());

        // a plain relaunch carries no extras
        root = Robolectric.buildActivity(StackRootActivity.class).setup();
        // A fresh controller keeps the earlier finish out of this case; an intent without extras
        // must also end with the root finishing.
        root.pause().newIntent(new Intent()).resume();
        assertTrue(root.get().isFinishing());
    }
}
