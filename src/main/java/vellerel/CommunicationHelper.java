/*
 * Converts between three kinds of channel identifiers and turns device card status strings into
 * card events. toDeviceChannel turns a kernel integer into a library channel, and
 * toCommunicationType turns a library channel into an x5 type, so a kernel code can be chained
 * through both. The chain does not carry every value through: 3 becomes USB_TLV and then Usb,
 * while 2 becomes USB_HID and then UNKNOWN. toCardStatus is independent of the other two and does
 * string comparisons only.
 */
package vellerel;

import com.landicorp.emv.comm.api.CommunicationManagerBase;

import util.Log2;
import x5.CardEvent;

/**
 * Static conversions between the Vellerel library channel enum, the kernel's integer channel codes,
 * the x5 channel type and device card status strings. It holds no state.
 */
public class CommunicationHelper {

    /**
     * Used only by the log call in toCommunicationType; the other two methods log nothing.
     */
    private static final String TAG = "VellerelHelper";

    public static x5.ChannelType toCommunicationType(CommunicationManagerBase.DeviceCommunicationChannel channel)
    {
        // Starts as UNKNOWN, so any channel the switch does not list, USB_HID among them, is
        // returned as UNKNOWN.
        x5.ChannelType res = x5.ChannelType.UNKNOWN;
        // In Java, a switch on a null enum value throws NullPointerException, so callers must pass
        // a non-null channel.
        switch (channel)
        {
            case AUDIOJACK:
                res = x5.ChannelType.AudioJack;
                break;
            case USB_TLV:
                res = x5.ChannelType.Usb;
                break;
            case BLUETOOTH:
                res = x5.ChannelType.Bluetooth;
                break;
        }

        // Logs on every call, including when the result is UNKNOWN, which makes unmapped channels
        // visible in the log.
        Log2.log(TAG, "getCommunicationType::" + res);

        return res;
    }

    // Unknown channel values fall back to the audio jack channel.
    public static CommunicationManagerBase.DeviceCommunicationChannel toDeviceChannel(int kernelChannelType){
        // The kernel codes 0 to 3 each map to a distinct channel, and this is the only method here
        // that returns a library channel at all.
        switch (kernelChannelType){
            case 0:
                return CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
            case 1:
                return CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH;
            case 2:
                return CommunicationManagerBase.DeviceCommunicationChannel.USB_HID;
            case 3:
                return CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV;
            // Negative codes and any code above 3 also land here, so from the result alone an
            // out-of-range code cannot be told apart from code 0.
            default:
                return CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
        }
    }



    // Maps a card status code reported by the device (e.g. "c000") to a card event.
    public static CardEvent toCardStatus(String apiCardStatus)
    {
        // Stays Unknown when no branch matches, so an unlisted status string yields Unknown rather
        // than an exception.
        CardEvent res = CardEvent.Unknown;

        // Every test uses equalsIgnoreCase, so "C0FB" and "c0fb" both give CardRemoved. A null
        // argument throws NullPointerException right here, because the method is called on it.
        // Several codes share an event: c018 and c0fb give CardRemoved, c0e0 and c0ed give
        // TransactionVoid, c0e3 and c0e6 give NotAccepted, and c0e7 and c0ea give
        // NotAcceptedRemoveCard.
        if(apiCardStatus.equalsIgnoreCase("c000"))
            res = CardEvent.CardInserted;
        else if(apiCardStatus.equalsIgnoreCase("c001"))
            res = CardEvent.ApplicationSelectionStarted;
        else if(apiCardStatus.equalsIgnoreCase("c002"))
            res = CardEvent.ApplicationSelectionCompleted;
        else if(apiCardStatus.equalsIgnoreCase("c003"))
            res = CardEvent.FirstPinEntryPrompt;
        else if(apiCardStatus.equalsIgnoreCase("c004"))
            res = CardEvent.RetrytPinEntryPrompt;
        else if(apiCardStatus.equalsIgnoreCase("c005"))
            res = CardEvent.LasttPinEntryPrompt;
        else if(apiCardStatus.equalsIgnoreCase("c006"))
            res = CardEvent.PinEntryInProgress;
        else if(apiCardStatus.equalsIgnoreCase("c007"))
            res = CardEvent.PinEntrySuccessful;
        else if(apiCardStatus.equalsIgnoreCase("c008"))
            res = CardEvent.PinEntryFailed;
        else if(apiCardStatus.equalsIgnoreCase("c009"))
            res = CardEvent.ReinsertCard;
        else if(apiCardStatus.equalsIgnoreCase("c00a"))
            res = CardEvent.ICCErrorSwipeCard;
        else if(apiCardStatus.equalsIgnoreCase("c00b"))
            res = CardEvent.SwipeErrorReswipeMagStripe;
        else if(apiCardStatus.equalsIgnoreCase("c00c"))
            res = CardEvent.PleaseInsertCard;
        else if(apiCardStatus.equalsIgnoreCase("c00d"))
            res = CardEvent.ContactlessTransactionRevertedToContact;
        else if(apiCardStatus.equalsIgnoreCase("c00e"))
            res = CardEvent.MultipleContactlessCardsDetected;
        else if(apiCardStatus.equalsIgnoreCase("c00f"))
            res = CardEvent.CardHolderPressedCancelKey;
        else if(apiCardStatus.equalsIgnoreCase("c010"))
            res = CardEvent.ErrorReadingContactlessCard;
        else if(apiCardStatus.equalsIgnoreCase("c011"))
            res = CardEvent.ContactlessCardStillInField;
        else if(apiCardStatus.equalsIgnoreCase("c012"))
            res = CardEvent.FirstEnterNewPINPrompt;
        else if(apiCardStatus.equalsIgnoreCase("c013"))
            res = CardEvent.ValidateNewPINPrompt;
        else if(apiCardStatus.equalsIgnoreCase("c014"))
            res = CardEvent.RetryEnterNewPINPrompt;
        else if(apiCardStatus.equalsIgnoreCase("c015"))
            res = CardEvent.PINChangeFailed;
        else if(apiCardStatus.equalsIgnoreCase("c016"))
            res = CardEvent.PINChangeEnded;
        else if(apiCardStatus.equalsIgnoreCase("c017"))
            res = CardEvent.ContactlessInterfaceFailedTryContact;
        else if(apiCardStatus.equalsIgnoreCase("c018") || apiCardStatus.equalsIgnoreCase("c0fb"))
            res = CardEvent.CardRemoved;
        else if(apiCardStatus.equalsIgnoreCase("c019"))
            res = CardEvent.CardHolderLanguageChoice;
        else if(apiCardStatus.equalsIgnoreCase("c01a"))
            res = CardEvent.PleaseSeePhone;
        else if(apiCardStatus.equalsIgnoreCase("c01b"))
            res = CardEvent.PresentCardAgain;
        else if(apiCardStatus.equalsIgnoreCase("c0fc"))
            res = CardEvent.CardBlocked;
        else if(apiCardStatus.equalsIgnoreCase("c0fd"))
            res = CardEvent.NotAuthorized;
        else if(apiCardStatus.equalsIgnoreCase("c0fe"))
            res = CardEvent.CompleteCardRemove;
        else if(apiCardStatus.equalsIgnoreCase("c0ff"))
            res = CardEvent.PleaseRemoveCard;
        else if(apiCardStatus.equalsIgnoreCase("c0fa"))
            res = CardEvent.InsertOrSwipeCard;

        else if(apiCardStatus.equalsIgnoreCase("c0e0"))
            res = CardEvent.TransactionVoid;
        else if(apiCardStatus.equalsIgnoreCase("c0e3") || apiCardStatus.equalsIgnoreCase("c0e6"))
            res = CardEvent.NotAccepted;
        else if(apiCardStatus.equalsIgnoreCase("c0e1"))
            res = CardEvent.CardReadOkRemoveCard;
        else if(apiCardStatus.equalsIgnoreCase("c0f8"))
            res = CardEvent.ProcessingTransaction;
        else if(apiCardStatus.equalsIgnoreCase("c0e2"))
            res = CardEvent.CardHolderBypassedPIN;
        else if(apiCardStatus.equalsIgnoreCase("c0e4"))
            res = CardEvent.ProcessingDoNotRemoveCard;
        else if(apiCardStatus.equalsIgnoreCase("c0e5"))
            res = CardEvent.Authorizing;
        else if(apiCardStatus.equalsIgnoreCase("c0e7") || apiCardStatus.equalsIgnoreCase("c0ea"))
            res = CardEvent.NotAcceptedRemoveCard;
        else if(apiCardStatus.equalsIgnoreCase("c0e8"))
            res = CardEvent.CardError;
        else if(apiCardStatus.equalsIgnoreCase("c0e9"))
            res = CardEvent.CardErrorRemoveCard;
        else if(apiCardStatus.equalsIgnoreCase("c0eb"))
            res = CardEvent.Cancelled;
        else if(apiCardStatus.equalsIgnoreCase("c0ec"))
            res = CardEvent.CancelledRemoveCard;
        else if(apiCardStatus.equalsIgnoreCase("c0ed"))
            res = CardEvent.TransactionVoid;
        else if(apiCardStatus.equalsIgnoreCase("c0ee"))
            res = CardEvent.TransactionVoidRemoveCard;
        else if(apiCardStatus.equalsIgnoreCase("c0ef"))
            res = CardEvent.UnknownAID;
        else if(apiCardStatus.equalsIgnoreCase("c0d0"))
            res = CardEvent.Approved;
        else if(apiCardStatus.equalsIgnoreCase("c0d1"))
            res = CardEvent.CompleteRemoveCard;
        else if(apiCardStatus.equalsIgnoreCase("c0d2"))
            res = CardEvent.Complete;
            //Begin wait events.
        else if(apiCardStatus.equalsIgnoreCase("c0b1"))
            res = CardEvent.WaitChipCard ;
        else if(apiCardStatus.equalsIgnoreCase("c0b2"))
            res = CardEvent.WaitSwipeCard ;
        else if(apiCardStatus.equalsIgnoreCase("c0b3"))
            res = CardEvent.WaitChipAndSwipe ;
        else if(apiCardStatus.equalsIgnoreCase("c0b4"))
            res = CardEvent.WaitTapCard ;
        else if(apiCardStatus.equalsIgnoreCase("c0b5"))
            res = CardEvent.WaitChipAndTap ;
        else if(apiCardStatus.equalsIgnoreCase("c0b6"))
            res = CardEvent.WaitSwipeAndTap ;
        else if(apiCardStatus.equalsIgnoreCase("c0b7"))
            res = CardEvent.WaitChipSwipeAndTap ;
        else if(apiCardStatus.equalsIgnoreCase("c0c0"))
            res = CardEvent.WaitFallbackSwipe ;
        else if(apiCardStatus.equalsIgnoreCase("c0c1"))
            res = CardEvent.WaitReinsertChip ;
        else if(apiCardStatus.equalsIgnoreCase("c0c2"))
            res = CardEvent.WaitReinsertAll ;
        else if(apiCardStatus.equalsIgnoreCase("c0c3"))
            res = CardEvent.WaitSwipeError ;
        else if(apiCardStatus.equalsIgnoreCase("c0c4"))
            res = CardEvent.WaitTapCardCollision ;
        else if(apiCardStatus.equalsIgnoreCase("c0c5"))
            res = CardEvent.WaitCardFullRemoval ;
        else if(apiCardStatus.equalsIgnoreCase("c0c6"))
            res = CardEvent.WaitFallbackChip ;
        else if(apiCardStatus.equalsIgnoreCase("c0c7"))
            res = CardEvent.WaitPleaseSeePhone ;
        else if(apiCardStatus.equalsIgnoreCase("c0c8"))
            res = CardEvent.WaitTapAgain ;
        else if(apiCardStatus.equalsIgnoreCase("c0d4"))
            res = CardEvent.WaitTapOther ;
        else if(apiCardStatus.equalsIgnoreCase("c0d5"))
            res = CardEvent.WaitChipAndTapOther ;
        else if(apiCardStatus.equalsIgnoreCase("c0d6"))
            res = CardEvent.WaitSwipeChipAndTapOther ;
        else if(apiCardStatus.equalsIgnoreCase("c0d7"))
            res = CardEvent.WaitChipAndSwipeOther ;

        // Only the first matching branch assigns res. A code added further down that repeats an
        // earlier test would never be reached, so each new code must be checked against the whole
        // chain.
        return res;
    }
}
