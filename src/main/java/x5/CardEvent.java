/*
 * Lists card events as bare constants with no codes or fields, so this enum alone holds no mapping
 * from a reader's progress code to an event.
 */
package x5;

/**
 * Card events a reader reports while a command runs (progress codes such as "C0B7"), plus the
 * DeviceBusy, WaitingforCardSwipe and SwipeDetected notices of the host side.
 */
public enum CardEvent {
  /**
   * ordinal() follows declaration order, so inserting a constant shifts the ordinal of every one
   * after it.
   */
  ApplicationSelectionCompleted, ApplicationSelectionStarted, Approved, Authorizing, Cancelled,
  CancelledRemoveCard, CardBlocked, CardError, CardErrorRemoveCard, CardHolderBypassedPIN,
  CardHolderLanguageChoice, CardHolderPressedCancelKey, CardInserted, CardReadOkRemoveCard,
  CardRemoved, Complete, CompleteCardRemove, CompleteRemoveCard, ContactlessCardStillInField,
  ContactlessInterfaceFailedTryContact, ContactlessTransactionRevertedToContact,
  ErrorReadingContactlessCard, FirstEnterNewPINPrompt, FirstPinEntryPrompt, ICCErrorSwipeCard,
  InsertOrSwipeCard, LasttPinEntryPrompt, MultipleContactlessCardsDetected, NotAccepted,
  NotAcceptedRemoveCard, NotAuthorized, PINChangeEnded, PINChangeFailed, PinEntryFailed,
  PinEntryInProgress, PinEntrySuccessful, PleaseInsertCard, PleaseRemoveCard, PleaseSeePhone,
  PresentCardAgain, ProcessingDoNotRemoveCard, ProcessingTransaction, ReinsertCard,
  RetryEnterNewPINPrompt, RetrytPinEntryPrompt, SwipeErrorReswipeMagStripe, TransactionVoid,
  /**
   * Unknown is an ordinary constant; nothing in this enum makes it a default for an unmatched
   * code.
   */
  TransactionVoidRemoveCard, Unknown, UnknownAID, ValidateNewPINPrompt, WaitCardFullRemoval,
  WaitChipAndSwipe, WaitChipAndSwipeOther, WaitChipAndTap, WaitChipAndTapOther, WaitChipCard,
  WaitChipSwipeAndTap, WaitFallbackChip, WaitFallbackSwipe, WaitPleaseSeePhone, WaitReinsertAll,
  WaitReinsertChip, WaitSwipeAndTap, WaitSwipeCard, WaitSwipeChipAndTapOther, WaitSwipeError,
  WaitTapAgain, WaitTapCard, WaitTapCardCollision, WaitTapOther,
  /**
   * valueOf matches names exactly, including case, so a lookup by name must use the spelling here,
   * for example "WaitingforCardSwipe" rather than "WaitingForCardSwipe".
   */
  DeviceBusy, WaitingforCardSwipe, SwipeDetected
}
