package flow;

/**
 * The steps of the payment flow. Each step is shown by one fragment of PaymentFlowActivity and
 * travels between the payment screens as the Serializable extra "payment_step".
 */
public enum PaymentStep {
    PaymentMethod,
    Process,
    ProcessLater,
    Complete
}
