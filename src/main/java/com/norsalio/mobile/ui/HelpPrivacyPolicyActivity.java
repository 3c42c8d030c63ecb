/*
 * Shows the privacy policy in a TextView with tappable links. A Canada or commissions HTML variant
 * replaces the layout's default text where it applies. The screen view, taps on the text and the
 * toolbar home button are each tracked as analytics events.
 */
package com.norsalio.mobile.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;

import payment.Receipt2;
import app.payment.util.PaymentUtils;

public class HelpPrivacyPolicyActivity extends NavigationDrawerActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_help_privacy_policy);
        TSYSApplication.getInstance().trackScreen("PrivacyPolicy");
        TextView textViewDisclaimerContent = findViewById(R.id.help_privacy_policy_content);
        textViewDisclaimerContent.setClickable(true);
        // LinkMovementMethod lets links embedded in the text respond to taps.
        textViewDisclaimerContent.setMovementMethod(LinkMovementMethod.getInstance());

        // Canada is checked before processing-disabled; when neither applies, the layout's own
        // text is kept and Html.fromHtml is not used.
        if (PaymentUtils.isCanada()) {
            textViewDisclaimerContent.setText(Html.fromHtml(getString(R.string.help_privacy_policy_content_ca)));
        } else if (PaymentUtils.isCardProcessingDisabled(this)) {
            textViewDisclaimerContent.setText(Html.fromHtml(getString(R.string.help_privacy_policy_content_commissions)));
        }

        textViewDisclaimerContent.setLinkTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.white));

        // Built after the text is final, so screen readers announce the current policy text
        // followed by the hyperlink wording.
        textViewDisclaimerContent.setContentDescription(textViewDisclaimerContent.getText().toString()
                .concat(getString(R.string.help_privacy_policy_hyperlink_text)));

        // The listener covers the whole text view, so any tap on it is tracked, not only taps on a
        // link.
        findViewById(R.id.help_privacy_policy_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Receipt2 myReceipt = new Receipt2("PrivacyPolicy", "PrivacyPolicy", "PrivacyPolicyLinkTapped");
                TSYSApplication.getInstance().trackEvent(myReceipt);
            }
        });
    }

    /**
     * Only the home button is tracked. Every item still goes to super, whose result is returned,
     * so normal up navigation is kept.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Receipt2 myReceipt = new Receipt2("PrivacyPolicy", "PrivacyPolicy", "BackButton");
                TSYSApplication.getInstance().trackEvent(myReceipt);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
