package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.widget.CustomKeypad;

import java.util.ArrayList;

import account.Region;
import app.payment.util.MaskedPasswordTransformation;
import app.payment.util.PaymentUtils;
import payment.codes.CurrencyCode;

/**
 * Base class for Activities that accept PIN entry input. The subclass should
 * set a content view containing the passcode fields and the keypad.
 */
public class PinEntryActivity extends NavigationDrawerActivity {

	/**
	 * Field order pin1 to pin4 defines digit order in getPinValue and where focus advances.
	 */
	private ArrayList<EditText> pinFields;
	private int layoutResId;

	/**
	 * Listener attached to each EditText, which advances focus to the
	 * next empty EditText when its text changes.
	 */
	private TextWatcher pinWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			advancePinEntry();
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 1) {
				String extra = s.subSequence(1, s.length()).toString();
				s.delete(1, s.length());
				for (int i = 0; i < extra.length(); i++) {
					int digit = Character.digit(extra.charAt(i), 10);
					if (digit >= 0) {
						enterDigit(digit);
					}
				}
			}
			else {
				advancePinEntry();
			}
		}
	};

	/**
	 * Listener attached to each EditText to show the keypad on touch
	 */
	private View.OnTouchListener pinTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes the touch, so the EditText's own touch handling does not run
			// and only the custom keypad appears.
			keypad.showKeypad(v);

			return true;
		}
	};

	private void navigateAwayFromPin() {
		Intent intent = null;
		// The forgot-password flow returns to the stack root, marked as signed out. Otherwise the
		// user goes to PinEnterActivity. This screen finishes in both cases.
		if(getIntent().getBooleanExtra("forgot_password_flow", false)) {
			intent = new Intent(this, StackRootActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("signed_out", true);
		}
		else {
			intent = new Intent(PinEntryActivity.this, PinEnterActivity.class);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Clear the field before the focused one, if any.
	 */
	public void clearPreviousDigit() {
		// With focus on pin3 this clears pin2, and the watcher then moves focus to pin2 as the
		// first empty field. With focus on pin1 or no PIN field, nothing is cleared.
		View active = getWindow().getCurrentFocus();
		int i = pinFields.indexOf(active);
		if (i > 0) { // active element is valid, but not the first
			(pinFields.get(i - 1)).setText("");
		}
	}

	/**
	 * Enter the given digit as part of the PIN by replacing the value in the
	 * focused EditText.
	 */
	public void enterDigit(int digit) {
		View active = getWindow().getCurrentFocus();
		int i = pinFields.indexOf(active);
		if (i < 0) // no valid element focused
			return;

		EditText activeEdit = (EditText) active;
		// Replacing the text fires pinWatcher, which moves focus on to the next empty field.
		activeEdit.setText(String.valueOf(digit));
	}

	/**
	 * Method called once every PIN field is filled. By default this
	 * finishes the Activity; subclasses may override it.
	 */
	public void dismissPinScreen() {
		this.finish();
	}

	/**
	 * Advance focus to the next empty EditText in the list, or if we are at the
	 * end of the set, then clear focus and dismiss this Activity.
	 */
	public void advancePinEntry() {
		// Focuses the first empty field, not the next one, so a cleared earlier digit is filled
		// before later ones. With all four filled, focus is cleared and the screen dismissed.
		for (int i = 0; i < pinFields.size(); i++) {
			if (pinFields.get(i).length() == 0) {
				(pinFields.get(i)).requestFocus();
				return;
			}
		}
		if (getCurrentFocus()!=null)
			getCurrentFocus().clearFocus();
		this.dismissPinScreen();
	}

	/**
	 * Return the entered string of PIN values.
	 */
	public String getPinValue() {
		String pin = "";
		for (int i = 0; i < pinFields.size(); i++) {
			pin += pinFields.get(i).getText().toString();
		}
		return pin;
	}

	/**
	 * Clears the text results of the PIN Activity
	 */
	public void clearPin() {
		for (int i = 0; i < pinFields.size(); i++) {
			EditText field = pinFields.get(i);

			//When we reset our fields, we don't want the pinWatcher to get called,
			//so we remove it for this operation
			field.removeTextChangedListener(pinWatcher);
			field.setText("");
			field.addTextChangedListener(pinWatcher);
		}
		// Focus returns to pin1, since every field is now empty.
		advancePinEntry();
	}

	/**
	 * Picks the session's region once the server accepted the PIN: both unlocking (PinEnterActivity)
	 * and a first PIN confirmation (PinConfirmActivity) call it after the rights are applied.
	 *
	 * @param defaultCountryCode the numeric currency code from AuthenticateTokenPin
	 */
	protected void setSessionRegion(int defaultCountryCode) {
		//see which country currency should be set to based on response and setSession for that
		if(PaymentUtils.isMasterMerchant(getTsysApp()))
		{
			TSYSApplication.getInstance().setSession(Region.MASTER_MERCHANT);
		}
		else if(PaymentUtils.isCardProcessingDisabled(getTsysApp()))
		{
			TSYSApplication.getInstance().setSession(Region.COMMISSIONS);
		}
		else if(CurrencyCode.fromNumericCode(defaultCountryCode) == CurrencyCode.USD)
		{
			TSYSApplication.getInstance().setSession(Region.USA);
		}
		else if(CurrencyCode.fromNumericCode(defaultCountryCode) == CurrencyCode.CAD)
		{
			TSYSApplication.getInstance().setSession(Region.CANADA);
		}
		else if(CurrencyCode.fromNumericCode(defaultCountryCode) == CurrencyCode.AUD)
		{
			TSYSApplication.getInstance().setSession(Region.AUSTRALIA);
		}
		else if(CurrencyCode.fromNumericCode(defaultCountryCode) == CurrencyCode.NZD)
		{
			TSYSApplication.getInstance().setSession(Region.NEW_ZEALAND);
		}
	}

	/**
	 * Method to set the layout id for a subclass.
	 *
	 * @param resId the id of the layout resource
	 */
	protected void setLayoutResId(int resId) {
		this.layoutResId = resId;
	}

	/**
	 * Initialize the EditText fields in the PIN screen with observers and
	 * the custom keypad listeners.
	 */
	protected void initPinViews() {
		keypad = (CustomKeypad) findViewById(R.id.keypad);
		keypad.setOnBackspace(new CustomKeypad.OnBackspaceListener() {

			@Override
			public void onBackspace() {
				clearPreviousDigit();
			}
		});

		pinFields = new ArrayList<EditText>();

		EditText pin1 = (EditText) findViewById(R.id.pin1);
		pin1.setTransformationMethod(new MaskedPasswordTransformation());
		EditText pin2 = (EditText) findViewById(R.id.pin2);
		pin2.setTransformationMethod(new MaskedPasswordTransformation());
		EditText pin3 = (EditText) findViewById(R.id.pin3);
		pin3.setTransformationMethod(new MaskedPasswordTransformation());
		EditText pin4 = (EditText) findViewById(R.id.pin4);
		pin4.setTransformationMethod(new MaskedPasswordTransformation());
		pinFields.add(pin1);
		pinFields.add(pin2);
		pinFields.add(pin3);
		pinFields.add(pin4);

		for (int i = 0; i < pinFields.size(); i++) {
			final EditText pinField = pinFields.get(i);

			keypad.attachTo(pinField);
			pinField.addTextChangedListener(pinWatcher);
			pinField.setOnTouchListener(pinTouchListener);
			// Restricts hardware and soft key input to the digits 0 to 9.
			DigitsKeyListener listener = DigitsKeyListener.getInstance("0123456789");
			pinField.setKeyListener(listener);
			if (i == pinFields.size() - 1) {
				pinField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
			}
		}
		advancePinEntry();
	}

	@Override
	public void onBackPressed() {
		//check if keyboard is showing and dismiss if so
		if (keypad.getVisibility() == View.VISIBLE) {
			keypad.hideKeypad();
		}
		//If it's not showing finish the activity
		else {
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set layout from subclass
		setContentView(layoutResId);
		// initialize view references
		initPinViews();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The cancel action appears only when changing an existing PIN.
		if (getIntent().getBooleanExtra("change_pin", false)) {
			getMenuInflater().inflate(R.menu.actionbar_cancel, menu);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		switch (keycode) {
			// Tab is consumed so focus only moves through advancePinEntry.
			case KeyEvent.KEYCODE_TAB:
				return true;
		}

		return super.onKeyDown(keycode, e);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_cancel:
			navigateAwayFromPin();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
