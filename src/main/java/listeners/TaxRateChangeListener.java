package listeners;

/**
 * Told by CurrencyTextWatcher when typed input goes past its maximum.
 */
public interface TaxRateChangeListener {
    void onLimitReached();
}
