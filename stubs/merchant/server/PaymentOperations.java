/*
 * Part of the merchant server stand-in (see MerchantServer): card payments taken through the
 * NORSALIO gateway. The card number must pass the Luhn check and its expiry (MMYY) must not have
 * passed; an amount above the merchant's remaining limit is declined. An approval gets a new
 * numeric transaction id (AttemptNumber = ledger Number) and an auth code and stays in the ledger
 * as a pending "+CC Sale" until it is captured; a capture completes it and credits the balance.
 * Cards are stored with a numeric payer id and a payment method id (the token). A void of an
 * authorization cancels it; a refund of a captured sale takes back up to what is left of it.
 */
package merchant.server;

import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthorizeCardSwipeRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthorizeCardSwipeResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthorizeManualEntryRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthorizeManualEntryResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.BaseTransactionResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.CaptureAuthorizedTransactionRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.CaptureAuthorizedTransactionResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ProcessAndStoreCardSwipeRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ProcessAndStoreCardSwipeResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.StoredCardData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SwipeCardData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.VoidOrRefundRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.VoidOrRefundResponse;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public final class PaymentOperations {
    static final String SALE = "+CC Sale";

    private static final Random RANDOM = new Random();

    private PaymentOperations() {
    }

    public static void register(MerchantServer server) {
        final MerchantState state = server.getState();
        server.register("AuthorizeManualEntry", AuthorizeManualEntryRequest.class, request -> {
            AuthorizeManualEntryResponse response = new AuthorizeManualEntryResponse();
            String number = request.getManualCardData() == null ? null : request.getManualCardData().getCardNumber();
            String expiry = request.getManualCardData() == null ? null : request.getManualCardData().getExpirationDate();
            String name = request.getManualCardData() == null ? null : request.getManualCardData().getName();
            return authorize(state, request, response, number, expiry, name);
        });
        server.register("AuthorizeCardSwipe", AuthorizeCardSwipeRequest.class, request -> {
            SwipeCardData swipe = request.getSwipeCardData() == null ? new SwipeCardData() : request.getSwipeCardData();
            return authorize(state, request, new AuthorizeCardSwipeResponse(), cardNumber(swipe), expiry(swipe), swipe.getName());
        });
        server.register("CaptureAuthorizedTransaction", CaptureAuthorizedTransactionRequest.class, request -> {
            CaptureAuthorizedTransactionResponse response = new CaptureAuthorizedTransactionResponse();
            MerchantState.User user = state.sessionUser(request.getSessionGuid());
            if (user == null) {
                return MerchantServer.result(response, 331, "The session has expired.");
            }
            return request.getPaymentMethodId() != null ? chargeStoredCard(state, user, request, response) : capture(user, request, response);
        });
        server.register("ProcessAndStoreCardSwipe", ProcessAndStoreCardSwipeRequest.class, request -> {
            ProcessAndStoreCardSwipeResponse response = new ProcessAndStoreCardSwipeResponse();
            MerchantState.User user = state.sessionUser(request.getSessionGuid());
            if (user == null) {
                return MerchantServer.result(response, 331, "The session has expired.");
            }
            SwipeCardData swipe = request.getSwipeCardData() == null ? new SwipeCardData() : request.getSwipeCardData();
            String error = checkCard(state, cardNumber(swipe), expiry(swipe));
            if (error != null) {
                return MerchantServer.result(response, 1, error);
            }
            StoredCardData card = storeCard(state, user, cardNumber(swipe), expiry(swipe), swipe.getName(),
                    request.getBillingData() == null ? null : request.getBillingData().getPostalCode(),
                    request.getBillingData() == null ? null : request.getBillingData().getEmail());
            response.setPayerId(String.valueOf(card.getPayerId()));
            response.setPaymentMethodId(card.getPaymentMethodId());
            response.setAuthorizationCode(authCode());
            return MerchantServer.result(response, 0, "Card stored.");
        });
        server.register("VoidOrRefund", VoidOrRefundRequest.class, request -> {
            VoidOrRefundResponse response = new VoidOrRefundResponse();
            MerchantState.User user = state.sessionUser(request.getSessionGuid());
            if (user == null) {
                return MerchantServer.result(response, 331, "The session has expired.");
            }
            TransactionData row = null;
            for (TransactionData candidate : user.ledger) {
                if (candidate.getNumber() == request.getAttemptNumber() && SALE.equals(candidate.getType())) {
                    row = candidate;
                }
            }
            if (row == null || row.getStatus() == TransactionStatus.NORSALIO_STATUS_VOID_REFUND) {
                return MerchantServer.result(response, 1, "No transaction " + request.getAttemptNumber() + " to void or refund.");
            }
            if (row.getStatus() == TransactionStatus.NORSALIO_STATUS_PENDING) {
                row.setStatus(TransactionStatus.NORSALIO_STATUS_VOID_REFUND);
                return MerchantServer.result(response, 0, "Voided");
            }
            if (request.getAmount() <= 0 || request.getAmount() > row.getNetAmount()) {
                return MerchantServer.result(response, 1, "The amount exceeds what is left to refund.");
            }
            row.setNetAmount(row.getNetAmount() - request.getAmount());
            if (row.getNetAmount() == 0) {
                row.setStatus(TransactionStatus.NORSALIO_STATUS_VOID_REFUND);
            }
            user.balance -= request.getAmount();
            TransactionData refund = sale(state, user, -request.getAmount(), null, row.getName(), TransactionStatus.NORSALIO_STATUS_VOID_REFUND);
            refund.setType("-CC Refund");
            refund.setAccountNumber(row.getAccountNumber());
            refund.setInvoiceNumber(request.getInvoiceNumber());
            return MerchantServer.result(response, 0, "Refunded");
        });
    }

    /**
     * Sum of the card sales that count against the limit (pending and completed).
     */
    public static long processed(MerchantState.User user) {
        long sum = 0;
        for (TransactionData row : user.ledger) {
            if (SALE.equals(row.getType()) && (row.getStatus() == TransactionStatus.NORSALIO_STATUS_PENDING
                    || row.getStatus() == TransactionStatus.NORSALIO_STATUS_COMPLETED)) {
                sum += row.getNetAmount();
            }
        }
        return sum;
    }

    private static <R extends BaseTransactionResponse> R authorize(MerchantState state, AuthorizeCardSwipeRequest request, R response,
                                                                  String number, String expiry, String name) {
        MerchantState.User user = state.sessionUser(request.getSessionGuid());
        if (user == null) {
            return MerchantServer.result(response, 331, "The session has expired.");
        }
        long amount = request.getCardData() == null ? 0 : request.getCardData().getAmount();
        String error = checkCard(state, number, expiry);
        if (error == null) {
            error = checkAmount(user, amount);
        }
        if (error != null) {
            return MerchantServer.result(response, 1, error);
        }
        TransactionData row = sale(state, user, amount, number, name, TransactionStatus.NORSALIO_STATUS_PENDING);
        row.setInvoiceNumber(request.getCardData().getInvoiceNumber());
        if (request.getBillingData() != null) {
            row.setEmail(request.getBillingData().getEmail());
        }
        if (request.getShouldStore() && response instanceof AuthorizeCardSwipeResponse) {
            StoredCardData card = storeCard(state, user, number, expiry, name,
                    request.getBillingData() == null ? null : request.getBillingData().getPostalCode(), row.getEmail());
            ((AuthorizeCardSwipeResponse) response).setPayerId(String.valueOf(card.getPayerId()));
            ((AuthorizeCardSwipeResponse) response).setPaymentMethodId(card.getPaymentMethodId());
        }
        response.setAttemptNumber((int) row.getNumber());
        response.setAuthorizationCode(row.getAuthorizationCode());
        return MerchantServer.result(response, 0, "Approved");
    }

    private static CaptureAuthorizedTransactionResponse capture(MerchantState.User user, CaptureAuthorizedTransactionRequest request,
                                                                CaptureAuthorizedTransactionResponse response) {
        TransactionData row = null;
        for (TransactionData candidate : user.ledger) {
            if (candidate.getNumber() == request.getAttemptNumber() && SALE.equals(candidate.getType())) {
                row = candidate;
            }
        }
        if (row == null || row.getStatus() != TransactionStatus.NORSALIO_STATUS_PENDING) {
            return MerchantServer.result(response, 1, "No open authorization " + request.getAttemptNumber() + " to capture.");
        }
        String error = checkAmount(user, request.getAmount() - row.getNetAmount());
        if (error != null) {
            return MerchantServer.result(response, 1, error);
        }
        row.setNetAmount(request.getAmount());
        row.setTipAmount(request.getTipAmount());
        row.setStatus(TransactionStatus.NORSALIO_STATUS_COMPLETED);
        user.balance += request.getAmount();
        response.setAttemptNumber((int) row.getNumber());
        response.setAuthorizationCode(row.getAuthorizationCode());
        return MerchantServer.result(response, 0, "Captured");
    }

    private static CaptureAuthorizedTransactionResponse chargeStoredCard(MerchantState state, MerchantState.User user,
                                                                         CaptureAuthorizedTransactionRequest request,
                                                                         CaptureAuthorizedTransactionResponse response) {
        StoredCardData card = null;
        for (StoredCardData candidate : user.storedCards) {
            if (candidate.getPaymentMethodId().equals(request.getPaymentMethodId())
                    && String.valueOf(candidate.getPayerId()).equals(request.getPayerId())) {
                card = candidate;
            }
        }
        if (card == null) {
            return MerchantServer.result(response, 1, "Unknown stored card.");
        }
        String error = isExpired(state, card.getExpirationDate()) ? "The card has expired." : checkAmount(user, request.getAmount());
        if (error != null) {
            return MerchantServer.result(response, 1, error);
        }
        TransactionData row = sale(state, user, request.getAmount(), card.getCardNumber(), card.getCardHolderName(),
                TransactionStatus.NORSALIO_STATUS_COMPLETED);
        row.setTipAmount(request.getTipAmount());
        row.setEmail(card.getEmail());
        user.balance += request.getAmount();
        response.setAttemptNumber((int) row.getNumber());
        response.setAuthorizationCode(row.getAuthorizationCode());
        return MerchantServer.result(response, 0, "Approved");
    }

    private static TransactionData sale(MerchantState state, MerchantState.User user, long amount, String number, String name,
                                        TransactionStatus status) {
        TransactionData row = new TransactionData();
        row.setNumber(state.nextNumber());
        row.setDate(new Date(state.now()));
        row.setType(SALE);
        row.setStatus(status);
        row.setNetAmount(amount);
        row.setAuthorizationCode(authCode());
        row.setAccountNumber(mask(number));
        row.setName(name);
        user.ledger.add(row);
        return row;
    }

    private static StoredCardData storeCard(MerchantState state, MerchantState.User user, String number, String expiry, String name,
                                            String postalCode, String email) {
        StoredCardData card = new StoredCardData();
        card.setCardNumber(mask(number));
        card.setExpirationDate(expiry);
        card.setCardHolderName(name);
        card.setPostalCode(postalCode);
        card.setEmail(email);
        card.setPayerId(state.nextNumber());
        card.setPaymentMethodId(String.valueOf(state.nextNumber()));
        user.storedCards.add(card);
        return card;
    }

    /** The card's failure message, or null when the number and expiry are good. */
    private static String checkCard(MerchantState state, String number, String expiry) {
        if (!luhn(number)) {
            return "Invalid card number.";
        }
        if (isExpired(state, expiry)) {
            return "The card has expired.";
        }
        return null;
    }

    private static String checkAmount(MerchantState.User user, long amount) {
        return amount > user.limit - processed(user) ? "The amount exceeds the remaining limit." : null;
    }

    static boolean luhn(String number) {
        if (number == null || !number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** MMYY: valid through the last day of that month. A missing or malformed expiry counts as expired. */
    private static boolean isExpired(MerchantState state, String expiry) {
        String digits = expiry == null ? "" : expiry.replaceAll("\\D", "");
        if (digits.length() != 4) {
            return true;
        }
        int month = Integer.parseInt(digits.substring(0, 2));
        if (month < 1 || month > 12) {
            return true;
        }
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(2000 + Integer.parseInt(digits.substring(2)), month, 1);
        return state.now() >= end.getTimeInMillis();
    }

    /** The card number from the swipe, or from track 2 (";PAN=YYMM..."). */
    private static String cardNumber(SwipeCardData swipe) {
        String track2 = track2(swipe);
        if (isClear(swipe.getCardNumber()) || track2 == null || !track2.contains("=")) {
            return swipe.getCardNumber();
        }
        return track2.substring(0, track2.indexOf('=')).replaceAll("\\D", "");
    }

    /** The expiry as MMYY, from the swipe or from track 2 (which holds YYMM). */
    private static String expiry(SwipeCardData swipe) {
        String track2 = track2(swipe);
        if (swipe.getExpirationDate() != null || track2 == null || !track2.contains("=")) {
            return swipe.getExpirationDate();
        }
        String after = track2.substring(track2.indexOf('=') + 1);
        return after.length() < 4 ? null : after.substring(2, 4) + after.substring(0, 2);
    }

    /** A reader that encrypts sends a masked number with the track encrypted under its key serial number. */
    private static String track2(SwipeCardData swipe) {
        if (isClear(swipe.getCardNumber()) || swipe.getKsn() == null || swipe.getTrack2() == null) {
            return swipe.getTrack2();
        }
        return simulator.SimulatedReader.decryptTrack(swipe.getTrack2(), swipe.getKsn());
    }

    private static boolean isClear(String number) {
        return number != null && number.matches("\\d+");
    }

    private static String mask(String number) {
        if (number == null || number.length() < 4) {
            return number;
        }
        return number.substring(0, number.length() - 4).replaceAll(".", "*") + number.substring(number.length() - 4);
    }

    private static String authCode() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }
}
