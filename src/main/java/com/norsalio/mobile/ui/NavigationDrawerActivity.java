/*
 * Supplies the shared screen frame for its subclasses. onCreate sets a base layout whose content
 * frame subclasses fill through inflateContent, sets up the toolbar title and up arrow, and shows
 * or hides a bottom menu whose taps start the other screens. Much of the behavior depends on
 * instanceof checks against subclasses and on the account region read from PaymentUtils. Bluetooth
 * reader discovery runs as follows: requestBluetoothScan checks or requests permissions (code
 * 112), then startBluetoothScan registers a BluetoothScanner and starts discovery, which a
 * 10-second timer cancels. Found devices collect in a set, and onDiscoveryFinished shows a picker
 * that saves the chosen reader and calls onDeviceSelected.
 */
package com.norsalio.mobile.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.ui.AlertDialogFragment;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.sdk.domain.UserSettingsData;
import com.norsalio.sdk.transaction.utils.AndroidPermissionUtil;
import com.norsalio.sdk.transaction.utils.AndroidPermissionUtil.PermissionHandler;
import com.norsalio.sdk.transaction.utils.AndroidPermissionUtil.PermissionRequest;
import com.norsalio.sdk.transaction.utils.LogHelper;

import account.Region;
import bluetooth.BluetoothScanner;
import payment.Receipt2;
import app.payment.util.SettingsStore;
import app.payment.util.PaymentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base Activity providing the toolbar, the bottom navigation menu and Bluetooth reader discovery.
 *
 */
public class NavigationDrawerActivity extends BaseSessionActivity
		implements View.OnClickListener, BluetoothScanner.BluetoothScanCallback {

	/**
	 * Runs once on the Timer's own thread when the timeout expires. Cancelling discovery ends the
	 * scan, so the adapter's discovery-finished broadcast, which startBluetoothScan's filter
	 * listens for, follows.
	 */
	private class BluetoothCancelTask extends TimerTask {
		@Override
		public void run() {
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		}
	}

	/**
	 * Tag passed to LogHelper for this class's log entries.
	 */
	private static final String TAG = NavigationDrawerActivity.class.getName();

	/**
	 * Holds the visible title, because setupToolbar blanks the activity's built-in title. It is
	 * set only when the layout has a toolbar.
	 */
	private TextView titleView;
	/**
	 * Container that inflateContent adds subclass layouts to; it is assigned in onCreate.
	 */
	private FrameLayout contentFrame;
	/**
	 * Bottom-menu icons; onClick tells them apart by view id, and dimInactiveNavIcons fades all
	 * but the current screen's icon.
	 */
	private ImageView registerButton;
	private ImageView transactionButton;
	private ImageView storedCardsButton;
	private ImageView settingsButton;
	private ImageView accountButton;

	/**
	 * True from the start of a scan until discovery finishes, the start fails or the activity is
	 * destroyed. It blocks repeat scans and tells onDestroy whether the receiver is still
	 * registered.
	 */
	private boolean scanning;
	/**
	 * Created lazily by onDeviceFound. Being a set, it lists a device reported several times only
	 * once. Nothing here clears it, so devices from an earlier scan in the same activity stay
	 * listed.
	 */
	private HashSet<BluetoothDevice> discoveredDevices;
	/**
	 * Created on the first scan and reused for later ones; it is registered and unregistered once
	 * per scan.
	 */
	private BluetoothScanner bluetoothReceiver;
	/**
	 * Null when the layout has no main_toolbar view.
	 */
	private Toolbar toolbar;

	/**
	 * Keeps only devices that have a name, since the picker lists names, and whose type is classic
	 * or dual. Low-energy-only and unknown types are dropped.
	 */
	private void addDiscoveredDevice(BluetoothDevice device) {
		if (device == null || discoveredDevices == null) {
			return;
		}

		if (!TextUtils.isEmpty(device.getName())) {
			int type = device.getType();
			if (type == BluetoothDevice.DEVICE_TYPE_DUAL
					|| type == BluetoothDevice.DEVICE_TYPE_CLASSIC)
				discoveredDevices.add(device);
		}
	}

	/**
	 * Builds the one list used both to check and to request permissions, so the two stay in step.
	 * BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from Android 12 (API 31), so they are added
	 * only there.
	 */
	private List<PermissionRequest> getPermissionRequests() {
		List<PermissionRequest> permissionMessages = new ArrayList();
		permissionMessages.add(new PermissionRequest("android.permission.ACCESS_COARSE_LOCATION", null));
		permissionMessages.add(new PermissionRequest("android.permission.ACCESS_FINE_LOCATION", null));
		permissionMessages.add(new PermissionRequest("android.permission.BLUETOOTH", null));
		permissionMessages.add(new PermissionRequest("android.permission.BLUETOOTH_ADMIN", getString(R.string.payment_bluetooth_rationale)));
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
			permissionMessages.add(new PermissionRequest("android.permission.BLUETOOTH_SCAN", null));
			permissionMessages.add(new PermissionRequest("android.permission.BLUETOOTH_CONNECT", getString(R.string.payment_bluetooth_connect_rationale)));
		}
		return permissionMessages;
	}

	/**
	 * Null region gives false; otherwise the region's text is compared case-insensitively, so "cm"
	 * also matches.
	 */
	private boolean isCardMode() {
		Region region = PaymentUtils.getAccountType();
		return region != null && region.toString().equalsIgnoreCase("CM");
	}

	/**
	 * Same test as isCardMode, but against "MM".
	 */
	private boolean isMmMode() {
		Region region = PaymentUtils.getAccountType();
		return region != null && region.toString().equalsIgnoreCase("MM");
	}

	/**
	 * Fades every icon except the one for the current screen to half opacity. Both settings
	 * screens keep the settings icon at full opacity.
	 */
	private void dimInactiveNavIcons() {
		if (!(this instanceof TransactionHistoryActivity)) {
			transactionButton.setAlpha(0.5f);
		}
		if (!(this instanceof StartTransactionActivity)) {
			registerButton.setAlpha(0.5f);
		}
		if (!(this instanceof StoredActivity)) {
			storedCardsButton.setAlpha(0.5f);
		}
		if (!(this instanceof SettingsActivity || this instanceof SignatureSettingActivity)) {
			settingsButton.setAlpha(0.5f);
		}
		if (!(this instanceof AccountActivity)) {
			accountButton.setAlpha(0.5f);
		}
	}

	/**
	 * Copies the activity title into the custom title view and blanks the built-in one, so the
	 * title is drawn once.
	 */
	@SuppressLint("RestrictedApi")
	private void setupToolbar(){
		toolbar = (Toolbar)findViewById(R.id.main_toolbar);
		if (toolbar != null) {
			titleView = (TextView) toolbar.findViewById(R.id.custom_title);
			titleView.setText(getTitle());
			setTitle("");

			setSupportActionBar(toolbar);
			// Example: SettingsActivity in MM mode has isBackNavEnabled true, so the first term is
			// false but the last is true, and the up arrow is shown. In other modes
			// SettingsActivity gets no arrow.
			boolean upEnabled = !isBackNavEnabled() ||
				(this instanceof TransactionHistoryActivity && isCardMode()) ||
				((this instanceof SettingsActivity || this instanceof StoredActivity) && isMmMode());
			ActionBar actionBar = getSupportActionBar();
			if (actionBar!=null) {
				actionBar.setDisplayShowHomeEnabled(upEnabled);
				actionBar.setDisplayHomeAsUpEnabled(upEnabled);
			}
		}

		// These four screens hide the toolbar. This branch uses toolbar without the null check
		// used elsewhere, so their layouts need main_toolbar.
		if (this instanceof StartTransactionActivity ||
				this instanceof SignatureActivity ||
				this instanceof AddTipActivity ||
				this instanceof EventIdActivity){
			toolbar.setVisibility(View.GONE);
		} else {
			if (toolbar!=null) {
				toolbar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Does nothing when no device was found, so the user sees no picker.
	 */
	private void showBluetoothDevicePicker() {
		if ((discoveredDevices == null) || discoveredDevices.isEmpty())
			return;

		String[] deviceNames = new String[discoveredDevices.size()];
		String[] deviceAddrs = new String[discoveredDevices.size()];

		// One pass over the set fills both arrays, so the name at a list position and deviceAddrs
		// at that same position belong to one device.
		int counter = 0;
		for (BluetoothDevice device : discoveredDevices) {
			deviceNames[counter] = device.getName();
			deviceAddrs[counter] = device.getAddress();
			counter++;
		}


		showListDialogByResource(R.string.label_select_bluetooth_device, Arrays.asList(deviceNames),
				new AlertDialogFragment.AlertDialogBuilder.ItemSelectedListener() {
					@Override
					public void onItemSelected(int position, String item) {
						// With no current settings, the choice is dropped and onDeviceSelected is
						// not called.
						UserSettingsData settings = PaymentUtils.getCurrentSettings();
						if (settings != null) {
							settings.setBluetoothReaderName(item);
							settings.setBluetoothReaderAddress(deviceAddrs[position]);
							PaymentUtils.saveUserSettings(settings);
							onDeviceSelected();
						}
					}
				});
	}

	private void scheduleDiscoveryTimeout() {
		Timer timer = new Timer();
		// 10 * 1000 = 10,000 ms. Each scan makes a new Timer whose task runs once.
		timer.schedule(new BluetoothCancelTask(), 10 * 1000);
	}

	/**
	 * Checks the same list requestBluetoothScan would request.
	 */
	protected boolean hasBluetoothPermissions() {
		return AndroidPermissionUtil.checkRequestedPermissions(this, getPermissionRequests());
	}

	/**
	 * Hides the soft keyboard shown for the given view.
	 *
	 */
	public void hideKeyboard(View v, Context context) {
		// Passes flags 0, with no special hide conditions.
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Convenience method for showing a placeholder string.
	 *
	 * @param original the original string to inspect.
	 * @return the original string, or an ellipsis placeholder if the original string is empty.
	 */
	protected String displayOrPlaceholder(final String original) {
		// TextUtils.isEmpty treats null as empty, so null also yields "...".
		return TextUtils.isEmpty(original) ? "..." : original;
	}

	/**
	 * Return the toolbar object.
	 *
	 * @return the Toolbar used as the actionbar, or null if the layout has none
	 */
	public Toolbar getToolbar(){
		return toolbar;
	}

	/**
	 * Initiate a Discovery request for locating Bluetooth devices. Discovery is cancelled
	 * after a timeout.
	 */
	protected void startBluetoothScan() {
		LogHelper.write(TAG, "initiateBtScan()");

		// The flag stays true until onDiscoveryFinished or a failed start, so requestBluetoothScan
		// ignores repeat taps while a scan runs.
		scanning = true;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		// Set up once with this activity as listener, so the BluetoothScanCallback methods below
		// receive scan events.
		if (bluetoothReceiver == null) {
			bluetoothReceiver = new BluetoothScanner();
			bluetoothReceiver.setListener(this);
		}
		// The receiver is registered once per scan and unregistered in onDiscoveryFinished, on a
		// failed start, or on destroy.
		registerReceiver(bluetoothReceiver, intentFilter);

		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		// If discovery cannot start, both the flag and the registration are undone, so a later
		// request can retry. No timer is scheduled.
		if (!bta.startDiscovery()) {
			scanning = false;
			unregisterReceiver(bluetoothReceiver);
			return;
		}

		// The timeout is scheduled only after discovery actually started.
		scheduleDiscoveryTimeout();
	}

	/**
	 * The result depends only on the runtime type: true for the listed screens and false for any
	 * other subclass. onBackPressed treats true as "ignore back" unless one of its exceptions
	 * applies.
	 */
	protected boolean isBackNavEnabled() {
		Region region = PaymentUtils.getAccountType();
		if ((this instanceof StartTransactionActivity ) ||
				(this instanceof TransactionHistoryActivity) ||
				(this instanceof StoredActivity) ||
				(this instanceof SettingsActivity) ||
				(this instanceof AccountActivity) ||
				(this instanceof EventIdActivity) ||
				(this instanceof SignatureActivity) ||
				(this instanceof AddTipActivity) ||
				((this instanceof AccountActivity) && region != null && isCardMode())) {
			return true;
		}
		return false;
	}

	/**
	 * Allow subclasses to override/observe successful device selection
	 */
	protected void onDeviceSelected() {
	}

	/**
	 * Handle a manual initiation of the Bluetooth scan process.
	 */
	public void requestBluetoothScan() {
		// Entry point for a user-started scan.
		LogHelper.write(TAG, "performBluetoothScan()");

		// Ignores taps while a scan is running.
		if (scanning)
			return;

		// Missing permissions are requested with code 112, and the scan then starts from
		// onRequestPermissionsResult instead of here.
		if (!hasBluetoothPermissions()) {
			AndroidPermissionUtil.requestRequiredPermissions(this, getPermissionRequests(),
					new PermissionHandler() {
						@Override
						public void showRationaleDialog(String message, final View.OnClickListener cancelListener, final View.OnClickListener okListener) {
							new AlertDialog.Builder(NavigationDrawerActivity.this)
									.setTitle(R.string.label_permissions_request_title)
									.setMessage(message)
									.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Dialog buttons forward to the permission utility's
											// listeners, passing no view.
											okListener.onClick(null);
										}
									})
									.setNegativeButton(android.R.string.cancel, new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											cancelListener.onClick(null);
										}
									})
									.show();

						}
					}, 112);
		}
		else {
			startBluetoothScan();
		}
	}

	/**
	 * Set up a layout for reuse between activities.
	 * @param resId reference to the layout resource id
	 */
	protected void inflateContent(int resId) {
		// Inflating with contentFrame as root attaches the layout to it. This needs onCreate to
		// have run first.
		getLayoutInflater().inflate(resId, contentFrame);
	}

	protected void setAmountDisplay(long amount, TextView textView) {
		// Delegates formatting of the amount to PaymentUtils.
		textView.setText(PaymentUtils.formatAmount(this, amount, true, true));
	}

	public void setTitleResource(int resId) {
		// Does nothing without a toolbar, because titleView is only found inside it.
		if (toolbar!=null) {
			titleView.setText(resId);
		}
	}

	public void setTitleText(String resId) {
		// Same as setTitleResource, but takes literal text despite the parameter name.
		if (toolbar!=null) {
			titleView.setText(resId);
		}
	}

	/**
	 * Shows the settings update disclaimer dialog, which offers navigation
	 * to the settings screen.
	 */
	protected void showSettingsUpdateDialog() {
		// Looks the dialog up by tag so repeated calls don't stack copies.
		DialogFragment existingFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);

		if (existingFragment == null) {
			AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
			builder.setMessage(R.string.app_settings_update_disclaimer);
			builder.setPositiveButton(R.string.dialog_continue, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(NavigationDrawerActivity.this, SettingsActivity.class));
				}
			});
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.cancel, null);
			builder.show(getSupportFragmentManager());
		} else if (!existingFragment.isVisible()) {
			existingFragment.show(getSupportFragmentManager(), AlertDialogFragment.TAG);
		}
	}

	protected void saveUserSettings(UserSettingsData settings) {
		PaymentUtils.saveUserSettings(settings);
	}

	@Override
	public void onDiscoveryFinished() {
		// Reached at natural end or after the timer's cancel. It clears the flag and unregisters
		// first, so a new scan can register again.
		scanning = false;
		dismissProgressDialog();
		unregisterReceiver(bluetoothReceiver);

		showBluetoothDevicePicker();
	}

	@Override
	public void onDiscoveryStarted() {
		// The scanning progress shown here is dismissed in onDiscoveryFinished.
		showProgressByResource(R.string.label_bluetooth_scanning);
	}

	@Override
	public void onBackPressed() {
		// Example: StoredActivity in MM mode falls through to the default back action, while
		// StoredActivity in other modes ignores back. Subclasses not listed in isBackNavEnabled
		// always get the default.
		if (isBackNavEnabled() && !(this instanceof TransactionHistoryActivity) &&
				!((this instanceof SettingsActivity || this instanceof StoredActivity) && isMmMode())) { // don't do anything
			return;
		}
		else { // do default behavior
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		// Stays null when the tapped icon is the current screen, so nothing starts and no event is
		// tracked.
		Intent intent = null;
		switch (view.getId()) {
		case R.id.account:
			if (!(this instanceof AccountActivity)) {
				Receipt2 event = new Receipt2("Menu", "Menu", "MenuAccount");
				TSYSApplication.getInstance().trackEvent(event);

				intent = new Intent(this, AccountActivity.class);
			}
			break;
		case R.id.register:
			if (!(this instanceof StartTransactionActivity)) {
				Receipt2 event = new Receipt2("Menu", "Menu", "StartTransactionButton");
				TSYSApplication.getInstance().trackEvent(event);

				intent = new Intent(this, StartTransactionActivity.class);
				// CLEAR_TOP brings an existing StartTransactionActivity in the task forward and
				// finishes the activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			break;
		case R.id.stored_cards:
			if (!(this instanceof StoredActivity)) {
				Receipt2 event = new Receipt2("Menu", "Menu", "MenuStored");
				TSYSApplication.getInstance().trackEvent(event);

				intent = new Intent(this, StoredActivity.class);
				// Opens stored cards outside a payment.
				intent.putExtra("in_payment_flow", false);
			}
			break;
		case R.id.settings:
			if (!(this instanceof SettingsActivity)) {
				Receipt2 event = new Receipt2("Menu", "Menu", "MenuSettings");
				TSYSApplication.getInstance().trackEvent(event);

				intent = new Intent(this, SettingsActivity.class);
			}
			break;
		case R.id.transaction:
			if (!(this instanceof TransactionHistoryActivity)) {
				Receipt2 event = new Receipt2("Menu", "Menu", "MenuTransactionHistory");
				TSYSApplication.getInstance().trackEvent(event);

				intent = new Intent(this, TransactionHistoryActivity.class);
			}
			break;
		}

		if (intent != null) {
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Goes through the override below, so orientation is set before the layout inflates.
		setContentView(R.layout.navigation_drawer_base_layout);

		contentFrame = (FrameLayout) findViewById(R.id.content_frame);

		// Must follow setContentView, since it looks up main_toolbar.
		setupToolbar();

		View bottomMenu = findViewById(R.id.bottom_menu);

		registerButton = (ImageView) bottomMenu.findViewById(R.id.register);
		transactionButton = (ImageView) bottomMenu.findViewById(R.id.transaction);
		storedCardsButton = (ImageView) bottomMenu.findViewById(R.id.stored_cards);
		settingsButton = (ImageView) bottomMenu.findViewById(R.id.settings);
		accountButton = (ImageView) bottomMenu.findViewById(R.id.account);

		registerButton.setOnClickListener(this);
		transactionButton.setOnClickListener(this);
		storedCardsButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		accountButton.setOnClickListener(this);
		//We need to hide navigation bar on Card Mode and MM mode
		if (hasBottomMenu() && !isCardMode() && !isMmMode() && !getIntent().getBooleanExtra("url_scheme_flow",false)) {
			bottomMenu.setVisibility(View.VISIBLE);
			dimInactiveNavIcons();
		} else {
			bottomMenu.setVisibility(View.GONE);
		}

		// Relies on setupToolbar having installed a support action bar.
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
		getSupportActionBar().setHomeActionContentDescription(R.string.nav_back_arrow);
		// Runs last, so a dialog it shows appears over a fully built screen.
		handleSettingsUpdateFlow();
	}

	/**
	 * Lists the screens that may show the bottom menu.
	 */
	private boolean hasBottomMenu() {
		return  this instanceof SettingsActivity
				|| this instanceof StoredActivity
				|| this instanceof TransactionHistoryActivity
				|| this instanceof StartTransactionActivity
				|| this instanceof AccountActivity;
	}

	@Override
	protected void onDestroy() {
		// Unregisters only while a scan is still running, because the other paths already
		// unregistered. A second unregister would throw IllegalArgumentException.
		if (scanning && bluetoothReceiver != null) {
			scanning = false;
			unregisterReceiver(bluetoothReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// On API 27 and later, the signature and tip screens switch to portrait while paused;
		// onResume restores landscape.
		if((this instanceof SignatureActivity || this instanceof AddTipActivity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// start scanning for devices once the permission request completes.
		if (requestCode == 112 && hasBluetoothPermissions()) {
			startBluetoothScan();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if((this instanceof SignatureActivity || this instanceof AddTipActivity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	@Override
	public void onDeviceFound(BluetoothDevice device) {
		// The set is created here on first use; addDiscoveredDevice also guards against nulls from
		// other callers.
		if (device != null) {
			if (this.discoveredDevices == null) {
				this.discoveredDevices = new HashSet<BluetoothDevice>();
			}
			addDiscoveredDevice(device);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// Picks orientation each time a layout is set. Signature, tip and signature-view screens
		// get landscape, tablets follow the sensor freely, and phones get portrait.
		boolean isTablet = getResources().getBoolean(R.bool.is_tablet);

		if(this instanceof SignatureActivity || this instanceof AddTipActivity || this instanceof SignatureViewActivity) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else if(isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		super.setContentView(layoutResID);
	}

	protected void handleSettingsUpdateFlow() {
	    // Acts only when the extra is present and removes it, so a later call on this intent does
	    // nothing.
	    if (getIntent().hasExtra("app_settings_flow_updated")) {
			boolean appSettingsUpdated = getIntent().getBooleanExtra("app_settings_flow_updated", false);
			getIntent().removeExtra("app_settings_flow_updated");

            // A false flag clears the stored settings and offers a trip to settings; true just
            // consumes the extra.
            if (!appSettingsUpdated) {
                SettingsStore.clearSettings();

                showSettingsUpdateDialog();
            }
		}
	}
}
