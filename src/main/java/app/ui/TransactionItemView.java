/*
 * A standalone view for one BaseCreditCard that inflates the same row layout the adapter uses. The
 * constructor finds the child views, sets the brand icon and name once from the given card, then
 * fills the holder name, expiry and last four digits through setData. Unlike the adapter, it shows
 * the expiry string exactly as stored and leaves the brand name untouched for unknown types.
 */
package app.ui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.BaseCreditCard;
import com.norsalio.sdk.utils.CardHelper;

import app.payment.util.StringFormatter;

public class TransactionItemView extends LinearLayout {

    private BaseCreditCard card;
    private TextView cardText;
    private TextView nameText;
    private TextView totalText;
    private TextView cardNameText;
    private ImageView cardImage;

    public TransactionItemView(Context context, BaseCreditCard card) {
        super(context);
        inflate(context, R.layout.transaction_event_list_item, this);
        cardText = findViewById(R.id.transaction_event_card_text);
        nameText = findViewById(R.id.transaction_event_name_text);

        totalText = findViewById(R.id.transaction_event_total_text);
        cardImage = findViewById(R.id.transaction_event_card_image);
        cardNameText = findViewById(R.id.transaction_event_card_name);

        // The brand is set only here, from the constructor's card; later setData calls do not
        // change the icon or the brand name.
        setupCardImageDisplay(card);

        setData(card);
    }

    /**
     * Maps CardHelper's type key to an icon and brand name, as the adapter does. The default
     * branch sets only the generic icon and leaves cardNameText as the layout provides it.
     */
    private void setupCardImageDisplay(BaseCreditCard card) {
        int cardTypeKey = CardHelper.getCreditCardType(card.getCardNumber());
        switch (cardTypeKey) {
            case 1:
                this.cardImage.setImageResource(R.drawable.ic_visa);
                this.cardNameText.setText(R.string.stored_card_visa);
                break;
            case 2:
                this.cardImage.setImageResource(R.drawable.ic_mastercard);
                this.cardNameText.setText(R.string.stored_card_mastercard);
                break;
            case 3:
                this.cardImage.setImageResource(R.drawable.ic_amex);
                this.cardNameText.setText(R.string.stored_card_amex);
                break;
            case 4:
                this.cardImage.setImageResource(R.drawable.ic_discover);
                this.cardNameText.setText(R.string.stored_card_discover);
                break;
            case 5:
                this.cardImage.setImageResource(R.drawable.ic_dinerclub);
                this.cardNameText.setText(R.string.stored_card_diners);
                break;
            case 6:
                this.cardImage.setImageResource(R.drawable.ic_jcb);
                this.cardNameText.setText(R.string.stored_card_jcb);
                break;
            case 7:
                this.cardImage.setImageResource(R.drawable.ic_bc);
                this.cardNameText.setText(R.string.stored_card_bc);
                break;
            case 8:
                this.cardImage.setImageResource(R.drawable.ic_dinacard);
                this.cardNameText.setText(R.string.stored_card_dina);
                break;
            case 9:
                this.cardImage.setImageResource(R.drawable.ic_maestro);
                this.cardNameText.setText(R.string.stored_card_maestro);
                break;
            case 10:
                this.cardImage.setImageResource(R.drawable.ic_unionpay);
                this.cardNameText.setText(R.string.stored_card_unionpay);
                break;
            default:
                this.cardImage.setImageResource(R.drawable.card_mini_generic);
                break;
        }
    }

    public BaseCreditCard getData() {
        return card;
    }

    /**
     * A null card only clears the stored reference; the views keep their earlier values.
     */
    public void setData(BaseCreditCard card) {
        this.card = card;
        if (this.card != null) {
            this.cardText.setText(this.card.getCardHolderName());
            // Shows the expiry string unformatted. Only the content description goes through
            // StringFormatter for spoken output.
            this.nameText.setText(card.getExpirationDate());
            this.nameText.setContentDescription(StringFormatter.formatExpiryDate(getContext(), card.getExpirationDate()));
            // Keeps the last four characters and trims them, so a number ending "5678" shows
            // "5678".
            String last4 = this.card.getCardNumber().substring(this.card.getCardNumber().length()-4).trim();
            this.totalText.setText(last4);
        }
    }
}
