/*
 * Tests the settings screen and its sub-screens against the user settings that PaymentUtils stores
 * and reads back. The checks cover values surviving a reopen, the tax-rate limit, the
 * signature-threshold rule, tip-option seeding, the auto-process work schedule, the fingerprint
 * flag and the default-reader choice. Rows are found by position in the settings_background
 * layout. The constants TAX to SIGNATURE, the fixed index 5 and the last row therefore depend on
 * the row order a merchant with a tip rule sees. Each test signs in as "merchant" before touching
 * settings.
 */
package com.norsalio.mobile.navigation;

import com.norsalio.mobile.SignedInTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.norsalio.mobile.R;
import com.norsalio.mobile.ui.DeviceManagementSettingActivity;
import com.norsalio.mobile.ui.SettingsActivity;
import com.norsalio.mobile.ui.SignatureSettingActivity;
import com.norsalio.mobile.ui.TaxRateSettingActivity;
import com.norsalio.mobile.widget.DecimalEditText;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.payment.util.PaymentUtils;

public class SettingsTest extends SignedInTest {
    // rows of the full settings screen for a merchant whose tip rule allows tips
    private static final int TAX = 0, TIP = 1, AUTO_PROCESS = 2, SIGNATURE = 3;

    /**
     * Returns the row at that position; getChildAt gives null for an index past the end, so a
     * wrong index shows up as a NullPointerException in the caller.
     */
    private static View row(SettingsActivity settings, int index) {
        return ((LinearLayout) settings.findViewById(R.id.settings_background)).getChildAt(index);
    }

    /**
     * Reads the text of the view with the given id inside that row, such as its title, value or
     * explanation.
     */
    private static String rowText(SettingsActivity settings, int index, int id) {
        return ((TextView) row(settings, index).findViewById(id)).getText().toString();
    }

    @Test
    public void changesSurviveLeavingAndReopeningSettings() throws Exception {
        signIn("merchant");
        SettingsActivity settings = show(SettingsActivity.class, new Intent());
        // The tax, tip and signature switches are toggled first; the reopened screen at the end
        // must show these rows with the values set below.
        row(settings, TAX).findViewById(R.id.settings_switch).performClick();
        row(settings, TIP).findViewById(R.id.settings_switch).performClick();
        row(settings, SIGNATURE).findViewById(R.id.settings_switch).performClick();

        TaxRateSettingActivity taxRate = show(TaxRateSettingActivity.class, new Intent());
        ((DecimalEditText) taxRate.findViewById(R.id.setting_tax_rate_text)).setText("82500");
        // The tax field holds digits with four implied decimals: "82500" is 8.2500, which the
        // reopened row shows as "Rate: 8.2500%".
        taxRate.findViewById(R.id.setting_set_tax_button).performClick();
        idle(100);
        // Setting the rate raises an alert, and the screen finishes only after it is confirmed.
        confirmAlert(taxRate);
        assertTrue(taxRate.isFinishing());

        SignatureSettingActivity signature = show(SignatureSettingActivity.class, new Intent());
        ((DecimalEditText) signature.findViewById(R.id.signature)).setText("2500");
        // The signature field holds cents as digits: "2500" becomes the threshold shown as "Not
        // required under $25.00".
        shadowOf(signature).clickMenuItem(R.id.menu_save);
        assertTrue(signature.isFinishing());

        SettingsActivity reopened = show(SettingsActivity.class, new Intent());
        assertEquals("Rate: 8.2500%", rowText(reopened, TAX, R.id.setting_value_text));
        assertEquals(View.VISIBLE, row(reopened, TAX).findViewById(R.id.setting_value_layout).getVisibility());
        assertEquals("Tips: 10%, 15%, 18%, 20%", rowText(reopened, TIP, R.id.setting_explanation_text));
        assertEquals("Not required under $25.00", rowText(reopened, SIGNATURE, R.id.setting_explanation_text));
    }

    @Test
    public void taxRateAboveTheMaximumShowsTheMaxRateDialog() throws Exception {
        signIn("merchant");
        TaxRateSettingActivity taxRate = show(TaxRateSettingActivity.class, new Intent());
        DecimalEditText field = taxRate.findViewById(R.id.setting_tax_rate_text);

        // "999999" with four implied decimals is 99.9999, still accepted, so no dialog appears.
        field.setText("999999");
        idle(100);
        assertNull(alertDialog(taxRate));
        assertEquals("99.9999", field.getText().toString());

        // "1000000" would be 100.0000; the max-rate dialog appears and the field keeps its
        // previous 99.9999.
        field.setText("1000000");
        idle(100);
        assertEquals(taxRate.getString(R.string.error_max_tax_rate_reached), alertMessage(taxRate));
        assertEquals("99.9999", field.getText().toString());
    }

    @Test
    public void signatureIsRequiredFromTheThresholdOnOrAlwaysWhenOff() throws Exception {
        signIn("merchant");
        android.content.Context context = RuntimeEnvironment.getApplication();
        com.norsalio.sdk.domain.UserSettingsData data = PaymentUtils.getCurrentSettings();
        data.setSettingsSignatureOn(true);
        PaymentUtils.saveUserSettings(data);
        // unset threshold: the first entry of settings_signature_array (25.00)
        assertEquals(false, PaymentUtils.isSignatureRequired(context, 2499, false));
        assertEquals(true, PaymentUtils.isSignatureRequired(context, 2500, false));

        // The threshold is stored as a decimal string; with "10.00", 1000 cents needs a signature
        // and 999 does not.
        data.setSettingsSignature("10.00");
        PaymentUtils.saveUserSettings(data);
        assertEquals(true, PaymentUtils.isSignatureRequired(context, 1000, false));
        assertEquals(false, PaymentUtils.isSignatureRequired(context, 999, false));

        data.setSettingsSignatureOn(false);
        PaymentUtils.saveUserSettings(data);
        // With the signature setting off, a signature is required even for an amount of 1 cent.
        assertEquals(true, PaymentUtils.isSignatureRequired(context, 1, false));
    }

    @Test
    public void tipOptionsAreSeededWhenUnsetAndTheRowNeedsTheTipRule() throws Exception {
        signIn("merchant");
        SettingsActivity settings = show(SettingsActivity.class, new Intent());
        // Tip options are stored as a JSON array of objects with an "amount" field; opening
        // settings with none stored seeds four, the first "10%".
        JSONArray options = new JSONArray(PaymentUtils.getCurrentSettings().getSettingsTipOptions());
        assertEquals(4, options.length());
        assertEquals("10%", options.getJSONObject(0).getString("amount"));
        assertEquals(settings.getString(R.string.settings_tip_title), rowText(settings, TIP, R.id.setting_title_text));

        // Without a tip rule the tip row is dropped, so index TIP then holds the process-offline
        // row.
        PaymentUtils.setTipRule(null);
        SettingsActivity withoutTips = show(SettingsActivity.class, new Intent());
        assertEquals(withoutTips.getString(R.string.settings_process_offline_title),
                rowText(withoutTips, TIP, R.id.setting_title_text));
    }

    @Test
    public void autoProcessSchedulesOneOfflineWorkAndCancelsIt() throws Exception {
        // SynchronousExecutor runs WorkManager's internal tasks on the calling thread, so the
        // enqueued state can be read right after the click.
        Configuration config = new Configuration.Builder()
                .setMinimumLoggingLevel(Log.DEBUG).setExecutor(new SynchronousExecutor()).build();
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(), config);
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // The unique work name carries the user name "merchant", the same user signed in below.
        String name = "offline_transaction_processing_user_merchant";
        signIn("merchant");

        SettingsActivity settings = show(SettingsActivity.class, new Intent());
        row(settings, AUTO_PROCESS).findViewById(R.id.settings_switch).performClick();
        // opening the screen again applies the stored setting again
        show(SettingsActivity.class, new Intent());
        List<WorkInfo> works = workManager.getWorkInfosForUniqueWork(name).get();
        // Reopening the screen reapplies the stored setting but must not add a second work under
        // the unique name.
        assertEquals(1, works.size());
        assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());

        // The switch on the first screen instance turns auto-process off, which leaves the same
        // work listed in CANCELLED state.
        row(settings, AUTO_PROCESS).findViewById(R.id.settings_switch).performClick();
        works = workManager.getWorkInfosForUniqueWork(name).get();
        assertEquals(WorkInfo.State.CANCELLED, works.get(0).getState());
        assertNotNull(works);
    }

    @Test
    public void fingerprintChoiceSurvivesAnotherRowsChange() throws Exception {
        fingerprintSensor();
        signIn("merchant");
        SettingsActivity settings = show(SettingsActivity.class, new Intent());
        LinearLayout rows = settings.findViewById(R.id.settings_background);
        // Index 5 is the fingerprint row only once fingerprintSensor has run; the title check
        // guards that position.
        View fingerprintRow = rows.getChildAt(5);
        assertEquals(settings.getString(R.string.settings_fingerprint_authentication),
                ((TextView) fingerprintRow.findViewById(R.id.setting_title_text)).getText().toString());

        fingerprintRow.findViewById(R.id.settings_switch).performClick();
        // Changing another row afterwards must not overwrite the fingerprint flag saved one step
        // earlier.
        row(settings, TAX).findViewById(R.id.settings_switch).performClick();
        assertTrue(PaymentUtils.isFingerprintEnabled());
    }

    @Test
    public void defaultReaderIsChosenFromSettings() throws Exception {
        signIn("merchant");
        // -1 means no default reader has been chosen yet.
        assertEquals(-1, PaymentUtils.getCurrentSettings().getDefaultReader());
        SettingsActivity settings = show(SettingsActivity.class, new Intent());
        LinearLayout rows = settings.findViewById(R.id.settings_background);
        // The reader row is the last one; its side arrow starts DeviceManagementSettingActivity,
        // whose intent is taken from the shadow's queue.
        rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.button_side_arrow).performClick();
        DeviceManagementSettingActivity readers = show(DeviceManagementSettingActivity.class,
                shadowOf(settings).getNextStartedActivity());

        ((RadioButton) readers.findViewById(R.id.device_three)).setChecked(true);
        readers.findViewById(R.id.btn_select_reader).performClick();
        // device_three is stored as the zero-based index 2.
        assertEquals(2, PaymentUtils.getCurrentSettings().getDefaultReader());
        assertTrue(readers.isFinishing());
    }
}
