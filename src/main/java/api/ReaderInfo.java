package api;

/**
 * State a reader manager keeps about its reader.
 */
public class ReaderInfo {
}
