/*
 * Carries one terminal event to the host. The event type is fixed when the object is built. Card
 * data, application list and final amount stay null until a setter fills them, so code reading an
 * event must check each of them for null.
 */
package terminalmessages;

import com.norvivan.payments.library.domain.CardData;
import terminaltypes.TerminalEventType;

/**
 * An event the terminal raises during a card session, with what it read so far.
 */
public class TerminalHostEvent {
    private final TerminalEventType eventType;
    private CardData cardData;
    private String[] supportedApplications;
    private Long finalTransactionAmount;

    public TerminalHostEvent(TerminalEventType eventType) {
        this.eventType = eventType;
    }

    public TerminalEventType getEventType() {
        return eventType;
    }

    public CardData getCardData() {
        return cardData;
    }

    public void setCardData(CardData cardData) {
        this.cardData = cardData;
    }

    public String[] getSupportedApplications() {
        return supportedApplications;
    }

    /**
     * The array is kept by reference, not copied, so later changes by the caller show through
     * getSupportedApplications.
     */
    public void setSupportedApplications(String[] supportedApplications) {
        this.supportedApplications = supportedApplications;
    }

    public Long getFinalTransactionAmount() {
        return finalTransactionAmount;
    }

    public void setFinalTransactionAmount(Long finalTransactionAmount) {
        this.finalTransactionAmount = finalTransactionAmount;
    }
}
