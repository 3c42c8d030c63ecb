/*
 * Strips the URL-scheme extras from an intent; afterwards CallbackUrlHelper finds no
 * url_scheme_flow flag and returns false.
 */
package app.payment.util;

import android.content.Intent;

public final class PaymentIntentCleaner {

    public static void clearUrlExtras(Intent intent) {
        intent.removeExtra("url_amount");
        intent.removeExtra("url_scheme_flow");
        intent.removeExtra("url_callback");
        intent.removeExtra("url_email");
        intent.removeExtra("url_invoice");
    }
}
