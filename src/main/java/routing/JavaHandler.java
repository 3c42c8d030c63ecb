package routing;

import requests.PaymentRequest;

/** Handles requests whose payload is processed in Java. */
public interface JavaHandler {
    void handle(PaymentRequest request, boolean isOnline);
}
