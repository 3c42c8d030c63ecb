package w6;

/**
 * Card details of a tsys TransactionResult (field type only).
 */
public class CardInfo {
}
