/*
 * Adds a way to set a result listener and to cancel to the base activity callback.
 */
package app.callback;

public interface ResultCallback extends base.BaseActivity.Callback {
    void setResultListener(result.ResultListener listener);
    void cancel();
}
