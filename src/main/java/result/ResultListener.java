package result;

/** Receives the result of a {@link app.callback.ResultCallback}. */
public interface ResultListener {
}
