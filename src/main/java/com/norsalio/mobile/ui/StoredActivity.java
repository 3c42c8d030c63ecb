/*
 * Shows the merchant's stored cards, filters them by holder name, and turns a tapped card into a
 * pending stored-card transaction. Cards come from the local database, after expired entries are
 * purged, when PaymentUtils.isCardLayoutEnabled is true. Otherwise they come from the merchant
 * REST service, and onResume fetches them again each time. allCards holds the full loaded list and
 * visibleCards the filtered copy shown in the RecyclerView; search input updates both through
 * filterCards. A selected card fills the transaction in CurrentTransactionHolder. It is then
 * returned as the result to the payment flow, or StoredDetailsActivity is opened and its RESULT_OK
 * is passed back up.
 */
package com.norsalio.mobile.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.sdk.domain.CreditCard;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.BaseCreditCard;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.FetchStoredCardsRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.FetchStoredCardsResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.StoredCardData;
import com.norsalio.sdk.transaction.DatabaseManager;
import com.norsalio.sdk.utils.CardHelper;

import payment.Receipt2;
import payment.TransactionData2;
import flow.PaymentStep;
import service.ServiceCallback;
import service.ServiceExecutor;
import app.payment.util.CurrentTransactionHolder;
import app.payment.util.PaymentUtils;
import app.ui.AlertDialogFragment;
import app.ui.StoredCardView;
import app.ui.TransactionAdapter;
import app.ui.TransactionItemView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class StoredActivity extends NavigationDrawerActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, TransactionAdapter.TransactionItemClickListener {
    /**
     * Adapter of the ListView, which onCreate hides; this class only ever hands it null, to empty
     * it.
     */
    private CardAdapter cardAdapter;
    /**
     * Adapter of the visible RecyclerView; it is given visibleCards or null.
     */
    private TransactionAdapter cardListAdapter;
    /**
     * Full list from the last load; null before a load succeeds and after an empty or failed one.
     */
    private List<BaseCreditCard> allCards = null;
    /**
     * Must be a list separate from allCards, because filterCards clears it and then refills it
     * from allCards; showCards creates it as a copy.
     */
    private List<BaseCreditCard> visibleCards;
    /**
     * Last text seen by onQueryTextChange, applied again whenever cards are reloaded.
     */
    private String searchQuery;

    /**
     * Any RESULT_OK from a launched screen, such as StoredDetailsActivity under request 123, is
     * handed to this activity's caller and the list closes. Other result codes leave the list
     * open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass a successful result back to the caller
        if (resultCode == Activity.RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    private void openCard(StoredCardData card) {
        // The amount defaults to -1 and the tax to 0 when the starting intent lacks them.
        long totalCents = getIntent().getLongExtra("amount", -1);
        long taxCents = getIntent().getLongExtra("tax", 0L);
        TransactionData2 receipt = CurrentTransactionHolder.create();
        receipt.setAmount(totalCents);
        receipt.setTax(taxCents);
        // Type 4 is the value StartTransactionActivity checks to take its pending stored-card
        // path.
        receipt.setTransactionType(4);
        receipt.setStatus(2);
        // A null card leaves every card field of the transaction unset.
        if(card != null) {
            receipt.setPostalCode(card.getPostalCode());
            receipt.setPaymentMethodId(card.getPaymentMethodId());
            receipt.setPayerId(card.getPayerId());
            receipt.setEmail(card.getEmail());
            receipt.setExpirationDate(card.getExpirationDate());
            receipt.setMaskedPan(card.getCardNumber());
            receipt.setName(card.getCardHolderName());
            receipt.setCardName(CardHelper.getCardName(CardHelper.getCreditCardType(card.getCardNumber())));
            receipt.setCardType(CardHelper.getCreditCardType(card.getCardNumber()));
        }

        Intent intent = new Intent(StoredActivity.this, StoredDetailsActivity.class);
        // The explicit puts supply the defaults -1 and 0 when these extras are absent. putExtras
        // then copies every other incoming extra, such as url_scheme_flow.
        intent.putExtra("in_payment_flow", getIntent().getBooleanExtra("in_payment_flow", false));
        intent.putExtra("amount", getIntent().getLongExtra("amount", -1));
        intent.putExtra("tax", getIntent().getLongExtra("tax", 0));
        Bundle extras = getIntent().getExtras();
        if( extras != null ) {
            intent.putExtras(extras);
        }

        // Within a payment, return the selected card to the caller
        if (getIntent().getBooleanExtra("in_payment_flow", false)) {
            returnToPayment(intent);
        } else {
            // StoredDetailsActivity answers under request 123; a RESULT_OK is passed on by
            // onActivityResult.
            startActivityForResult(intent, 123);
        }
    }

    /**
     * The intent addressed to StoredDetailsActivity is never started here. It is used only as
     * result data, carrying the process step and the tokenized-card flag back to the caller with
     * RESULT_OK.
     */
    private void returnToPayment(Intent intent) {
        intent.putExtra("payment_step", PaymentStep.Process);
        intent.putExtra("paying_by_tokenized_card", true);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected boolean isBackNavEnabled() {
        // Back navigation is turned off while a payment is in progress.
        return !getIntent().getBooleanExtra("in_payment_flow", false);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSearchIntent(intent);
    }

    /**
     * Also called from onCreate with the launch intent. If cards are not loaded yet, filterCards
     * returns false and the query has no effect.
     */
    public void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Capture the query, then filter the cards.
            String query = intent.getStringExtra(SearchManager.QUERY);
            filterCards(query);
        }
    }

    /**
     * With the card layout enabled, cards always come from the database. Otherwise the network
     * service is used when connected; with no connection only an error dialog is shown and the
     * current lists stay as they are.
     */
    public void fetchStoredCards(){
        if(PaymentUtils.isCardLayoutEnabled(this))
            loadCardsFromDatabase();
        else if (PaymentUtils.isNetworkConnected(this)) {
            ServiceExecutor.execute(this, new ServiceCallback<FetchStoredCardsResponse>() {
                @Override
                public FetchStoredCardsResponse executeService() throws IOException {
                    FetchStoredCardsRequest request = new FetchStoredCardsRequest();
                    request.setSessionGuid(PaymentUtils.getSessionToken());
                    return MerchantRestClient.getInstance().fetchStoredCards(request);
                }

                @Override
                public void onSuccess(FetchStoredCardsResponse response) {
                    // A result code of 0 means success. Any other code empties every list and
                    // adapter before showing the error. An exception instead leaves the previously
                    // shown cards in place.
                    if (response.getResultCode() == 0) {
                        // An empty array reaches showCards, which reports that no cards are
                        // available.
                        showCardArray(response.getStoredCards());
                    } else {
                        allCards = null;
                        visibleCards = null;
                        cardAdapter.setCards(null);
                        cardListAdapter.setCards(null);
                        PaymentUtils.showErrorDialogResource(StoredActivity.this, getSupportFragmentManager(), R.string.stored_failed_retrieve_cards);
                    }
                }

                @Override
                public void handleException(Exception exception) {
                    PaymentUtils.showErrorDialogResource(StoredActivity.this, getSupportFragmentManager(), R.string.dialog_webservice_error);
                }
            });
        } else {
            PaymentUtils.showErrorDialogResource(this, getSupportFragmentManager(), R.string.dialog_no_connection);
        }
    }

    @Override
    public void onItemClick2(int position) {
        if(!PaymentUtils.isCardLayoutEnabled(this)) {
            openCard((StoredCardData) visibleCards.get(position));
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selection event is tracked even when the card layout setting blocks opening the
        // card.
        Receipt2 receipt = new Receipt2("StoredCreditCards", "StoredCreditCards", "StoredCardSelected");
        TSYSApplication.getInstance().trackEvent(receipt);
        if(!PaymentUtils.isCardLayoutEnabled(this)) {
            openCard((StoredCardData) ((TransactionItemView)view).getData());
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Receipt2 receipt = new Receipt2("StoredCreditCards", "StoredCreditCards", "StoredCardSearched");
        TSYSApplication.getInstance().trackEvent(receipt);
        return false;
    }

    /**
     * Filter the cards for holder names that match
     *
     * @param query The search query
     * @return true if the cards were filtered
     */
    public boolean filterCards(String query) {
        if ((visibleCards == null) || (allCards == null)) {
            return false;
        }

        // Keep the cards whose holder name contains the query
        query = query.toLowerCase(Locale.US);
        visibleCards.clear();
        for (BaseCreditCard card : allCards) {
            String cardHolderName = card.getCardHolderName().toLowerCase(Locale.US);
            if (cardHolderName.contains(query)) {
                visibleCards.add(card);
            }
        }

        // Only the RecyclerView adapter is updated; the hidden ListView adapter is left as it was.
        cardListAdapter.setCards(visibleCards);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Stored before filtering so that showCards can apply the same query after a reload.
        searchQuery = newText;
        return filterCards(newText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        inflateContent(R.layout.activity_stored);
        TSYSApplication.getInstance().trackScreen("StoredCreditCards");
        Button cancelButton = (Button)findViewById(R.id.button_exit);

        // Show the cancel button when the flow was started from a URL scheme
        if(getIntent().getBooleanExtra("url_scheme_flow", false)) {
            cancelButton.setVisibility(View.VISIBLE);
        }
        setTitleText(getString(R.string.title_activity_stored_list));
        // Same confirmation as StartTransactionActivity: Yes sends the task to the background
        // without finishing this activity.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(StoredActivity.this);
                builder.setTitle(R.string.dialog_cancel_transaction_message_text);
                builder.setNegativeButton(R.string.dialog_no, null);
                builder.setPositiveButton(R.string.dialog_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), StoredActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        moveTaskToBack(true);
                    }
                });
                builder.show(StoredActivity.this.getSupportFragmentManager());
            }
        });

        // The ListView is fully wired, but it is hidden a few lines below and the RecyclerView is
        // shown instead.
        ListView cardList = (ListView)findViewById(R.id.stored_card_list);
        cardList.setAdapter(cardAdapter = new CardAdapter(this));
        cardList.setOnItemClickListener(this);

        final RecyclerView recyclerView = (RecyclerView)findViewById(R.id.stored_card_rv);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Calls hideKeyboard whenever a scroll leaves the idle state.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                if(newState != RecyclerView.SCROLL_STATE_IDLE) {
                    hideKeyboard(recyclerView, StoredActivity.this);
                }
            }
        });

        cardList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if(i != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    hideKeyboard(recyclerView, StoredActivity.this);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });
        boolean isCardLayoutEnabled = PaymentUtils.isCardLayoutEnabled(this);
        recyclerView.setVisibility( View.VISIBLE );
        cardList.setVisibility( View.GONE );
        // Both branches build a TransactionAdapter, so the setting does not change the adapter
        // type.
        recyclerView.setAdapter(cardListAdapter = (!isCardLayoutEnabled ? new TransactionAdapter(this) : new TransactionAdapter(this)));
        // Starts empty until fetchStoredCards delivers cards.
        cardListAdapter.setCards(null);
        cardListAdapter.setItemClickListener(this);

        SearchView searchView = (SearchView)findViewById(R.id.search_view);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Connects the SearchView to this activity's searchable configuration, so submitted
        // queries return as ACTION_SEARCH intents.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(this);
        final TextView searchText = (TextView)findViewById(R.id.search_src_text);
        final View closeButton = findViewById(R.id.search_close_btn);
        // Clearing the text makes SearchView report an empty query to onQueryTextChange, which
        // shows all cards again. The view stays expanded, the keyboard is hidden, and false lets
        // the touch continue to the button's normal handling.
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                searchText.setText("");
                searchView.setIconifiedByDefault(false);
                closeButton.performClick();
                // Close the keyboard
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                return false;
            }
        });
        // Expands the search field, then drops its focus, so it is shown on entry without raising
        // the keyboard.
        searchView.onActionViewExpanded();
        searchView.clearFocus();
        handleSearchIntent(getIntent());
    }

    @Override public void onResume() {
        super.onResume();
        // Fetches again on every resume, including a return from StoredDetailsActivity, so the
        // list reflects current data.
        fetchStoredCards();
    }

    /**
     * Null or empty input clears all state and adapters and shows a dialog. Otherwise the cards
     * replace allCards, and a saved searchQuery is applied again. Example: with searchQuery "ann"
     * and three loaded cards, only holders containing "ann" appear.
     */
    private void showCards(List<BaseCreditCard> cards){
        if (cards == null || cards.size() == 0) {
            PaymentUtils.showErrorDialogResource(this, getSupportFragmentManager(), R.string.stored_no_cards_available);
            allCards = null;
            visibleCards = null;
            cardAdapter.setCards(null);
            cardListAdapter.setCards(null);
        } else {

            allCards = cards;
            visibleCards = new ArrayList<>(allCards);
            if(TextUtils.isEmpty(searchQuery)) {
                cardListAdapter.setCards(visibleCards);
            } else {
                filterCards(searchQuery);
            }
        }
    }
    /**
     * Copies the array into a new ArrayList before passing it to showCards.
     */
    private void showCardArray(BaseCreditCard[] cards) {
        showCards(new ArrayList<BaseCreditCard>(Arrays.asList(cards)));
    }

    /**
     * Loads cards only after expired stored payment methods have been purged. The purge error,
     * load error and single-result callbacks do nothing, so a failure leaves the screen as it was.
     */
    private void loadCardsFromDatabase() {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        dbManager.purgeExpiredStoredPaymentMethods(new DatabaseManager.DatabaseOperationListener() {
            @Override
            public void onComplete(Long... keys) {
            }

            @Override
            public void onComplete() {
                dbManager.loadSalesRepCards(new DatabaseManager.DatabaseResultsListener<BaseCreditCard>() {
                    @Override
                    public void onResult(BaseCreditCard merchantCard) {

                    }

                    @Override
                    public void onResults(List<BaseCreditCard> merchantCards) {
                        showCards(merchantCards);
                    }

                    @Override
                    public void onError() {

                    }
                });
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Feeds the hidden ListView. getItem returns null and every id is 0, so rows carry their card
     * only through their views.
     */
    private static class CardAdapter extends BaseAdapter {
        private final Context context;
        private ArrayList<BaseCreditCard> cards = null;

        private CardAdapter(Context context) {
            this.context = context;
        }

        public void setCards(ArrayList<BaseCreditCard> cards) {
            this.cards = cards;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return cards != null ? cards.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getView is reached only while cards is non-null, since getCount reports 0 for a null
            // list.
            BaseCreditCard card = cards.get(position);
            // Builds a new view or reuses convertView. The view type, and the cast on reuse, both
            // follow the current card layout setting.
            if(convertView == null) {
                if(!PaymentUtils.isCardLayoutEnabled(context)) {
                    convertView = new TransactionItemView(context, card);
                } else {
                    convertView = new StoredCardView(context, (CreditCard)card);
                }
            } else {
                if(!PaymentUtils.isCardLayoutEnabled(context)) {
                    ((TransactionItemView)convertView).setData(card);
                } else {
                    ((StoredCardView)convertView).setData((CreditCard)card);
                }
            }

            return convertView;
        }
    }
}
