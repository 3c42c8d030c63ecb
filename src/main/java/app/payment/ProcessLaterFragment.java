/*
 * Shows a summary of the transaction held in CurrentTransactionHolder and, on Done, starts its
 * processing and returns to the start screen. onCreateView inflates the layout and binds the
 * views; binding also fills them from the held transaction and hides the tendered and change-due
 * rows. It then reads from the fragment arguments whether the payment uses a tokenized card. The
 * Done button asks the payment controller to process the stored card, or the held transaction's
 * data for transaction type 1 only. It then launches StartTransactionActivity and finishes the
 * current activity.
 */
package app.payment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.ui.StartTransactionActivity;
import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norsalio.sdk.utils.CardHelper;

import payment.TransactionData2;
import app.payment.util.CardReadStatusText;
import app.payment.util.CurrentTransactionHolder;
import app.payment.util.PaymentUtils;

public class ProcessLaterFragment extends BaseFragment {
    public static final String TAG = ProcessLaterFragment.class.getCanonicalName();

    private TextView amountText;
    private TextView salesTaxLabel;
    private TextView salesTaxValueText;
    private TextView tipLabel;
    private TextView tipValueText;
    private TextView totalText;
    private TextView nameText;
    private ViewGroup nameHolder;
    private TextView cardText;
    private ViewGroup cardHolder;
    private TextView invoiceText;
    private TextView dateText;
    /**
     * Read from the fragment arguments; it stays false when the argument is absent, which sends
     * processing down the swiped-card branch.
     */
    private boolean payingByTokenizedCard;
    public static ProcessLaterFragment newInstance() {
        ProcessLaterFragment fragment = new ProcessLaterFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_process_later, container, false);
        bindViews(view);
        // Runs after bindViews; only the Done handling reads the flag, so the filled views do not
        // depend on it.
        restoreState(getArguments());
        return view;
    }

    protected void bindViews(View view) {
        amountText = (TextView) view.findViewById(R.id.process_later_amount_value_text);
        salesTaxValueText = (TextView) view.findViewById(R.id.process_later_sales_tax_value_text);
        salesTaxLabel = (TextView) view.findViewById(R.id.process_later_sales_tax_static_text);
        totalText = (TextView) view.findViewById(R.id.process_later_total_value_text);
        nameText = (TextView) view.findViewById(R.id.process_later_name_value_text);
        cardText = (TextView) view.findViewById(R.id.process_later_card_value_text);
        invoiceText = (TextView) view.findViewById(R.id.process_later_invoice_value_text);
        dateText = (TextView) view.findViewById(R.id.process_later_date_value_text);
        tipLabel = (TextView) view.findViewById(R.id.process_later_tip_static_text);
        tipValueText = (TextView) view.findViewById(R.id.process_later_tip_value_text);
        cardHolder = (ViewGroup) view.findViewById(R.id.process_later_card_holder);
        nameHolder = (ViewGroup) view.findViewById(R.id.process_later_name_holder);

        Button done = (Button) view.findViewById(R.id.button_done);

        // The tendered and change-due rows are always hidden on this screen.
        view.findViewById(R.id.process_later_tendered_static_text).setVisibility(View.GONE);
        view.findViewById(R.id.process_later_change_due_static_text).setVisibility(View.GONE);
        view.findViewById(R.id.process_later_tendered_value_text).setVisibility(View.GONE);
        view.findViewById(R.id.process_later_change_due_value_text).setVisibility(View.GONE);

        // Because filling happens inside bindViews, the views are filled from the held transaction
        // each time the view is created.
        populateViews(view);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToStart();
            }
        });
    }

    /**
     * Receives the fragment arguments, not saved instance state; a missing bundle or key leaves
     * the flag unchanged.
     */
    private void restoreState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("is_paying_by_tokenized_card")) {
                payingByTokenizedCard = savedInstanceState.getBoolean("is_paying_by_tokenized_card");
            }
        }
    }
    /**
     * Fills the summary once per view creation; with no held transaction, it only logs and leaves
     * the layout as inflated.
     */
    private void populateViews(View view){
        TransactionData2 transactionData =  CurrentTransactionHolder.get();
        if(transactionData != null){
            amountText.setText(PaymentUtils.formatAmount(requireContext(), transactionData.getAmount(),true, true));

            if(transactionData.getTax() == 0){
                // Tax is empty
                salesTaxValueText.setVisibility(View.GONE);
                salesTaxLabel.setVisibility(View.GONE);
            }else{
                salesTaxValueText.setVisibility(View.VISIBLE);
                salesTaxLabel.setVisibility(View.VISIBLE);
                //Fill in the transaction tax value
                salesTaxValueText.setText(PaymentUtils.formatAmount(requireContext(), transactionData.getTax(),true, true));
            }

            //Set the tip
            if(transactionData.getTip() == 0){
                // Tip is empty
                tipValueText.setVisibility(View.GONE);
                tipLabel.setVisibility(View.GONE);
            }else{
                tipValueText.setVisibility(View.VISIBLE);
                tipLabel.setVisibility(View.VISIBLE);
                //Fill in the transaction tip value
                tipValueText.setText(PaymentUtils.formatAmount(requireContext(), transactionData.getTip(),true, true));
            }
            CardReadStatusText.showFormattedAmount(requireContext(), totalText, transactionData.getTotal());

            // A null or empty name hides the whole name row; a present name is shown untrimmed.
            if(transactionData.getName() != null && transactionData.getName().length() > 0){
                nameHolder.setVisibility(View.VISIBLE);
                nameText.setText(transactionData.getName());
            }else{
                nameHolder.setVisibility(View.GONE);
            }

            cardHolder.setVisibility(View.VISIBLE);
            String cardNumText = transactionData.getMaskedPan();
            if (cardNumText != null && cardNumText.length() > 0) {
                // Keeps only the last four characters of the masked number after the card name;
                // for example, a number ending in 1234 becomes the card name, a dash and 1234.
                cardNumText = CardHelper.getCardName(transactionData.getCardType()) + " - " + cardNumText.substring(cardNumText.length() - 4, cardNumText.length());
            }
            cardText.setText(cardNumText);

            String invoiceData = transactionData.getInvoice();
            // An empty or null invoice hides both the invoice row and the card divider.
            if(TextUtils.isEmpty(invoiceData)){
                View invoiceHolder = view.findViewById(R.id.process_later_invoice_holder);
                invoiceHolder.setVisibility(View.GONE);
                View divider = view.findViewById(R.id.process_later_card_divider);
                divider.setVisibility(View.GONE);
            }else{
                invoiceText.setText(invoiceData);
            }

            // The date is shown as the transaction's own date string, with no further formatting.
            dateText.setText(transactionData.getDate());

        }else{
            LogHelper.write(TAG, "Transaction data missing. Cannot setup Process Later screen");
        }
    }

    private void returnToStart(){
        // Start processing the transaction
        startProcessing();
        Intent i = new Intent(requireContext(), StartTransactionActivity.class);
        // New-task with clear-top brings the start activity forward and drops any activities above
        // an existing instance of it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        requireActivity().finish();
    }

    private void startProcessing(){
        TransactionData2 transactionData = CurrentTransactionHolder.get();
        // A tokenized card takes precedence over the type check, and processStoredCard is called
        // even when no transaction is held; otherwise, any type other than 1, or no held
        // transaction, processes nothing.
        if(payingByTokenizedCard){
            paymentController.processStoredCard(false);
        }else{
            // only transactions of type 1 are processed here
            if(transactionData != null && transactionData.getTransactionType() == 1){
                paymentController.processSwipedCard(transactionData.toMap(), false);
            }
        }
    }

}
