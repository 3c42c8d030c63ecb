/*
 * Provides a screen with four reader radio buttons whose choice is held in selectedReader as an
 * index from 0 to 3, with -1 meaning none. onCreate inflates the shared device layout, connects
 * the select button to the onReaderSelected hook and loads the default reader index from the
 * current settings. bindDeviceViews looks up the buttons, checks the one matching selectedReader
 * and then keeps selectedReader in step with the MultiRadioGroup. It reads selectedReader at the
 * moment it is called, so the default is shown only if it runs after onCreate has made that
 * assignment.
 */
package com.norsalio.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.norsalio.mobile.R;
import com.norsalio.mobile.widget.MultiRadioGroup;

import app.payment.util.PaymentUtils;

/**
 * Base class for activities that let the user pick a card reader.
 */
public abstract class DeviceSelectionActivity extends NavigationDrawerActivity {

    private static final String logTag = DeviceSelectionActivity.class.getName();
    protected int selectedReader = -1;
    protected RadioButton deviceOneButton;
    protected RadioButton deviceTwoButton;
    protected RadioButton deviceThreeButton;
    protected RadioButton deviceFourButton;

    /**
     * Runs when the select button is tapped. It is empty here; overriders can read selectedReader.
     */
    protected void onReaderSelected() {
    }

    /**
     * Any index outside 0 to 3, including -1, returns without checking any button.
     */
    private void checkReaderButton(int selectedReader) {
        RadioButton button;
        switch (selectedReader) {
            case 0:
                button = deviceOneButton;
                break;
            case 1:
                button = deviceTwoButton;
                break;
            case 2:
                button = deviceThreeButton;
                break;
            case 3:
                button = deviceFourButton;
                break;
            default:
                return;
        }

        button.setChecked(true);
    }

    protected void bindDeviceViews() {
        deviceOneButton = (RadioButton) findViewById(R.id.device_one);
        deviceTwoButton = (RadioButton) findViewById(R.id.device_two);
        deviceThreeButton = (RadioButton) findViewById(R.id.device_three);
        deviceFourButton = (RadioButton) findViewById(R.id.device_four);

        checkReaderButton(selectedReader);

        MultiRadioGroup selectionContainer = (MultiRadioGroup) findViewById(R.id.device_selection_container);
        selectionContainer.setMultiRadioGroupCheckedChangedListener(new MultiRadioGroup.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int checkedId) {
                // -1 (nothing checked) and unknown ids both leave selectedReader unchanged.
                switch (checkedId) {
                    case -1:
                        break;
                    case R.id.device_one:
                        selectedReader = 0;
                        break;
                    case R.id.device_two:
                        selectedReader = 1;
                        break;
                    case R.id.device_three:
                        selectedReader = 2;
                        break;
                    case R.id.device_four:
                        selectedReader = 3;
                        break;
                    default:
                        return;
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        inflateContent(R.layout.activity_common_device_screen);

        View selectButton = findViewById(R.id.btn_select_reader);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReaderSelected();
            }
        });

        selectedReader = PaymentUtils.getCurrentSettings().getDefaultReader();
    }
}
