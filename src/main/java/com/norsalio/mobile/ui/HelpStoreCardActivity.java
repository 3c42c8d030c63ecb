/*
 * Shows the fixed store-card help layout inside the navigation drawer screen and has no other
 * logic.
 */
package com.norsalio.mobile.ui;

import android.os.Bundle;

import com.norsalio.mobile.R;

public class HelpStoreCardActivity extends NavigationDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_help_store_card);
    }
}
