package com.norsalio.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norsalio.mobile.R;

/**
 * The {@link CardDataView} class is a custom layout view that is a layout used to display
 * card number, cardholder name, expiration date and card image over the image of the provided
 * resource drawable.
 *
 */
public class CardDataView extends RelativeLayout {

    private TextView cardNumberView;
    private TextView cardholderNameView;
    private TextView expirationDateView;

    private ImageView cardBackgroundImage;

    public CardDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The four lookups below depend on this inflation running first. findViewById returns null
        // for any id the inflated layout lacks.
        CardDataView.inflate(context, R.layout.card_data_view, this);
        cardNumberView = findViewById(R.id.card_number);
        cardholderNameView = findViewById(R.id.cardholder_name);
        expirationDateView = findViewById(R.id.expiration_date);
        cardBackgroundImage = findViewById(R.id.card_background_image);
    }

    public void setCardNumberText(String text) {
        cardNumberView.setText(text);
    }

    /**
     * resId must name a drawable. It is resolved through this view's context, so theme attributes
     * in the drawable follow that context.
     */
    public void setCardResource(int resId) {
        cardBackgroundImage.setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
    }

    public void setCardholderNameText(String text) {
        cardholderNameView.setText(text);
    }

    public void setExpirationDateText(String text) {
        expirationDateView.setText(text);
    }
}
