/*
 * Shows the amount and card details for a pending payment, starts the charge when the payment
 * button is pressed, and then sends the user on to a tip, signature or completion step. Most data
 * comes from the shared transaction returned by CurrentTransactionHolder.get(); flow flags come
 * from the host intent, the fragment arguments and the saved state. onCreate reads the intent
 * flags first, onCreateView restores saved flags, bindViews fills the views, and
 * restoreTransactionState then replays any result recorded in the arguments. startProcessing
 * chooses an EMV, tokenized, swiped or manual path through paymentController, or switches to the
 * offline panel through showNoConnection when there is no network.
 */
package app.payment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.payment.util.CardReadStatusText;
import app.payment.util.CurrentTransactionHolder;
import app.payment.util.PaymentUtils;
import app.ui.AlertDialogFragment.AlertDialogBuilder;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.ui.AddTipActivity;
import com.norsalio.mobile.ui.EventIdActivity;
import com.norsalio.mobile.ui.PaymentActivity;
import com.norsalio.mobile.ui.SignatureActivity;
import com.norsalio.mobile.ui.SwipeZipCodeActivity;
import com.norsalio.mobile.widget.StyledButton;
import com.norsalio.sdk.domain.CreditCard;
import com.norsalio.sdk.transaction.SignatureManager;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ManualCardData;
import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norsalio.sdk.utils.CardHelper;

import android.animation.Animator;
import android.animation.ObjectAnimator;

import account.Region;

import flow.PaymentStep;

import payment.OfflineCard;
import payment.Receipt2;
import payment.TransactionData2;

import java.util.HashMap;
import java.util.Map;

public class ProcessPaymentFragment extends BaseFragment implements View.OnClickListener {
	public static final String TAG = ProcessPaymentFragment.class.getCanonicalName ();
	/**
	 * Set by the first press in onProcessPaymentClicked and never cleared here, so later presses
	 * skip the slide animation and startProcessing. It is not saved, so it is false again after
	 * the fragment is recreated.
	 */
	private boolean paymentStarted = false;
	private boolean fromConfirmationScreen;
	private boolean payingByTokenizedCard;
	private boolean fromStoredCardFlow;
	private boolean noInternet;
	/**
	 * Keeps the store-card dialog from appearing again on later onResume calls; it is saved and
	 * restored with the other flags.
	 */
	private boolean showedDialog;
	/**
	 * Set by the store-card dialog buttons. startProcessing forces it to false when the
	 * transaction has no postal code.
	 */
	boolean storeThisCard;
	/**
	 * Boxed amounts filled by loadTransactionData from the current transaction. Arithmetic and
	 * comparisons unbox them, so they must be set before bindAmounts, processManualCardEntry or
	 * onTipEntered use them.
	 */
	private Long amount;
	private Long taxAmount;
	private Long totalAmount;
	private Long tipAmount;
	private String cardNumber;
	private String cardholderName;
	private String expirationDate;
	private String cvvCode;
	private String zipCode;
	/**
	 * Full display height in pixels, used as the distance the invoice layout slides down in
	 * onProcessPaymentClicked.
	 */
	private int screenHeight;
	/**
	 * Kept as a field so showNoConnection can cancel a slide that is still running.
	 */
	private ObjectAnimator slideAnimator;
	/**
	 * Set in onAttach and cleared in onDestroyView, so it is null whenever no view exists.
	 */
	private BaseFragment.PaymentHost hostCallbacks;
	private OfflineCard storedPaymentMethod;
	/**
	 * Selects the EMV path in startProcessing. It is read from "emv_flow" in saved state and from
	 * "is_emv_flow" in arguments.
	 */
	private boolean emvFlow;
	private View tipLayout;
	private TextView tipValueText;
	private View numbersLayout;
	private EditText invoiceText;
	private ViewGroup invoiceLayout;
	private ViewGroup cardLayoutFront;
	private ViewGroup statusLayout;
	private ViewGroup noConnectionLayout;
	private TextView noConnectionBody;
	private TextView noConnectionTitle;
	private TextView cardNumberText;
	private TextView dateMonthText;
	private TextView dateYearText;
	private TextView holderNameText;
	private TextView statusText;
	private TextView handToCustomerText;
	private TextView totalValueText;
	private Button chooseAnotherButton;
	private Button cancelButton;
	private Button paymentButton;
	private TextView emailView;

	/**
	 * Hands the controller the map built in startProcessing, which holds invoice, postal_code,
	 * email and should_store_card.
	 */
	private void processSwipedPayment(Map <String, Object> params) {
		LogHelper.write (TAG, "processSwipedPayment()");
		if (paymentController != null) {
			paymentController.processSwipedCard (params, true);
		}
	}

	/**
	 * Builds the manual-entry request from the card fields. The request amount is amount plus tax,
	 * each truncated to int, with no tip: for example 1250 and 100 give 1350.
	 */
	private void processManualCardEntry() {
		LogHelper.write (TAG, "processWithManualCardEntry()");
		ManualCardData manualCardData = new ManualCardData ();
		manualCardData.setRequestAmount (amount.intValue () + taxAmount.intValue ());
		manualCardData.setStoreCardData (storeThisCard);
		manualCardData.setExpirationDate (expirationDate);
		manualCardData.setCvvCode (cvvCode);
		// Email and invoice are copied only when a current transaction exists; otherwise the
		// request leaves them unset.
		if (null != CurrentTransactionHolder.get ()) {
			TransactionData2 tData = CurrentTransactionHolder.get ();
			manualCardData.setEmail (tData.getEmail ());
			manualCardData.setInvoice (tData.getInvoice ());
		}
		manualCardData.setName (cardholderName);
		manualCardData.setZipCode (zipCode);
		manualCardData.setTaxAmount (taxAmount.intValue ());
		manualCardData.setCardNumber (cardNumber);
		if (paymentController != null) {
			paymentController.processManualCard (manualCardData);
		}
	}

	private void processStoredCard() {
		LogHelper.write (TAG, "processWithStoredCard() called");
		if (paymentController != null) {
			paymentController.processStoredCard (true);
		}
	}

	/**
	 * Each flag is changed only when its key is present, so a missing key keeps the value set in
	 * onCreate or by restoreStateFlags. These "is_" and "from_payment_" keys differ from the ones
	 * onSaveInstanceState writes.
	 */
	private void restoreTokenizedFlags(@NonNull final Bundle savedInstanceState) {
		if (savedInstanceState.containsKey ("is_paying_by_tokenized_card")) {
			payingByTokenizedCard = savedInstanceState.getBoolean ("is_paying_by_tokenized_card");
		}

		if (savedInstanceState.containsKey ("from_payment_store_card_flow")) {
			fromStoredCardFlow = savedInstanceState.getBoolean ("from_payment_store_card_flow");
		}

		if (savedInstanceState.containsKey ("is_emv_flow")) {
			emvFlow = savedInstanceState.getBoolean ("is_emv_flow");
		}
	}

	/**
	 * Reads exactly the keys written by onSaveInstanceState. getBoolean returns false for a
	 * missing key, so every flag is overwritten here.
	 */
	private void restoreStateFlags(final Bundle savedInstanceState) {
		storedPaymentMethod = savedInstanceState.getParcelable ("stored_payment_method");
		storeThisCard = savedInstanceState.getBoolean ("store_this_card");
		fromConfirmationScreen = savedInstanceState.getBoolean ("from_confirmation_screen");
		fromStoredCardFlow = savedInstanceState.getBoolean ("from_store_card_flow");
		payingByTokenizedCard = savedInstanceState.getBoolean ("from_stored_transaction");
		noInternet = savedInstanceState.getBoolean ("no_internet");
		showedDialog = savedInstanceState.getBoolean ("showed_dialog");
		emvFlow = savedInstanceState.getBoolean ("emv_flow");
	}

	/**
	 * Amount is always shown. A tax of zero hides both the tax label and its value.
	 */
	private void bindAmounts(@NonNull final TextView amountText,
			@NonNull final View staticText,
			@NonNull final TextView taxText) {
		CardReadStatusText.showFormattedAmount (requireContext (), amountText, amount);
		if (taxAmount == 0) {
			// hide the labels
			taxText.setVisibility (View.GONE);
			staticText.setVisibility (View.GONE);
		} else {
			// show the formatted tax amount
			CardReadStatusText.showFormattedAmount (requireContext (), taxText, taxAmount);
		}
	}

	/**
	 * Does nothing until bindViews has set viewBound. On a first binding, the showStoredCardView
	 * call made inside bindViews therefore fills nothing, and restoreTransactionState fills the
	 * card afterwards.
	 */
	private void bindCardDetails() {
		if (!viewBound) {
			return;
		}
		if (!TextUtils.isEmpty (cardNumber)) {
			cardNumberText.setText (CardHelper.maskCardNumber (cardNumber));
		}
		if (!TextUtils.isEmpty (expirationDate)) {
			// For other cards, the character at index 2 is skipped: "04/27" gives month 04 and
			// year 27. A tokenized expiry is read from index 2, so "0427" gives 04 and 27.
			dateMonthText.setText (expirationDate.substring (0, 2));

		if (payingByTokenizedCard) {
			dateYearText.setText (expirationDate.substring (2));
		} else {
			dateYearText.setText (expirationDate.substring (3));
		}
	}
		holderNameText.setText (cardholderName);
	}

	/**
	 * When invoice numbers are on, the field is limited to 30 characters and Enter acts as the
	 * payment button. Otherwise both the field and its title are hidden.
	 */
	private void setupInvoiceField(View fragmentView) {
		if (PaymentUtils.isInvoiceNumberOn ()) {
			InputFilter [] filters = {new InputFilter.LengthFilter (30)};
			invoiceText.setVisibility (View.VISIBLE);
			invoiceText.setFilters (filters);
			invoiceText.setOnKeyListener (new View.OnKeyListener () {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter on the invoice field triggers the payment button
					if ((v == invoiceText) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
						paymentButton.performClick ();
						return true;
					}
					return false;
				}
			});
		} else {
			invoiceText.setVisibility (View.GONE);
			View invoiceTitle = fragmentView.findViewById (R.id.process_invoice_static_text);
			invoiceTitle.setVisibility (View.GONE);
		}
	}

	/**
	 * Refreshes the tip and total from the current transaction, then charges the stored card.
	 * processStoredCard runs even when there is no transaction or no bound view.
	 */
	private void onTipEntered() {
		TransactionData2 transactionData = CurrentTransactionHolder.get();
		if (transactionData != null && viewBound) {
			transactionData = CurrentTransactionHolder.get ();
			if (null != getView ()) {
				// The tip is refreshed only while a view exists; otherwise the earlier tipAmount
				// is used in the check below.
				tipAmount = transactionData.getTip ();
			}
			totalAmount = transactionData.getTotal ();
			// A zero tip leaves the tip row hidden and the total text unchanged.
			if (tipAmount != 0) {
				tipLayout.setVisibility (View.VISIBLE);
				CardReadStatusText.showFormattedAmount (requireContext (), tipValueText, tipAmount);
				CardReadStatusText.showFormattedAmount (requireContext (), totalValueText, totalAmount);
			}
		}
		processStoredCard ();
	}

	/**
	 * Copies the amounts and card fields out of the current transaction. cardNumber receives the
	 * masked PAN, so it is never the full number here.
	 */
	private void loadTransactionData() {
		if (CurrentTransactionHolder.get() != null) {
			TransactionData2 tData = CurrentTransactionHolder.get();
			amount = tData.getAmount ();
			taxAmount = tData.getTax ();
			totalAmount = tData.getTotal ();
			tipAmount = tData.getTip ();
			cardNumber = tData.getMaskedPan ();
			cardholderName = tData.getName ();
			expirationDate = tData.getExpirationDate ();
			cvvCode = tData.getCvvCode ();
			zipCode = tData.getPostalCode ();
			emailView.setText (tData.getEmail ());
		}
	}

	/**
	 * In the stored-card flow, hides the amounts, the invoice and the payment button, so only the
	 * card details and status remain.
	 */
	private void showStoredCardView() {
		if (null != getView ()) {
			if (paymentController != null) {
				paymentController.setTitle (getString (R.string.title_store_card));
			}
			numbersLayout.setVisibility (View.GONE);
			invoiceLayout.setVisibility (View.GONE);
			paymentButton.setVisibility (View.GONE);
			bindCardDetails ();
		}
	}

	/**
	 * The dialog appears only for a new card, not from the confirmation screen or the stored-card
	 * flow, once per saved state, and only for users with the "EditStores" right.
	 */
	private void showStoreCardDialog() {
		final boolean canEditStores = PaymentUtils.hasRight (requireContext (), "EditStores");
		if (!payingByTokenizedCard &&
				!fromConfirmationScreen &&
				!fromStoredCardFlow &&
		!showedDialog &&
				canEditStores) {
			showedDialog = true;
			new AlertDialogBuilder (requireContext ())
					.setTitle (R.string.dialog_store_title)
					.setMessage (R.string.dialog_store_text)
					.setRightButton (getResources ().getString (R.string.dialog_yes), new View.OnClickListener () {

						@Override
						public void onClick(View v) {
							storeThisCard = true;
							Receipt2 receipt = new Receipt2(
									"ProcessPayment-ProcessingSwipedCard",
									"ProcessingSwipedCard","StoredCardYesButton");
							TSYSApplication.getInstance().trackEvent (receipt);
							final TransactionData2 transactionData = CurrentTransactionHolder.get();
							// After Yes, a transaction of type 1 (the swiped path in
							// startProcessing) first opens the zip code screen under request code
							// 601.
							if (null != transactionData && transactionData.getTransactionType () == 1) {
								openSwipeZipCode ();
							}
						}
					})
					.setLeftButton (getResources ().getString (R.string.dialog_no), new View.OnClickListener () {

						@Override
						public void onClick(View v) {
							storeThisCard = false;
							Receipt2 receipt = new Receipt2(
									"ProcessPayment-ProcessingSwipedCard",
									"ProcessingSwipedCard","StoredCardNoButton");
							TSYSApplication.getInstance().trackEvent (receipt);
						}
					})
					.show (getFragmentManager ());
		}
	}

	/**
	 * Forwards all host intent extras plus the signature extras. Request code 500 marks a stored
	 * card and 501 marks other cards. Because the activity starts it, the result goes to the host
	 * activity, not to this fragment.
	 */
	private void openTipScreen(final boolean isTokenizedCard) {
		Intent intent = new Intent (requireActivity (), AddTipActivity.class);
		Bundle extras = requireActivity ().getIntent ().getExtras ();
		if (extras != null) {
			intent.putExtras (extras);
		}
		putSignatureExtras (intent);
		final int requestCode;
		if (isTokenizedCard) {
			intent.putExtra ("tip_for_stored_card", true);
			requestCode = 500;
		} else {
			intent.putExtra ("tip_for_msr_emv_manual", true);
			requestCode = 501;
		}

		requireActivity ().startActivityForResult (intent, requestCode);
	}

	/**
	 * Uses request code 501, the same code as the non-tokenized tip screen, so the host handles
	 * both the same way.
	 */
	private void advanceToSignature() {
		LogHelper.write (TAG, "advanceToSignature()");
		Intent intent = new Intent (requireActivity (), SignatureActivity.class);
		Bundle extras = requireActivity ().getIntent ().getExtras ();
		if (extras != null) {
			intent.putExtras (extras);
		}
		putSignatureExtras (intent);

		requireActivity ().startActivityForResult (intent, 501);
	}

	private void showBodyText() {
		noConnectionTitle.setVisibility (View.GONE);
		noConnectionBody.setVisibility (View.VISIBLE);
	}

	/**
	 * Reveals the choose-another and cancel buttons after a cancelled or declined result.
	 */
	private void showActionButtons() {
		final AlphaAnimation animation1 = new AlphaAnimation (0.0f, 1.0f);
		animation1.setFillAfter (true);
		animation1.setDuration (500);
		chooseAnotherButton.setVisibility (View.VISIBLE);
		cancelButton.setVisibility (View.VISIBLE);
	}

	public void showCancelledStatus() {
		statusText.setText (R.string.status_cancelled);
		showActionButtons ();
	}

	public void showDeclinedStatus() {
		statusText.setText (R.string.status_declined);
		showActionButtons ();
	}

	private void openSwipeZipCode() {
		Intent intent = new Intent (requireContext (), SwipeZipCodeActivity.class);
		requireActivity ().startActivityForResult (intent, 601);
	}

	/**
	 * Shows the approved status, which schedules the next step. It then reapplies the orientation
	 * the activity already requests.
	 */
	private void handleAuthResponse() {
		LogHelper.write (TAG, "handleAuthResponse()");
		showApprovedStatus ();
		requireActivity ().setRequestedOrientation (requireActivity ().getRequestedOrientation ());
	}

	/**
	 * Stored-card flow clears the current card. A transaction of type 3 (manual entry) gets status
	 * 1 first, so the URL callback below reports that status.
	 */
	private void cancelTransaction() {
		LogHelper.write (TAG, "cancelClicked()");
		if (fromStoredCardFlow) {
			CreditCard.clearCurrentCreditCard ();
		} else {
			final TransactionData2 transactionData = CurrentTransactionHolder.get();
			if (transactionData != null && transactionData.getTransactionType() == 3) {
				transactionData.setStatus (1);
			}
		}
		// If a URL-scheme caller is given the result, the controller is not asked to cancel.
		if (handleUrlCallback ()) {
			return;
		}

		if (paymentController != null) {
			paymentController.cancel ();
		}
	}

	private void handleChooseAnother() {
		LogHelper.write (TAG, "handleChooseAnotherClicked() called");
		Intent intent = new Intent (requireActivity (), PaymentActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings back an existing PaymentActivity and drops the screens
		// above it, instead of stacking a new one.
		intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Bundle extras = requireActivity ().getIntent ().getExtras ();
		if (extras != null) {
			intent.putExtras (extras);
		}
		// Put after the host extras, which may hold another step and amount.
		intent.putExtra ("payment_step", PaymentStep.PaymentMethod);
		if (CurrentTransactionHolder.get () != null) {
			intent.putExtra ("amount", CurrentTransactionHolder.get ().getAmount ());
		}

		// The host is told before the launch, so it can react while still on top.
		if (hostCallbacks != null) {
			hostCallbacks.onChooseAnother ();
		}
		launchIntent (intent);
	}

	/**
	 * Checked in order: confirmation screen, then stored-card flow, then signature. The
	 * ProcessLater step gets the tokenized flag in its bundle.
	 */
	private void handleContinueClicked() {
		LogHelper.write (TAG, "handleContinueClicked()");
		Bundle bundle = new Bundle ();
		bundle.putBoolean ("is_paying_by_tokenized_card", payingByTokenizedCard);
		if (fromConfirmationScreen) {
			if (paymentController != null) {
				paymentController.navigateTo (PaymentStep.ProcessLater, bundle);
			}
		} else if (fromStoredCardFlow) {
			Intent intent = PaymentUtils.createNavigationIntent (requireContext ().getApplicationContext ());
			intent.putExtra ("from_sales_rep_store_card_flow", fromStoredCardFlow);
			launchIntent (intent);
		} else if (isSignatureAllowed ()) {
			advanceToSignature ();
		} else if (paymentController != null) {
			paymentController.navigateTo (PaymentStep.ProcessLater, bundle);
		}
	}

	private void openEventId() {
		Intent intent = new Intent (requireContext (), EventIdActivity.class);
		launchIntent (intent);
	}

	/**
	 * From the confirmation screen it moves to Complete only when the network is up; otherwise the
	 * press does nothing. In other cases it hides the offline panel and restarts processing, which
	 * may show the panel again.
	 */
	private void retryProcessing() {
		if (fromConfirmationScreen) {
			if (PaymentUtils.isNetworkConnected (requireContext ())) {
				if (paymentController != null) {
					paymentController.navigateTo (PaymentStep.Complete, null);
				}
			}
		} else {
			noConnectionLayout.setVisibility (View.GONE);
			startProcessing ();
		}
	}

	/**
	 * The title joins the error string and the response code with a space. The offline panel is
	 * reused as the result area, with its title and body hidden.
	 */
	private void showDeclined(String responseCode, String responseMessage) {
		new AlertDialogBuilder (requireContext ())
				.setTitle (getResources ().getString (R.string.dialog_error) + " " + responseCode)
				.setRightButton (getResources ().getString (R.string.dialog_continue), null)
				.setMessage (responseMessage)
				.show (getFragmentManager ());

		statusText.setText (R.string.status_declined);
		noConnectionLayout.setVisibility (View.VISIBLE);
		paymentButton.setVisibility (View.GONE);
		noConnectionTitle.setVisibility (View.GONE);
		noConnectionBody.setVisibility (View.GONE);
	}

	private void showSuccessStatus() {
		statusText.setText (R.string.status_successful);
		final AlphaAnimation alphaAnimation = new AlphaAnimation (0.0f, 1.0f);
		alphaAnimation.setFillAfter (true);
		alphaAnimation.setDuration (500);
	}

	/**
	 * clearAnimation stops any view animation still running, so the hidden layouts do not keep
	 * drawing it.
	 */
	private void hideProcessingViews() {
		cardLayoutFront.setVisibility (View.GONE);
		cardLayoutFront.clearAnimation ();
		invoiceLayout.setVisibility (View.GONE);
		invoiceLayout.clearAnimation ();
	}

	/**
	 * Reports back to the calling app only when the intent is a URL-scheme flow with a non-empty
	 * callback and a transaction exists. It always appends transactionStatus and success=false,
	 * and adds authCode only when one exists: for example transactionStatus=1&success=false.
	 */
	private boolean handleUrlCallback() {
		String urlCallback = requireActivity ().getIntent ().getStringExtra ("url_callback");
		TransactionData2 transactionData = CurrentTransactionHolder.get ();
		boolean urlSchemeFlow = requireActivity ().getIntent ().getBooleanExtra ("url_scheme_flow", false);
		if (transactionData != null && urlSchemeFlow && !TextUtils.isEmpty (urlCallback)) {
			Uri.Builder builder = Uri.parse (urlCallback).buildUpon ();
			builder.appendQueryParameter ("transactionStatus", String.valueOf (transactionData.getStatus ()));
			if (!TextUtils.isEmpty (transactionData.getAuthCode ())) {
				builder.appendQueryParameter ("authCode", transactionData.getAuthCode ());
			}
			builder.appendQueryParameter ("success", String.valueOf (false));
			launchUrl (builder.toString ());
			return true;
		}
		return false;
	}

	/**
	 * False for a tokenized card or when there is no transaction. Otherwise PaymentUtils decides
	 * from the sum of amount, tip and tax (1000 + 200 + 80 gives 1280) and from whether the card
	 * is stored.
	 */
	private boolean isSignatureAllowed() {
		TransactionData2 transactionData = CurrentTransactionHolder.get ();
		boolean signatureAllowed = false;
		if (transactionData != null && !payingByTokenizedCard) {
			signatureAllowed = PaymentUtils.isSignatureRequired (requireContext (), transactionData.getAmount () + transactionData.getTip () + transactionData.getTax (),
					storeThisCard);
		}
		return signatureAllowed;
	}

	/**
	 * True only when tip options are on and a tip rule exists that accepts tips.
	 */
	private boolean canAcceptTips() {
		return PaymentUtils.isTipOptionsOn () &&
				PaymentUtils.getTipRule () != null &&
				PaymentUtils.getTipRule ().getCanAcceptTips ();
	}

	public static ProcessPaymentFragment newInstance() {
		return new ProcessPaymentFragment ();
	}

	public void restoreFromBundle(Bundle savedInstanceState) {
		restoreTransactionState (savedInstanceState);
	}

	/**
	 * Writes the keys that restoreStateFlags reads. Amounts and card fields are not saved, because
	 * bindViews reloads them from the current transaction.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable ("stored_payment_method", storedPaymentMethod);
		outState.putBoolean ("emv_flow", emvFlow);
		outState.putBoolean ("showed_dialog", showedDialog);
		outState.putBoolean ("no_internet", noInternet);
		outState.putBoolean ("from_stored_transaction", payingByTokenizedCard);
		outState.putBoolean ("store_this_card", storeThisCard);
		outState.putBoolean ("from_confirmation_screen", fromConfirmationScreen);
		outState.putBoolean ("from_store_card_flow", fromStoredCardFlow);
		super.onSaveInstanceState (outState);
	}

	/**
	 * Shows success, then after a 2000 ms pause picks the next step: the tip screen for
	 * non-tokenized cards when tips are accepted, then signature, then Complete.
	 */
	public void showApprovedStatus() {
		statusText.setText (R.string.status_successful);
		final AlphaAnimation animation1 = new AlphaAnimation (0.0f, 1.0f);
		animation1.setFillAfter (true);
		animation1.setDuration (500);

		final TransactionData2 transactionData = CurrentTransactionHolder.get ();
		final boolean requiresSignature = transactionData != null &&
				!payingByTokenizedCard &&
				PaymentUtils.isSignatureRequired (requireContext (), transactionData.getAmount () + transactionData.getTip () + transactionData.getTax (), storeThisCard);

		// INVISIBLE keeps the hint's space in the layout, so the screen does not shift when it is
		// hidden.
		handToCustomerText.setVisibility (requiresSignature ? View.VISIBLE : View.INVISIBLE);
		Runnable completeTask = new Runnable () {
			@Override
			public void run() {
				// the screen may have been closed during the pause
				if (!isAdded ()) {
					return;
				}
				if (!payingByTokenizedCard && canAcceptTips ()) {
					openTipScreen (false);
				} else if (isSignatureAllowed ()) {
					advanceToSignature ();
				} else if (paymentController != null) {
					Bundle bundle = new Bundle ();
					// Storing a card in a CANADA session forces a signature on the Complete step.
					if (storeThisCard && TSYSApplication.getInstance ().getSession () == Region.CANADA) {
						bundle.putBoolean ("do_force_signature", true);
					}
					paymentController.navigateTo (PaymentStep.Complete, bundle);
				}
			}
		};
		// The no-argument Handler posts to the calling thread's looper, so this must run on the
		// main thread for the task to touch views.
		Handler handler = new Handler (); // short pause before moving on
		handler.postDelayed (completeTask, 2000);
	}

	/**
	 * Switches to the offline panel. In the stored-card flow, paymentController must be non-null,
	 * because it is called here without a check.
	 */
	private void showNoConnection() {
		noInternet = true;
		statusText.setText (R.string.status_noconnection);
		noConnectionLayout.setVisibility (View.VISIBLE);
		paymentButton.setVisibility (View.GONE);
		noConnectionBody.setText (R.string.process_no_connection_body);
		final TransactionData2 transactionData = CurrentTransactionHolder.get ();
		if (fromStoredCardFlow) {
			noConnectionBody.setText (R.string.process_no_connection_body_store_card_flow);
			paymentController.startStoredCardFlow (false);
		} else {
			// Type 3 (manual) and type 6 cannot continue offline: continue is disabled and dimmed,
			// the card and invoice are hidden, any slide stops, and the method returns before the
			// body text is shown.
			if (transactionData != null && (transactionData.getTransactionType () == 3 || transactionData.getTransactionType () == 6)) {
				noConnectionBody.setText (transactionData.getTransactionType () == 3 ? R.string.process_no_connection_body_manual : R.string.process_no_connection_emv);
				if (null != getView ()) {
					StyledButton continueButton = getView ().findViewById (R.id.btn_process_continue_no_connectivity);
					continueButton.setEnabled (false);
					continueButton.getBackground ().setAlpha (200);
				}
				cardLayoutFront.setVisibility (View.GONE);
				cardLayoutFront.clearAnimation ();
				invoiceLayout.setVisibility (View.GONE);
				invoiceLayout.clearAnimation ();
				if (slideAnimator != null) {
					slideAnimator.cancel ();
				}
				return;
			} else if (transactionData != null) {
				transactionData.setProcessOffline (true);
				transactionData.setSignatureLocation (SignatureManager.getOfflineSignatureLocation (getAppContext ()));
			}
			showBodyText ();
		}
	}

	/**
	 * Tracks the press, then one more event for each of invoice and email when provided. The
	 * keyboard is hidden on every press, even after processing has started.
	 */
	public void onProcessPaymentClicked() {
		Receipt2 receipt = new Receipt2(
				"ProcessPayment-ProcessingSwipedCard",
				"ProcessingSwipedCard","ProcessPaymentButton");
		TSYSApplication.getInstance().trackEvent (receipt);
		if (!TextUtils.isEmpty (invoiceText.getText ().toString ())) {
			receipt.withNote ("InvoiceNumberProvided");
			TSYSApplication.getInstance ().trackEvent (receipt);
		}
		if (emailView != null && !TextUtils.isEmpty (emailView.getText ().toString ())) {
			receipt.withNote ("EmailAddressProvided");
			TSYSApplication.getInstance ().trackEvent (receipt);
		}
		if (!paymentStarted) {
			// The cast cannot fail, because onAttach rejects any host that is not a
			// PaymentActivity. Up navigation is turned off while the payment runs.
			final PaymentActivity paymentActivity = (PaymentActivity) requireActivity ();
			paymentActivity.getSupportActionBar ().setDisplayHomeAsUpEnabled (false);
			paymentActivity.getSupportActionBar ().setHomeButtonEnabled (false);
			paymentStarted = true;
			paymentActivity.getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			// Slides the invoice layout down by the screen height over 1000 ms and hides it when
			// the slide ends. The listener is added after start, but the end event comes later on
			// the same thread.
			slideAnimator = ObjectAnimator.ofFloat (invoiceLayout, "translationY", 0, screenHeight);
			slideAnimator.setDuration (1000);
			slideAnimator.start ();
			slideAnimator.addListener (new Animator.AnimatorListener () {

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					invoiceLayout.setVisibility (View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});


			startProcessing ();
		}
		((InputMethodManager) requireActivity ().getSystemService (Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow (invoiceText.getWindowToken (), 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId ()) {
			// Both cancel buttons share one handler. btn_process_done also has its own listener
			// from bindViews that opens the same screen.
			case R.id.btn_offline_cancel:
			case R.id.btn_process_cancel:
				cancelTransaction ();
				break;
			case R.id.btn_process_payment:
				onProcessPaymentClicked ();
				break;
			case R.id.btn_retry:
				retryProcessing ();
				break;
			case R.id.btn_process_continue_no_connectivity:
				handleContinueClicked ();
				break;
			case R.id.btn_choose_another:
				handleChooseAnother ();
				break;
			case R.id.btn_process_done:
				openEventId ();
				break;
			default:
				break;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach (context);
		if (context instanceof PaymentActivity) {
			hostCallbacks = (BaseFragment.PaymentHost) context;
		} else {
			throw new IllegalStateException (
					"Hosting activity must be of type :: " + PaymentActivity.class.getCanonicalName ());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final TSYSApplication tsysApplication = TSYSApplication.getInstance ();
		tsysApplication.trackScreen ("ProcessPayment-ProcessingSwipedCard");
		final View view = inflater.inflate (R.layout.fragment_process, container, false);

		if (savedInstanceState == null) {
			storedPaymentMethod = getArguments ().getParcelable ("stored_payment_method");
		} else {
			restoreStateFlags (savedInstanceState);
		}
		bindViews (view);
		restoreTransactionState (getArguments ());

		return view;
	}

	private void restoreStoredPaymentMethod(Bundle bundle) {
		if (bundle.containsKey ("stored_payment_method")) {
			storedPaymentMethod = bundle.getParcelable ("stored_payment_method");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		fromStoredCardFlow = requireActivity ().getIntent ().getBooleanExtra ("from_sales_rep_store_card_flow", false);
		payingByTokenizedCard = requireActivity ().getIntent ().getBooleanExtra ("paying_by_tokenized_card", false);
	}

	/**
	 * Finds every view and sets up either the stored-card view or the transaction amounts.
	 * viewBound is set only at the end, so an early return leaves it unset.
	 */
	protected void bindViews(@NonNull final View fragmentView) {
		Display display = requireActivity ().getWindowManager ().getDefaultDisplay ();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics (outMetrics);
		screenHeight = outMetrics.heightPixels;
		// Amounts Layout
		numbersLayout = fragmentView.findViewById (R.id.process_numbers_layout);
		totalValueText = fragmentView.findViewById (R.id.process_total_value_text);

		// Invoice layout
		cardLayoutFront = fragmentView.findViewById (R.id.process_card_layout_front);
		invoiceText = fragmentView.findViewById (R.id.process_invoice_text);
		invoiceLayout = fragmentView.findViewById (R.id.process_invoice_layout);

		// Card Details layout
		cardNumberText = fragmentView.findViewById (R.id.process_number_text);
		dateMonthText = fragmentView.findViewById (R.id.process_date_month);
		dateYearText = fragmentView.findViewById (R.id.process_date_year);
		holderNameText = fragmentView.findViewById (R.id.process_holder_name);

		// Status layout
		statusLayout = fragmentView.findViewById (R.id.process_status_layout);
		statusText = fragmentView.findViewById (R.id.process_status_text);
		handToCustomerText = (TextView) fragmentView.findViewById (R.id.process_hand_to_customer);

		//Action Buttons
		chooseAnotherButton = fragmentView.findViewById (R.id.btn_choose_another);
		cancelButton = fragmentView.findViewById (R.id.btn_process_cancel);
		paymentButton = fragmentView.findViewById (R.id.btn_process_payment);

		// No internet layout
		noConnectionLayout = fragmentView.findViewById (R.id.process_noconnection_layout);
		noConnectionBody = fragmentView.findViewById (R.id.process_noconnection_text_body);
		noConnectionTitle = fragmentView.findViewById (R.id.process_noconnection_text_title);

		//receipt
		emailView = fragmentView.findViewById (R.id.process_receipt_email_value);

		// Offline only
		final Button offlineCancel = fragmentView.findViewById (R.id.btn_offline_cancel);
		Button retryButton = fragmentView.findViewById (R.id.btn_retry);
		Button continueButton = fragmentView.findViewById (R.id.btn_process_continue_no_connectivity);

		// Tip Views
		tipValueText = fragmentView.findViewById (R.id.tip_value_text);
		tipLayout = fragmentView.findViewById (R.id.tip_layout);

		Button eventIdButton;

		setClickListeners (this, chooseAnotherButton, cancelButton, paymentButton, offlineCancel, retryButton, continueButton);

		eventIdButton = (Button) fragmentView.findViewById (R.id.btn_process_done);
		Region accountType = PaymentUtils.getAccountType ();
		// The event ID button is shown only when the account type's text equals "MM", ignoring
		// case.
		if (accountType != null && accountType.toString ().equalsIgnoreCase ("MM")) {
			eventIdButton.setVisibility (View.VISIBLE);
		} else {
			eventIdButton.setVisibility (View.GONE);
		}
		eventIdButton.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent (requireActivity (), EventIdActivity.class);
				launchIntent (intent);
			}
		});

		if (fromStoredCardFlow) {
			showStoredCardView ();
		} else {
			// Without a current transaction the amounts cannot be filled. The return also skips
			// the URL-scheme setup and leaves viewBound unset.
			if (CurrentTransactionHolder.get () == null) {
				LogHelper.write (TAG, "TransactionData missing. Cannot populate Process screen");
				return;
			}
			loadTransactionData ();
			bindAmounts ((TextView) fragmentView.findViewById (R.id.process_amount_value_text),
					fragmentView.findViewById (R.id.process_sales_tax_static_text),
					(TextView) fragmentView.findViewById (R.id.process_sales_tax_value_text));

			CardReadStatusText.showFormattedAmount (requireContext (), totalValueText, totalAmount);
			InputFilter [] filters = {new InputFilter.LengthFilter (254)};
			emailView.setFilters (filters);
			setupInvoiceField (fragmentView);
		}

		// A URL-scheme launch shows the invoice and payment button and fills the invoice and email
		// from the intent, locked against editing.
		if (requireActivity ().getIntent ().getBooleanExtra ("url_scheme_flow", false)) {
			invoiceLayout.setVisibility (View.VISIBLE);
			paymentButton.setVisibility (View.VISIBLE);
			invoiceText.setVisibility (View.VISIBLE);
			invoiceText.setText (requireActivity ().getIntent ().getStringExtra ("url_invoice"));
			invoiceText.setEnabled (false);
			View invoiceTitle = fragmentView.findViewById (R.id.process_invoice_static_text);
			invoiceTitle.setVisibility (View.VISIBLE);
			emailView.setText (requireActivity ().getIntent ().getStringExtra ("url_email"));
			emailView.setEnabled (false);
		}
		viewBound = true;
	}

	@Override
	public void onResume() {
		super.onResume ();
		TransactionData2 transactionData = CurrentTransactionHolder.get ();
		if (getArguments () != null) {
			fromConfirmationScreen = getArguments ().getBoolean ("from_confirmation_screen", false);
			if (fromConfirmationScreen) {
				showNoConnection ();
			}
		}

		if (null != transactionData && transactionData.getTransactionType () == 3){
			showStoreCardDialog();
		}
	}

	@Override
	public void onDestroyView() {
		// Drops the host reference so callbacks are not made into a detached activity.
		super.onDestroyView ();
		hostCallbacks = null;
	}



	/**
	 * Replays a recorded result: a cancel takes priority over a completed result, and approved or
	 * declined is shown according to the flow. A null bundle does nothing.
	 */
	private void restoreTransactionState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			restoreTokenizedFlags (savedInstanceState);
			restoreStoredPaymentMethod (savedInstanceState);
			boolean wasCancelled = savedInstanceState.getBoolean ("is_transaction_cancelled", false);
			boolean transactionComplete = savedInstanceState.getBoolean ("is_transaction_complete", false);
			boolean approved = savedInstanceState.getBoolean ("is_transaction_approved", false);
			String message;
			String code;
			if (wasCancelled) {
				showCancelledStatus ();
			} else if (transactionComplete) {
				message = savedInstanceState.getString ("gateway_response_message");
				code = savedInstanceState.getString ("gateway_response_code");
				if (approved) {
					if (fromStoredCardFlow) {
						showSuccessStatus ();
					} else {
						handleAuthResponse ();
						hideProcessingViews ();
					}
				} else {
					if (fromStoredCardFlow) {
						showDeclined (code, message);
					} else {
						showDeclinedStatus ();
						new AlertDialogBuilder (requireContext ())
								.setTitle (getResources ().getString (R.string.dialog_error))
								.setRightButton (getResources ().getString (R.string.dialog_continue), null)
								.setMessage (message)
								.show (getFragmentManager ());
					}
				}
			}

			// A recorded tip entry goes straight on to charging the stored card through
			// onTipEntered.
			if (savedInstanceState.containsKey ("tip_entered") &&
					savedInstanceState.getBoolean ("tip_entered")) {
				onTipEntered ();
			}

			// In the stored-card flow the card comes from the stored method, and processing starts
			// unless a result was already recorded. The return skips the transaction copy below.
			if (fromStoredCardFlow && storedPaymentMethod != null) {
				cardNumber = storedPaymentMethod.getPan ();
				cardholderName = storedPaymentMethod.getHolderName ();
				zipCode = storedPaymentMethod.getZipCode ();
				expirationDate = storedPaymentMethod.getExpiryDate ();
				showStoredCardView ();
				if (paymentController != null) {
					paymentController.setTitle (getString (R.string.title_store_card));
				}
				if (!wasCancelled && !transactionComplete) {
					startProcessing ();
				}
				return;
			}

			if (CurrentTransactionHolder.get () != null) {
				TransactionData2 tm = CurrentTransactionHolder.get ();
				cardNumber = tm.getMaskedPan ();
				cardholderName = tm.getName ();
				zipCode = tm.getPostalCode ();
				expirationDate = tm.getExpirationDate ();
				bindCardDetails ();
			}
		}
	}

	/**
	 * Marks the transaction started (state 1) with the trimmed invoice, then needs the network.
	 * Without it, the offline panel replaces the attempt.
	 */
	private void startProcessing() {
		LogHelper.write (TAG, "onStartProcessing() called");
		statusLayout.setVisibility (View.VISIBLE);
		paymentButton.setVisibility (View.INVISIBLE);
		statusText.setText (getString (R.string.status_processing));
		final TransactionData2 tranData = CurrentTransactionHolder.get ();
		if (!fromStoredCardFlow && null != tranData) {
			tranData.setInvoice (invoiceText.getText ().toString ().trim ());
			tranData.setState (1);
		}
		if (PaymentUtils.isNetworkConnected (requireContext ())) {
			noInternet = false;

			if (fromStoredCardFlow) {
				if (paymentController != null) {
					paymentController.startStoredCardFlow (true);
				}
			} else {
				// Locks the orientation to the current rotation while the charge runs.
				requireActivity ().setRequestedOrientation (
						PaymentUtils.getDisplayRotationCode (requireActivity ())
				);
				Map <String, Object> params = new HashMap <> ();
				params.put ("invoice", invoiceText.getText ().toString ());
				if (tranData != null) {
					// A card with no postal code is never stored, whatever the dialog chose.
					if (TextUtils.isEmpty (tranData.getPostalCode ())) {
						storeThisCard = false;
					}
					tranData.setShouldStoreCard (storeThisCard);
					String email = emailView.getText ().toString ().trim ();
					boolean validEmail = !TextUtils.isEmpty (email);
					if (validEmail) {
						tranData.setEmail (email);
					}
					tranData.setInvoice (invoiceText.getText ().toString ());
					params.put ("postal_code", tranData.getPostalCode ());
					tranData.setShouldStoreCard (storeThisCard);
				}
				params.put ("email", emailView.getText ().toString ());
				params.put ("should_store_card", storeThisCard);
				// Paths are checked in order: EMV, then a tokenized card (tip screen first when
				// tips are accepted), then type 1 swiped, then type 3 manual. Any other type only
				// logs.
				if (emvFlow) {
					if (paymentController != null) {
						paymentController.processEmvTransaction (params);
					}
				} else if (payingByTokenizedCard) {
					if (canAcceptTips ()) {
						openTipScreen (true);
					} else {
						processStoredCard ();
					}
				} else if (tranData != null && tranData.getTransactionType () == 1) {
					processSwipedPayment (params);
				} else if (tranData != null && tranData.getTransactionType () == 3) {
					processManualCardEntry ();
				} else {
					LogHelper.write (TAG, "Unable to proceed with transaction processing. Transaction type missing.");
				}
			}
		} else {
			showNoConnection ();
		}
	}

	/**
	 * do_force_signature is true only when the card is stored in a CANADA session.
	 * signature_allowed is computed from the current storeThisCard value.
	 */
	private void putSignatureExtras(final Intent intent) {
		intent.putExtra ("do_force_signature", storeThisCard && TSYSApplication.getInstance ().getSession () == Region.CANADA);
		intent.putExtra ("paying_by_tokenized_card", payingByTokenizedCard);
		intent.putExtra ("stored_payment", fromStoredCardFlow);
		intent.putExtra ("signature_allowed", isSignatureAllowed ());
	}
}
