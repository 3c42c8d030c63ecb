package com.norsalio.mobile.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.norsalio.mobile.R;
import com.norsalio.mobile.widget.CustomKeypad;
import com.norsalio.mobile.widget.DecimalEditText;
import com.norsalio.sdk.domain.UserSettingsData;

import java.math.BigDecimal;

import app.payment.util.CurrencyTextWatcher;
import app.payment.util.PaymentUtils;

/**
 * An activity to change Signature.
 */
public class SignatureSettingActivity extends NavigationDrawerActivity {

	/* (non-Javadoc)
     * @see com.norsalio.mobile.ui.NavigationDrawerActivity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save action in this menu is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.actionbar_save, menu);
        return true;
    }
    
    private DecimalEditText signatureEditText;
    
    // updating the profile if the save button is pressed in the menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_save:
            saveSettings();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
    // Save the fields into a UserSettings object
 	private void saveSettings() {
 		final UserSettingsData settings = PaymentUtils.getCurrentSettings();		
 		
 		// The trimmed text of the amount field is stored as the signature setting.
 		settings.setSettingsSignature(signatureEditText.getText().toString().trim());		
 		saveUserSettings(settings);
 		Toast toast = Toast.makeText(this, getString(R.string.settings_saved), Toast.LENGTH_SHORT);
 		TextView toastMessage1 = new TextView(this);
 		toastMessage1.setText(R.string.settings_saved);
 		toastMessage1.setBackgroundResource(android.R.drawable.toast_frame);
 		toastMessage1.setTextColor(Color.WHITE);
 		toastMessage1.setGravity(Gravity.CENTER);
 		toast.setView(toastMessage1);		
 		toast.show();
 		// The screen closes right after saving, so the toast is the only confirmation.
 		finish();
 	}
 	

	
	/**
	 * Creates the signature edit texts and keypad. Loads pre-existing data,
	 * if available.
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflateContent(R.layout.activity_signature_setting);

		// get reference to profile to check for additional information
		final UserSettingsData settings = PaymentUtils.getCurrentSettings();

		// Get refernece to signature edit
		signatureEditText = (DecimalEditText) findViewById(R.id.signature);
		// Pre-fills the field with the saved setting.
		signatureEditText.setText(settings.getSettingsSignature());

		// Hide the soft-keyboard
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Limit the amount to 50.00
		final String amountMax = "50.00";
		// The watcher caps input at amountMax and is given 2 as its decimal count.
		final CurrencyTextWatcher currencyWatcher = new CurrencyTextWatcher(signatureEditText,
				new BigDecimal(amountMax), false, 2,this);
		// Listen for text changes
		signatureEditText.addTextChangedListener(currencyWatcher);

		keypad = (CustomKeypad) findViewById(R.id.keypad);
		// recognize edittext component for input
	    keypad.attachTo(signatureEditText);
	    
		// Each entry is turned into a formatted amount, last to first; an entry that is not a
		// whole number formats as zero.
		String[] values = getResources().getStringArray(R.array.settings_signature_array);
		for(int i = values.length - 1; i >= 0; i--)
		{
			long amount = 0L;
			try {
				amount = Long.parseLong(values[i]);
			}
			catch(NumberFormatException e) {}
			values[i] =  PaymentUtils.formatAmount(this, amount, true, true);
		}
	
	}

}
