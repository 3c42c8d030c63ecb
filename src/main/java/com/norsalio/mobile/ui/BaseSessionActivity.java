/*
 * Logs the user out after a period of inactivity and sends every logout back to the stack-root
 * activity. A Handler posts logoutChecker LOGOUT_TIME after the launch time stored on the
 * application object. onCreate, onRestart and onUserInteraction reset that time and post the check
 * again, onResume runs the check at once, and a screen-on broadcast logs out directly. Each logout
 * clears the shared current transaction and starts StackRootActivity with CLEAR_TOP and
 * SINGLE_TOP. A headset-plug receiver, registered only between onResume and onPause, switches the
 * application's processing flag and calls the onHeadsetStateChanged hook. Progress dialogs share
 * the "progress" fragment tag, so showing a new one first dismisses the old one.
 */
package com.norsalio.mobile.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.widget.CustomKeypad;
import app.ui.AlertDialogFragment.AlertDialogBuilder;
import app.ui.AlertDialogFragment.AlertDialogBuilder.ContentType;
import app.ui.AlertDialogFragment.AlertDialogBuilder.ItemSelectedListener;
import app.ui.ProgressDialogFragment;
import app.payment.util.CurrentTransactionHolder;
import app.payment.util.SettingsStore;
import app.payment.util.PaymentUtils;

import java.util.List;

public class BaseSessionActivity extends AppCompatActivity {

    private static final String logTag = "a";

    protected CustomKeypad keypad;

    /**
     * True only between onResume and onPause. The timed logout in logoutChecker is skipped while
     * it is false, but the missing-key branch does not look at it.
     */
    private boolean resumed;

    private HeadsetPlugReceiver headsetReceiver;

    /**
     * Created in onCreate and set to null in onDestroy. onRestart and onUserInteraction use it, so
     * they rely on running between those two calls.
     */
    private Handler handler;

    /**
     * Inactivity period after which the user is logged out: 5 minutes.
     */
    private static final long LOGOUT_TIME = 5 * 60 * 1000;

    // Logs the user out when the screen is turned on.
    BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart and unregistered in onStop, so the screen turning on logs out
            // only a started activity.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.v(logTag, "mScreenoff BroadcastReceiver.onreceive");
                logout2();
            }
        }
    };

    /**
     * Each post runs only once and the check does not post itself again. Only onCreate, onRestart
     * and onUserInteraction post it. When the encryption key is missing, encryption is set up
     * again and the user is logged out whatever the other state is.
     */
    private Runnable logoutChecker = new Runnable() {
        @Override
        public void run() {
            Log.v(logTag, "running logout checker");
            if (SettingsStore.isEncryptionKeyMissing()) {
                // Re-initialise the missing encryption key, then log out.
                TSYSApplication.getInstance().initEncryption();
            } else {
                // Goes on to logout only when the activity is resumed, a user is logged in and at
                // least LOGOUT_TIME (300000 ms) has passed since the launch time. With launch time
                // T, a run at T+299999 returns, and a run at T+300000 logs out.
                if (!resumed || !PaymentUtils.isUserLoggedIn() || System.currentTimeMillis() < (getTsysApp().getLaunchTime() + LOGOUT_TIME)) {
                    return;
                }
                Log.d(logTag, "Automatic logout");
            }
            logout2();
        }
    };

    /**
     * Looks up the string resource and passes it to showProgressText, which replaces any dialog
     * tagged "progress".
     */
    protected void showProgressByResource(int stringResId) {
        showProgressText(getString(stringResId));
    }

    /**
     * Starts PinEnterActivity, with continue_payment_flow_after_login set to true, only when a
     * user is logged in and a PIN token exists. If either condition fails, nothing happens.
     */
    private void startPinEntryIfLoggedIn()
    {
        boolean userLoggedIn = PaymentUtils.isUserLoggedIn();
        String pinToken2 = PaymentUtils.getPinToken();

        if(userLoggedIn && pinToken2!=null) {
            Intent i = new Intent(BaseSessionActivity.this, PinEnterActivity.class);
            i.putExtra("continue_payment_flow_after_login", true);
            startActivity(i);
        }
    }

    /**
     * Runs on every onPostResume and asks for USE_FINGERPRINT with request code 2 only while it is
     * not granted. onRequestPermissionsResult in this class acts only on code 1.
     */
    private void requestFingerprintPermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.USE_FINGERPRINT);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT}, 2);
        }
    }

    /**
     * Builds the same root intent as startStackRoot with firstStart true, but adds exit_app and
     * does not clear CurrentTransactionHolder.
     */
    protected void startRootWithExitFlag(){
        Intent i = new Intent(this, StackRootActivity.class);
        i.putExtra("first_start", true);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("exit_app", true);
        startActivity(i);
    }

    public TSYSApplication getTsysApp()
    {
        return (TSYSApplication)getApplication();
    }

    /**
     * Dismiss any showing progress dialog
     */
    protected void dismissProgressDialog() {
        // Both show methods add their dialog under this tag, so this finds whichever one is
        // showing. When none is showing the result is null and the call does nothing.
        DialogFragment progressDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Always passes false, so this path never opens PIN entry.
     */
    protected void logout2() {
        logoutAndRedirect(false);
    }

    @Override
    public void finish() {
        Log.v("Lifecycle " + this, "finish");

        super.finish();
        // Uses the right-hand animations, while onCreate uses the left-hand pair, so opening and
        // closing use different transitions.
        overridePendingTransition(R.anim.translate_right_in, R.anim.translate_right_out);
    }

    /**
     * With true, PIN entry is started first, but only when the conditions in
     * startPinEntryIfLoggedIn hold. The stack root with firstStart true is started after it in
     * every case.
     */
    protected void logoutAndRedirect(boolean redirectToPinEntry) {
        if (redirectToPinEntry) {
            startPinEntryIfLoggedIn();
        }
        returnToStackRoot(true);
    }

    /**
     * Hook for subclasses. It is called with true on plug and false on unplug, and never for an
     * unknown headset state.
     */
    protected void onHeadsetStateChanged(boolean plugged) {
    }


    protected void tintSwitch(SwitchCompat switchView) {
        // ColorStateList uses the first state set that matches, so row 0 (not checked) and row 1
        // (checked) select entries in the colour arrays. The thumb uses one colour for both rows,
        // and the track uses separate off and on colours.
        int states[][] = {{-android.R.attr.state_checked}, {android.R.attr.state_checked}};
        int thumbColors[] = {ContextCompat.getColor(this, R.color.thumb_color), ContextCompat.getColor(this, R.color.thumb_color)};
        int trackColors[] = {ContextCompat.getColor(this, R.color.track_color_off), ContextCompat.getColor(this, R.color.track_color_on)};

        DrawableCompat.setTintList(DrawableCompat.wrap(switchView.getThumbDrawable()), new ColorStateList(states, thumbColors));
        DrawableCompat.setTintList(DrawableCompat.wrap(switchView.getTrackDrawable()), new ColorStateList(states, trackColors));
    }

    protected void returnToStackRoot(boolean firstStart) {
        startStackRoot(firstStart, false);
    }

    /**
     * Clears the shared transaction before launching. CLEAR_TOP with SINGLE_TOP reuses an existing
     * StackRootActivity in the task, finishing the activities above it and delivering the intent
     * to its onNewIntent. force_start is added only when true, so a false call leaves the extra
     * absent.
     */
    protected void startStackRoot(boolean firstStart, boolean forceStart) {
        CurrentTransactionHolder.clear();

        Intent i = new Intent(this, StackRootActivity.class);
        i.putExtra("first_start", firstStart);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (forceStart) {
            i.putExtra("force_start", forceStart);
        }
        startActivity(i);
    }

    protected void setTranslucentStatus(boolean translucent) {
        if (translucent) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * The arguments come message first, then title. The dialog has only an OK button, with no
     * listener.
     */
    protected void showMessageDialog(String message, String title) {
        AlertDialogBuilder b = new AlertDialogBuilder(this);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton(R.string.OK, null);
        b.show(getSupportFragmentManager());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_left_out);

        // Initialise logout handler.
        getTsysApp().setLaunchTime(System.currentTimeMillis());
        handler = new Handler();
        // The first check fires LOGOUT_TIME after creation, measured from the launch time stored
        // just before.
        handler.postDelayed(logoutChecker, LOGOUT_TIME);

        // Only created here; it is registered later, in onResume.
        headsetReceiver = new HeadsetPlugReceiver();

        setTranslucentStatus(true);
    }

    @Override
    protected void onDestroy() {
        Log.v("Lifecycle " + this, "onDestroy");
        super.onDestroy();
        // Removing the pending check stops it from running after the activity is destroyed.
        handler.removeCallbacks(logoutChecker);
        handler = null;
        logoutChecker = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home (up) item acts as back; every other item goes to super.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(headsetReceiver);
        resumed = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        requestFingerprintPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // Allowed only when at least one result exists and the first is not denied. An
                // empty array, as from an interrupted request, counts as refused.
                boolean allowed = grantResults.length > 0 && !(grantResults[0] == PackageManager.PERMISSION_DENIED);
                TSYSApplication.getInstance().setReady(allowed);

                break;
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // If the application reports this activity as the current one, restarting ends the session
        // at once. Otherwise the countdown starts again from now.
        if (getTsysApp().isCurrentActivity(this)) {
            logout2();
        } else {
            handler.removeCallbacks(logoutChecker);
            getTsysApp().setLaunchTime(System.currentTimeMillis());
            handler.postDelayed(logoutChecker, LOGOUT_TIME);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Running the check now catches a timeout that passed while the activity was paused,
        // because any post that fired then returned early and was not posted again.
        logoutChecker.run();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
        // Records this activity on the application object, which onRestart later queries through
        // isCurrentActivity.
        getTsysApp().setActivityName(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // Paired with the unregistration in onStop.
        registerReceiver(screenOnReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(screenOnReceiver);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Postpone automatic logout during user interaction.
        handler.removeCallbacks(logoutChecker);
        // The launch time must move as well as the post, because logoutChecker compares the clock
        // against this time and not against when it was posted.
        getTsysApp().setLaunchTime(System.currentTimeMillis());
        handler.postDelayed(logoutChecker, LOGOUT_TIME);
    }

    /**
     * Reads the "state" extra. A value of 1 enables processing and calls the hook with true; 0
     * disables processing and calls the hook with false. A missing extra (default -1) or any other
     * value only disables processing.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        TSYSApplication.getInstance().setProcessingEnabled(false);
                        onHeadsetStateChanged(false);
                        break;
                    case 1:
                        TSYSApplication.getInstance().setProcessingEnabled(true);
                        onHeadsetStateChanged(true);
                        break;
                    default:
                        TSYSApplication.getInstance().setProcessingEnabled(false);
                        break;
                }
            }
        }
    }

    /**
     * Resolves the title resource and shows it through showProgressDialog with the given cancel
     * listener.
     */
    protected void showProgressForResource(int title, ProgressDialogFragment.CancelListener cancelListener) {
        showProgressDialog(getString(title), cancelListener);
    }

    /**
     * Show loading dialog with custom cancel listener
     */
    protected void showProgressDialog(String message, ProgressDialogFragment.CancelListener cancelListener) {
        // Ensure older dialog is dismissed.
        dismissProgressDialog();

        // Unlike showProgressText, the dialog comes from newInstance(true) and receives the
        // caller's cancel listener.
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(true);
        dialog.setListener(cancelListener);
        dialog.setMessage(message);
        // show commits a fragment transaction, which throws IllegalStateException once the
        // activity state is saved. The exception is printed and swallowed, so no dialog appears,
        // but setCancelable still runs.
        try {
            dialog.show(getSupportFragmentManager(), "progress");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        dialog.setCancelable(false);
    }

    protected void showErrorMessage(String errorMessage) {
        AlertDialogBuilder b = new AlertDialogBuilder(this);
        b.setTitle(R.string.dialog_error);
        b.setMessage(errorMessage);
        b.setPositiveButton(R.string.OK, null);
        b.show(getSupportFragmentManager());
    }

    protected void showListDialogWithMessage(int titleRes, int messageRes, List<String> list,
                                             ItemSelectedListener listener) {
        String title = getString(titleRes);
        String message = getString(messageRes);
        buildListDialog(title, message, list, listener);
    }

    protected void showListDialogByResource(int titleRes, List<String> list,
                                            ItemSelectedListener listener) {
        String title = getString(titleRes);
        buildListDialog(title, null, list, listener);
    }

    protected void buildListDialog(String title, String message, List<String> list,
                                   ItemSelectedListener listener) {
        AlertDialogBuilder b = new AlertDialogBuilder(this);
        b.setType(ContentType.List).setItems(list, listener).setTitle(title);
        // TextUtils.isEmpty treats null and "" the same way, so showListDialogByResource, which
        // passes null, gets a dialog with only a title and the list.
        if (!TextUtils.isEmpty(message)) {
            b.setMessage(message);
        }
        b.show(getSupportFragmentManager());
    }

    protected void showNoConnectionDialog() {
        AlertDialogBuilder b = new AlertDialogBuilder(this);
        b.setTitle(R.string.login_no_connection_title);
        b.setMessage(R.string.login_no_connection_message);
        b.setPositiveButton(R.string.OK, null);
        b.show(getSupportFragmentManager());
    }

    /**
     * Show loading dialog
     */
    protected void showProgressText(String message) {
        // Ensure older dialog is dismissed.
        dismissProgressDialog();

        // A plain instance with no cancel listener, shown with the same dismiss-then-show steps as
        // showProgressDialog.
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setMessage(message);
        try {
            dialog.show(getSupportFragmentManager(), "progress");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        dialog.setCancelable(false);
    }
}
