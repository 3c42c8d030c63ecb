/*
 * Turns each TransactionRequest2 into calls on the merchant REST client and delivers one
 * GatewayResponse through the callback. sendRequest first makes sure a session token is held,
 * taken from the configuration's credentials or obtained by signIn. send then picks the server
 * call by the request's action, with authorize and capture building the request bodies and session
 * stamping each with the token. fill maps the answer's result code, message, card details and
 * attempt number onto the response. The session token is the only state kept between calls: once
 * held, every later request on this controller reuses it.
 */
package gateway;

import com.norsalio.sdk.mobile.service.commons.client.contracts.SessionValidationRequest;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthenticateTokenPinRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthenticateTokenPinResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthorizationCardData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthorizeCardSwipeRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthorizeManualEntryRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.BaseTransactionResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.BillingData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.CaptureAuthorizedTransactionRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.FullTransactionData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ManualCardData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ProcessAndStoreCardSwipeRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ProcessAndStoreCardSwipeResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ProcessCardData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SwipeCardData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.VoidOrRefundRequest;
import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;
import com.norsalio.sdk.transaction.enums.CardDataSource;
import com.norsalio.sdk.transaction.models.PaymentGatewayConfiguration;
import com.norvivan.payments.library.domain.CardData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import gatewaymessages.GatewayResponse;
import gatewaytypes.GatewayAction;
import receipts.CardDataUtils;
import tsys.transaction.TransactionRequest2;

/**
 * The NORSALIO gateway: each gateway request becomes one merchant-server call made with the
 * signed-in session (credential "session_token"), and its answer becomes the GatewayResponse.
 * Result code 0 is an approval; any other code is a decline carrying the server's message; no
 * answer at all, or an expired session (331), is an error. The server's AttemptNumber is the host transaction id that captures,
 * voids and refunds refer to.
 */
class NorsaLioGatewayController implements GatewayController {
    /**
     * Result code that fill reports as an error rather than a decline; any other nonzero code is a
     * plain decline.
     */
    private static final int SESSION_EXPIRED = 331;

    private final GatewayCallback callback;
    /**
     * Null when the configuration has no credentials; signIn then fails without a server call, so
     * every request is answered with the sign-in error.
     */
    private final Map<String, Object> credentials;
    /**
     * Not final: starts as the configured session_token and is replaced by signIn; it stays null
     * after a failed sign-in, so the next request tries to sign in again.
     */
    private String sessionToken;

    NorsaLioGatewayController(PaymentGatewayConfiguration configuration, GatewayCallback callback) {
        this.callback = callback;
        this.credentials = configuration.getGatewayCredentials();
        this.sessionToken = credentials == null ? null : (String) credentials.get("session_token");
    }

    /**
     * Runs on TransactionManager's worker thread and answers exactly once.
     */
    @Override
    public void sendRequest(TransactionRequest2 request) {
        // The response echoes the request's action even on failure, so the receiver can always
        // tell which request it answers.
        GatewayResponse response = new GatewayResponse(request.getContext());
        try {
            // Short-circuit: signIn runs only when no token is held, so a configured or earlier
            // obtained session is not authenticated again here.
            if (sessionToken == null && !signIn()) {
                response.setError(true);
                response.setResponseMessage("The gateway could not sign in.");
                callback.onGatewayResponse(response);
                return;
            }
            // A null answer means send has no call for this action, or a void or refund arrived
            // without the original id.
            BaseTransactionResponse answer = send(request);
            if (answer == null) {
                response.setError(true);
                response.setResponseMessage("The request is not supported by the NORSALIO gateway: " + request.getContext());
            } else {
                fill(response, request, answer);
            }
        } catch (IOException | RuntimeException e) {
            response.setError(true);
            response.setResponseMessage(e.getMessage());
        }
        // Reached on every path except the sign-in failure, which reports and returns above.
        callback.onGatewayResponse(response);
    }

    /**
     * Without a session (the background forwarding of stored payments) the gateway opens one with
     * the user's PIN token and PIN.
     */
    private boolean signIn() throws IOException {
        // A missing pin_token fails without contacting the server; the PIN is sent as found, even
        // when null.
        if (credentials == null || credentials.get("pin_token") == null) {
            return false;
        }
        AuthenticateTokenPinRequest signIn = new AuthenticateTokenPinRequest();
        signIn.setPinToken((String) credentials.get("pin_token"));
        signIn.setPin((String) credentials.get("pin"));
        AuthenticateTokenPinResponse answer = MerchantRestClient.getInstance().authenticateTokenPin(signIn);
        // Only result code 0 keeps the returned token; any other code leaves it null, so sign-in
        // is tried again on the next request.
        sessionToken = answer.getResultCode() == 0 ? answer.getSessionToken() : null;
        return sessionToken != null;
    }

    private BaseTransactionResponse send(TransactionRequest2 request) throws IOException {
        MerchantRestClient client = MerchantRestClient.getInstance();
        switch (request.getContext()) {
            case AUTH:
            case FORCE_AUTH:
                return authorize(client, request);
            case SALE:
                // A sale is an authorization followed by a capture: an authorization answered with
                // code 0 and AttemptNumber 42 is captured with AttemptNumber 42, and the capture's
                // answer becomes the response. A decline, or a token payment that authorize
                // already captured, returns the authorization's answer as it is.
                BaseTransactionResponse auth = authorize(client, request);
                if (auth.getResultCode() != 0 || request.getToken() != null) {
                    return auth;
                }
                CaptureAuthorizedTransactionRequest sale = capture(request);
                sale.setAttemptNumber(auth.getAttemptNumber());
                return client.captureAuthorizedTransaction(sale);
            case CAPTURE:
                CaptureAuthorizedTransactionRequest capture = capture(request);
                // With a token the capture charges the stored card and carries no attempt number;
                // otherwise the gateway transaction id must be the decimal AttemptNumber of an
                // earlier approval.
                if (request.getToken() == null) {
                    capture.setAttemptNumber(Integer.parseInt(request.getGatewayTransactionId()));
                }
                return client.captureAuthorizedTransaction(capture);
            case TOKENIZE_CARD:
                // Tokenizing charges the amount and stores the card in one call; only this answer
                // type yields the payment method and payer that fill turns into a token.
                ProcessAndStoreCardSwipeRequest store = session(new ProcessAndStoreCardSwipeRequest());
                ProcessCardData processCardData = new ProcessCardData();
                processCardData.setAmount(request.getAmount());
                processCardData.setInvoiceNumber(request.getInvoiceNumber());
                store.setProcessCardData(processCardData);
                store.setSwipeCardData(swipeData(request.getCardData()));
                store.setBillingData(billingData(request));
                return client.processAndStoreCardSwipe(store);
            case VOID:
            case REFUND:
            case PARTIAL_REFUND:
                // Without the original id there is nothing to void or refund; null makes
                // sendRequest answer with the unsupported-request error.
                if (request.getGatewayTransactionId() == null) {
                    return null;
                }
                VoidOrRefundRequest refund = session(new VoidOrRefundRequest());
                refund.setAttemptNumber(Integer.parseInt(request.getGatewayTransactionId()));
                refund.setAmount((int) request.getAmount());
                refund.setInvoiceNumber(request.getInvoiceNumber());
                BaseResponse answer = client.voidOrRefund(refund);
                // The void/refund call returns a plain BaseResponse, so it is wrapped with the
                // server's result and the original attempt number; on approval the reported host
                // transaction id is then the one that was voided or refunded.
                BaseTransactionResponse result = new BaseTransactionResponse();
                result.setResult(answer.getResult());
                result.setAttemptNumber(refund.getAttemptNumber());
                return result;
            default:
                return null;
        }
    }

    /**
     * A token pays with a stored card at once; keyed card data goes as a manual entry; a reader's
     * card data as a swipe.
     */
    private BaseTransactionResponse authorize(MerchantRestClient client, TransactionRequest2 request) throws IOException {
        // A token skips authorization and captures the stored card directly, so AUTH, FORCE_AUTH
        // and SALE with a token each make a single capture call.
        if (request.getToken() != null) {
            return client.captureAuthorizedTransaction(capture(request));
        }
        CardData cardData = request.getCardData();
        AuthorizeCardSwipeRequest auth;
        // Only keyed card data uses the manual-entry call; anything else, a null card included,
        // goes as a swipe, with null swipe data when there is no card.
        if (cardData != null && cardData.getCardDataSource() == CardDataSource.ManualKeyed) {
            AuthorizeManualEntryRequest manual = new AuthorizeManualEntryRequest();
            ManualCardData manualCardData = new ManualCardData();
            manualCardData.setCardNumber(cardData.getPan());
            manualCardData.setExpirationDate(cardData.getExpirationDate());
            manualCardData.setName(cardData.getCardholderName());
            manual.setManualCardData(manualCardData);
            auth = manual;
        } else {
            auth = new AuthorizeCardSwipeRequest();
            auth.setSwipeCardData(swipeData(cardData));
        }
        // One call stamps both kinds, since the manual-entry request is itself an
        // AuthorizeCardSwipeRequest.
        session(auth);
        AuthorizationCardData amount = new AuthorizationCardData();
        amount.setAmount(request.getAmount());
        // Tax defaults to 0 when absent and is otherwise cut to its int value.
        amount.setTaxAmount(request.getTax() == null ? 0 : request.getTax().intValue());
        amount.setInvoiceNumber(request.getInvoiceNumber());
        auth.setCardData(amount);
        auth.setBillingData(billingData(request));
        // Asks the server to store the card when the request wants a token generated.
        auth.setShouldStore(request.isGenerateToken());
        // The runtime type chooses the endpoint; all fields set above are the same for either
        // kind.
        if (auth instanceof AuthorizeManualEntryRequest) {
            return client.authorizeManualEntry((AuthorizeManualEntryRequest) auth);
        }
        return client.authorizeCardSwipe(auth);
    }

    /**
     * Final amount, tip and signature; with a token, the stored card to charge.
     */
    private CaptureAuthorizedTransactionRequest capture(TransactionRequest2 request) {
        CaptureAuthorizedTransactionRequest capture = session(new CaptureAuthorizedTransactionRequest());
        capture.setAmount(request.getAmount());
        // A missing tip is sent as 0.
        capture.setTipAmount(request.getTip() == null ? 0 : request.getTip());
        capture.setPayerId(request.getCardHolderId());
        // Null unless the request pays with a stored card; authorize relies on this to capture
        // token payments directly.
        capture.setPaymentMethodId(request.getToken());
        if (request.getTags() != null) {
            // Each int tag takes four bytes in ByteBuffer's default big-endian order, so three
            // tags give a 12-byte signature block.
            ByteBuffer signature = ByteBuffer.allocate(request.getTags().length * 4);
            signature.asIntBuffer().put(request.getTags());
            FullTransactionData fullTransactionData = new FullTransactionData();
            fullTransactionData.setSignatureBlock(signature.array());
            capture.setFullTransactionData(fullTransactionData);
        }
        return capture;
    }

    private SwipeCardData swipeData(CardData cardData) {
        // No card means no swipe data, leaving the request without card tracks.
        if (cardData == null) {
            return null;
        }
        SwipeCardData swipe = new SwipeCardData();
        swipe.setTrack1(cardData.getTrack1());
        swipe.setTrack2(cardData.getTrack2());
        swipe.setKsn(cardData.getKsn());
        swipe.setCardNumber(cardData.getPan());
        swipe.setExpirationDate(cardData.getExpirationDate());
        swipe.setName(cardData.getCardholderName());
        return swipe;
    }

    private BillingData billingData(TransactionRequest2 request) {
        BillingData billing = new BillingData();
        // Only postal code and email are sent; each stays unset when the request has no address or
        // no customer.
        if (request.getAddress() != null) {
            billing.setPostalCode(request.getAddress().getPostalCode());
        }
        if (request.getCustomer() != null) {
            billing.setEmail(request.getCustomer().getEmail());
        }
        return billing;
    }

    /**
     * Returns the same object so a request can be built and stamped in one expression; sendRequest
     * ensures the token is non-null before send runs.
     */
    private <R extends SessionValidationRequest> R session(R request) {
        request.setSessionGuid(sessionToken);
        return request;
    }

    private void fill(GatewayResponse response, TransactionRequest2 request, BaseTransactionResponse answer) {
        // Code 0 gives approved with no error; 331 gives not approved with an error; any other
        // code, for example 5, is a decline with neither flag set.
        boolean approved = answer.getResultCode() == 0;
        response.setApproved(approved);
        // An expired session is no decision on the card: the payment was not carried out.
        response.setError(answer.getResultCode() == SESSION_EXPIRED);
        response.setResponseCode(String.valueOf(answer.getResultCode()));
        // The same message fills both message fields; an answer without a result gives null for
        // both.
        String message = answer.getResult() == null ? null : answer.getResult().getResultMessage();
        response.setResponseMessage(message);
        response.setHostResponseMessage(message);
        CardData cardData = request.getCardData();
        // Card details come from the request's card rather than the server's answer, and are
        // copied for declines as well as approvals.
        if (cardData != null) {
            response.setCardDataSourceType(cardData.getCardDataSource());
            response.setMaskedPan(CardDataUtils.getMaskedPan(cardData));
            response.setCardType(CardDataUtils.getCardType(cardData));
            response.setCardholderName(cardData.getCardholderName());
        }
        if (approved) {
            // The AttemptNumber is stored as a decimal string, which captures, voids and refunds
            // later parse back with Integer.parseInt.
            response.setHostTransactionId(String.valueOf(answer.getAttemptNumber()));
            response.setHostAuthCode(answer.getAuthorizationCode());
            // The approved amount and tip are the requested ones; the server's answer supplies
            // neither.
            response.setApprovedAmount(request.getAmount());
            response.setTipAmount(request.getTip());
            // Only the store-card answer has a payment method and payer; later token payments send
            // them back as PaymentMethodId and PayerId.
            if (answer instanceof ProcessAndStoreCardSwipeResponse) {
                response.setToken(((ProcessAndStoreCardSwipeResponse) answer).getPaymentMethodId());
                response.setCardHolderId(((ProcessAndStoreCardSwipeResponse) answer).getPayerId());
            }
        }
    }
}
