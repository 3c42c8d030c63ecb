/*
 * Builds a settings screen whose rows are inflated at runtime into a LinearLayout and bound to one
 * UserSettingsData object loaded through PaymentUtils. onCreate loads that object and calls
 * addSettingItems, which picks a short row list in store-card-only mode or a fuller one otherwise.
 * Each row's switch listener writes the new value into the shared object and, for most rows, saves
 * it. Tapping some rows opens a separate editor activity. onResume reloads the settings and
 * refreshes the tax, tip and signature text, so changes made in those editors show on return.
 * Sign-out asks for confirmation, clears the logged-in flag, sends a logout request and returns to
 * StackRootActivity whatever the result.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.widget.SettingsToggleContainer;
import com.norsalio.sdk.domain.UserSettingsData;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.LogoutRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.LogoutResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TipRule;

import app.payment.util.OfflineWorkScheduler;
import app.payment.util.PaymentUtils;
import app.ui.AlertDialogFragment;
import service.ServiceCallback;
import service.ServiceExecutor;
import payment.Receipt2;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen. */
public class SettingsActivity extends NavigationDrawerActivity {
	/**
	 * Used only by the warning logged when a tip entry cannot be read in onResume.
	 */
	private static final String TAG = SettingsActivity.class.getSimpleName();

	/**
	 * Receives every row from addSettingItems; the order of the addView calls is the order on
	 * screen.
	 */
	private LinearLayout settingsContainer;
	/**
	 * Set only by createSalesTaxItem, so it and taxValueLayout stay null in store-card-only mode;
	 * updateSalesTaxDisplay dereferences both.
	 */
	private TextView taxValueText;
	private View taxValueLayout;
	/**
	 * Set only by createSignatureItem and read by updateSignatureDisplay, so it is null in
	 * store-card-only mode.
	 */
	private View signatureValueLayout;
	private View signatureView;
	private TextView signatureExplanationText;
	/**
	 * Set only when the tip row is built, which needs a tip rule that accepts tips; onResume
	 * checks it for null before use.
	 */
	private TextView tipExplanationText;
	private TextView deviceSubText;
	/**
	 * Loaded in onCreate and replaced in onResume. The anonymous listeners read it through this
	 * field rather than a captured copy, so after a resume they change and save the reloaded
	 * object.
	 */
	private UserSettingsData settings;

	/**
	 * Adds the different setting items to the screen. */
	private void addSettingItems() {
		LayoutInflater inflater = getLayoutInflater();

		// Store-card-only mode gets just the device management and offline processing rows, plus
		// the sign-out layout already in the activity layout.
		if (PaymentUtils.isStoreCardOnly(this)) {
			SettingsActivity.this.settingsContainer
					.addView(createDeviceManagementItem(settingsContainer, inflater));

			SettingsActivity.this.settingsContainer
					.addView(createAutoProcessItem(settingsContainer, inflater));

			// Show signout button
			findViewById(R.id.settings_signout_layout).setVisibility(View.VISIBLE);
		} else {
			View salesTaxItem = createSalesTaxItem(settingsContainer, inflater);
			settingsContainer.addView(salesTaxItem);

			// The tip row is added only when a rule is returned and it accepts tips; a null rule
			// leaves the row out.
			TipRule flag = PaymentUtils.getTipRule();

			if (flag != null && flag.getCanAcceptTips()) {
				View tipitem = createTipItem(settingsContainer, inflater);
				settingsContainer.addView(tipitem);
			}

			View autoProcess = createAutoProcessItem(settingsContainer, inflater);
			settingsContainer.addView(autoProcess);

			// signature settings item
			signatureView = createSignatureItem(settingsContainer, inflater);
			settingsContainer.addView(signatureView);

			View invoiceNumberItem = createInvoiceNumberItem(settingsContainer, inflater);
			settingsContainer.addView(invoiceNumberItem);

			// fingerprint authentication item
			if (PaymentUtils.isFingerprintAvailable(this)) {
				View fingerPrintItem = createFingerprintItem(settingsContainer, inflater);
				settingsContainer.addView(fingerPrintItem);
			}

			// In the full list, device management comes last and only when mobile card swipe is
			// available.
			if (PaymentUtils.isMobileCardSwipeAvailable()) {
				View deviceMgmtItem = createDeviceManagementItem(settingsContainer, inflater);
				settingsContainer.addView(deviceMgmtItem);
			}
		}
	}

	/**
	 * Builds a row with no switch; the row and its arrow button share one listener that opens
	 * DeviceManagementSettingActivity.
	 */
	private View createDeviceManagementItem(ViewGroup container, LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.settings_custom_item_device_management, container, false);
		TextView deviceTitle = (TextView) view.findViewById(R.id.setting_title_text);
		ImageButton detailButton = (ImageButton) view.findViewById(R.id.button_side_arrow);

		deviceSubText = (TextView) view.findViewById(R.id.settingSubText);
		deviceTitle.setText(R.string.settings_device_management_title);
		detailButton.setVisibility(View.VISIBLE);
		detailButton.setContentDescription(getString(R.string.settings_select_default_reader));

		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, DeviceManagementSettingActivity.class);
				SettingsActivity.this.startActivity(intent);
			}
		};

		view.setOnClickListener(clickListener);
		detailButton.setOnClickListener(clickListener);

		return view;
	}

	/**
	 * Builds the offline processing row. Turning it off cancels pending offline work for the
	 * current user id, turning it on schedules that work, and both branches then save the settings
	 * before updating the toggle container.
	 */
	private View createAutoProcessItem(ViewGroup container, LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.settings_custom_item, container, false);
		TextView title = (TextView) view.findViewById(R.id.setting_title_text);
		TextView explanation = (TextView) view.findViewById(R.id.setting_explanation_text);

		title.setText(R.string.settings_process_offline_title);
		explanation.setText(R.string.settings_process_offline_explanation);

		final SwitchCompat switchView = (SwitchCompat) view.findViewById(R.id.settings_switch);
		final SettingsToggleContainer toggleContainer =
				(SettingsToggleContainer) view.findViewById(R.id.settings_custom_toggle);

		tintSwitch(switchView);
		switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Receipt2 logEvent;

				if (!isChecked) {
					logEvent = new Receipt2("Settings", "Settings", "AutoProcessLineOff");
					TSYSApplication.getInstance().trackEvent(logEvent);

					switchView.setChecked(false);
					SettingsActivity.this.settings.setSettingsAutoProcessOn(false);
					// Cancel any work items that are pending
					OfflineWorkScheduler.getInstance(TSYSApplication.getInstance())
							.cancelOfflineWork(PaymentUtils.getUserId());
				} else {
					logEvent = new Receipt2("Settings", "Settings", "AutoProcessLineOn");
					TSYSApplication.getInstance().trackEvent(logEvent);

					switchView.setChecked(true);
					SettingsActivity.this.settings.setSettingsAutoProcessOn(true);
					// Schedule any pending work
					OfflineWorkScheduler.getInstance(TSYSApplication.getInstance())
							.scheduleOfflineWork(PaymentUtils.getUserId());
				}

				SettingsActivity.this.saveUserSettings(SettingsActivity.this.settings);
				toggleContainer.setState(isChecked);
			}
		});

		// The listener is already attached, so this call fires it whenever the stored value
		// differs from the switch's current state; that tracks an event, saves the settings and
		// schedules or cancels offline work.
		switchView.setChecked(settings.isSettingsAutoProcessOn());
		toggleContainer.setState(switchView.isChecked());

		View forwardArrowButton = view.findViewById(R.id.settings_detail_button);
		// This row has no editor screen, so its detail arrow is hidden.
		forwardArrowButton.setVisibility(View.GONE);

		return view;
	}

	/**
	 * Creates the signature requirement item in the App Settings screen.
	 *
	 * @param parent The parent view group in which the new view is housed.
	 * @param inflater The inflater used to inflate the new view.
	 *
	 * @return The new view constructed by this method. */
	private View createSignatureItem(ViewGroup parent, LayoutInflater inflater) {
		signatureView = inflater.inflate(R.layout.settings_custom_item, parent, false);
		// Both fields must be assigned before the updateSignatureDisplay call below, which reads
		// them.
		signatureExplanationText = (TextView) signatureView.findViewById(R.id.setting_explanation_text);
		signatureValueLayout = signatureView.findViewById(R.id.setting_value_layout);

		TextView signatureText = (TextView) signatureView.findViewById(R.id.setting_title_text);
		signatureText.setText(R.string.signature_title);

		ImageButton detailButton = (ImageButton) signatureView.findViewById(R.id.settings_detail_button);
		detailButton.setContentDescription(getString(R.string.settings_edit_signature_threshold));

		updateSignatureDisplay();

		final SwitchCompat switchView = (SwitchCompat) signatureView.findViewById(R.id.settings_switch);
		final SettingsToggleContainer toggleContainer =
				(SettingsToggleContainer) signatureView.findViewById(R.id.settings_custom_toggle);

		tintSwitch(switchView);
		switchView.setVisibility(View.VISIBLE);
		// Holds the stored signature-required flag; it is applied by setChecked after the listener
		// is attached.
		boolean taxEnabled = settings.isSettingsSignatureOn();

		switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Receipt2 logEvent;
				// The flag is set and saved first because updateSignatureDisplay below reads it
				// from settings to choose its text.
				settings.setSettingsSignatureOn(isChecked);
				saveUserSettings(settings);

				if (isChecked) {
					logEvent = new Receipt2("Settings", "Settings", "SignatureRequiredOn");
					TSYSApplication.getInstance().trackEvent(logEvent);
					SettingsActivity.this.signatureValueLayout.setVisibility(View.VISIBLE);
				} else {
					logEvent = new Receipt2("Settings", "Settings", "SignatureRequiredOff");
					TSYSApplication.getInstance().trackEvent(logEvent);
					SettingsActivity.this.signatureValueLayout.setVisibility(View.GONE);
				}

				updateSignatureDisplay();
				toggleContainer.setState(isChecked);
			}
		});

		// As in the other rows, this fires the listener when the stored flag differs from the
		// switch's current state, which saves the settings again and tracks an event.
		switchView.setChecked(taxEnabled);
		toggleContainer.setState(switchView.isChecked());

		OnClickListener signatureEditor = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Launch Signature Editor
				Intent intent = new Intent(SettingsActivity.this, SignatureSettingActivity.class);
				SettingsActivity.this.startActivity(intent);
			}
		};

		// The signature editor opens only from the value line or the detail button, not from the
		// whole row, and the value line is hidden while the switch is off.
		signatureValueLayout.setOnClickListener(signatureEditor);
		detailButton.setOnClickListener(signatureEditor);

		return signatureView;
	}

	/**
	 * Creates the tip option item in the App Settings screen.
	 *
	 * @param parent The parent view group in which the new view is housed.
	 * @param inflater The inflater used to inflate the new view.
	 *
	 * @return The new view constructed by this method. */
	private View createTipItem(ViewGroup parent, LayoutInflater inflater) {
		// Builds the tip row: the switch turns tip options on or off and saves them; the amount
		// list is edited elsewhere.
		View view = inflater.inflate(R.layout.settings_custom_item, parent, false);
		TextView titletext = (TextView) view.findViewById(R.id.setting_title_text);
		titletext.setText(R.string.settings_tip_title);
		tipExplanationText = (TextView) view.findViewById(R.id.setting_explanation_text);

		// Stores and saves a default tip list if none is stored yet, before the switch state is
		// read.
		ensureDefaultTipOptions();

		final SwitchCompat switchView = (SwitchCompat) view.findViewById(R.id.settings_switch);
		final SettingsToggleContainer toggleContainer =
				(SettingsToggleContainer) view.findViewById(R.id.settings_custom_toggle);
		tintSwitch(switchView);
		switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switchView.setChecked(isChecked);
				SettingsActivity.this.settings.setSettingsTipOptionsOn(isChecked);
				SettingsActivity.this.saveUserSettings(SettingsActivity.this.settings);
				// Until the next onResume this shows only on or off, not the list of enabled
				// amounts.
				SettingsActivity.this.tipExplanationText.setText(isChecked ? R.string.settings_value_on
						: R.string.settings_value_off);
				toggleContainer.setState(isChecked);
			}
		});

		switchView.setChecked(settings.isSettingsTipOptionsOn());
		toggleContainer.setState(switchView.isChecked());

		// onResume runs after onCreate, so while tips are on this plain text is replaced by the
		// enabled amounts.
		if (settings.isSettingsTipOptionsOn()) {
			tipExplanationText.setText(R.string.settings_value_on);
		} else {
			tipExplanationText.setText(R.string.settings_value_off);
		}

		return view;
	}

	/**
	 * Builds the invoice number row: a switch whose value is tracked, stored in settings and
	 * saved, with no editor arrow.
	 */
	private View createInvoiceNumberItem(ViewGroup parent, LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.settings_custom_item, parent, false);
		TextView titletext = (TextView) view.findViewById(R.id.setting_title_text);
		titletext.setText(R.string.settings_invoice_number_title);
		TextView explanationText = (TextView) view.findViewById(R.id.setting_explanation_text);
		explanationText.setText(R.string.settings_invoice_number_explanation);

		final SwitchCompat switchView = (SwitchCompat) view.findViewById(R.id.settings_switch);
		final SettingsToggleContainer toggleContainer =
				(SettingsToggleContainer) view.findViewById(R.id.settings_custom_toggle);
		tintSwitch(switchView);

		switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Receipt2 eventReceipt;
				if (!isChecked) {
					// disabled
					eventReceipt = new Receipt2("Settings", "Settings", "InvoiceNumberDisabled");
					TSYSApplication.getInstance().trackEvent(eventReceipt);
					switchView.setChecked(false);
				} else {
					eventReceipt = new Receipt2("Settings", "Settings", "InvoiceNumberEnabled");
					TSYSApplication.getInstance().trackEvent(eventReceipt);
					switchView.setChecked(true);
				}
				SettingsActivity.this.settings.setSettingsInvoiceNumberOn(isChecked);
				SettingsActivity.this.saveUserSettings(SettingsActivity.this.settings);

				toggleContainer.setState(isChecked);
			}
		});

		switchView.setChecked(settings.isSettingsInvoiceNumberOn());
		toggleContainer.setState(switchView.isChecked());
		View forwardArrowButton = view.findViewById(R.id.settings_detail_button);
		forwardArrowButton.setVisibility(View.GONE);

		return view;
	}

	private View createFingerprintItem(ViewGroup container, LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.settings_custom_item, container, false);
		TextView titletext = (TextView) view.findViewById(R.id.setting_title_text);
		titletext.setText(R.string.settings_fingerprint_authentication);

		final SwitchCompat switchView = (SwitchCompat) view.findViewById(R.id.settings_switch);
		final SettingsToggleContainer toggleContainer =
				(SettingsToggleContainer) view.findViewById(R.id.settings_custom_toggle);
		// Fingerprint state is saved through PaymentUtils. The loaded settings object gets the same
		// flag, so a later save of it by another row keeps the choice.
		boolean fpEnabled = settings.isFingerprintAuthenticationEnabled();

		// Unlike the other rows, this listener does not call saveUserSettings; the value is
		// persisted through PaymentUtils instead.
		switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PaymentUtils.setFingerprintAuthenticationEnabled(isChecked);
				settings.setFingerprintAuthenticationEnabled(isChecked);
				toggleContainer.setState(isChecked);
			}
		});
		tintSwitch(switchView);
		// Fires the listener when the stored flag differs from the switch state, which writes the
		// same value back through PaymentUtils.
		switchView.setChecked(fpEnabled);
		toggleContainer.setState(switchView.isChecked());

		return view;
	}

	/**
	 * Builds the sales tax row: the row and its detail button open TaxRateSettingActivity, and the
	 * switch enables the row, shows or hides the rate, and saves the flag.
	 */
	private View createSalesTaxItem(ViewGroup parent, LayoutInflater inflater) {
		View salesTaxView = inflater.inflate(R.layout.settings_custom_item, parent, false);

		// Both fields must be set before updateSalesTaxDisplay below, which dereferences them.
		taxValueText = (TextView) salesTaxView.findViewById(R.id.setting_value_text);
		taxValueLayout = salesTaxView.findViewById(R.id.setting_value_layout);

		// Use this instead of forward arrow?
		ImageButton detailButton = (ImageButton) salesTaxView.findViewById(R.id.settings_detail_button);
		detailButton.setContentDescription(getString(R.string.settings_edit_tax_rate));

		TextView titleText = (TextView) salesTaxView.findViewById(R.id.setting_title_text);
		titleText.setText(R.string.settings_sales_tax_title);

		TextView explanationText = (TextView) salesTaxView.findViewById(R.id.setting_explanation_text);
		explanationText.setText(R.string.settings_sales_tax_explanation);

		updateSalesTaxDisplay();

		OnClickListener salesTaxEditor = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, TaxRateSettingActivity.class);
				SettingsActivity.this.startActivity(intent);
			}
		};

		salesTaxView.setOnClickListener(salesTaxEditor);
		detailButton.setOnClickListener(salesTaxEditor);

		final SwitchCompat switchView = (SwitchCompat) salesTaxView.findViewById(R.id.settings_switch);
		final SettingsToggleContainer toggleContainer =
				(SettingsToggleContainer) salesTaxView.findViewById(R.id.settings_custom_toggle);
		tintSwitch(switchView);

		// linearLayout and enabledView are both the sales tax row itself.
		final View linearLayout = salesTaxView;
		boolean taxEnabled = settings.isSettingsTaxRateOn();
		final View enabledView = linearLayout;
		// A disabled row does not run its click listener when tapped, but the detail button is a
		// separate view and keeps its own enabled state.
		linearLayout.setEnabled(taxEnabled);

		switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				enabledView.setEnabled(isChecked);
				settings.setSettingsTaxRateOn(isChecked);
				saveUserSettings(settings);
				Receipt2 logEvent;

				if (isChecked) {
					logEvent = new Receipt2("Settings", "Settings", "SalesTaxEnabled");
					SettingsActivity.this.taxValueLayout.setVisibility(View.VISIBLE);
				} else {
					logEvent = new Receipt2("Settings", "Settings", "SalesTaxDisabled");
					SettingsActivity.this.taxValueLayout.setVisibility(View.GONE);
				}

				TSYSApplication.getInstance().trackEvent(logEvent);
				toggleContainer.setState(isChecked);
			}
		});

		switchView.setChecked(taxEnabled);
		toggleContainer.setState(switchView.isChecked());

		return salesTaxView;
	}

	/**
	 * Shows the value line only while tax is on. The text is filled even when hidden, so it is
	 * current as soon as the switch turns on.
	 */
	private void updateSalesTaxDisplay() {
		final String percent = "%";

		if (settings.isSettingsTaxRateOn()) {
			taxValueLayout.setVisibility(View.VISIBLE);
		} else {
			taxValueLayout.setVisibility(View.GONE);
		}

		// The format resource receives the rate from PaymentUtils and a literal percent sign as
		// its two arguments.
		String formattedValue = getString(R.string.settings_sales_tax_value_format,
				PaymentUtils.getFormattedTaxRate(SettingsActivity.this), percent);
		taxValueText.setText(formattedValue);
	}

	/**
	 * Updates the Signature Threshold item in the App Settings screen to the latest value. */
	private void updateSignatureDisplay() {
		// When a signature is required, the text is the not-required-under prefix followed by the
		// formatted threshold; otherwise the value line is hidden and the always-required text is
		// shown.
		if (settings.isSettingsSignatureOn()) {
			signatureValueLayout.setVisibility(View.VISIBLE);

			StringBuilder sb = new StringBuilder();
			String thresholdDefaultValue = getString(R.string.settings_signature_value_not_required_under);
			String[] theshholdArray = getResources().getStringArray(R.array.settings_signature_array);
			// The builder is new, so this reset changes nothing; the prefix is appended first.
			sb.setLength(0);
			sb.append(thresholdDefaultValue);

			long userOption = 0;
			String thresholdSettings = settings.getSettingsSignature();

			// TextUtils.isEmpty is true for null and for an empty string; either falls back to the
			// first entry of settings_signature_array.
			if (!TextUtils.isEmpty(thresholdSettings)) {
				userOption = PaymentUtils.parseCents(thresholdSettings);
			} else {
				userOption = PaymentUtils.parseCents(theshholdArray[0]);
			}

			sb.append(PaymentUtils.formatAmount(this, userOption, true, true));

			signatureExplanationText.setText(sb.toString());
		} else {
			signatureValueLayout.setVisibility(View.GONE);

			signatureExplanationText.setText(R.string.settings_signature_value_always_required);
		}
	}

	/**
	 * Acts only when the stored tip list is null or empty. It then stores a JSON array of four
	 * entries, 10%, 15%, 18% and 20%, each with toggle true, and saves. An existing list, even one
	 * with every toggle off, is left as it is.
	 */
	public void ensureDefaultTipOptions() {
		if (TextUtils.isEmpty(settings.getSettingsTipOptions())) {
			JSONArray jsonArray = null;

			try {
				jsonArray = new JSONArray();
				jsonArray.put(new JSONObject().put("toggle", true).put("amount", "10%"));
				jsonArray.put(new JSONObject().put("toggle", true).put("amount", "15%"));
				jsonArray.put(new JSONObject().put("toggle", true).put("amount", "18%"));
				jsonArray.put(new JSONObject().put("toggle", true).put("amount", "20%"));
			} catch (JSONException e) {
				// ignore...
			}

			if (jsonArray != null) {
				settings.setSettingsTipOptions(jsonArray.toString());
			}

			// Saving stays inside the empty check, so calling this again with a list already
			// stored writes nothing.
			saveUserSettings(settings);
		}
	}

	/*************************
	 * Ovverride Methods *
	 *************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// UI Goodness
		inflateContent(R.layout.activity_settings);

		TSYSApplication.getInstance().trackScreen("Settings");

		// Must be loaded before addSettingItems, since every row reads this object while being
		// built.
		settings = PaymentUtils.getCurrentSettings();

		// Also needed before addSettingItems, which adds every row to this container.
		settingsContainer = (LinearLayout) findViewById(R.id.settings_background);
		TextView buildInfo = (TextView) findViewById(R.id.label_build_info);
		buildInfo.setText(String.format(getString(R.string.build_info_version), "5.5.0",
				171, "6a1847ee"));

		ImageView imageView = (ImageView) findViewById(R.id.button_help);
		imageView.setVisibility(View.VISIBLE);
		// The help icon is made visible here and opens HelpActivity.
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SettingsActivity.this, HelpActivity.class);
				SettingsActivity.this.startActivity(intent);
			}
		});

		addSettingItems();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloading picks up values saved by the tax, tip and signature editor activities while
		// this screen was paused.
		settings = PaymentUtils.getCurrentSettings();

		// In store-card-only mode the tax, tip and signature rows are never built and their fields
		// are null, so all three refreshes are skipped.
		if (!PaymentUtils.isStoreCardOnly(this)) {
			updateSalesTaxDisplay();

			StringBuilder builder = new StringBuilder();

			// Null when the tip rule did not allow a tip row.
			if (tipExplanationText != null) {
				if (settings.isSettingsTipOptionsOn()) {
					JSONArray jsonArray = PaymentUtils.getTipOptions();

					builder.setLength(0);
					// The text starts with the tip value prefix; if no entry is toggled on, only
					// the prefix is shown.
					builder.append(getString(R.string.settings_tip_value));

					try {
						// Each entry whose toggle is on adds " amount,". A trailing comma is
						// then removed. For example, 10% and 15% switched on give " 10%, 15%"
						// after the prefix.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);

							if (jsonObject.getBoolean("toggle")) {
								builder.append(" ");
								builder.append(jsonObject.getString("amount"));
								builder.append(",");
							}
						}

						if (builder.length() > 0 && builder.charAt(builder.length() - 1) == ',') {
							builder.deleteCharAt(builder.length() - 1);
						}
					} catch (JSONException e) {
						// If an entry lacks its toggle or amount, the warning is logged and the
						// text built up to that entry is shown as it stands.
						Log.w(TAG, e);
					}
				} else {
					builder.setLength(0);
					// With tips off, the row shows the same off text as createTipItem.
					builder.append(getString(R.string.settings_value_off));
				}
				tipExplanationText.setText(builder.toString());
			}

			updateSignatureDisplay();
		}
	}

	/**
	 * The sign out click */
	public void onSignOutClicked(View view) {
		// The view argument is not used; the cancel button has no listener, so it only closes the
		// dialog.
		AlertDialogFragment.AlertDialogBuilder dialogBuilder = new AlertDialogFragment.AlertDialogBuilder(this);
		dialogBuilder.setTitle(R.string.account_sign_out_text);
		dialogBuilder.setMessage(R.string.account_sign_out_message_text);
		dialogBuilder.setNegativeButton(R.string.account_cancel_text, null);
		dialogBuilder.setPositiveButton(R.string.account_sign_out_text, new OnClickListener() {
			@Override
			public void onClick(View v) {
				performLogout();
			}
		});
		dialogBuilder.show(getSupportFragmentManager());
	}

	/**
	 * Clears the local logged-in flag before the request is sent, so the user counts as signed out
	 * even if the request fails. The response is never read.
	 */
	private void performLogout() {
		PaymentUtils.setLoggedIn(false);
		ServiceExecutor.execute(this, new ServiceCallback<LogoutResponse>() {
			@Override
			public LogoutResponse executeService() throws IOException {
				/************************
				 * Logout of service */
				LogoutRequest request = new LogoutRequest();
				// The session token is read when the request is built and sent as the session
				// guid.
				request.setSessionGuid(PaymentUtils.getSessionToken());
				return MerchantRestClient.getInstance().logout(request);
			}

			@Override
			public void onSuccess(LogoutResponse response) {
				/**************************************************************************
				 * Really we only gotta say, go to log in window back to home screen */
				restartToRoot();
			}

			@Override
			public void handleException(Exception e) {
				// Failure takes the same path as success, so a network or server error still
				// leaves the screen.
				restartToRoot();
			}
		});
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP makes an existing StackRootActivity in the task drop the
	 * activities above it and receive this intent through onNewIntent, not be recreated. The
	 * intent carries signed_out set to true, and finish closes this activity.
	 */
	private void restartToRoot() {
		Intent intent = new Intent(SettingsActivity.this, StackRootActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("signed_out", true);
		startActivity(intent);
		finish();
	}
}
