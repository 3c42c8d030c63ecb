/*
 * Shows section headers and transaction events in one shared RecyclerView row layout, followed by
 * a single footer row. setEvents copies the rows and clears loadingMore, and onBindViewHolder
 * toggles parts of the layout by row type, mode and status. The footer button sets loadingMore
 * before it calls LoadMoreListener, which keeps the button hidden until the next setEvents. Taps
 * on any row but the footer go to ItemClickListener.
 */
package transaction.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalio.mobile.R;
import com.norsalio.sdk.domain.BaseParcelableObject;
import com.norsalio.sdk.domain.TransactionEvent;

import java.util.ArrayList;
import java.util.List;

import app.payment.util.PaymentUtils;

public class TransactionHistoryAdapter extends RecyclerView.Adapter<TransactionHistoryAdapter.TransactionViewHolder> {

    private Context context;
    /**
     * Null until the first setEvents call, which keeps the item count at 0; after that it is the
     * adapter's own list, not the caller's.
     */
    private List<BaseParcelableObject> events;
    private ItemClickListener itemClickListener;
    private LoadMoreListener loadMoreListener;
    private boolean loadingMore;
    /**
     * Defaults to 0; only values 1 and 3 change how rows are drawn.
     */
    private int mode = 0;

    public TransactionHistoryAdapter(Context context, ItemClickListener itemClickListener, LoadMoreListener loadMoreListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.loadMoreListener = loadMoreListener;
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row, footer included, uses this one layout; viewType is ignored and binding picks
        // what to show by visibility.
        View view = LayoutInflater.from(context).inflate(R.layout.transaction_event_list_combined, parent, false);

        return new TransactionViewHolder(view);
    }

    /**
     * No notify call follows, so a new mode appears only as rows are rebound.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setEvents(List<BaseParcelableObject> result) {
        // New rows end a "load more" in progress, so the button can show again.
        loadingMore = false;
        if (events == null) {
            // Copying keeps later changes to the caller's list out of the adapter; a null result
            // gives an empty list, leaving one footer row with both button and label hidden.
            events = result == null ? new ArrayList<>() : new ArrayList<>(result);
        } else {
            events.clear();
            if (result != null) {
                events.addAll(result);
            }
        }
        notifyDataSetChanged();
    }

    // One extra row at the end holds the "load more" button or the max label
    @Override
    public int getItemCount() {
        // Returning 0 while events is null means binding never sees a null list.
        return events == null ? 0 : events.size() + 1;
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        // The position is read at tap time, not at bind time, and the footer is skipped; the index
        // counts header rows, so it matches the events list.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() != getItemCount() - 1)
                    itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });

        // Each visibility is set on every bind because recycled holders keep whatever an earlier
        // row showed.
        if (position < events.size()) {
            BaseParcelableObject object = events.get(position);
            if (object instanceof HistoryHeader) {
                HistoryHeader header = (HistoryHeader) object;
                holder.headerView.setVisibility(View.VISIBLE);
                holder.eventItem.setVisibility(View.GONE);
                holder.loadMoreButton.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);

                holder.headerText.setText(header.getTitle());

                // mode 3 shows headers without an icon
                if (mode != 3) {
                    holder.headerImage.setVisibility(View.VISIBLE);
                    holder.headerImage.setImageResource(header.getIconRes());
                } else {
                    holder.headerImage.setVisibility(View.GONE);
                }
            } else {
                holder.headerView.setVisibility(View.GONE);
                holder.eventItem.setVisibility(View.VISIBLE);
                holder.loadMoreButton.setVisibility(View.GONE);
                holder.divider.setVisibility(View.VISIBLE);

                // Any element that is not a HistoryHeader must be a TransactionEvent, or this cast
                // throws ClassCastException.
                TransactionEvent event = (TransactionEvent) object;

                holder.nameText.setText(event.getName());

                long amount;
                // transaction type 5 is shown as a negative amount
                if(event.getAmount() != 0 && event.getTransactionType() == 5){
                    amount = event.getAmount() < 0 ? event.getAmount() * -1 : event.getAmount();
                    String amountFormatted = context.getString(R.string.dash).concat(PaymentUtils.rotateAroundLastDigit(PaymentUtils.formatAmount(context, amount, true, true)));
                    holder.totalText.setText(amountFormatted);
                }
                else {
                    // Other rows show the sum of amount, sales tax and tip, e.g. 1000 + 80 + 150 =
                    // 1230.
                    amount = (event.getAmount() + event.getSalesTax() + event.getTip());
                    holder.totalText.setText(PaymentUtils.rotateAroundLastDigit(PaymentUtils.formatAmount(context, amount, true, true)));
                }

                if (mode == 1) {
                    // Resource id 0 clears the drawable before the view is hidden.
                    holder.statusImage.setImageResource(0);
                    holder.statusImage.setVisibility(View.GONE);
                } else {
                    switch (event.getStatus()) {
                        // Status 2 has no break and runs on into case 3: the date is set only for
                        // status 3, so pending rows keep their text and share the white styling.
                        case 2:
                            holder.cardText.setText(R.string.status_pending);
                        case 3:
                            if (event.getStatus() == 3)
                                holder.cardText.setText(event.getDate());

                            holder.cardText.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                            holder.nameText.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                            holder.totalText.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                            holder.statusImage.setVisibility(View.GONE);
                            break;
                        case 1:
                            holder.cardText.setText(R.string.status_declined);
                            holder.cardText.setTextColor(ContextCompat.getColor(context, R.color.negative));
                            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.negative));
                            holder.totalText.setTextColor(ContextCompat.getColor(context, R.color.negative));
                            holder.statusImage.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }

            // Content rows hide the max label, which a recycled footer holder may have left
            // visible.
            holder.maxLabel.setVisibility(View.GONE);
        } else {
            holder.headerView.setVisibility(View.GONE);
            holder.eventItem.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);

            // The button shows only when no load is pending and there are at least 50 rows,
            // headers included; 50 rows show it, 30 rows hide it.
            holder.loadMoreButton.setVisibility(!loadingMore && events != null && !events.isEmpty() && events.size() >= 50 ? View.VISIBLE : View.GONE);
            // The max label shows whenever rows exist but the button is hidden, which includes
            // while a load is pending.
            holder.maxLabel.setVisibility(!events.isEmpty() && holder.loadMoreButton.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * An inner class, so the button listener can set the adapter's loadingMore field.
     */
    class TransactionViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView statusImage;
        private TextView cardText;
        private TextView nameText;
        private TextView totalText;

        private View headerView;
        private TextView maxLabel;

        private View eventItem;
        private View loadMoreButton;

        private ImageView headerImage;
        private TextView headerText;
        private View divider;

        public TransactionViewHolder(View view) {
            super(view);
            rootView = view;
            statusImage = view.findViewById(R.id.transaction_history_status_image);
            cardText = view.findViewById(R.id.transaction_history_card_text);
            nameText = view.findViewById(R.id.transaction_history_name_text);
            totalText = view.findViewById(R.id.transaction_history_total_text);

            headerView = view.findViewById(R.id.transaction_event_list_header);
            maxLabel = view.findViewById(R.id.label_transaction_max);
            eventItem = view.findViewById(R.id.transaction_event_list_item);
            loadMoreButton = view.findViewById(R.id.transaction_event_load_more);

            headerImage = view.findViewById(R.id.transaction_header_image);
            headerText = view.findViewById(R.id.transaction_header_text);
            divider = view.findViewById(R.id.divider);

            loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before the callback so the next footer bind hides the
                    // button. setEvents sets it back to false when the rows arrive.
                    loadingMore = true;
                    loadMoreListener.onLoadMore();
                }
            });
        }
    }

    /**
     * Receives the index into the events list, header rows included; footer taps never reach it.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Until the new rows reach setEvents, loadingMore stays true and the footer keeps the button
     * hidden.
     */
    public interface LoadMoreListener {
        void onLoadMore();
    }
}
