package routing;

import requests.PaymentRequest;

/** Handles requests whose payload is processed by native code. */
public interface NativeHandler {
    void handle(PaymentRequest request, boolean isOnline);
}
