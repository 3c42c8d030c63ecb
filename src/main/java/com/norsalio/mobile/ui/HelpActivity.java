/*
 * Builds the help menu as a list of entries, each pairing a label with a screen to open, and shows
 * them in a ListView. Which entries appear depends on store-card-only mode, the
 * "MobileAvailableBalance" right and whether card processing is disabled. A tapped row's label is
 * matched against the same string resources to pick an analytics event, which is tracked before
 * openHelpItem starts the entry's activity. Entries bound for HelpContentActivity carry a
 * HelpContentType, passed as the "helpType" extra, which that screen uses to choose its text.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;

import java.util.ArrayList;

import payment.Receipt2;
import app.payment.util.PaymentUtils;

public class HelpActivity extends NavigationDrawerActivity {

    private ListView listView;
    /**
     * Backs the adapter directly, so a row position in the ListView is also an index into this
     * list.
     */
    private ArrayList<HelpItem> helpItems;

    /**
     * Resolves position against helpItems and starts the entry's target activity. The "helpType"
     * extra is added only when a type is set and the target is HelpContentActivity, which switches
     * on that extra and so needs it for every entry routed there.
     */
    public void openHelpItem(int position){
        Intent intent = new Intent(this, helpItems.get(position).getTargetActivity());
        if (helpItems.get(position).getHelpType()!=null && helpItems.get(position).getTargetActivity() == HelpContentActivity.class){
            intent.putExtra("helpType", helpItems.get(position).getHelpType());
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_help);
        TSYSApplication.getInstance().trackScreen("Help");
        setTitleText(getString(R.string.title_activity_help));

        // Insertion order is display order, so customer service is always first and privacy policy
        // always last.
        helpItems=new ArrayList<HelpItem>();
        helpItems.add(new HelpItem(getString(R.string.help_customer_service), ContactActivity.class));

        // Store-card-only accounts get the store-card, event ID and customer data topics. Other
        // accounts get balance, limit, money and card topics, filtered further. For example, a
        // non-store-card account with processing disabled and no balance right sees customer
        // service, get money and privacy policy.
        if (!PaymentUtils.isStoreCardOnly(this)){
            if(PaymentUtils.hasRight(this, "MobileAvailableBalance"))
                helpItems.add(new HelpItem(getString(R.string.help_what_is_my_balance), HelpViewBalanceActivity.class));
            if (!PaymentUtils.isCardProcessingDisabled(this)){
                helpItems.add(new HelpItem(getString(R.string.help_limit_increase), HelpLimitIncreaseActivity.class));
            }
            helpItems.add(new HelpItem(getString(R.string.help_get_money), HelpGetMoneyActivity.class));
            if (!PaymentUtils.isCardProcessingDisabled(this)) {
                helpItems.add(new HelpItem(getString(R.string.help_how_process_credit_card), HelpContentActivity.class, HelpContentActivity.HelpContentType.PROCESS_CARD));
                helpItems.add(new HelpItem(getString(R.string.help_charged_card), HelpContentActivity.class, HelpContentActivity.HelpContentType.CHARGED_CARD));
            }
        }else
        {
            helpItems.add(new HelpItem(getString(R.string.help_how_store_credit_card), HelpStoreCardActivity.class));
            helpItems.add(new HelpItem(getString(R.string.help_event_id), HelpContentActivity.class, HelpContentActivity.HelpContentType.EVENT_ID));
            helpItems.add(new HelpItem(getString(R.string.help_customer_data), HelpContentActivity.class, HelpContentActivity.HelpContentType.CUSTOMER_DATA));
        }
        helpItems.add(new HelpItem(getString(R.string.privacy_policy), HelpPrivacyPolicyActivity.class));

        // ArrayAdapter fills text_item from each element's toString, which HelpItem returns as its
        // label.
        ArrayAdapter<HelpItem> adapter = new ArrayAdapter<HelpItem>(this,
                R.layout.help_list_row,R.id.text_item, helpItems);

        // Assign adapter to ListView
        listView= findViewById(R.id.help_list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The item is read back from the adapter rather than from helpItems; both refer to
                // the same list.
                HelpItem clicked = (HelpItem)parent.getAdapter().getItem(position);
                Receipt2 myReceipt = null;

                // Track the tapped entry by its label before opening it
                if (getString(R.string.help_customer_service).equalsIgnoreCase(clicked.getLabel()))
                    myReceipt = new Receipt2("Help", "Help", "ContactCustomerSupport");
                else if (getString(R.string.help_what_is_my_balance).equalsIgnoreCase(clicked.getLabel()))
                    myReceipt = new Receipt2("Help", "Help", "WhatsMyBalance");
                else if (getString(R.string.help_limit_increase).equalsIgnoreCase(clicked.getLabel()))
                    myReceipt = new Receipt2("Help", "Help", "GetLimitIncrease");
                else if (getString(R.string.help_get_money).equalsIgnoreCase(clicked.getLabel()))
                    myReceipt = new Receipt2("Help", "Help", "GetMoney");
                else if (getString(R.string.help_how_process_credit_card).equalsIgnoreCase(clicked.getLabel()))
                    myReceipt = new Receipt2("Help", "Help", "HowToProcessCreditCard");
                else if (getString(R.string.privacy_policy).equalsIgnoreCase(clicked.getLabel()))
                    myReceipt = new Receipt2("Help", "Help", "PrivacyPolicy");
                else if (getString(R.string.help_how_store_credit_card).equalsIgnoreCase(clicked.getLabel()))
                    myReceipt = new Receipt2("Help", "Help", "HowToStoreCreditCard");
                else if (getString(R.string.help_customer_data).equalsIgnoreCase(clicked.getLabel()))
                    myReceipt = new Receipt2("Help", "Help", "HowLongCanCustomerDataBeViewed");
                else if (getString(R.string.help_event_id).equalsIgnoreCase(clicked.getLabel()))
                    myReceipt = new Receipt2("Help", "Help", "EventIDTapped");
                else if (getString(R.string.help_charged_card).equalsIgnoreCase(clicked.getLabel()))
                    myReceipt = new Receipt2("Help", "Help", "MissingCardTapped");
                else {
                    // A label with no arm above opens without an analytics event, so a new entry
                    // needs its own arm to be tracked.
                    openHelpItem(position);
                    return;
                }

                // Tracking happens before the new activity starts; myReceipt is non-null here
                // because the unmatched case has already returned.
                TSYSApplication.getInstance().trackEvent(myReceipt);

                openHelpItem(position);
            }
        });
    }

    /**
     * Holds one menu row: its label, the activity class to open and, for HelpContentActivity rows,
     * the content type. The two-argument constructor leaves helpType null.
     */
    public class HelpItem{

        private Class<?> targetActivity;
        private String label;
        private HelpContentActivity.HelpContentType helpType;

        public HelpItem(String label, Class<?> targetActivity){
            this.label = label;
            this.targetActivity = targetActivity;
        }

        public HelpItem(String label, Class<?> targetActivity, HelpContentActivity.HelpContentType helpType){
            this.label = label;
            this.targetActivity = targetActivity;
            this.helpType = helpType;
        }

        public Class<?> getTargetActivity(){
            return this.targetActivity;
        }

        public HelpContentActivity.HelpContentType getHelpType(){
            return this.helpType;
        }

        public String getLabel(){
            return this.label;
        }

        /**
         * Supplies the text ArrayAdapter shows in each row.
         */
        @Override
        public String toString() {
            return this.label;
        }
    }

}
