/*
 * Labels the pay-by-invoice button by the user's region, or hides it when the region is null or
 * New Zealand.
 */
package app.payment.util;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.norsalio.mobile.R;

import account.Region;

public final class InvoiceButtonHelper {

    public static void applyInvoiceLabel(Context context, Region userRegion, Button payByInvoiceButton) {
        // Returning here keeps null out of the switch below, which would otherwise throw on it.
        if (userRegion == null) {
            payByInvoiceButton.setVisibility(View.GONE);
            return;
        }

        int labelResId;
        switch (userRegion) {
            case NEW_ZEALAND:
                payByInvoiceButton.setVisibility(View.GONE);
                return;
            case AUSTRALIA:
                labelResId = R.string.btn_pay_by_invoice_email_only;
                break;
            default:
                labelResId = R.string.btn_pay_by_invoice;
                break;
        }

        // On this path only the text is set and visibility is left as it was.
        payByInvoiceButton.setText(context.getString(labelResId));
    }
}
