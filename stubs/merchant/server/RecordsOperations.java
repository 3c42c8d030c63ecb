/*
 * Part of the merchant server stand-in (see MerchantServer): the merchant's records. Stored cards
 * are listed, edited and deleted per merchant; the recent transactions are the ledger, newest
 * first, paged by a 1-based Start and a Count; invoices sent are recorded; a transfer to the bank
 * takes the amount and the fee from the balance, a transfer to another account holder the amount,
 * and each adds a ledger record.
 */
package merchant.server;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.DeleteStoredCardRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.DeleteStoredCardResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.EditStoredCardRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.EditStoredCardResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ExternalNorsaLioToNorsaLioRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ExternalNorsaLioToNorsaLioResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.FetchStoredCardsRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.FetchStoredCardsResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetAccountDataForTransferRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetAccountDataForTransferResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetRecentTransactionsRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetRecentTransactionsResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SendInvoiceRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SendInvoiceResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.StoredCardData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransferFundsToBankRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransferFundsToBankResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class RecordsOperations {

    private RecordsOperations() {
    }

    public static void register(MerchantServer server) {
        final MerchantState state = server.getState();
        server.register("FetchStoredCards", FetchStoredCardsRequest.class, request -> {
            FetchStoredCardsResponse response = new FetchStoredCardsResponse();
            MerchantState.User user = state.sessionUser(request.getSessionGuid());
            if (user == null) {
                return expired(response);
            }
            response.setStoredCards(user.storedCards.toArray(new StoredCardData[0]));
            return MerchantServer.result(response, 0, null);
        });
        server.register("EditStoredCard", EditStoredCardRequest.class, request -> {
            EditStoredCardResponse response = new EditStoredCardResponse();
            MerchantState.User user = state.sessionUser(request.getSessionGuid());
            if (user == null) {
                return expired(response);
            }
            StoredCardData card = findCard(user, request.getPayerId(), request.getPaymentMethodId());
            if (card == null) {
                return MerchantServer.result(response, 1, "No such stored card.");
            }
            String expiry = request.getExpirationDate();
            if (expiry == null || !expiry.matches("(0[1-9]|1[0-2])[0-9]{2}")) {
                return MerchantServer.result(response, 1, "The expiration date is not valid.");
            }
            card.setCardHolderName(request.getName());
            card.setExpirationDate(expiry);
            card.setPostalCode(request.getPostalCode());
            card.setEmail(request.getEmail());
            return MerchantServer.result(response, 0, null);
        });
        server.register("DeleteStoredCard", DeleteStoredCardRequest.class, request -> {
            DeleteStoredCardResponse response = new DeleteStoredCardResponse();
            MerchantState.User user = state.sessionUser(request.getSessionGuid());
            if (user == null) {
                return expired(response);
            }
            StoredCardData card = findCard(user, request.getPayerId(), request.getPaymentMethodId());
            if (card == null) {
                return MerchantServer.result(response, 1, "No such stored card.");
            }
            user.storedCards.remove(card);
            return MerchantServer.result(response, 0, null);
        });
        server.register("GetRecentTransactions", GetRecentTransactionsRequest.class, request -> {
            GetRecentTransactionsResponse response = new GetRecentTransactionsResponse();
            MerchantState.User user = state.sessionUser(request.getSessionGuid());
            if (user == null) {
                return expired(response);
            }
            List<TransactionData> newestFirst = new ArrayList<>(user.ledger);
            newestFirst.sort((a, b) -> b.getDate().compareTo(a.getDate()));
            int from = Math.min(Math.max(request.getStart(), 1) - 1, newestFirst.size());
            int to = Math.min(from + Math.max(request.getCount(), 0), newestFirst.size());
            response.setTransactions(newestFirst.subList(from, to).toArray(new TransactionData[0]));
            response.setContainsLastTransaction(to == newestFirst.size());
            return MerchantServer.result(response, 0, null);
        });
        server.register("SendInvoice", SendInvoiceRequest.class, request -> {
            SendInvoiceResponse response = new SendInvoiceResponse();
            MerchantState.User user = state.sessionUser(request.getSessionGuid());
            if (user == null) {
                return expired(response);
            }
            if (request.getAmount() <= 0 || isBlank(request.getCustomerContactDetails())
                    || isBlank(request.getCustomerFirstName()) || isBlank(request.getCustomerLastName())) {
                return MerchantServer.result(response, 2, "The invoice needs an amount, a name and a contact.");
            }
            user.invoices.add(request);
            return MerchantServer.result(response, 0, null);
        });
        server.register("GetAccountDataForTransfer", GetAccountDataForTransferRequest.class, request -> {
            GetAccountDataForTransferResponse response = new GetAccountDataForTransferResponse();
            MerchantState.User user = state.sessionUser(request.getSessionGuid());
            if (user == null) {
                return expired(response);
            }
            response.setCurrentAccountBalance((int) user.balance);
            response.setTransferFee((int) user.transferFee);
            response.setAvailableToTransfer((int) (user.balance - user.transferFee));
            response.setMinimumTransferAmount((int) user.minimumTransfer);
            response.setAccountNumber(user.bankAccountNumber);
            return MerchantServer.result(response, 0, null);
        });
        server.register("TransferFundsToBank", TransferFundsToBankRequest.class, request -> {
            TransferFundsToBankResponse response = new TransferFundsToBankResponse();
            MerchantState.User user = state.sessionUser(request.getSessionGuid());
            if (user == null) {
                return expired(response);
            }
            if (request.getAmount() < user.minimumTransfer || request.getAmount() + user.transferFee > user.balance) {
                return MerchantServer.result(response, 1, "The amount can't be transferred.");
            }
            user.balance -= request.getAmount() + user.transferFee;
            TransactionData row = record(state, user, "-CK Pending", request.getAmount(), TransactionStatus.NORSALIO_STATUS_PENDING);
            row.setFee(user.transferFee);
            row.setAccountNumber(user.bankAccountNumber);
            return MerchantServer.result(response, 0, null);
        });
        server.register("NorsalioToNorsalioTransfer", ExternalNorsaLioToNorsaLioRequest.class, request -> {
            ExternalNorsaLioToNorsaLioResponse response = new ExternalNorsaLioToNorsaLioResponse();
            MerchantState.User user = state.sessionUser(request.getSessionGuid());
            if (user == null) {
                return expired(response);
            }
            String email = request.getNorsalioToNorsalioBillingData() == null ? null : request.getNorsalioToNorsalioBillingData().getEmail();
            if (isBlank(email)) {
                return MerchantServer.result(response, 1, "The recipient's e-mail address is missing.");
            }
            if (request.getAmount() <= 0 || request.getAmount() > user.balance) {
                return MerchantServer.result(response, 1, "The amount is more than the balance.");
            }
            user.balance -= request.getAmount();
            TransactionData row = record(state, user, "-PP", request.getAmount(), TransactionStatus.NORSALIO_STATUS_COMPLETED);
            row.setEmail(email);
            row.setName(request.getNorsalioToNorsalioBillingData().getFirstName());
            row.setInvoiceNumber(request.getInvoiceNumber());
            return MerchantServer.result(response, 0, null);
        });
    }

    private static <R extends BaseResponse> R expired(R response) {
        return MerchantServer.result(response, 331, "The session has expired.");
    }

    private static StoredCardData findCard(MerchantState.User user, long payerId, String paymentMethodId) {
        for (StoredCardData card : user.storedCards) {
            if (card.getPayerId() == payerId && card.getPaymentMethodId().equals(paymentMethodId)) {
                return card;
            }
        }
        return null;
    }

    private static TransactionData record(MerchantState state, MerchantState.User user, String type, long amount,
                                          TransactionStatus status) {
        TransactionData row = new TransactionData();
        row.setNumber(state.nextNumber());
        row.setDate(new Date(state.now()));
        row.setType(type);
        row.setStatus(status);
        row.setNetAmount(amount);
        user.ledger.add(row);
        return row;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
