package com.norsalio.mobile.ui;

import android.os.Bundle;

import com.norsalio.mobile.R;

/**
 * Customer service contact: the support phone number and e-mail address from the layout, each
 * linked to the dialer or the mail app.
 */
public class ContactActivity extends NavigationDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_contact);
        setTitleText(getString(R.string.help_customer_service));
    }
}
