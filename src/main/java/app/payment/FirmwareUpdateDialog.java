package app.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsalio.mobile.R;

/**
 * Tells the user that the connected reader runs an old firmware and should be updated. Shown once
 * by PaymentActivity; only its OK button closes it.
 */
public class FirmwareUpdateDialog extends NonCancelableDialogFragment {
    public static final String TAG = FirmwareUpdateDialog.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_firmware_update, container, false);
        view.findViewById(R.id.btn_firmware_update_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
