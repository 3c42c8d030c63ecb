/*
 * Tests the signed-in app's navigation chrome under Robolectric: the bottom menu on root screens,
 * analytics hits sent for menu taps, the up arrow on a sub-screen, and the Bluetooth rationale
 * shown before a reader scan. Each test signs in as "merchant" and builds its screen with show. It
 * then checks one of three things: the activity shadow's queue of started intents, the tracker's
 * list of sent hits, or the latest dialog. The tests keep no fields of their own and read
 * process-wide objects such as the TSYSApplication instance and its tracker.
 */
package com.norsalio.mobile.navigation;

import com.norsalio.mobile.SignedInTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.ui.AccountActivity;
import com.norsalio.mobile.ui.SettingsActivity;
import com.norsalio.mobile.ui.StartTransactionActivity;
import com.norsalio.mobile.ui.StoredActivity;
import com.norsalio.mobile.ui.TaxRateSettingActivity;
import com.norsalio.mobile.ui.TransactionHistoryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class NavigationDrawerTest extends SignedInTest {

    @Test
    public void bottomMenuReachesEachRootScreen() throws Exception {
        // signIn returns the intent it ended on, and a merchant must land on the register screen,
        // StartTransactionActivity.
        Intent main = signIn("merchant");
        assertEquals(StartTransactionActivity.class.getName(), main.getComponent().getClassName());
        SettingsActivity settings = show(SettingsActivity.class, new Intent());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.bottom_menu).getVisibility());

        // icons and screens are parallel arrays: the click on icons[i] must start screens[i], so
        // reordering one array without the other breaks the loop's assertions.
        int[] icons = {R.id.register, R.id.transaction, R.id.stored_cards, R.id.account};
        Class<?>[] screens = {StartTransactionActivity.class, TransactionHistoryActivity.class,
                StoredActivity.class, AccountActivity.class};
        for (int i = 0; i < icons.length; i++) {
            settings.findViewById(icons[i]).performClick();
            // getNextStartedActivity removes the head of the shadow's queue, so each pass sees
            // only the intent started by its own click.
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // the current screen's icon starts nothing, and Back stays on a root screen
        settings.findViewById(R.id.settings).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
        settings.onBackPressed();
        assertFalse(settings.isFinishing());
    }

    @Test
    public void menuEventsReachAnalyticsWithEveryDimension() throws Exception {
        signIn("merchant");
        SettingsActivity settings = show(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.account).performClick();

        // The newest hit is the last in the list, so the account click must be the last tracked
        // event before this read.
        List<Map<String, String>> hits = TSYSApplication.getInstance().getTracker().getSentHits();
        Map<String, String> hit = hits.get(hits.size() - 1);
        String session = TSYSApplication.getInstance().getSession().toString();
        // The event action is the session string with "MenuAccount" appended; a session printing
        // as "abc" gives "abcMenuAccount".
        assertEquals(session + "MenuAccount", hit.get("ea"));
        assertEquals(Build.MODEL, hit.get("cd1"));
        assertEquals(Build.VERSION.RELEASE, hit.get("cd2"));
        assertEquals(session, hit.get("cd4"));
        // Custom dimensions are sent under cd1, cd2 and cd4 here, and no cd0 key may appear at
        // all.
        assertFalse(hit.containsKey("cd0"));
    }

    @Test
    public void subScreenShowsUpArrowAndBackLeavesIt() throws Exception {
        signIn("merchant");
        TaxRateSettingActivity taxRate = show(TaxRateSettingActivity.class, new Intent());
        ActionBar bar = taxRate.getSupportActionBar();
        // DISPLAY_HOME_AS_UP is one bit of the display options, so masking it out tests that bit
        // whatever other options are set.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(View.GONE, taxRate.findViewById(R.id.bottom_menu).getVisibility());
        // On a sub-screen Back finishes the activity, unlike the root screen in the first test.
        taxRate.onBackPressed();
        assertTrue(taxRate.isFinishing());
    }

    @Test
    public void readerScanExplainsBluetoothBeforeAskingForIt() throws Exception {
        signIn("merchant");
        SettingsActivity settings = show(SettingsActivity.class, new Intent());
        // asked and refused once before: Android wants the reason shown first
        shadowOf(settings.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.BLUETOOTH_CONNECT, true);

        settings.requestBluetoothScan();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        // Before the user answers the rationale dialog, no permission request may have been made.
        assertNull(shadowOf(settings).getLastRequestedPermission());

        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The request may name several permissions; only BLUETOOTH_CONNECT is required to be among
        // them.
        List<String> asked = Arrays.asList(shadowOf(settings).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.BLUETOOTH_CONNECT));
    }
}
