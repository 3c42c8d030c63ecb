/*
 * A row view for one stored CreditCard, inflated from merchant_stored_list_item. The constructor
 * finds the child views and binds the card through setData, which can be called again to rebind.
 * setData fills the holder name, the expiry date and its spoken description, the optional tag, the
 * brand with the last four digits, and an upload-status icon.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.sdk.domain.CreditCard;
import com.norsalio.sdk.utils.CardHelper;

import app.payment.util.StringFormatter;

public class StoredCardView extends LinearLayout {

    private CreditCard card;
    private TextView cardHolderText;
    private TextView totalText;
    private TextView idText;
    private TextView expiryText;
    private ImageView icon;

    public StoredCardView(Context context, CreditCard card) {
        super(context);
        inflate(context, R.layout.merchant_stored_list_item, this);
        icon = (ImageView) findViewById(R.id.transaction_event_icon);
        cardHolderText = (TextView) findViewById(R.id.transaction_event_card_text);
        expiryText = (TextView) findViewById(R.id.expiration_date);
        totalText = (TextView) findViewById(R.id.transaction_event_total_text);
        idText = (TextView) findViewById(R.id.transaction_event_id_text);
        // Binding goes through setData, so construction and rebinding take the same path.
        setData(card);
    }

    public CreditCard getData() {
        return card;
    }

    public void setData(CreditCard card) {
        this.card = card;
        // A null card only clears the stored reference; the views keep whatever they last showed.
        if (this.card != null) {
            this.cardHolderText.setText(this.card.getCardHolderName());
            // Formats the expiry through a string resource. The content description is then
            // derived from the text just displayed, not from the raw date.
            this.expiryText.setText(String.format(getContext().getString(R.string.stored_card_expiration_date_format),
                    card.getExpirationDate()));
            this.expiryText.setContentDescription(StringFormatter.formatExpiryDate(getContext(), this.expiryText.getText().toString()));
            // A null or empty tag hides the id view. Nothing in this class makes that view visible
            // again.
            if (this.card.getTag() == null || this.card.getTag().length() == 0) {
                this.idText.setVisibility(View.GONE);
            }
            else {
                this.idText.setText(this.card.getTag());
            }
            if (this.card.getCardNumber() != null) {
                // Takes the last four characters. A number ending in 1234 shows as the brand name
                // followed by " - 1234".
                String last4 = this.card.getCardNumber().substring(this.card.getCardNumber().length() - 4);
                String cardName = CardHelper.getCardName(CardHelper.getCreditCardType(this.card.getCardNumber()));
                this.totalText.setText(cardName + " - " + last4);
            }
            // Only OFFLINE gets the not-loaded icon; any other status, including null, gets the
            // uploaded icon.
            if(card.getCaptureOfflineStatus() == CreditCard.CaptureOfflineStatus.OFFLINE) {
                this.icon.setBackgroundResource(R.drawable.card_not_loaded);
            }
            else{
                this.icon.setBackgroundResource(R.drawable.card_uploaded);
            }
        }
    }
}
