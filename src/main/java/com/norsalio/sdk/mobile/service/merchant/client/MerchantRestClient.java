/*
 * Blocking HTTP client shared through one static instance. init must run before getInstance
 * returns anything but null. Every public operation passes a fixed path segment and its response
 * class to post. post serializes the request with one Gson, sends it as a fixed-length UTF-8 POST
 * and accepts only 2xx statuses. It then reads the whole answer into memory and parses it with
 * that same Gson. Each call opens and disconnects its own connection, so the only state calls
 * share is the immutable baseUrl.
 */
package com.norsalio.sdk.mobile.service.merchant.client;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthenticateTokenPinRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthenticateTokenPinResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthenticateUsernamePasswordRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthenticateUsernamePasswordResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthorizeCardSwipeRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthorizeCardSwipeResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthorizeManualEntryRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthorizeManualEntryResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.CaptureAuthorizedTransactionRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.CaptureAuthorizedTransactionResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ProcessAndStoreCardSwipeRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ProcessAndStoreCardSwipeResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ChangePasswordRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ChangePasswordResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.DeleteStoredCardRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.DeleteStoredCardResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.EditStoredCardRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.EditStoredCardResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ExternalNorsaLioToNorsaLioRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ExternalNorsaLioToNorsaLioResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.FetchStoredCardsRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.FetchStoredCardsResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ForgotPasswordRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ForgotPasswordResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetAccountDataForTransferRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetAccountDataForTransferResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetAccountSummaryRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetAccountSummaryResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetChallengeQuestionsRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetChallengeQuestionsResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetRecentTransactionsRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetRecentTransactionsResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.LogoutRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.LogoutResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.RegisterDeviceRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.RegisterDeviceResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SendInvoiceRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SendInvoiceResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SetChallengeQuestionsRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SetChallengeQuestionsResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SetPinRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SetPinResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransferFundsToBankRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransferFundsToBankResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.VoidOrRefundRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.VoidOrRefundResponse;
import com.norsalio.sdk.utils.JsonHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Client of the merchant server. Each operation is one POST of the request as JSON to
 * {baseUrl}{OperationName}; the answer is the response as JSON. Calls block, so they run inside
 * ServiceCallback.executeService, off the main thread. A failed transport, an HTTP error status
 * or an unreadable answer is an IOException.
 */
public final class MerchantRestClient {
    /**
     * The timeout applies to connecting and again to each blocking read, so a slow call can last
     * longer than 30 seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * This field is read and written only under the class lock through init and getInstance, and
     * it stays null until init runs.
     */
    private static MerchantRestClient instance;

    /**
     * This value always ends with "/", so post can append an operation name directly.
     */
    private final String baseUrl;

    private MerchantRestClient(String baseUrl) {
        // A base ending in "api" gains a slash, so "Logout" becomes ".../api/Logout". Without the
        // slash the name would fuse onto the last path segment. A null baseUrl throws
        // NullPointerException here.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    /**
     * Points the client at the server; called once when the application starts.
     */
    public static synchronized void init(String baseUrl) {
        // A second call replaces the instance. References obtained earlier keep the old baseUrl.
        instance = new MerchantRestClient(baseUrl);
    }

    /**
     * This returns null if init has not run yet.
     */
    public static synchronized MerchantRestClient getInstance() {
        return instance;
    }

    /**
     * The string is the exact path segment appended to baseUrl, and the class is the type Gson
     * builds from the answer. Both must match the server, as in every method below.
     */
    public AuthenticateUsernamePasswordResponse authenticateUsernamePassword(AuthenticateUsernamePasswordRequest request) throws IOException {
        return post("AuthenticateUsernamePassword", request, AuthenticateUsernamePasswordResponse.class);
    }

    public AuthenticateTokenPinResponse authenticateTokenPin(AuthenticateTokenPinRequest request) throws IOException {
        return post("AuthenticateTokenPin", request, AuthenticateTokenPinResponse.class);
    }

    public SetPinResponse setPin(SetPinRequest request) throws IOException {
        return post("SetPin", request, SetPinResponse.class);
    }

    public RegisterDeviceResponse registerDevice(RegisterDeviceRequest request) throws IOException {
        return post("RegisterDevice", request, RegisterDeviceResponse.class);
    }

    public ForgotPasswordResponse forgotPassword(ForgotPasswordRequest request) throws IOException {
        return post("ForgotPassword", request, ForgotPasswordResponse.class);
    }

    public GetChallengeQuestionsResponse getChallengeQuestions(GetChallengeQuestionsRequest request) throws IOException {
        return post("GetChallengeQuestions", request, GetChallengeQuestionsResponse.class);
    }

    public SetChallengeQuestionsResponse setChallengeQuestions(SetChallengeQuestionsRequest request) throws IOException {
        return post("SetChallengeQuestions", request, SetChallengeQuestionsResponse.class);
    }

    public ChangePasswordResponse changePassword(ChangePasswordRequest request) throws IOException {
        return post("ChangePassword", request, ChangePasswordResponse.class);
    }

    public LogoutResponse logout(LogoutRequest request) throws IOException {
        return post("Logout", request, LogoutResponse.class);
    }

    public GetAccountSummaryResponse getAccountSummary(GetAccountSummaryRequest request) throws IOException {
        return post("GetAccountSummary", request, GetAccountSummaryResponse.class);
    }

    public GetAccountDataForTransferResponse getAccountDataForTransfer(GetAccountDataForTransferRequest request) throws IOException {
        return post("GetAccountDataForTransfer", request, GetAccountDataForTransferResponse.class);
    }

    public TransferFundsToBankResponse transferFundsToBank(TransferFundsToBankRequest request) throws IOException {
        return post("TransferFundsToBank", request, TransferFundsToBankResponse.class);
    }

    public ExternalNorsaLioToNorsaLioResponse norsalioToNorsalioTransfer(ExternalNorsaLioToNorsaLioRequest request) throws IOException {
        // The path segment comes from this string and not from the request class name, so it is
        // "NorsalioToNorsalioTransfer".
        return post("NorsalioToNorsalioTransfer", request, ExternalNorsaLioToNorsaLioResponse.class);
    }

    public SendInvoiceResponse sendInvoice(SendInvoiceRequest request) throws IOException {
        return post("SendInvoice", request, SendInvoiceResponse.class);
    }

    public VoidOrRefundResponse voidOrRefund(VoidOrRefundRequest request) throws IOException {
        return post("VoidOrRefund", request, VoidOrRefundResponse.class);
    }

    public GetRecentTransactionsResponse getRecentTransactions(GetRecentTransactionsRequest request) throws IOException {
        return post("GetRecentTransactions", request, GetRecentTransactionsResponse.class);
    }

    public FetchStoredCardsResponse fetchStoredCards(FetchStoredCardsRequest request) throws IOException {
        return post("FetchStoredCards", request, FetchStoredCardsResponse.class);
    }

    public EditStoredCardResponse editStoredCard(EditStoredCardRequest request) throws IOException {
        return post("EditStoredCard", request, EditStoredCardResponse.class);
    }

    public DeleteStoredCardResponse deleteStoredCard(DeleteStoredCardRequest request) throws IOException {
        return post("DeleteStoredCard", request, DeleteStoredCardResponse.class);
    }

    /** Card payments of the NORSALIO gateway controller (gateway.NorsaLioGatewayController). */
    public AuthorizeCardSwipeResponse authorizeCardSwipe(AuthorizeCardSwipeRequest request) throws IOException {
        return post("AuthorizeCardSwipe", request, AuthorizeCardSwipeResponse.class);
    }

    public AuthorizeManualEntryResponse authorizeManualEntry(AuthorizeManualEntryRequest request) throws IOException {
        return post("AuthorizeManualEntry", request, AuthorizeManualEntryResponse.class);
    }

    public CaptureAuthorizedTransactionResponse captureAuthorizedTransaction(CaptureAuthorizedTransactionRequest request) throws IOException {
        return post("CaptureAuthorizedTransaction", request, CaptureAuthorizedTransactionResponse.class);
    }

    public ProcessAndStoreCardSwipeResponse processAndStoreCardSwipe(ProcessAndStoreCardSwipeRequest request) throws IOException {
        return post("ProcessAndStoreCardSwipe", request, ProcessAndStoreCardSwipeResponse.class);
    }

    /**
     * The bound on BaseResponse lets the methods above return typed answers. post does not inspect
     * the response contents, so a failure reported inside a 2xx answer returns normally for the
     * caller to check.
     */
    private <T extends BaseResponse> T post(String operation, Object request, Class<T> responseType) throws IOException {
        // One Gson serves both directions, so its adapters, such as Base64 byte arrays or
        // millisecond dates if registered, apply alike to request and answer.
        Gson gson = JsonHelper.getGson(false);
        // The body is encoded before the connection opens because its exact length is needed for
        // fixed-length streaming.
        byte[] body = gson.toJson(request).getBytes(StandardCharsets.UTF_8);
        // openConnection does not connect yet. A malformed URL throws MalformedURLException, which
        // is an IOException, and the cast assumes an http or https base.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + operation).openConnection();
        try {
            // The method, timeouts and headers must all be set before getOutputStream connects.
            // Setting them afterwards throws IllegalStateException.
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // This sends body.length as the Content-Length and avoids buffering the body. The
            // bytes written below must match that count exactly.
            connection.setFixedLengthStreamingMode(body.length);
            // Closing the stream completes the request body before the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // getResponseCode sends the request if needed and blocks until the status line
            // arrives, or until the read timeout.
            int status = connection.getResponseCode();
            // Any status outside 200..299 fails here before the body is read. For example, 404 and
            // 500 both throw, while 204 passes and is caught below as an empty body.
            if (status < 200 || status > 299) {
                throw new IOException(operation + " failed with HTTP " + status);
            }
            String json;
            // The whole answer is collected in memory in 4096-byte chunks and decoded as UTF-8
            // whatever charset the server declares.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                json = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
            // Fields missing from the JSON keep their Java defaults: null for objects and 0 or
            // false for primitives.
            T response = gson.fromJson(json, responseType);
            // Gson returns null for an empty body, such as a 200 with no content.
            if (response == null) {
                throw new IOException(operation + " returned no body");
            }
            return response;
        } catch (JsonParseException e) {
            throw new IOException(operation + " returned an unreadable answer", e);
        } finally {
            // This runs on every path, including the throws above, so no connection outlives a
            // call.
            connection.disconnect();
        }
    }
}
