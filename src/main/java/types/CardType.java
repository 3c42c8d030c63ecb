package types;

/**
 * How the reader read the card.
 */
public enum CardType {
  ContactEMV, ContactlessEMV, MagneticStripe
}
