/*
 * Shows a titleless progress dialog built from progress_dialog_layout, with an optional message
 * and an optional cancel button. newInstance, setMessage and setListener store state that
 * onCreateDialog reads, so the message and cancellable flag must be set before the dialog is
 * created. The cancel button dismisses the dialog first and then notifies the listener. The
 * fragment retains its instance across configuration changes.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.norsalio.mobile.R;

public class ProgressDialogFragment extends DialogFragment {

    private boolean cancellable;
    private CancelListener listener;
    private String message;

    /**
     * Notified after the cancel button has dismissed the dialog.
     */
    public static interface CancelListener {

        public void onCancel();
    }

    /**
     * Only the cancellable flag is set here; the message and listener are set separately.
     */
    public static ProgressDialogFragment newInstance(boolean cancellable) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        frag.setCancellable(cancellable);
        return frag;
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message stops the dialog from reporting a
        // dismissal while its view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps message, cancellable and listener across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.progress_dialog_layout, null, false);
         // A null or empty message leaves the layout's own text in place.
         if (!TextUtils.isEmpty(this.message)) {
             TextView progressTextView = (TextView) view.findViewById(R.id.progressTextView);
             progressTextView.setText(this.message);
         }

        // Only a cancellable dialog makes the button visible; otherwise the button keeps the
        // visibility set in the layout.
        if (this.cancellable) {
            Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Dismisses before calling back, so the listener runs with the dialog already
                    // closing.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
        }

        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    /**
     * The listener is read at click time, so it can be set after the dialog is created.
     */
    public void setListener(CancelListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
