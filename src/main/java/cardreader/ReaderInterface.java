package cardreader;

/**
 * The card-reading side of a reader, as handed out by getCardReaderInterface().
 */
public interface ReaderInterface {
}
