/*
 * Lets the user enter a sales tax percentage with a custom percentage keypad and saves it through
 * PaymentUtils. onCreate seeds the field with zero percent and replaces that with the saved rate
 * unless it equals the default string. It also attaches a CurrencyTextWatcher that reports values
 * over the ceiling to showMaxTaxRateDialog, and a runnable on the field opens the percentage
 * keypad. The set button saves the field text and shows a success dialog whose OK button closes
 * the screen.
 */
package com.norsalio.mobile.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.norsalio.mobile.R;
import app.ui.AlertDialogFragment;
import listeners.TaxRateChangeListener;
import app.payment.util.CurrencyTextWatcher;
import app.payment.util.PaymentUtils;

import com.norsalio.mobile.widget.CustomKeypad;
import com.norsalio.mobile.widget.DecimalEditText;

import java.math.BigDecimal;

public class TaxRateSettingActivity extends NavigationDrawerActivity {
    private DecimalEditText taxRateField = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContent(R.layout.activity_tax_rate_setting);

        taxRateField = (DecimalEditText) findViewById(R.id.setting_tax_rate_text);
        taxRateField.setText(R.string.register_keypad_zero_percent);
        keypad = (CustomKeypad)findViewById(R.id.keypad);
        // The keypad and the text watcher share the 99.9999 ceiling. Going past it calls
        // onLimitReached, which shows an error dialog.
        keypad.setMaxPercentage(99.9999);

        final String rate = PaymentUtils.getFormattedTaxRate(this);

        // Only a non-default saved rate replaces the zero percent text and becomes the content
        // description; the default keeps the zero placeholder.
        if (!rate.equals(getString(R.string.settings_sales_tax_default))) {
            taxRateField.setText(rate);
            taxRateField.setContentDescription(rate);
        }

        final TaxRateChangeListener listener = new TaxRateChangeListener() {
            @Override
            public void onLimitReached() {
                showMaxTaxRateDialog();
            }
        };

        taxRateField.addTextChangedListener(new CurrencyTextWatcher(taxRateField, new BigDecimal(99.9999), true, 3, this, 10000, listener));
        taxRateField.addRunnable(new Runnable() {
            @Override
            public void run() {
                keypad.showPercentageKeypad(taxRateField, true, getApplicationContext());
            }
        });

        findViewById(R.id.setting_set_tax_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTaxRate();
            }
        });

        // Places the cursor at the end so keypad input extends the current text.
        taxRateField.setSelection(taxRateField.getText().length());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without calling super or adding items, so this screen contributes no menu
        // entries.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Switches the keypad out of percentage mode whenever the screen is paused.
        keypad.setPercentageMode(false, this);
    }

    private void showMaxTaxRateDialog() {
        // Reuses a dialog already registered under the shared tag. A visible one is left alone, so
        // repeated limit hits do not stack dialogs.
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);

        if (fragment == null) {
            AlertDialogFragment.AlertDialogBuilder dialog = new AlertDialogFragment.AlertDialogBuilder(this);
            dialog.setTitle(getString(R.string.dialog_error));
            dialog.setMessage(getString(R.string.error_max_tax_rate_reached));
            dialog.setPositiveButton(getString(R.string.OK), null);
            dialog.show(getSupportFragmentManager());
        } else if (!fragment.isVisible()) {
            fragment.show(getSupportFragmentManager(), AlertDialogFragment.TAG);
        }
    }

    private void showSaveSuccessDialog() {
        final AlertDialogFragment.AlertDialogBuilder dialog = new AlertDialogFragment.AlertDialogBuilder(this).setTitle(getResources().getString(R.string.dialog_success)).setMessage(getString(R.string.settings_sales_tax_dialog_success)).setRightButton(getResources().getString(android.R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the screen on OK returns the user to the previous screen after a save.
                finish();
            }
        });
        dialog.show(getSupportFragmentManager());
    }

    public void saveTaxRate() {
        // The field text is passed exactly as shown, with no parsing here. The success dialog
        // follows unconditionally because setTaxRate's outcome is not checked.
        PaymentUtils.setTaxRate(taxRateField.getText().toString());
        showSaveSuccessDialog();
    }
}
