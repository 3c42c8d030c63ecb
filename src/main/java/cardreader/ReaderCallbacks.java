package cardreader;

/**
 * The callback side of a reader, as handed out by getReaderInterface().
 */
public interface ReaderCallbacks {
}
