/*
 * Stand-in for the merchant REST server, which can't be had here. A small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver, free port) that answers the operations of
 * MerchantRestClient: POST {baseUrl}{OperationName} with the request as JSON, the response as
 * JSON (same JsonHelper Gson setup as the app). Every answer is computed from the in-memory
 * MerchantState, which is seeded from merchant-data.json beside this file (a class-path resource).
 * Each group of operations lives in its own class with a static register(MerchantServer) that
 * registerOperations() calls.
 */
package merchant.server;

import com.google.gson.Gson;
import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;
import com.norsalio.sdk.mobile.service.commons.client.contracts.Result;
import com.norsalio.sdk.utils.JsonHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class MerchantServer {

    /** Computes the answer to one request from the state; must always return a response. */
    public interface Operation<Q> {
        BaseResponse run(Q request);
    }

    private static final String SEED = "/merchant/server/merchant-data.json";

    private final Map<String, Class<?>> requestTypes = new HashMap<>();
    private final Map<String, Operation<?>> operations = new HashMap<>();
    private final MerchantState state;
    private final HttpServer http;
    private boolean stopped;

    private MerchantServer(MerchantState state) throws IOException {
        this.state = state;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        registerOperations();
    }

    /** The one place where every group of operations is registered. */
    private void registerOperations() {
        SignInOperations.register(this);
        PaymentOperations.register(this);
        AccountOperations.register(this);
        RecordsOperations.register(this);
    }

    /** Starts a server on a free local port with the seeded state. */
    public static MerchantServer start() throws IOException {
        MerchantState state;
        try (InputStream in = MerchantServer.class.getResourceAsStream(SEED)) {
            if (in == null) {
                throw new IOException("seed data " + SEED + " is not on the class path");
            }
            state = JsonHelper.getGson(false).fromJson(
                    new InputStreamReader(in, StandardCharsets.UTF_8), MerchantState.class);
        }
        state.afterLoad();
        MerchantServer server = new MerchantServer(state);
        server.http.start();
        return server;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Stops the server; later calls do nothing. */
    public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            http.stop(0);
        }
    }

    public MerchantState getState() {
        return state;
    }

    /** Adds (or replaces) the operation answering POST {baseUrl}{name}. */
    public synchronized <Q> void register(String name, Class<Q> requestType, Operation<Q> operation) {
        requestTypes.put(name, requestType);
        operations.put(name, operation);
    }

    /** Sets the Result of a response and returns it. */
    public static <R extends BaseResponse> R result(R response, int code, String message) {
        Result result = new Result();
        result.setResultCode(code);
        result.setResultMessage(message);
        response.setResult(result);
        return response;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        String body;
        try {
            String request = read(exchange.getRequestBody());
            BaseResponse response = run(name, request);
            if (response == null) {
                status = 404;
                body = "unknown operation " + name;
            } else {
                body = JsonHelper.getGson(false).toJson(response);
            }
        } catch (RuntimeException e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized BaseResponse run(String name, String json) {
        Operation<Object> operation = (Operation<Object>) operations.get(name);
        if (operation == null) {
            return null;
        }
        Gson gson = JsonHelper.getGson(false);
        synchronized (state) {
            return operation.run(gson.fromJson(json, requestTypes.get(name)));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
