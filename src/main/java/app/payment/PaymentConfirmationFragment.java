/*
 * Shows the receipt for the transaction held in CurrentTransactionHolder and finishes the payment
 * flow from it. onCreateView restores two one-shot flags and binds the views. On first creation
 * only, it shows a gateway error for a failed capture receipt passed in the arguments and sends a
 * tracking event. onResume then fills the receipt views. On the first resume only, it either asks
 * the payment controller to capture, or, with no controller or no network, navigates to the
 * Process step. The Done button either hands the transaction to a callback URL or clears the held
 * transaction and reopens the transaction screen.
 */
package app.payment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.sdk.transaction.models.Receipt;
import com.norsalio.sdk.utils.CardHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import app.ui.AlertDialogFragment;
import flow.PaymentStep;
import payment.Receipt2;
import payment.TransactionData2;
import app.payment.util.CallbackUrlHelper;
import app.payment.util.CardReadStatusText;
import app.payment.util.CurrentTransactionHolder;
import app.payment.util.DateFormats;
import app.payment.util.PaymentUtils;

public class PaymentConfirmationFragment extends BaseFragment {
  public static final String TAG = PaymentConfirmationFragment.class.getCanonicalName();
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
  private TextView statusText;
  private TextView authCodeText;
  /**
   * True until the first onResume has run. It is saved in onSaveInstanceState and restored in onCreateView so a recreated
   * fragment does not capture twice.
   */
  private boolean runCapture = true;
  /**
   * True once the confirmation has been tracked. Saved in onSaveInstanceState so a recreated view
   * does not show the gateway error dialog or send the event again.
   */
  private boolean confirmationTracked = false;

  public static PaymentConfirmationFragment newInstance() {
    PaymentConfirmationFragment fragment = new PaymentConfirmationFragment();

    return fragment;
  }

  /**
   * Besides looking up every view, wires the Done button; these fields must be set before
   * showDeclined or populateReceiptViews runs.
   */
  protected void bindViews(View view) {
    amountText = (TextView) view.findViewById(R.id.payment_confirmation_amount_value_text);
    salesTaxLabel = (TextView) view.findViewById(R.id.payment_confirmation_sales_tax_static_text);
    salesTaxValueText = (TextView) view.findViewById(R.id.payment_confirmation_sales_tax_value_text);
    tipLabel = (TextView) view.findViewById(R.id.payment_confirmation_tip_static_text);
    tipValueText = (TextView) view.findViewById(R.id.payment_confirmation_tip_value_text);
    totalText = (TextView) view.findViewById(R.id.payment_confirmation_total_value_text);
    nameText = (TextView) view.findViewById(R.id.payment_confirmation_name_value_text);
    cardText = (TextView) view.findViewById(R.id.payment_confirmation_card_value_text);
    invoiceText = (TextView) view.findViewById(R.id.payment_confirmation_invoice_value_text);
    dateText = (TextView) view.findViewById(R.id.payment_confirmation_date_value_text);
    authCodeText = (TextView) view.findViewById(R.id.payment_confirmation_auth_code_value_text);
    cardHolder = (ViewGroup) view.findViewById(R.id.payment_confirmation_card_holder);
    nameHolder = (ViewGroup) view.findViewById(R.id.payment_confirmation_name_holder);
    statusText = (TextView)view.findViewById(R.id.payment_confirmation_status_text);

    view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        proceedToNext();
      }
    });
  }

  /**
   * Treats any gateway response code other than the string "0", null included, as a failure. The
   * dialog title is the error text followed by the code, the message comes from the receipt, and
   * the continue button only closes the dialog. The status line is then set to declined. A receipt
   * whose code is "0" changes nothing.
   */
  private void showGatewayError(Receipt receipt) {
      if (!String.valueOf(0).equals(receipt.getGatewayResponseCode())) {
             new AlertDialogFragment.AlertDialogBuilder(requireContext())
                .setTitle(getResources().getString(R.string.dialog_error)+" " + receipt.getGatewayResponseCode())
                .setRightButton(getResources().getString(R.string.dialog_continue), null)
                .setMessage(receipt.getGatewayResponseMessage())
                .show(getParentFragmentManager());
          showDeclined();
        }
  }

  private void proceedToNext() {
    // When the callback helper reports that it handled the transaction, the method stops here and
    // the held transaction stays in CurrentTransactionHolder.
    if (CallbackUrlHelper.sendCallbackWithTransaction(requireContext(), requireActivity().getIntent(), CurrentTransactionHolder.get())) {
      return;
    }
    requireActivity().getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    CurrentTransactionHolder.clear();
    paymentController.finishTransaction();

    CallbackUrlHelper.openTransactionActivity(requireContext(), null);
  }

  /**
   * Reads the held transaction on every resume; when none is held, the views keep their layout
   * defaults. Tax and tip rows are hidden when their value is zero and made visible otherwise, so
   * each rerun shows the right rows. The auth code and invoice holders are only ever hidden here
   * and never shown again for the life of this view.
   */
  private void populateReceiptViews(){

    TransactionData2 transactionData =  CurrentTransactionHolder.get();
    if(transactionData != null){
      //Get the amount from the trxObject
      CardReadStatusText.showFormattedAmount(requireContext(), amountText, transactionData.getAmount());
      //Get the tax
      if(transactionData.getTax() == 0){
       // Tax is empty
        salesTaxValueText.setVisibility(View.GONE);
        salesTaxLabel.setVisibility(View.GONE);
      }else{
         salesTaxValueText.setVisibility(View.VISIBLE);
         salesTaxLabel.setVisibility(View.VISIBLE);
        //Fill in the transaction tax value
        CardReadStatusText.showFormattedAmount(requireContext(), salesTaxValueText, transactionData.getTax());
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
          CardReadStatusText.showFormattedAmount(requireContext(), tipValueText, transactionData.getTip());
      }

      CardReadStatusText.showFormattedAmount(requireContext(), totalText, transactionData.getTotal());
      if(!TextUtils.isEmpty(transactionData.getName())) {
        nameHolder.setVisibility(View.VISIBLE);
        nameText.setText(transactionData.getName().trim());
      } else {
        nameHolder.setVisibility(View.GONE);
      }
      cardHolder.setVisibility(View.VISIBLE);
      String cardNumText = transactionData.getMaskedPan();
      if (cardNumText != null && cardNumText.length() > 0) {
        // Keeps only the last four characters of the masked number after the card name; for
        // example, a masked number ending in 1234 becomes the card name, a dash and 1234. A null
        // or empty number is set as it is.
        cardNumText = CardHelper.getCardName(transactionData.getCardType()) + " - " + cardNumText.substring(cardNumText.length() - 4, cardNumText.length());
      }
      cardText.setText(cardNumText);
        String authCode = transactionData.getAuthCode();
        if (authCode != null && !TextUtils.isEmpty(authCode)){
            authCodeText.setText(authCode);
        }else {
            // Found through requireView because this holder has no field; this works because
            // populateReceiptViews runs from onResume, after onCreateView has returned the view.
            View authCodeHolder = requireView().findViewById(R.id.payment_confirmation_auth_code_holder);
            authCodeHolder.setVisibility(View.GONE);
        }

      String invoiceData = transactionData.getInvoice();
      if(TextUtils.isEmpty(invoiceData)){
        View invoiceHolder = requireView().findViewById(R.id.payment_confirmation_invoice_holder);
        invoiceHolder.setVisibility(View.GONE);
      }else{
        invoiceText.setText(invoiceData);
      }
      dateText.setText(DateFormats.formatDateLocalized(transactionData.getTransactionTime()));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if(item.getItemId() == android.R.id.home) {
      // The home button acts as back; the item is still passed to the superclass, and its return
      // value is returned.
      requireActivity().onBackPressed();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    populateReceiptViews();
    // Capture is attempted at most once per fragment, and not at all after recreation if the
    // restored flag is false.
    if(runCapture) {
      TransactionData2 transactionData = CurrentTransactionHolder.get();
      // transactions of type 4 are not captured
      if(transactionData != null && transactionData.getTransactionType() != 4){
        if(paymentController != null && PaymentUtils.isNetworkConnected(requireContext())){
          Map<String, Object> additionalData = new HashMap<>();
          // The tip is sent to the capture as a BigDecimal under the key "tip".
          additionalData.put("tip", new BigDecimal(transactionData.getTip()));
          paymentController.capture(additionalData);
        }else{
          // With no controller or no network connection, the flow moves to the Process step
          // instead of capturing here.
          startProcess();
        }
      }
    }
    // Cleared even when nothing was captured, for example with no held transaction or a
    // transaction of type 4, so a later resume never retries.
    runCapture = false;
  }

  private void trackConfirmation(Bundle bundle) {

    // The capture receipt comes from the fragment arguments under "capture_receipt"; without it,
    // only the tracking event is considered.
    if (bundle != null && bundle.containsKey("capture_receipt")) {
      Receipt receipt = bundle.getParcelable("capture_receipt");
      if (receipt != null) {
        showGatewayError(receipt);
      }
    }

    TransactionData2 transactionData = CurrentTransactionHolder.get();
    if (transactionData != null) {

      // The event is sent only when a transaction is held.
      Receipt2 event = new Receipt2("ProcessingConfirmed", "ProcessingConfirmed", "SuccessfulTransaction");
      event.withCode("InputAmount");
      event.withTimestamp(transactionData.getAmount());
      TSYSApplication.getInstance().trackEvent(event);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The flags are restored before the tracking check below so that a recreated view does not
    // track again; the keys match those written in onSaveInstanceState.
    if(savedInstanceState != null) {
      runCapture = savedInstanceState.getBoolean("run_capture");
      confirmationTracked = savedInstanceState.getBoolean("confirmation_tracked");
    }

    View view = inflater.inflate(R.layout.fragment_payment_confirmation, container, false);

    bindViews(view);

    Bundle bundle = getArguments();
    if (!confirmationTracked) {
      trackConfirmation(bundle);
      confirmationTracked = true;
    } else if (bundle != null) {
      Receipt receipt = bundle.getParcelable("capture_receipt");
      if (receipt != null && !String.valueOf(0).equals(receipt.getGatewayResponseCode())) {
        showDeclined();
      }
    }

    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("run_capture", runCapture);
    outState.putBoolean("confirmation_tracked", confirmationTracked);
  }

  /**
   * Requires bindViews to have run, since it writes to the bound status view.
   */
  public void showDeclined() {
    statusText.setText(R.string.status_declined);
  }
  public void startProcess(){
    // Does nothing without a controller; the flag tells the Process step that it was reached from
    // this screen.
    if(paymentController != null){
      Bundle bundle = new Bundle();
      bundle.putBoolean("from_confirmation_screen", true);
      paymentController.navigateTo(PaymentStep.Process, bundle);
    }
  }
}
