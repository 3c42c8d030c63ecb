/*
 * A RecyclerView adapter that lists BaseCreditCard entries. setCards replaces the list and
 * refreshes every row. onCreateViewHolder inflates transaction_event_list_item, and the holder
 * caches its child views and forwards row taps with the current adapter position. onBindViewHolder
 * fills the brand icon and name, the holder name, the formatted expiry with its spoken
 * description, and the last four digits.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norsalio.mobile.R;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.BaseCreditCard;
import com.norsalio.sdk.utils.CardHelper;

import java.util.List;

import app.payment.util.StringFormatter;
import app.payment.util.PaymentUtils;

public class TransactionAdapter  extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    public interface TransactionItemClickListener {
        /**
         * Receives the tapped row's binding adapter position.
         */
        void onItemClick2(int position);
    }

    /**
     * Null until setCards is called; getItemCount reports 0 while it is null.
     */
    private List<BaseCreditCard> cards = null;
    private TransactionItemClickListener itemClickListener;
    /**
     * Used to build the expiry date's content description.
     */
    private Context context;

    public TransactionAdapter(Context context){
        this.context = context;
    }

    /**
     * Type keys 1 to 10 set both the brand icon and the brand name. Any other key sets the
     * generic icon and clears the name text. TransactionItemView repeats this mapping,
     * so keep the two in step.
     */
    private void bindCardBrand(TransactionViewHolder vh, BaseCreditCard card) {
        int cardTypeKey = CardHelper.getCreditCardType(card.getCardNumber());
        switch (cardTypeKey) {
            case 1:
                vh.getCardImage().setImageResource(R.drawable.ic_visa);
                vh.getCardNameText().setText(R.string.stored_card_visa);
                break;
            case 2:
                vh.getCardImage().setImageResource(R.drawable.ic_mastercard);
                vh.getCardNameText().setText(R.string.stored_card_mastercard);
                break;
            case 3:
                vh.getCardImage().setImageResource(R.drawable.ic_amex);
                vh.getCardNameText().setText(R.string.stored_card_amex);
                break;
            case 4:
                vh.getCardImage().setImageResource(R.drawable.ic_discover);
                vh.getCardNameText().setText(R.string.stored_card_discover);
                break;
            case 5:
                vh.getCardImage().setImageResource(R.drawable.ic_dinerclub);
                vh.getCardNameText().setText(R.string.stored_card_diners);
                break;
            case 6:
                vh.getCardImage().setImageResource(R.drawable.ic_jcb);
                vh.getCardNameText().setText(R.string.stored_card_jcb);
                break;
            case 7:
                vh.getCardImage().setImageResource(R.drawable.ic_bc);
                vh.getCardNameText().setText(R.string.stored_card_bc);
                break;
            case 8:
                vh.getCardImage().setImageResource(R.drawable.ic_dinacard);
                vh.getCardNameText().setText(R.string.stored_card_dina);
                break;
            case 9:
                vh.getCardImage().setImageResource(R.drawable.ic_maestro);
                vh.getCardNameText().setText(R.string.stored_card_maestro);
                break;
            case 10:
                vh.getCardImage().setImageResource(R.drawable.ic_unionpay);
                vh.getCardNameText().setText(R.string.stored_card_unionpay);
                break;
            default:
                vh.getCardImage().setImageResource(R.drawable.card_mini_generic);
                // Both views are reset because holders are recycled, so a row could otherwise keep
                // the previous card's brand.
                vh.getCardNameText().setText("");
                break;
        }
    }

    public void setItemClickListener(TransactionItemClickListener listener) {
        this.itemClickListener = listener;
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound before setCards.
        return (cards != null ? cards.size() : 0);
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder viewHolder, int position) {
        // RecyclerView passes positions from 0 to getItemCount() - 1, so cards is non-null here.
        BaseCreditCard card = cards.get(position);
        bindCardBrand(viewHolder, card);
        viewHolder.getCardText().setText(card.getCardHolderName());
        // Displays the expiry through PaymentUtils. The content description is built from that
        // same formatted string, so the spoken and shown dates agree.
        viewHolder.getNameText().setText(PaymentUtils.formatExpiryDate(card.getExpirationDate()));
        viewHolder.getNameText().setContentDescription(StringFormatter.formatExpiryDate(context, PaymentUtils.formatExpiryDate(card.getExpirationDate())));
        // A null or empty number shows "XXXX". Otherwise the last four characters are taken and
        // trimmed, so a number ending "4321" shows "4321".
        String last4 = TextUtils.isEmpty(card.getCardNumber())?"XXXX": card.getCardNumber().substring(card.getCardNumber().length()-4).trim();
        viewHolder.getTotalText().setText(last4);

    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent only
        // supplies layout parameters.
        View view = LayoutInflater.from(parentViewGroup.getContext()).inflate(R.layout.transaction_event_list_item,
                parentViewGroup, false);
        TransactionViewHolder vh = new TransactionViewHolder(view);

        return vh;
    }

    /**
     * It is non-static so its click handler can read the adapter's current itemClickListener at
     * click time.
     */
    class TransactionViewHolder extends RecyclerView.ViewHolder {
        public ImageView getCardImage() {
            return cardImage;
        }

        public TextView getTotalText() {
            return totalText;
        }

        public TextView getNameText() {
            return nameText;
        }

        public TextView getCardNameText() {
            return cardNameText;
        }

        public TextView getCardText() {
            return cardText;
        }

        private TextView cardText;
        private TextView nameText;
        private TextView totalText;
        private TextView cardNameText;
        private ImageView cardImage;

        public TransactionViewHolder(View view) {
            super(view);
            cardText = view.findViewById(R.id.transaction_event_card_text);
            nameText = view.findViewById(R.id.transaction_event_name_text);
            totalText = view.findViewById(R.id.transaction_event_total_text);
            cardImage = view.findViewById(R.id.transaction_event_card_image);
            cardNameText = view.findViewById(R.id.transaction_event_card_name);

            // Registered once per holder, not per bind, so the position is looked up when the tap
            // happens.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(itemClickListener != null) {
                        // The position can be RecyclerView.NO_POSITION while the item is being
                        // removed or rebound; listeners receive it unchanged.
                        itemClickListener.onItemClick2(getBindingAdapterPosition());
                    }
                }
            });
        }

    }

    /**
     * The list is stored as given, not copied. The whole set is rebound, so later changes made to
     * the same list need another call here or a notify call.
     */
    public void setCards(List<BaseCreditCard> cards) {
        this.cards = cards;
        notifyDataSetChanged();
    }
}
