package saf;

import java.util.List;

import app.entities.SafTransaction;
import gatewaytypes.GatewayAction;
import tsys.transaction.TransactionRequest2;

/**
 * Local store of payments taken while the network was down, until they are forwarded.
 */
public interface SafManager {
    long store(SafTransaction transaction);

    SafTransaction createSafTransaction(TransactionRequest2 request);

    TransactionRequest2 toGatewayRequest(SafTransaction transaction);

    List<SafTransaction> getAllValidTransactions();

    List<SafTransaction> getTransactionsByIds(List<Long> ids);

    GatewayAction[] getSupportedActions();

    void delete(long id);
}
