/*
 * Turns a card-reader transaction status into a localized message string, and shows a formatted
 * amount in a text view.
 */
package app.payment.util;

import android.content.Context;
import android.widget.TextView;

import com.norsalio.mobile.R;

import types.TransactionStatus2;

public final class CardReadStatusText {

    public static String getReaderStatusMessage(Context context, TransactionStatus2 cardReadStatus) {
        // A null status yields an empty string, while any status not listed below falls to the
        // default branch and yields the literal N/A.
        if (cardReadStatus == null) return "";

        String cardOperationStateMessage;
        switch (cardReadStatus) {
            case DEVICE_BUSY:
                cardOperationStateMessage = context.getString(R.string.emv_device_busy_processing);
                break;
            // Both fallback kinds share the chip-failure message.
            case FALLBACK_INITIATED:
            case TECHNICAL_FALLBACK_INITIATED:
                cardOperationStateMessage = context.getString(R.string.emv_device_chip_failure);
                break;
            case CARD_READ:
                cardOperationStateMessage = context.getString(R.string.card_detected);
                break;
            case ICC_SWIPED:
                cardOperationStateMessage = context.getString(R.string.emv_device_chip_card_detected);
                break;
            // Bad reads and read errors share one failure message.
            case BAD_READ:
            case CARD_READ_ERROR:
                cardOperationStateMessage = context.getString(R.string.emv_device_card_read_fail);
                break;
            case WAITING_FOR_CARD:
                cardOperationStateMessage = context.getString(R.string.payment_reader_ready_to_swipe);
                break;
            default:
                cardOperationStateMessage = "N/A";
                break;
        }
        return cardOperationStateMessage;
    }


    public static void showFormattedAmount(Context context, TextView textView, long amount) {
        // PaymentUtils.formatAmount does the formatting, with both of its boolean options set to
        // true.
        textView.setText(PaymentUtils.formatAmount(context, amount, true, true));
    }
}
