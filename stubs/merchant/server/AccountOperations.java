/*
 * Part of the merchant server stand-in (see MerchantServer): the account summary of the signed-in
 * merchant. Amounts are kept in cents and answered in dollars: the balance, the card sales still
 * pending, the sales counted against the limit (pending and completed) and what is left of it.
 */
package merchant.server;

import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetAccountSummaryRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetAccountSummaryResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;

import java.math.BigDecimal;

public final class AccountOperations {

    private AccountOperations() {
    }

    public static void register(MerchantServer server) {
        final MerchantState state = server.getState();
        server.register("GetAccountSummary", GetAccountSummaryRequest.class, request -> {
            GetAccountSummaryResponse response = new GetAccountSummaryResponse();
            MerchantState.User user = state.sessionUser(request.getSessionGuid());
            if (user == null) {
                return MerchantServer.result(response, 331, "The session has expired.");
            }
            long processed = PaymentOperations.processed(user);
            response.setAvailableBalance(dollars(user.balance));
            response.setTransactionsInProcess(dollars(pending(user)));
            response.setLimitProcessed(dollars(processed));
            response.setLimitRemaining(dollars(user.limit - processed));
            response.setAccountNumber(user.accountNumber);
            response.setAccountExpiration(user.accountExpiration);
            return MerchantServer.result(response, 0, null);
        });
    }

    /** Card sales authorized but not yet captured. */
    private static long pending(MerchantState.User user) {
        long sum = 0;
        for (TransactionData row : user.ledger) {
            if (PaymentOperations.SALE.equals(row.getType())
                    && row.getStatus() == TransactionStatus.NORSALIO_STATUS_PENDING) {
                sum += row.getNetAmount();
            }
        }
        return sum;
    }

    private static BigDecimal dollars(long cents) {
        return BigDecimal.valueOf(cents, 2);
    }
}
