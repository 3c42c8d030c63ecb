package routing;

import requests.PaymentRequest;

/** Hands a payment request to the handler for its payload type. */
public interface Router {
    boolean route(PaymentRequest request, boolean isOnline);
}
