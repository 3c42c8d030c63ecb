package types;

/**
 * How the app reaches a terminal.
 */
public enum ConnectionType {
    AUDIO_JACK, BLUETOOTH
}
