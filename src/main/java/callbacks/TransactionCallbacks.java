package callbacks;

import com.norvivan.payments.library.domain.CardholderInteractionRequest;
import com.norvivan.payments.library.domain.TransactionResponse;

import errors.ErrorMessage;
import types.TransactionStatus2;

/**
 * The app's side of TransactionManager.startTransaction. Calls arrive on the callback executor.
 */
public interface TransactionCallbacks {
    void onError(ErrorMessage error);

    void onCardholderInteractionRequested(CardholderInteractionRequest request);

    void onTransactionComplete(TransactionResponse response);

    void onStatusUpdate(TransactionStatus2 status);
}
