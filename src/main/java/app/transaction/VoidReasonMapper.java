package app.transaction;

import terminaltypes.TerminalResponseCode;
import types.PaymentMethod;

/**
 * Reason sent with a void that TransactionManager issues itself.
 */
final class VoidReasonMapper {
    private VoidReasonMapper() {
    }

    /**
     * A terminal asking for a reversal declined the card after the host had approved it; without a
     * terminal code (null) the host itself asked for the reversal.
     */
    static PaymentMethod fromResponseCode(TerminalResponseCode code) {
        return code == null ? PaymentMethod.REVERSAL_REQUESTED_BY_HOST : PaymentMethod.DECLINED_BY_CARD;
    }
}
