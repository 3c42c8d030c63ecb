/*
 * Collects card details typed in by hand, checks them, and hands them back to the calling activity
 * as a payment transaction. onCreate reads the amount and tax extras, binds the views and calls
 * setupListeners; it then either prefills the form from intent extras or restores the digits and
 * flags that onSaveInstanceState saved. setupListeners must run before either of these, because it
 * creates enteredNumber. The card number watcher keeps the raw digits in enteredNumber while the
 * field shows the masked form; other watchers and focus listeners move focus, toggle the
 * security-code options and gate the next button. onNextButtonClicked runs every check and, on
 * success, returnCardResult fills the transaction from CurrentTransactionHolder and finishes with
 * RESULT_OK, while a back press returns RESULT_CANCELED carrying the entered values.
 */
package com.norsalio.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.sdk.utils.CardHelper;

import payment.Receipt2;
import payment.TransactionData2;
import app.ui.AlertDialogFragment;
import flow.PaymentStep;
import app.payment.util.CurrentTransactionHolder;
import app.payment.util.PaymentUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * This class provides the UI to have the user enter/verify the credit card information
 * that will send an error or call for a transaction to be submitted
 *
 */
public class KeyInCardActivity extends NavigationDrawerActivity implements View.OnFocusChangeListener {


	private ImageView cvvTooltipImage;
	private ImageView cardFrontImage;

	/**
	 * Views that showOnlyTooltip switches between; onCreate fills it with the CVV tooltip image
	 * and the CVV options container.
	 */
	private Set<View> tooltipViews;

	private EditText cardNumberField;

	private EditText monthField;

	private EditText yearField;

	private EditText holderNameField;

	private EditText securityFrontField;

	private EditText securityBackField;

	private EditText zipField;

	/**
	 * Set in onCreate from the currency; it picks which rule isZipValid applies.
	 */
	private boolean isUsAddress;

	private ViewGroup cardBackLayout;
	private Button illegibleButton;
	private Button notPresentButton;
	private View cvvOptionsContainer;
	private Button nextButton;

	/**
	 * Raw card digits with no mask characters, kept apart from the field text because the field
	 * shows the masked form; the number watcher trims it to at most 19 digits.
	 */
	private StringBuilder enteredNumber;

	/**
	 * Drawable id now shown on the card image; the number watcher compares against it so the image
	 * is only reloaded when the detected type changes.
	 */
	private int cardFrontDrawable;

	/**
	 * Override flags that let a missing security code pass hasCvvOrOverride; any accepted edit in
	 * either security field clears the first two.
	 */
	private boolean codeIllegible = false;
	private boolean codeNotPresent = false;
	private boolean zipSkipped = false;

	/**
	 * Maps the numeric type that CardHelper returns for the digits so far to a card drawable; any
	 * other type falls back to the plain front image. It also updates the image content
	 * description as a side effect, on every call.
	 */
	private int pickCardDrawable(String workingText) {
		int cardType = CardHelper.getCreditCardType(workingText);
		setCardImageDescription(CardHelper.getCardName(cardType));
		switch (cardType) {
			case 1:
				return R.drawable.ic_visa_card;
			case 2:
				return R.drawable.ic_mastercard_card;
			case 3:
				return R.drawable.ic_amex_card;
			case 4:
				return R.drawable.ic_discover_card;
			case 5:
				return R.drawable.ic_dinerclub_card;
			case 6:
				return R.drawable.ic_jcb_card;
			default:
				return R.drawable.ic_card_front3;
		}
	}

	private void prefillFromIntent() {
		// Get an intent reference to retrieve variables
		Intent intent = getIntent();

		// Each extra is applied only when present and non-empty; the keys match those that
		// onBackPressed writes, so its cancel result can be fed back in to refill the form.
		String mNumberText = intent.getStringExtra("mNumberText");
		if (mNumberText != null && mNumberText.length() > 0) {
			// Filled before setText so the number watcher that setText triggers finds equal
			// lengths, changes no digits and only re-masks the field.
			enteredNumber.append(mNumberText);
			cardNumberField.setText(mNumberText);
		}
		String mDateMonthText = intent.getStringExtra("mDateMonthText");
		if (mDateMonthText != null && mDateMonthText.length() > 0) {
			monthField.setText(mDateMonthText);
		}
		String mDateYearText = intent.getStringExtra("mDateYearText");
		if (mDateYearText != null && mDateYearText.length() > 0) {
			yearField.setText(mDateYearText);
		}
		String mNameText = intent.getStringExtra("mNameText");
		if (mNameText != null && mNameText.length() > 0) {
			holderNameField.setText(mNameText);
		}
		String mSecurityBackText = intent.getStringExtra("mSecurityBackText");
		if (mSecurityBackText != null && mSecurityBackText.length() > 0) {
			securityBackField.setText(mSecurityBackText);
		}
		String mSecurityFrontText = intent.getStringExtra("mSecurityFrontText");
		if (mSecurityFrontText != null && mSecurityFrontText.length() > 0) {
			securityFrontField.setText(mSecurityFrontText);
		}
		String mZipText = intent.getStringExtra("mZipText");
		if (mZipText != null && mZipText.length() > 0) {
			zipField.setText(mZipText);
			// The zip field is only made visible when a zip value was passed in.
			zipField.setVisibility(View.VISIBLE);
		}

		cardNumberField.requestFocus();
	}

	private void setupListeners() {

		enteredNumber = new StringBuilder(20);

		cardNumberField.addTextChangedListener(new TextWatcher() {
			String previousText = "";

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// enteredNumber holds the digits without the spaces that masking adds. When the
				// text grows, only the new tail is appended, e.g. "4111 1" becomes "41111", which
				// adds "1" to "4111". When it shrinks, the digits are cut where the cursor stands,
				// since the field shows hidden digits as '*'.
				String workingText = s.toString().replace(" ", "");
				if (workingText.length() > enteredNumber.length()) {
					enteredNumber.append(workingText.subSequence(
							enteredNumber.length(), workingText.length()));

				} else if (workingText.length() < enteredNumber.length()) {
					int cursor = Selection.getSelectionEnd(s);
					// Example: enteredNumber "4111222233" (10 digits); deleting the second '2'
					// leaves "4111 222 33" with the cursor at index 6. The text before the cursor,
					// "4111 2", has 5 digits, so cut is 5 and delete(5, 5 + 10 - 9) removes index
					// 5, giving "411122233". With no cursor (-1), digits are cut from the end.
					int cut = cursor < 0 ? workingText.length() : s.subSequence(0, cursor).toString().replace(" ", "").length();
					enteredNumber.delete(cut, cut + enteredNumber.length() - workingText.length());
				}

				int newCardDrawable = pickCardDrawable(workingText);
				if (cardFrontDrawable != newCardDrawable) {
					cardFrontDrawable = newCardDrawable;
					cardFrontImage.setImageDrawable(ContextCompat.getDrawable(KeyInCardActivity.this, cardFrontDrawable));
				}

				// Any non-digit or a 20th digit fails the pattern, and only the last character is
				// dropped; for example 20 digits become the first 19.
				if (!enteredNumber.toString().matches("^[0-9]{0,19}$")) {
					enteredNumber
							.replace(
									0,
									enteredNumber.length(),
									enteredNumber.substring(
											0,
											enteredNumber.length() - 1));
				}

				// Up to 19 digits, the field is rewritten to the mask of enteredNumber, and
				// previousText keeps it; longer text is replaced by the last masked value.
				if (workingText.length() <= 19) {
					previousText = CardHelper.maskCardNumber(enteredNumber.toString());
					// Replacing the Editable triggers this watcher again; the equality check stops
					// the loop once the text already matches the mask.
					if (!previousText.equals(s.toString())) {
						s.replace(0, s.length(), previousText, 0, previousText.length());
					}

					if (isCardNumberValidField()) {
						// A valid 19-digit number runs the next-button checks at once, with a null
						// view.
						if (enteredNumber.length() == 19) {
							onNextButtonClicked(null); // to simulate button press
						}

					}

				} else {
					s.replace(0, s.length(), previousText);

				}




			}
		});

		monthField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
		monthField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
			                          int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String monthValue = s.toString();
				// A single digit is left alone because it may still become 10 to 12, and an
				// invalid pair such as "13" keeps focus here; "05" moves on to the year.
				if (!isMonthValid(monthValue) || monthValue.length() == 1) {
					return;
				}
				yearField.requestFocus();
			}
		});

		yearField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

		// Hardware delete on an empty name field hides the keyboard and moves
		// focus back to the year field
		holderNameField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Delete on an empty, focused name field hides the keyboard and then moves focus
				// to the end of the year field after a 250 ms delay posted on a new Handler. Enter
				// and the 9 key are consumed, so neither reaches the field; every other key is
				// left to default handling.
				if (keyCode == KeyEvent.KEYCODE_DEL
						&& holderNameField.length() == 0
						&& holderNameField.hasFocus()) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(holderNameField.getWindowToken(), 0);

					final Runnable r = new Runnable() {

						@Override
						public void run() {
							yearField.requestFocus();
							yearField.setSelection(yearField.length());
						}
					};
					new Handler().postDelayed(r, 250);
					return true;

				} else if (keyCode == KeyEvent.KEYCODE_ENTER
						|| keyCode == KeyEvent.KEYCODE_9) {
					return true;
				}
				return false;
			}
		});

		holderNameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(26)});

		cardFrontDrawable = R.drawable.card_generic_gray_front;

		// accept up to four digits in the security code fields
		TextWatcher activationWatcher = new TextWatcher() {
			// One watcher instance serves both security fields, so previousText holds the last
			// accepted text from either field, and a rejected edit restores that value.
			String previousText = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
			                          int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String workingText = s.toString();

				// show the cvv options only while the field is empty
				if (TextUtils.isEmpty(s))
				{
					cvvOptionsContainer.setVisibility(View.VISIBLE);

				} else{
					cvvOptionsContainer.setVisibility(View.GONE);
				}

				// Accepted text of 0 to 4 digits (spaces trimmed) clears both override flags,
				// which is why onIllegibleClicked and onNotPresentClicked set their flag only
				// after clearing the fields.
				if (workingText.trim().matches("^[0-9]{0,4}$")) {
					previousText = workingText;
					codeIllegible = codeNotPresent = false;


				} else {
					s.replace(0, s.length(), previousText);
				}


			}
		};
		securityBackField.addTextChangedListener(activationWatcher);
		securityFrontField.addTextChangedListener(activationWatcher);

		zipField.addTextChangedListener(new TextWatcher() {
			String previousText = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
			                          int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String workingText = s.toString();

				// The next button follows the zip check on each zip edit; for US addresses it is
				// enabled at exactly 5 characters.
				nextButton.setEnabled(isZipValid(workingText));


			}
		});

		// Only the year, name and back security fields have cases in onFocusChange; the others
		// fall to its default.
		cardNumberField.setOnFocusChangeListener(this);
		monthField.setOnFocusChangeListener(this);
		yearField.setOnFocusChangeListener(this);
		securityBackField.setOnFocusChangeListener(this);
		holderNameField.setOnFocusChangeListener(this);
		zipField.setOnFocusChangeListener(this);


	}

	/**
	 * Hides every view in tooltipViews, then shows the given one, so after a call only v can be
	 * visible among them.
	 */
	private void showOnlyTooltip(View v) {
		for (View tooltipView : tooltipViews) {
			tooltipView.setVisibility(View.INVISIBLE);
		}
		v.setVisibility(View.VISIBLE);
	}

	private void setCardImageDescription(String generalContentDescription) {
		cardFrontImage.setContentDescription(getString(R.string.key_in_card_card_image_desc)
				.concat(generalContentDescription));
	}

	private boolean isCardNumberValidField() {
		return CardHelper.validateCreditCardNumber(enteredNumber.toString().replace(" ", ""));
	}

	/**
	 * Each check reads the current field text, so this must run after the fields are bound; the
	 * name field is not checked and may be empty.
	 */
	private boolean isFormValid() {
		return isCardNumberValidField() && isMonthFieldValid() && isYearFieldValid()
				&& isCvvFieldValid() && isZipValid(zipField.getText().toString());
	}

	private boolean isMonthFieldValid() {
		return isMonthValid(monthField.getText().toString());
	}

	private boolean isMonthValid(String monthValue) {
		Log.v("Validater month ", "month = " + monthValue);
		// The pattern strips leading zeros but keeps a final lone digit: "07" gives 7 and passes,
		// "00" gives 0 and fails; only 1 to 12 pass, and an empty string fails before any parse.
		return !monthValue.equals("") && Integer.parseInt(monthValue.replaceFirst(
				"^0+(?!$)", "")) <= 12 && Integer.parseInt(monthValue.replaceFirst("^0+(?!$)", "")) > 0;
	}

	private boolean isCvvFieldValid() {
		// Get value of whichever field is longest (non-empty) to determine the
		// amount of digits in the code
		String cvvValue = securityFrontField.length() > securityBackField
				.length() ? securityFrontField.getText().toString().trim()
				: securityBackField.getText().toString().trim();
		return hasCvvOrOverride(cvvValue);
	}

	private boolean hasCvvOrOverride(String cvvValue) {
		// Passes with three or more characters, or when either override flag is set; "12" fails
		// unless a flag is set.
		return codeIllegible || codeNotPresent || cvvValue.length() >= 3;
	}

	private boolean isYearFieldValid() {
		return isYearValid(yearField.getText().toString());
	}

	private boolean isYearValid(String yearValue) {
		if (yearValue.equals("")) {
			return false;
		}
		int year = Integer.parseInt(yearValue.replaceFirst("^0+(?!$)", ""));
		Calendar calendar = Calendar.getInstance(Locale.US);
		// two-digit current year
		int currentYear = Integer.parseInt(("" + calendar.get(Calendar.YEAR)).substring(2));
		// A later year always passes, and the current year passes only if the month field is valid
		// and not before the current month. Calendar.MONTH counts from 0, hence the plus one.
		// Example: with current year 30 and month 3, "30" passes for months 03 to 12, "31" always
		// passes and "29" always fails.
		return year > currentYear
				|| (year == currentYear && isMonthFieldValid()
				&& calendar.get(Calendar.MONTH) + 1 <= Integer.parseInt(monthField.getText()
				.toString().replaceFirst("^0+(?!$)", "")));
	}

	/**
	 * @return true if the zip code is the correct length and so is valid
	 */
	private boolean isZipValid(String text) {
		// US addresses need exactly five characters of any kind; zipSkipped bypasses both
		// branches.
		if (isUsAddress) {
			return text.length() == 5 || zipSkipped;
		}
		//this pattern accepts either 1 to 6 digits or the A#A #A# format
		//with any number of spaces between the two halves.
		return zipSkipped || (text.matches("^\\d{1,6}$|(^[ABCEGHJKLMNPRSTVXYabceghjklmnprstvxy]{1}\\d{1}[A-Za-z]{1} *\\d{1}[A-Za-z]{1}\\d{1}$)"));
	}

	/**
	 * Method used to hide the on screen keyboard for the current context and view
	 */
	@Override
	public void hideKeyboard(View view, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);
		Log.v("KeyInCardActivity", "OnActvityResult");
		// Passes whatever result the launched activity returned straight back to this activity's
		// caller and closes this screen.
		setResult(resultCode, returnIntent);
		finish();
	}

	@Override
	public void onBackPressed() {

		// Logs a back-button event for manual entry before the result is built.
		Receipt2 keyInCardReceipt2 = new Receipt2("ManualEntry", "ManualEntry", "BackButton");
		TSYSApplication.getInstance().trackEvent(keyInCardReceipt2);

		Intent pendingResult = new Intent();
		// The raw digits go back, not the masked field text; the security codes are trimmed the
		// same way the checks trim them.
		pendingResult.putExtra("mNumberText", enteredNumber.toString());
		pendingResult.putExtra("mDateMonthText", monthField.getText().toString());
		pendingResult.putExtra("mDateYearText", yearField.getText().toString());
		pendingResult.putExtra("mNameText", holderNameField.getText().toString());
		pendingResult.putExtra("mSecurityBackText", securityBackField.getText()
				.toString().trim());
		pendingResult.putExtra("mSecurityFrontText", securityFrontField.getText()
				.toString().trim());
		pendingResult.putExtra("mZipText", zipField.getText().toString());

		setResult(RESULT_CANCELED, pendingResult);

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflateContent(R.layout.manual_card_entry);

		Intent previousIntent = getIntent();
		long mAmount = previousIntent.getLongExtra("amount", 0L);
		long mTax = previousIntent.getLongExtra("tax", 0L);
		// Total shown on screen is amount plus tax; both extras default to 0 when absent.
		long mTotal = mAmount + mTax;

		//set payment details
		TSYSApplication.getInstance().trackScreen("ManualEntry");

		setAmountDisplay(mAmount,(TextView) findViewById(R.id.payment_amount_value_text));

		TextView mSalesTaxValue = (TextView) findViewById(R.id.payment_sales_tax_value_text);
		// With zero tax, both the tax value and its label are hidden rather than showing a zero
		// amount.
		if (mTax == 0) {
			mSalesTaxValue.setVisibility(View.GONE);
			findViewById(R.id.payment_sales_tax_static_text).setVisibility(View.GONE);

		} else {
			setAmountDisplay(mTax,mSalesTaxValue);
		}
		//set amount for key in card page
		setAmountDisplay(mTotal,(TextView) findViewById(R.id.payment_total_value_text));

		int currencyType = PaymentUtils.getCurrencyCountryNumber();
		// Currency decides the zip rule in isZipValid.
		isUsAddress = PaymentUtils.isUsdCurrency(currencyType);



		findViewById(R.id.tooltip_text).setVisibility(View.INVISIBLE);


		findViewById(R.id.tooltip_nav_up).setVisibility(View.INVISIBLE);

		cvvTooltipImage = (ImageView) findViewById(R.id.tooltip_nav_cvv);
		cvvOptionsContainer = findViewById(R.id.cvv_options_container);
		cardBackLayout = (ViewGroup) findViewById(R.id.key_in_card_card_layout_back);
		illegibleButton = (Button) findViewById(R.id.key_in_card_balloon_illegible_button);
		notPresentButton = (Button) findViewById(R.id.key_in_card_balloon_not_present_button);
		cardNumberField = (EditText) findViewById(R.id.key_in_card_number_text);
		monthField = (EditText) findViewById(R.id.key_in_card_date_month);
		yearField = (EditText) findViewById(R.id.key_in_card_date_year);
		holderNameField = (EditText) findViewById(R.id.key_in_card_holder_name);
		cardFrontImage = (ImageView) findViewById(R.id.key_in_card_card_image_front);
		nextButton = (Button) findViewById(R.id.key_in_card_next_button);
		securityBackField = (EditText) findViewById(R.id.key_in_card_security_back_value);
		securityFrontField = (EditText) findViewById(R.id.key_in_card_security_front_value);
		zipField = (EditText) findViewById(R.id.key_in_card_zip_text);
		final Button exitButton = (Button)findViewById(R.id.button_exit);


		boolean urlSchemeFlow = previousIntent.getBooleanExtra("url_scheme_flow", false);
		// The exit button is shown only when the caller set url_scheme_flow; its confirm action
		// sends the whole task to the back.
		if (urlSchemeFlow) {
			exitButton.setVisibility(View.VISIBLE);
		}

		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(KeyInCardActivity.this);
				builder.setTitle(R.string.dialog_cancel_transaction_message_text);
				builder.setNegativeButton(R.string.dialog_no, null);
				builder.setPositiveButton(R.string.dialog_yes,new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent restart = new Intent(getApplicationContext(),KeyInCardActivity.class);
						restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						KeyInCardActivity.this.moveTaskToBack(true);
					}
				});
				builder.show(getSupportFragmentManager());
				}
		});


		illegibleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks the code as illegible and hides the options; a later accepted edit in
				// either security field clears this flag again.
				codeIllegible = true;
				hideKeyboard(cvvOptionsContainer, KeyInCardActivity.this);
				cvvOptionsContainer.setVisibility(View.GONE);
				securityBackField.setCursorVisible(false);
			}
		});

		notPresentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				codeNotPresent = true;
				hideKeyboard(cvvOptionsContainer, KeyInCardActivity.this);
				cvvOptionsContainer.setVisibility(View.GONE);
				securityBackField.setCursorVisible(false);
			}
		});

		monthField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false lets the default handling of the action continue after focus
				// moves.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					yearField.requestFocus();
				}
				return false;
			}
		});

		// Set up Set for tooltip resetting
		tooltipViews = new HashSet<>();
		tooltipViews.add(cvvTooltipImage);
		tooltipViews.add(cvvOptionsContainer);




		// Both tooltip views start hidden; the back security field's focus handler shows them.
		cvvTooltipImage.setVisibility(View.INVISIBLE);
		cvvOptionsContainer.setVisibility(View.INVISIBLE);

		// Must come before the prefill or restore below, since it creates enteredNumber, which
		// both branches append to.
		setupListeners();

		// Initial setup
		if (savedInstanceState == null) {
			prefillFromIntent();
		} else {
			if (savedInstanceState.getBoolean("zip_visible")) {
				zipField.setVisibility(View.VISIBLE);
			}
			// The drawable id is restored and applied directly, so the number watcher only reloads
			// the image once the detected type differs from it.
			cardFrontDrawable = savedInstanceState.getInt("card_type_front_drawable");
			cardFrontImage.setImageResource(cardFrontDrawable);

			if (savedInstanceState.getBoolean("frontSecurityViewable")) {
				securityFrontField.setVisibility(View.VISIBLE);
			} else {
				securityFrontField.setVisibility(View.INVISIBLE);
			}

			// Uses the same keys that onSaveInstanceState writes; a rename in one place must be
			// matched in the other.
			enteredNumber.append(savedInstanceState.getString("entered_number"));
			codeIllegible = savedInstanceState.getBoolean("code_illegible");
			codeNotPresent = savedInstanceState.getBoolean("code_not_present");
			zipSkipped = savedInstanceState.getBoolean("zip_skipped");
		}


	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		switch (v.getId()) {
			case R.id.key_in_card_date_year:
				if (hasFocus) {
					// When the year field gains focus with a one-character month, the month is
					// rewritten through the date replacement string resource.
					if (monthField.getText().length() == 1) {
						String repString = getString(R.string.key_in_card_date_replacement, monthField.getText().toString());
						monthField.setText(repString);
					}

				}

				break;
			case R.id.key_in_card_holder_name:
				if (hasFocus) {
					holderNameField.setText(holderNameField.getText()
							.toString());
				}
				break;
			case R.id.key_in_card_security_back_value:
				if (hasFocus) {
					showOnlyTooltip(cvvTooltipImage);
					showOnlyTooltip(cvvOptionsContainer);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Runs the checks first with the current state, then clears both security fields and only then
	 * sets the flag, because clearing triggers the security watcher, which resets both flags.
	 */
	public void onIllegibleClicked(View view) {
		onNextButtonClicked(view);
		securityFrontField.setText("");
		securityBackField.setText("");

		codeIllegible = true;
		codeNotPresent = false;
		nextButton.setEnabled(true);
	}

	public void onNextButtonClicked(View view) {

		// On success the result is returned and the activity finishes; otherwise each failing
		// field gets its own error.
		if (isFormValid()) {
			returnCardResult();
		} else {
			if (!isCardNumberValidField()) {
				cardNumberField.setError(getString(R.string.key_in_card_enter_card_number_invalid));
				
			}
			if (!isMonthFieldValid()) {

				monthField.setError(getString(R.string.key_in_card_enter_invalid_date));
			}

			if (!isYearFieldValid()) {

				yearField.setError(getString(R.string.key_in_card_enter_invalid_date));
			}

			if (!isZipValid(zipField.getText().toString())) {
				zipField.setError(getString(R.string.key_in_card_invalid_zip));
			}

			if (!isCvvFieldValid()) {
				// Only the CVV error is cleared when its check passes; errors on other fields are
				// left as they were.
				securityBackField.setError(getString(R.string.key_in_card_invalid_cvv));
			} else {
				securityBackField.setError(null);
			}
		}
		Log.v("mNextButton", "enabled = " + nextButton.isEnabled());
	}

	public void onNotPresentClicked(View view) {
		onNextButtonClicked(view);
		securityFrontField.setText("");
		securityBackField.setText("");
		codeNotPresent = true;
		codeIllegible = false;
		nextButton.setEnabled(true);
	}


	@Override
	public void onPause() {
		super.onPause();
	}


	/**
	 * With a network connection, fills the shared transaction and returns RESULT_OK; without one,
	 * shows a toast and returns RESULT_CANCELED with no data.
	 */
	private void returnCardResult() {

		if(PaymentUtils.isNetworkConnected(KeyInCardActivity.this)) {
			String mNumberText = enteredNumber.toString();
			String mNameText = holderNameField.getText().toString();
			long mAmount = getIntent().getLongExtra("amount", 0L);
			long mTax = getIntent().getLongExtra("tax", 0L);
			// Month and year are joined with a slash, e.g. "07" and "29" give "07/29".
			String mExpirationDateText = monthField.getText().toString() + "/" + yearField.getText().toString();
			String mZipText = zipSkipped && TextUtils.isEmpty(zipField.getText().toString()) ? "" : zipField.getText().toString();

			// take the code from whichever security field is longer
			String cvvText = (securityFrontField.length() > securityBackField.length()
					? securityFrontField : securityBackField).getText().toString().trim();
			if (cvvText.length() <= 0) {
				cvvText = "";
			}

			// Blank holder name and blank CVV are each logged as an event, but neither blocks the
			// transaction.
			if(TextUtils.isEmpty(mNameText)){
				Receipt2 emptyCardHolderReceipt2 = new Receipt2("ManualEntry", "ManualEntry", "CardHolderNameBlank");
				TSYSApplication.getInstance().trackEvent(emptyCardHolderReceipt2);
			}

			if(TextUtils.isEmpty(cvvText)){
				Receipt2 emptyCvvCodeReceipt2 = new Receipt2("ManualEntry", "ManualEntry", "CVVBlank");
				TSYSApplication.getInstance().trackEvent(emptyCvvCodeReceipt2);
			}

			//TRANSACTION
			TransactionData2 mTransactionData = CurrentTransactionHolder.create();
			// The raw entered digits are stored through setMaskedPan.
			mTransactionData.setMaskedPan(mNumberText);
			mTransactionData.setName(mNameText);
			mTransactionData.setAmount(mAmount);
			mTransactionData.setStatus(2);
			mTransactionData.setInvoice("");
			mTransactionData.setTip(0L);
			mTransactionData.setTransactionType(3);
			mTransactionData.setTax(mTax);
			mTransactionData.setCvvCode(cvvText);
			mTransactionData.setPostalCode(mZipText);
			mTransactionData.setExpirationDate(mExpirationDateText);


			Intent intent = new Intent();
			// All extras received on launch are passed back, with payment_step set to Process
			// added on top.
			Bundle manualEntryBundle = getIntent().getExtras();
			if (manualEntryBundle != null) {
				intent.putExtras(manualEntryBundle);
			}
			intent.putExtra("payment_step", PaymentStep.Process);

			setResult(RESULT_OK, intent);
			finish();
			nextButton.setEnabled(true);
		}
		else {
			Toast.makeText(KeyInCardActivity.this,"Please connect to the internet and try again.",Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();

		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// These keys pair with the reads in onCreate; entered_number carries the raw digits,
		// because the field itself only shows the mask.
		savedState.putBoolean("is_card_back",
				cardBackLayout.getVisibility() == View.VISIBLE);
		savedState.putBoolean("zip_visible",
				zipField.getVisibility() == View.VISIBLE);

		savedState.putInt("card_type_front_drawable", cardFrontDrawable);

		savedState.putBoolean(
				"frontSecurityViewable",
				securityFrontField.getVisibility() == View.VISIBLE);
		savedState.putBoolean("name_focused", holderNameField.hasFocus());

		savedState.putString("entered_number", enteredNumber.toString());
		savedState.putBoolean("code_illegible", codeIllegible);
		savedState.putBoolean("code_not_present", codeNotPresent);
		savedState.putBoolean("zip_skipped", zipSkipped);

	}

}
