/*
 * Builds the return URL for a payment that was started through a URL scheme and hands it back to
 * the app's start screen. Both send methods first require the launching intent to carry
 * url_scheme_flow set to true and a non-empty url_callback; otherwise they return false and launch
 * nothing. They then append the result fields as query parameters to the callback URL.
 * openTransactionActivity receives the finished string and starts StartTransactionActivity with it
 * as the launch_url extra, and the send method returns true.
 */
package app.payment.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.norsalio.mobile.ui.StartTransactionActivity;

import payment.TransactionData2;

public final class CallbackUrlHelper {

    public static boolean sendSuccessCallback(Context context,
                                              Intent intent,
                                              String authCode,
                                              String status,
                                              long total,
                                              long transactionTime,
                                              String name,
                                              boolean sentInvoice) {
        String callbackUrl = intent.getStringExtra("url_callback");

        // The flag defaults to false, so an intent without the url_scheme_flow extra, or one whose
        // extras were removed, takes the false path.
        if (!intent.getBooleanExtra("url_scheme_flow", false) || TextUtils.isEmpty(callbackUrl)) {
            return false;
        }

        Uri.Builder builder = Uri.parse(callbackUrl).buildUpon();
        builder.appendQueryParameter("success", Boolean.toString(true));
        if (!TextUtils.isEmpty(authCode)) {
            builder.appendQueryParameter("authCode", authCode);
        }
        // String.valueOf turns a null status into the text "null" instead of failing.
        builder.appendQueryParameter("transactionStatus", String.valueOf(status));
        builder.appendQueryParameter("sentInvoice", Boolean.toString(sentInvoice));
        if (name != null) {
            name = name.trim();
        }
        builder.appendQueryParameter("name", name);
        builder.appendQueryParameter("grossAmount", PaymentUtils.formatAmount(context, total, false, true));
        builder.appendQueryParameter("transDate", DateFormats.formatIsoDate(transactionTime));
        // This variant has no transaction object, so the transaction number, payment type and last
        // four digits are sent with null values.
        builder.appendQueryParameter("transNum", null);
        builder.appendQueryParameter("payType", null);
        builder.appendQueryParameter("ccLast4", null);

        openTransactionActivity(context, builder.toString());
        return true;
    }

    public static boolean sendCallbackWithTransaction(Context context, Intent intent, TransactionData2 transaction) {
        String callbackUrl = intent.getStringExtra("url_callback");

        if (!intent.getBooleanExtra("url_scheme_flow", false) || TextUtils.isEmpty(callbackUrl)) {
            return false;
        }

        Uri.Builder builder = Uri.parse(callbackUrl).buildUpon();
        builder.appendQueryParameter("success", Boolean.toString(true));
        builder.appendQueryParameter("authCode", transaction.getAuthCode());
        builder.appendQueryParameter("transactionStatus", String.valueOf(transaction.getStatus()));
        builder.appendQueryParameter("sentInvoice", Boolean.toString(false));
        // A null name is passed through as null; otherwise it is trimmed, as in
        // sendSuccessCallback.
        builder.appendQueryParameter("name", transaction.getName() == null ? transaction.getName() : transaction.getName().trim());
        builder.appendQueryParameter("grossAmount", PaymentUtils.formatAmount(context, transaction.getTotal(), false, true));
        builder.appendQueryParameter("transDate", DateFormats.formatIsoDate(transaction.getTransactionTime()));
        builder.appendQueryParameter("transNum", transaction.getTransactionId());
        builder.appendQueryParameter("payType", Integer.toString(transaction.getCardType()));
        String last4 = null;
        // Takes the final four characters of the masked PAN, so "XXXX1234" gives "1234"; a null,
        // empty or shorter value leaves ccLast4 null.
        if (!TextUtils.isEmpty(transaction.getMaskedPan()) && transaction.getMaskedPan().length() >= 4) {
            last4 = transaction.getMaskedPan().substring(transaction.getMaskedPan().length() - 4);
        }
        builder.appendQueryParameter("ccLast4", last4);

        openTransactionActivity(context, builder.toString());
        return true;
    }

    public static void openTransactionActivity(Context context, String url) {
        Intent intent = new Intent(context, StartTransactionActivity.class);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TOP removes any
        // activities above an existing instance of it in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A null or empty URL starts the screen without the launch_url extra.
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("launch_url", url);
        }
        context.startActivity(intent);
    }
}
