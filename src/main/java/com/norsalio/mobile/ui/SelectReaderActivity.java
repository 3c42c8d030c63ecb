/*
 * Lets the user choose a card reader from the selection views of DeviceSelectionActivity. When a
 * choice is made, it logs analytics events and stores the choice as the default reader in the user
 * settings, clearing the stored Bluetooth reader address and name. After saving, it either returns
 * to the caller when "from_payment" is set, or starts PaymentActivity with the amount, tax and all
 * incoming extras. The toolbar home button and the back button both finish with RESULT_OK without
 * saving anything.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.norsalio.mobile.TSYSApplication;
import com.norsalio.sdk.domain.UserSettingsData;

import java.util.List;

import payment.Receipt2;
import app.payment.util.PaymentUtils;
import app.payment.util.ReaderResources;

public class SelectReaderActivity extends DeviceSelectionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TSYSApplication.getInstance().trackScreen("ProcessPayment-SelectReader");
        bindDeviceViews();
    }

    @Override
    protected void onReaderSelected() {
        // A value of -1 means no reader is selected, and in that case nothing is saved or logged.
        if (selectedReader != -1) {
            saveSelectedReader();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	if (item.getItemId() == android.R.id.home) {
    		Receipt2 backEvent = new Receipt2("ProcessPayment-SelectReader", "SelectReader", "BackButton");
    		TSYSApplication.getInstance().trackEvent(backEvent);
    		setResult(RESULT_OK);
    		finish();
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed() {
    	setResult(RESULT_OK);
    	super.onBackPressed();
    }
    
    
    private static final String TAG = SelectReaderActivity.class.getCanonicalName();

    private void saveSelectedReader() {
    	List<String> supportedReaders = ReaderResources.supportedReaderNames(this);
    	
    	Receipt2 event = new Receipt2("ProcessPayment-SelectReader", "SelectReader", "SetDefaultReaderButton");
    	event.withCode("InputAmount");
    	event.withTimestamp(getIntent().getLongExtra("amount", 0L));
    	// selectedReader is used as an index into supportedReaderNames, so the selection list must
    	// use the same order as that list.
    	event.getLines().append(3, supportedReaders.get(selectedReader));
    	TSYSApplication.getInstance().trackEvent(event);
    	
    	if (-1 != selectedReader) {
        	event.withNote("SelectedNewDefaultReader");
        	event.withTimestamp(0L);
        	event.withCode("");
        	event.getLines().remove(3);
        	TSYSApplication.getInstance().trackEvent(event);
    	}
    	UserSettingsData settings = PaymentUtils.getCurrentSettings();
    	settings.setDefaultReader(selectedReader);
    	// The stored Bluetooth reader address and name are cleared, so only the reader index is
    	// kept as the new default.
    	settings.setBluetoothReaderAddress(null);
    	settings.setBluetoothReaderName(null);
        PaymentUtils.saveUserSettings(settings);
        if (getIntent().getBooleanExtra("from_payment", false)) {
        	setResult(RESULT_OK);
        	finish();
        }
        else {
	        Intent it = new Intent(this, PaymentActivity.class);
	        it.putExtra("amount", getIntent().getLongExtra("amount", 0L));
	        it.putExtra("tax", getIntent().getLongExtra("tax", 0L));
			it.putExtra("extra_should_set_event_id", getIntent().getBooleanExtra("extra_should_set_event_id", false));
			// putExtras copies every incoming extra after the explicit puts, so incoming values
			// replace them. The explicit defaults of 0 and false take effect only when those keys
			// are missing.
			Bundle extras = getIntent().getExtras();
			if (null != extras) {
				it.putExtras(extras);
			}
	        startActivity(it);
        }
    }
}
