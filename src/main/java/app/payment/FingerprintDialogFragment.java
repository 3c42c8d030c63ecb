/*
 * Shows a fingerprint prompt dialog that the user cannot close by touching outside it or pressing
 * back, and passes the result of a FingerprintHelper scan on to a callback the caller supplies.
 * The helper is created with the dialog as its callback each time the view is built. It is started
 * in onResume and cancelled in onPause, so scanning runs only while the dialog is in the
 * foreground. A failure shows the error icon and text and forwards the message at once. A success
 * shows the success state, then after a delay closes the dialog, restores the default prompt and
 * forwards the success.
 */
package app.payment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;

import app.payment.util.FingerprintHelper;

public class FingerprintDialogFragment extends NonCancelableDialogFragment implements TextView.OnEditorActionListener, FingerprintHelper.FingerprintCallback {
    public static final String TAG = FingerprintDialogFragment.class.getSimpleName();

    private ImageView fingerprintIcon;
    private TextView statusText;

    private FingerprintHelper authenticator;
    /**
     * Receives results after the dialog has shown them; while it is null, results are only
     * displayed and never forwarded.
     */
    private FingerprintHelper.FingerprintCallback listener;
    private boolean listening;

    @Override
    public void onSuccess() {
        fingerprintIcon.setImageResource(R.drawable.fingerprint_success);
        statusText.setText(R.string.fingerprint_success);
        // The Handler is bound to the looper of the thread that calls onSuccess. The success state
        // stays visible for the 1750 ms delay before the
        // dialog closes.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after the delay; if the fragment has lost its activity or is no longer
                // resumed by then, the dialog stays open and the listener is not told of the
                // success.
                Activity activity = getActivity();
                if (activity == null || !isResumed())
                    return;
                // Dismissing and forwarding run on the activity's UI thread whichever looper the
                // Handler posted on.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        resetPrompt();

                        if(listener != null)
                            listener.onSuccess();
                    }
                });
            }
        }, 1750);

    }

    /**
     * Restores the default icon and hint; called when the view is built and after a successful
     * close, so a dialog shown again starts from the prompt state.
     */
    public void resetPrompt() {
        fingerprintIcon.setImageResource(R.drawable.fingerprints);
        statusText.setText(R.string.fingerprint_hint);
    }

    protected void setListening(boolean listening) {
        this.listening = listening;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        setListening(false);
    }

    public void setListener(FingerprintHelper.FingerprintCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes keeps the listener set by the caller.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fingerprint_authentication, container, false);
        getDialog().setTitle(getString(R.string.button_login));

        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);
        cancelButton.setText(android.R.string.cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FingerprintDialogFragment.this.dismiss();
            }
        });

        fingerprintIcon = (ImageView) v.findViewById(R.id.fingerprint_icon);
        statusText = (TextView) v.findViewById(R.id.fingerprint_status);

        // A new helper is made for each view; onResume runs after onCreateView, so the helper
        // exists before authenticate is called.
        authenticator = new FingerprintHelper(TSYSApplication.getInstance(), this);
        resetPrompt();

        return v;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Returning false leaves every editor action to the default handling.
        return false;
    }

    @Override
    public void onError(String errorMessage) {
        fingerprintIcon.setImageResource(R.drawable.fingerprint_error);
        statusText.setText(R.string.fingerprint_not_recognized);
        if(listener != null)
            listener.onError(errorMessage);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the scan whenever the fragment leaves the foreground, including after a dismiss;
        // the next onResume starts a new one.
        authenticator.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        setListening(true);
        authenticator.authenticate(null);
    }
}
