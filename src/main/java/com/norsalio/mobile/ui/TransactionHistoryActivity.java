/*
 * Shows a searchable, paged list of transaction events, kept in two lists: transactions is what
 * the adapter shows, and allTransactions is the unfiltered copy that each search starts from. On
 * creation the list comes from saved state, or else from 50 cached rows, and then the next page of
 * recent transactions is requested from the merchant service. A successful page is merged into the
 * local database, the cache is re-read up to rowStart - 1 rows, and SAF transactions from the
 * transaction manager are appended before the list is redrawn. Offline, failing or error paths
 * skip ahead to the SAF step with whatever rows are already loaded. Rotation is locked while a
 * remote request runs and released on tablets when the list is redrawn, or on the exception path.
 */
package com.norsalio.mobile.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.ui.history.TransactionDetailsActivity;
import com.norsalio.sdk.domain.BaseParcelableObject;
import com.norsalio.sdk.domain.TransactionEvent;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetRecentTransactionsRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetRecentTransactionsResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;
import com.norsalio.sdk.transaction.DatabaseManager;
import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norvivan.payments.library.domain.TransactionResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.payment.util.PaymentUtils;
import app.payment.util.TransactionEventUtils;
import app.payment.util.TransactionFactory;
import app.callback.ResponseCallback;
import payment.Receipt2;
import errors.ErrorMessage;
import service.ServiceCallback;
import service.ServiceExecutor;
import app.entities.SafTransaction;
import transaction.history.TransactionHistoryAdapter;

/**
 * Its search box filters as the user types. Tapping an event opens its details, and the result
 * from that screen can patch or remove the event in place.
 */
public class TransactionHistoryActivity extends NavigationDrawerActivity implements SearchView.OnQueryTextListener {

    private static final String TAG = TransactionHistoryActivity.class.getName();

    private TransactionHistoryAdapter adapter;
    /**
     * Rows handed to the adapter, which may be filtered and are passed through
     * insertDateSeparators before display; it is also what onSaveInstanceState stores.
     */
    private ArrayList<BaseParcelableObject> transactions;
    /**
     * Unfiltered copy, rebuilt in appendTransactions and on restore; filterTransactions refills
     * transactions from it, and a canceled event is removed from both lists.
     */
    private ArrayList<BaseParcelableObject> allTransactions;

    /**
     * 1-based start row of the next remote page. Each successful page adds 50, so after the first
     * page it is 51 and later cache reads cover rowStart - 1 = 50 rows.
     */
    private int rowStart = 1;
    /**
     * Event opened in the details screen, kept so onActivityResult can patch or remove that same
     * object; it is reset to null once a result is handled.
     */
    private TransactionEvent selectedEvent = null;
    /**
     * Set when the details screen reports a change; the next remote request then starts at row 1
     * instead of rowStart and clears the flag.
     */
    private boolean needsRefresh;

    private TransactionHistoryAdapter.ItemClickListener itemClickListener = new TransactionHistoryAdapter.ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            Receipt2 eventBuilder = new Receipt2("TransactionHistory", "TransactionHistory", "TransactionSelected");
            TSYSApplication.getInstance().trackEvent(eventBuilder);

            // Positions index transactions, the possibly filtered list the adapter was given; rows
            // that are not TransactionEvents do nothing on tap.
            BaseParcelableObject item = transactions.get(position);
            if (item instanceof TransactionEvent) {
                Intent intent = new Intent(TransactionHistoryActivity.this, TransactionDetailsActivity.class);
                selectedEvent = (TransactionEvent) item;

                // A nonzero row id is sent alone for the details screen to load; an event with row
                // id 0 is sent whole as a parcelable.
                if (selectedEvent.getRowId() != 0) {
                    intent.putExtra("mEventID", selectedEvent.getRowId());
                } else {
                    intent.putExtra("mEvent", selectedEvent);
                }

                // Request code 1123 is the one onActivityResult checks.
                startActivityForResult(intent, 1123);
            }
        }
    };


    private TransactionHistoryAdapter.LoadMoreListener loadMoreListener = new TransactionHistoryAdapter.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            TransactionHistoryActivity.this.onLoadMore();
        }
    };

    // ----------------------------------------
    // Lifecycle Methods
    // ----------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContent(R.layout.activity_transaction_history);

        TSYSApplication.getInstance().trackScreen("TransactionHistory");

        // set up views...
        setUpViews();

        // Chooses between restoring the saved list and a fresh cache-then-remote load.
        loadTransactions(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Both keys are read back in loadTransactions, so the list survives recreation without a
        // fresh cache read.
        savedInstanceState.putInt("row_start", rowStart);
        savedInstanceState.putParcelableArrayList("history", transactions);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 3 for request 1123 with a selected event is handled, and it always
        // marks the list for a refresh from row 1.
        if (selectedEvent != null && requestCode == 1123 && resultCode == 3) {

            needsRefresh = true;
            long newAmount;

            // A nonzero returned_amount means a return, so amount, tip and tax are overwritten
            // from the extras (0 when missing). Without it, a non-canceled result only updates the
            // status, and a canceled one drops the event from both lists.
            if ((newAmount = data.getLongExtra("returned_amount", 0)) != 0) {
                selectedEvent.setReturnedAmount(newAmount);
                selectedEvent.setAmount(data.getLongExtra("newAmount", 0));
                selectedEvent.setTip(data.getLongExtra("newTip", 0));
                selectedEvent.setSalesTax(data.getLongExtra("newTax", 0));
            } else if (!data.getBooleanExtra("is_canceled", false)) {
                int newStatus = data.getIntExtra("newStatus", 0);
                selectedEvent.setStatus(newStatus);
            } else {
                transactions.remove(selectedEvent);
                allTransactions.remove(selectedEvent);
            }

            selectedEvent = null;

            // The contents changed, so separators are recomputed before the adapter gets the list.
            TransactionEventUtils.insertDateSeparators(transactions);

            adapter.setEvents(transactions);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return filterTransactions(newText);
    }

    public void onLoadMore() {
        Receipt2 eventBuilder = new Receipt2("TransactionHistory", "TransactionHistory", "LoadMoreButton");
        TSYSApplication.getInstance().trackEvent(eventBuilder);

        // Fetches the page at rowStart, or at row 1 when needsRefresh is set.
        loadRemoteTransactions();
    }

    /**
     * Returns false with no change until both lists exist. Otherwise it keeps only
     * TransactionEvents whose name contains the query, compared in lower case under Locale.US. An
     * empty query keeps every event but still drops non-event rows.
     */
    public boolean filterTransactions(final String searchQuery) {

        // If view we're filtering hasn't loaded yet, do nothing.
        if (allTransactions == null || transactions == null || isFinishing()) {
            return false;
        }

        // Reset search view to having all items
        transactions.clear();
        transactions.addAll(allTransactions);

        final String lowercaseQuery = searchQuery.toLowerCase(Locale.US);

        for (int i = 0; i < transactions.size(); i++) {
            BaseParcelableObject item = transactions.get(i);

            if (!(item instanceof TransactionEvent) ||
                    !((TransactionEvent)item).getName().toLowerCase(Locale.US).contains(lowercaseQuery)) {
                transactions.remove(i);
                // Step back so the element shifted into index i is checked on the next pass.
                i--;
            }
        }

        adapter.setEvents(transactions);

        return true;
    }

    // ----------------------------------------
    // Private Methods
    // ----------------------------------------

    private void handleMergeComplete() {

        LogHelper.write(TAG, "handleMergeComplete() called");

        // Runs after a merge, when rowStart has already been advanced. For example, after the
        // first page rowStart is 51, so 50 cached rows are read; they replace the shown list and
        // SAF rows are appended.
        loadCachedTransactions(rowStart - 1, new DatabaseManager.DatabaseResultsListener<TransactionEvent>() {
            @Override
            public void onResult(TransactionEvent event) {
            }

            @Override
            public void onResults(List<TransactionEvent> events) {
                // Only this success path dismisses the progress dialog; onError goes straight to
                // the SAF step.
                dismissProgressDialog();

                appendTransactions(events, false);

                loadFallbackTransactions();
            }

            @Override
            public void onError() {
                loadFallbackTransactions();
            }
        });
    }

    /**
     * Last display step, reached from both loadFallbackTransactions callbacks and the remote
     * exception path. Only tablets are switched back to sensor orientation here.
     */
    private void refreshListAndOrientation() {

        TransactionEventUtils.insertDateSeparators(transactions);

        adapter.setEvents(transactions);

        if (PaymentUtils.isTablet(this)) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Used when the service returns a nonzero result code. rowStart was not advanced, so it reads
     * rowStart - 1 + 50 rows, e.g. 50 on the first page, to cover the failed page from the cache.
     */
    private void handleLoadRemoteFailure() {

        LogHelper.write(TAG, "handleLoadRemoteTransactionsFailure() called");

        loadCachedTransactions(rowStart - 1 + 50, new DatabaseManager.DatabaseResultsListener<TransactionEvent>() {

            @Override
            public void onResult(TransactionEvent event) {
            }

            @Override
            public void onResults(List<TransactionEvent> events) {

                appendTransactions(events, false);

                loadFallbackTransactions();
            }

            @Override
            public void onError() {

                loadFallbackTransactions();
            }

        });
    }

    /**
     * Appends SAF transactions after the cached ones. If onResult is called instead, the
     * list is refreshed with nothing added.
     */
    private void loadFallbackTransactions() {

        // A transaction manager is set up on each call with the factory configurations and a null
        // third argument, then asked for SAF transactions.
        TransactionFactory.initTransactionManager(
            this,
            TransactionFactory.createTransactionConfiguration(),
            null,
            TransactionFactory.createGatewayConfiguration(false),
            TransactionFactory.createGatewayOptions())

            .retrieveSafTransactions(new ResponseCallback() {
                @Override
                public void onResult(ErrorMessage processingResult) {
                    refreshListAndOrientation();
                }

                @Override
                public void onSafTransactionsRetrieved(List<SafTransaction> safTransactions) {
                    // Each SAF record is converted to a TransactionEvent and appended with true,
                    // so the cached rows already listed are kept.
                    final List<TransactionEvent> transactionEvents = new ArrayList<>();
                    for (SafTransaction saf : safTransactions) {
                        final TransactionEvent transactionEvent = TransactionEventUtils.toTransactionEvent(saf);
                        transactionEvents.add(transactionEvent);
                    }

                    appendTransactions(transactionEvents, true);

                    refreshListAndOrientation();
                }

                @Override
                public void onProcessingCompleted(List<TransactionResponse> transactionResponses) {

                }
            });
    }

    private void loadTransactions(Bundle savedInstanceState) {

        LogHelper.write(TAG, "loadTransactions() called");

        // If we have saved instance state, load the existing list
        // Else, initiate load from db/remote ws
        if (savedInstanceState != null && savedInstanceState.getParcelableArrayList("history") != null) {

            // Restored state skips the cache read. allTransactions is rebuilt from the saved,
            // possibly filtered, list before the next remote page is fetched from the saved
            // rowStart.
            rowStart = savedInstanceState.getInt("row_start");
            transactions = savedInstanceState.getParcelableArrayList("history");
            allTransactions = new ArrayList<>(transactions);

            loadRemoteTransactions();
        } else {

            // First launch: 50 cached rows become the base list, then the first remote page is
            // requested. A cache error only shows a message, and loading stops there.
            loadCachedTransactions(50, new DatabaseManager.DatabaseResultsListener<TransactionEvent>() {

                @Override
                public void onResult(TransactionEvent event) {
                }

                @Override
                public void onResults(List<TransactionEvent> events) {

                    appendTransactions(events, false);

                    loadRemoteTransactions();
                }

                @Override
                public void onError() {

                    showErrorMessage("An error occurred. Transactions failed to load.");
                }

            });
        }
    }

    /**
     * Called with a total row count (50, rowStart - 1 or rowStart - 1 + 50); results come back
     * through the listener.
     */
    private void loadCachedTransactions(int totalRowsRequired, final DatabaseManager.DatabaseResultsListener<TransactionEvent> callback) {
        DatabaseManager.getInstance().loadTransactionHistoryFromCache(totalRowsRequired, callback);
    }

    private void loadRemoteTransactions() {

        // Offline or finishing: the service is skipped, and the rows already held plus SAF rows
        // are shown.
        if (PaymentUtils.isNetworkConnected(TransactionHistoryActivity.this) && !isFinishing()) {

            // Rotation stays locked while the request runs. It is released in
            // refreshListAndOrientation (tablets only) or in handleException.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            ServiceExecutor.execute(TransactionHistoryActivity.this, new ServiceCallback<GetRecentTransactionsResponse>() {

                @Override
                public GetRecentTransactionsResponse executeService() throws IOException {

                    GetRecentTransactionsRequest getRecentTransactionsRequest = new GetRecentTransactionsRequest();

                    // A refresh asks for row 1 once and clears the flag, but a successful response
                    // still adds 50 to rowStart.
                    if (needsRefresh) {
                        getRecentTransactionsRequest.setStart(1);
                        needsRefresh = false;
                    } else {
                        getRecentTransactionsRequest.setStart(rowStart);
                    }

                    getRecentTransactionsRequest.setCount(50);
                    getRecentTransactionsRequest.setSessionGuid(PaymentUtils.getSessionToken());

                    return MerchantRestClient.getInstance().getRecentTransactions(getRecentTransactionsRequest);
                }

                @Override
                public void onSuccess(GetRecentTransactionsResponse response) {

                    // Result code 0 is success; any other code falls back to the cache through
                    // handleLoadRemoteFailure.
                    if (response.getResultCode() == 0) {

                        // Advanced before the merge so that handleMergeComplete reads rowStart -
                        // 1 rows, which includes this page.
                        rowStart += 50;
                        showProgressText(null);

                        // merge remote records into cache
                        mergeRemoteIntoLocal(response.getTransactions());
                    } else {

                        handleLoadRemoteFailure();
                    }
                }

                @Override
                public void handleException(Exception ex) {
                    // The exception path unlocks rotation and shows the rows already loaded.
                    PaymentUtils.showErrorDialogResource(TransactionHistoryActivity.this, getSupportFragmentManager(), R.string.dialog_webservice_error);
                    refreshListAndOrientation();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }

            });
        } else {
            loadFallbackTransactions();
        }
    }

    /**
     * Writes the fetched records into the local database. Only the no-argument onComplete goes on
     * to re-read the cache, while an error skips straight to the SAF rows.
     */
    private void mergeRemoteIntoLocal(TransactionData[] remoteRecords) {

        LogHelper.write(TAG, "mergeRemoteRecordsIntoLocal() called");

        DatabaseManager.getInstance().mergeRemoteTransactionsIntoLocal(remoteRecords, new DatabaseManager.DatabaseOperationListener() {

            @Override
            public void onComplete(Long... primaryKeys) {
            }

            @Override
            public void onComplete() {

                handleMergeComplete();
            }

            @Override
            public void onError() {

                loadFallbackTransactions();
            }

        });
    }

    /**
     * With clearExisting false the shown list is emptied first, so cache reads replace it; with
     * true, as for SAF rows, existing rows stay. allTransactions is then reset to a copy of the
     * result.
     */
    private void appendTransactions(List<TransactionEvent> events, boolean clearExisting) {

        if (transactions == null) {
            // Created on the first load, sized for the incoming events.
            transactions = new ArrayList<>(events == null ? 0 : events.size());
        }

        if (!clearExisting) {
            transactions.clear();
        }

        transactions.addAll(events);
        allTransactions = new ArrayList<>(transactions);
    }

    private void setUpViews() {

        // Mode 3 is passed to the adapter as is; the two listeners handle taps and load-more
        // requests.
        adapter = new TransactionHistoryAdapter(this, itemClickListener, loadMoreListener);
        adapter.setMode(3);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView2, int newState) {
                super.onScrollStateChanged(recyclerView2, newState);
                // Any drag or settling scroll hides the keyboard.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    hideKeyboard(recyclerView, TransactionHistoryActivity.this);
                }
            }
        });

        final SearchView searchView = (SearchView) findViewById(R.id.search_view);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        // The search field is expanded permanently but loses focus, so the keyboard does not open
        // when the screen appears.
        searchView.onActionViewExpanded();
        searchView.clearFocus();
    }
}
