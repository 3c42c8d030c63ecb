/*
 * Shows contact details for a limit increase and offers call and email actions. callSupport and
 * emailSupport take a View so they can act as click handlers. Each tracks an event, then reads the
 * phone number or address from the text views that onCreate looks up, so it relies on onCreate
 * having run.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;

import payment.Receipt2;

public class HelpLimitIncreaseActivity extends NavigationDrawerActivity {

    private TextView phoneNumberText;
    private TextView emailAddressText;

    public void callSupport(View view){
        Receipt2 myReceipt = new Receipt2("LimitIncrease", "LimitIncrease", "PhoneTapped");
        TSYSApplication.getInstance().trackEvent(myReceipt);
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+phoneNumberText.getText().toString()));
        startActivity(intent);
    }

    public void emailSupport(View view){
        Receipt2 myReceipt = new Receipt2("LimitIncrease", "LimitIncrease", "EmailTapped");
        TSYSApplication.getInstance().trackEvent(myReceipt);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward email apps; EXTRA_EMAIL takes an array
        // of recipient addresses.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddressText.getText().toString()});
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_help_limit_increase);
        TSYSApplication.getInstance().trackScreen("LimitIncrease");
        phoneNumberText = (TextView)findViewById(R.id.phone_number_text);
        emailAddressText = (TextView) findViewById(R.id.email_address_text);
    }
}
