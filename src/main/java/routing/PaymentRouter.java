/*
 * Sends a payment request to the Java or native handler chosen by the payload's type, passes the
 * online flag through, and reports whether a handler took it.
 */
package routing;

import requests.PaymentRequest;

public class PaymentRouter implements Router {

    private final JavaHandler javaHandler;
    private final NativeHandler nativeHandler;

    public PaymentRouter(JavaHandler javaHandler, NativeHandler nativeHandler) {
        this.javaHandler = javaHandler;
        this.nativeHandler = nativeHandler;
    }

    @Override
    public boolean route(PaymentRequest request, boolean isOnline) {
        switch (request.payload.getType()) {
            case JAVA:
                javaHandler.handle(request, isOnline);
                return true;

            case NATIVE:
                nativeHandler.handle(request, isOnline);
                return true;

            // Any other type is left unhandled and reported as false.
            default:
                return false;

        }
    }
}
