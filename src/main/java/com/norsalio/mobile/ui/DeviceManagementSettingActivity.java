/*
 * Saves the reader picked on the inherited device selection screen as the default in user
 * settings, then returns to the previous screen.
 */
package com.norsalio.mobile.ui;

import android.os.Bundle;
import android.view.Menu;

import com.norsalio.sdk.domain.UserSettingsData;

import app.payment.util.PaymentUtils;

public class DeviceManagementSettingActivity extends DeviceSelectionActivity {

    private void saveDefaultReader() {
        UserSettingsData userSettingsData = PaymentUtils.getCurrentSettings();
        userSettingsData.setDefaultReader(selectedReader);
        PaymentUtils.saveUserSettings(userSettingsData);
    }

    @Override
    protected void onReaderSelected() {
        // -1 means no reader is selected, so nothing is saved and the screen stays open.
        if (selectedReader != -1) {
            saveDefaultReader();
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindDeviceViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
