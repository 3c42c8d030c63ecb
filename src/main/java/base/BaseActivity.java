package base;

/**
 * Holds the callback type through which an activity is called back.
 */
public final class BaseActivity {
    private BaseActivity() {
    }

    /** An activity callback. */
    public interface Callback {
    }
}
