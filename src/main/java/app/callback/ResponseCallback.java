package app.callback;

import com.norvivan.payments.library.domain.TransactionResponse;

import java.util.List;

import app.entities.SafTransaction;
import errors.ErrorMessage;

/**
 * Results of TransactionManager's store-and-forward calls (list and forward stored payments).
 */
public interface ResponseCallback {
    void onResult(ErrorMessage error);

    void onSafTransactionsRetrieved(List<SafTransaction> safTransactions);

    void onProcessingCompleted(List<TransactionResponse> responses);
}
