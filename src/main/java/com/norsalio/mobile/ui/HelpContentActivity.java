/*
 * Shows one question-and-answer help page, chosen by the HelpContentType that HelpActivity passes
 * in the "helpType" extra. onCreate inflates the layout, reads the extra into contentType and then
 * calls showContent. showContent sets the title, question and answer from string resources for
 * that type. The layout must be inflated first because showContent looks up its text views.
 */
package com.norsalio.mobile.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.norsalio.mobile.R;

public class HelpContentActivity extends NavigationDrawerActivity {

    private HelpContentType contentType;

    private void showContent(){

        TextView content_question=(TextView)findViewById(R.id.help_content_question);
        TextView content_answer=(TextView)findViewById(R.id.help_content_answer);

        // Each of the four enum values has its own case. A null contentType, meaning no extra was
        // sent, makes the switch throw a NullPointerException.
        switch(contentType){
            case PROCESS_CARD:
                setTitleText(getString(R.string.title_activity_help_process_card));
                content_question.setText(getString(R.string.help_process_title));
                content_answer.setText(getString(R.string.help_process_content));
                break;
            case CHARGED_CARD:
                setTitleText(getString(R.string.title_activity_help_missing_charge));
                content_question.setText(getString(R.string.help_charged_card_title));
                content_answer.setText(getString(R.string.help_charged_card_content));
                break;
            case CUSTOMER_DATA:
                setTitleText(getString(R.string.title_activity_help_customer_data));
                content_question.setText(getString(R.string.help_customer_data_title));
                content_answer.setText(getString(R.string.help_customer_data_content));
                break;
            case EVENT_ID:
                setTitleText(getString(R.string.title_activity_help_event_id));
                content_question.setText(getString(R.string.help_event_id_title));
                content_answer.setText(getString(R.string.help_event_id_content));
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_help_content);

        // Enums are Serializable, so the value put by HelpActivity comes back through
        // getSerializableExtra and is cast to the enum.
        contentType = (HelpContentType) getIntent().getSerializableExtra("helpType");


        showContent();
    }


    /**
     * Values referenced by HelpActivity's menu entries; adding one needs a matching case in
     * showContent.
     */
    public enum HelpContentType{
        CHARGED_CARD,
        PROCESS_CARD,
        CUSTOMER_DATA,
        EVENT_ID
    }
}
