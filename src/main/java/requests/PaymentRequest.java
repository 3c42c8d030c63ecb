package requests;

/**
 * A payment request routed by {@link routing.PaymentRouter} on the type of its payload.
 */
public class PaymentRequest {
    public Payload payload;

    /** Which handler processes a payload. */
    public enum PayloadType {
        JAVA,
        NATIVE
    }

    /** The request's content; its type picks the handler. */
    public static class Payload {
        private PayloadType type;

        public PayloadType getType() {
            return type;
        }
    }
}
