/*
 * Shows the get-money help text. The layout's default text is replaced with a commissions variant
 * when card processing is disabled, or otherwise with a Canada variant, and links in it are then
 * made tappable.
 */
package com.norsalio.mobile.ui;

import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.norsalio.mobile.R;

import app.payment.util.PaymentUtils;

public class HelpGetMoneyActivity extends NavigationDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_help_get_money);

        // The processing-disabled check wins over Canada; when neither applies, the layout's own
        // text stays.
        if (PaymentUtils.isCardProcessingDisabled(this)) {
            TextView text = (TextView) findViewById(R.id.money_content_text);
            text.setText(R.string.support_money_content_commissions);
        } else if (PaymentUtils.isCanada()) {
            TextView text = (TextView) findViewById(R.id.money_content_text);
            text.setText(R.string.support_money_content_ca);
        }

        TextView textViewContent = (TextView) findViewById(R.id.money_content_text);
        textViewContent.setLinkTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.white));
        // Runs after any setText, because the link spans are added to the text currently in the
        // view.
        Linkify.addLinks(textViewContent, Linkify.ALL);
    }
}
