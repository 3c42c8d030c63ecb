package types;

/**
 * Kind of an EMV reply, from its first byte and the command it answers.
 */
public enum ResponseType {
  UNKNOWN, CONTACT_AMOUNT_DOL, LIST_OF_AIDS, MAGNETIC_CARD_DATA, CONTACTLESS_RESPONSE_DOL,
  CONTACTLESS_ONLINE_DOL, CONTACT_QUICK_CHIP_RESPONSE_DOL, CONTACT_RESPONSE_DOL, CONTACT_ONLINE_DOL
}
