/*
 * Reports how the terminal finished one request. The request type is fixed at construction; card
 * data and response code are filled afterwards by setters.
 */
package terminalmessages;

import com.norvivan.payments.library.domain.CardData;
import terminaltypes.TerminalRequestType;
import terminaltypes.TerminalResponseCode;

/**
 * How the terminal ended a request; the response code is never null.
 */
public class TerminalResponse {
    private final TerminalRequestType requestType;
    private CardData cardData;
    /**
     * Starts null, and the class does not enforce the non-null rule itself, so whoever builds a
     * response must call setResponseCode.
     */
    private TerminalResponseCode responseCode;

    public TerminalResponse(TerminalRequestType requestType) {
        this.requestType = requestType;
    }

    public TerminalRequestType getRequestType() {
        return requestType;
    }

    public CardData getCardData() {
        return cardData;
    }

    public void setCardData(CardData cardData) {
        this.cardData = cardData;
    }

    public TerminalResponseCode getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(TerminalResponseCode responseCode) {
        this.responseCode = responseCode;
    }
}
