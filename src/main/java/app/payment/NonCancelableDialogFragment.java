package app.payment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Window;

/**
 * Dialog the user cannot close by pressing back or touching outside it, so subclasses must close
 * it themselves.
 */
public class NonCancelableDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Make clicking outside of it not dismiss the dialog
		dialog.setCanceledOnTouchOutside(false);

		// Make backbutton not dismiss the dialog
		dialog.setCancelable(false);
		return dialog;
	}
}
