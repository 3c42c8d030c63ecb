package app.resources;

/**
 * App-wide constants.
 */
public final class AppConstants {
    /**
     * Prefilled on the login screen; empty so the user types a name.
     */
    public static final String DEFAULT_USERNAME = "";
    /**
     * Sent as the "password" gateway credential; the gateway authenticates with the session token.
     */
    public static final String PASSWORD = "";

    private AppConstants() {
    }
}
