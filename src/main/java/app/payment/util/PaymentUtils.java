/*
 * Static helpers for a payment app that keep per-user settings, check account rights, format money
 * and validate input. Settings live as one JSON map in obscured shared preferences, keyed by the
 * user id from general preferences, with one user's serialized UserSettingsData per entry. Nearly
 * every setter reads the current user's settings, changes one field and writes the whole map back,
 * so setUserId must run first: saveUserSettings drops any write while the id is empty. Rights
 * checks read the granted rights held on the application object, which applyGrantedRights stores.
 * Currency formatting resolves its locale and currency from the stored currency number.
 */
package app.payment.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.ui.AccountActivity;
import com.norsalio.mobile.ui.EventIdActivity;
import com.norsalio.mobile.ui.StartTransactionActivity;
import com.norsalio.sdk.domain.UserSettingsData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GrantedRight;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TipRule;
import com.norsalio.sdk.utils.ObscuredSharedPreferences;

import account.Region;
import format.AmountFormatter;
import payment.codes.CurrencyCode;
import app.ui.AlertDialogFragment;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentUtils {
    /**
     * Log tag used by resolveLocale when a locale lookup throws.
     */
    private final static String logTag = "r5.w";
    /**
     * Held only in memory and never written to preferences; null until setTipRule is called.
     */
    private static TipRule tipRule;

    /**
     * Both spans cover only index 0 to 1, so the first character is raised and drawn at 70% size;
     * in "$12" only the "$" changes. The text must have at least one character for the spans to
     * fit.
     */
    static SpannableStringBuilder buildSuperscriptText(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        SuperscriptSpan superscriptSpan = new SuperscriptSpan();
        builder.setSpan(superscriptSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.7f);
        builder.setSpan(relativeSizeSpan, 0, 1, 0);

        return builder;
    }

    /**
     * Reads the rate for the stored user id. An empty stored rate falls back to the default string
     * resource, and text that BigDecimal cannot parse becomes zero rather than throwing; "8.25"
     * gives 8.25.
     */
    public static BigDecimal getTaxRate(Context context) {
        UserSettingsData userSettings = getUserSettings(getUserId());

        String taxRateString = TextUtils.isEmpty(userSettings.getSettingsTaxRate()) ?
                context.getResources().getString(R.string.settings_sales_tax_default) :
                userSettings.getSettingsTaxRate();

        BigDecimal rate;

        try {
            rate = new BigDecimal(taxRateString);
        } catch (NumberFormatException e) {
            rate = BigDecimal.ZERO;
        } catch (ArithmeticException e) {
            rate = BigDecimal.ZERO;
        }

        return rate;
    }

    /**
     * The maximum fraction digits come from the rate's own scale, but the minimum of 4 raises the
     * maximum when the scale is smaller. A rate of 8.25 (scale 2) therefore prints as "8.2500",
     * while 8.123456 keeps all six digits. Locale.US gives a dot decimal separator.
     */
    public static String getFormattedTaxRate(Context context) {
        BigDecimal taxRate = PaymentUtils.getTaxRate(context);

        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(taxRate.scale());
        numberFormat.setMinimumFractionDigits(4);
        return numberFormat.format(taxRate.doubleValue());
    }

    public static TipRule getTipRule() {
        return tipRule;
    }

    /**
     * Parses the stored JSON array of tip options. A null value is turned into "", which the
     * JSONArray constructor rejects just as it rejects malformed text, so both cases fall into the
     * catch.
     */
    public static JSONArray getTipOptions() {
        UserSettingsData userSettings = getCurrentSettings();
        JSONArray tips = null;

        try {
            String stored = userSettings.getSettingsTipOptions();
            tips = new JSONArray(stored == null ? "" : stored);
        } catch (JSONException e) {
            // Builds four enabled percentage options plus a disabled "Custom" entry, then saves
            // them so the next call parses the stored array instead of rebuilding it.
            try {
                tips = new JSONArray();
                tips.put(new JSONObject().put("toggle", true).put("amount", "10%"));
                tips.put(new JSONObject().put("toggle", true).put("amount", "15%"));
                tips.put(new JSONObject().put("toggle", true).put("amount", "18%"));
                tips.put(new JSONObject().put("toggle", true).put("amount", "20%"));
                tips.put(new JSONObject().put("toggle", false).put("amount", "Custom"));
            } catch (JSONException f) {
                // Nothing to do here, we tried, move on.
            }

            userSettings.setSettingsTipOptions(tips.toString());
            saveUserSettings(userSettings);
        }
        return tips;
    }

    /**
     * Every call deserializes a new object from preferences, so changes made to it are lost unless
     * passed to saveUserSettings. When no map exists or the id has no entry, a default
     * UserSettingsData comes back instead of null.
     */
    public static UserSettingsData getUserSettings(String userId) {
        Map<String, String> allSettings = loadSettingsMap();
        if (allSettings != null && allSettings.containsKey(userId)) {
            return new Gson().fromJson(allSettings.get(userId), UserSettingsData.class);
        } else {
            return new UserSettingsData();
        }
    }

    /**
     * Returns "" when no user id has been stored, which makes saveUserSettings skip its write.
     */
    public static String getUserId() {
        return SettingsStore.generalPrefs().getString("UserID", "");
    }

    /**
     * Returns null when the settings store reports zero size. When the store has entries but no
     * map key, it writes an empty map and returns it. Reads use JsonMapper with a Map<String,
     * String> type token, while this first write uses Gson; each value is itself a JSON string.
     */
    private static Map<String, String> loadSettingsMap() {
        Map<String, String> allSettings = null;
        if (SettingsStore.settingsMapPrefs().getSize() != 0) {
            ObscuredSharedPreferences settingsMapPrefs = SettingsStore.settingsMapPrefs();
            if (settingsMapPrefs.getAll().containsKey("settings_map_key")) {
                Type t = new TypeToken<Map<String, String>>() {
                }.getType();
                allSettings = JsonMapper.getInstance()
                        .fromJson(settingsMapPrefs.getString("settings_map_key", ""), t);
            } else {
                allSettings = new HashMap<String, String>();
                settingsMapPrefs.edit()
                        .putString("settings_map_key", new Gson().toJson(allSettings))
                        .apply();
            }
        }
        return allSettings;
    }

    /**
     * Looks the right up through the application singleton instead of a passed context.
     */
    public static boolean isMobileCardSwipeAvailable() {
        return hasRight(TSYSApplication.getInstance(), "MobileCardSwipeAvailable");
    }

    /**
     * Compares the application session region directly with Region.CANADA.
     */
    public static boolean isCanada() {
        return TSYSApplication.getInstance().getSession() == Region.CANADA;
    }

    /**
     * True only when none of the four card rights is granted; any one of them makes this false.
     */
    public static boolean isCardProcessingDisabled(Context context) {
        return !PaymentUtils.hasRight(context, "MobileStoreCard")
                && !PaymentUtils.hasRight(context, "MobileProcessCard")
                && !PaymentUtils.hasRight(context, "MobileStoreLocal")
                && !PaymentUtils.hasRight(context, "MobileProcessStored");
    }

    /**
     * The checks run left to right and stop at the first false: API level 23 or higher, granted
     * USE_FINGERPRINT permission, detected hardware and at least one enrolled fingerprint.
     */
    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
                && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Reads the user's stored preference only; isFingerprintAvailable checks whether the device
     * can do it.
     */
    public static boolean isFingerprintEnabled() {
        UserSettingsData userSettings = getCurrentSettings();
        return userSettings.isFingerprintAuthenticationEnabled();
    }

    public static boolean isInvoiceNumberOn() {
        UserSettingsData userSettings = getCurrentSettings();
        return userSettings.isSettingsInvoiceNumberOn();
    }

    public static boolean isUserLoggedIn() {
        final UserSettingsData userSettings = getCurrentSettings();
        return userSettings.isLoggedIn();
    }

    /**
     * Storing cards without processing them; isMasterMerchant and createNavigationIntent both
     * depend on this test.
     */
    public static boolean isStoreCardOnly(Context context) {
        return PaymentUtils.hasRight(context, "MobileStoreCard")
                && !PaymentUtils.hasRight(context, "MobileProcessCard");
    }

    /**
     * The stored card is shown as a merchant card on the ZIP code screen of the sales-rep
     * store-card flow when the user keeps cards locally.
     */
    public static boolean isMerchantCardEnabled(Context context) {
        return PaymentUtils.hasRight(context, "MobileStoreLocal");
    }

    /**
     * Comes from a boolean resource, so the answer follows the resource qualifiers chosen for the
     * device.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Stored in general preferences, not per user, and false until setTerminalUpdateShown writes
     * it.
     */
    public static boolean isTerminalUpdateShown() {
        SharedPreferences sharedPreferences = SettingsStore.generalPrefs();
        return sharedPreferences.getBoolean("terminal_update_shown", false);
    }

    /**
     * Forces a comma for grouping and a dot for decimals whatever the locale, so a German-locale
     * 1.234,56 prints as 1,234.56. The format must be a DecimalFormat or the cast throws.
     */
    static NumberFormat configureSeparators(NumberFormat format) {
        DecimalFormat decimalFormat = (DecimalFormat) format;
        DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
        decimalFormatSymbols.setGroupingSeparator(',');
        decimalFormatSymbols.setMonetaryDecimalSeparator('.');
        decimalFormatSymbols.setDecimalSeparator('.');
        // getDecimalFormatSymbols returns a copy, so the changed symbols take effect only once
        // they are set back here.
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        return decimalFormat;
    }

    /**
     * Builds a bitmap of the same size and config, fills it with a fixed opaque color and draws
     * the source over it, so transparent source pixels show that color.
     */
    public static Bitmap watermarkBitmap(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawARGB(0xFF, 0x15, 0x78, 0x95);
        canvas.drawBitmap(src, 0, 0, null);
        return result;
    }

    /**
     * The same read, change and save pattern as the other setters; nothing is stored while the
     * user id is empty.
     */
    public static void setLoggedIn(boolean value) {
        UserSettingsData userSettings = getCurrentSettings();
        userSettings.setLoggedIn(value);
        saveUserSettings(userSettings);
    }

    public static void setPinKey(String key) {
        UserSettingsData userSettings = getCurrentSettings();
        userSettings.setPinKey(key);
        saveUserSettings(userSettings);
    }

    /**
     * Saves the current settings with the given count of wrong PIN attempts.
     */
    public static void saveCurrentSettings(int pinAttempts) {
        UserSettingsData userSettings = getCurrentSettings();
        userSettings.setPinAttempts(pinAttempts);
        saveUserSettings(userSettings);
    }

    /**
     * Strips percent signs and whitespace before parsing, so "8.25 %" stores "8.25". Input that
     * still fails to parse returns without saving, and a null argument is not accepted.
     */
    public static void setTaxRate(String taxRate) {
        BigDecimal rate = null;
        try {
            rate = new BigDecimal(taxRate.replaceAll("[%\\s]", ""));
        } catch (NumberFormatException e) {
            return;
        }
        UserSettingsData userSettings = getCurrentSettings();
        // BigDecimal.toString keeps the scale, so "8.250" stays "8.250", and that scale later sets
        // getFormattedTaxRate's maximum fraction digits.
        userSettings.setSettingsTaxRate(rate.toString());
        saveUserSettings(userSettings);
    }

    /**
     * With no active network the answer is false; otherwise it follows that network's connected
     * state.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        if (activeNetwork != null) {
            isConnected = activeNetwork.isConnected();
        }
        return isConnected;
    }

    /**
     * Selects which entry of the settings map every later settings read and write uses.
     */
    public static void setUserId(String userId) {
        SharedPreferences.Editor editor = SettingsStore.generalPrefs().edit();
        editor.putString("UserID", userId);
        editor.apply();
    }

    /**
     * Removes every non-digit, so "(555) 123-4567" gives "5551234567"; null gives "".
     */
    public static String digitsOnly(String text) {
        return text != null ? text.replaceAll("[^\\d]", "" ) : "";
    }

    /**
     * The map is reloaded right before the write, so entries for other user ids survive. A null
     * map, which comes back when the store is empty, is replaced by a new one.
     */
    public static void saveUserSettings(UserSettingsData userSettingsData) {
        if (TextUtils.isEmpty(getUserId())) {
            return;
        }
        
        Map<String, String> allSettings = loadSettingsMap();
        if (allSettings == null) {
            allSettings = new HashMap<String, String>();
        }

        // Each user's settings go in as a Gson JSON string, and then the whole map is serialized
        // again by JsonMapper.
        allSettings.put(getUserId(), new Gson().toJson(userSettingsData));

        SettingsStore.settingsMapPrefs()
                .edit()
                .putString("settings_map_key", JsonMapper.getInstance().toJson(allSettings))
                .apply();
    }

    /**
     * A null amount prints as zero. With symbol and isUS set, 12.5 gives "$12.50".
     */
    public static String formatCurrency(Context context, BigDecimal amount,
                                        boolean withSymbol, boolean isUS) {
        NumberFormat format = createCurrencyFormat(context, withSymbol, isUS);

        if (amount == null) {
            amount = BigDecimal.ZERO;
        }

        return format.format(amount);
    }

    public static void setAccountType(Region accountType) {
        UserSettingsData userSettings = getCurrentSettings();
        // Stores the enum ordinal, or -1 for null, so reordering the Region constants changes what
        // stored values mean.
        userSettings.setAccountType(accountType == null ? -1 : accountType.ordinal());
        saveUserSettings(userSettings);
    }

    /**
     * Turns a count of minor units into a display string, using the same format rules as
     * formatCurrency.
     */
    public static String formatAmount(Context context, long cents,
                                      boolean withSymbol, boolean isUS) {
        final NumberFormat format = createCurrencyFormat(context, withSymbol, isUS);

        BigDecimal amount = new BigDecimal(cents);
        // For USD, 1234 cents becomes 1234.00 at scale 2, and dividing by 100 gives 12.34, printed
        // as "$12.34". Division by 100 always ends, so divide cannot throw here.
        amount = amount.setScale(format.getMaximumFractionDigits(), BigDecimal.ROUND_HALF_UP);
        amount = amount.divide(new BigDecimal(100));
        configureSeparators(format);

        return format.format(amount);
    }

    /**
     * Saves the number that createCurrencyFormat, resolveLocale and getCurrencySymbol read to pick
     * the currency.
     */
    public static void setCurrencyCountryNumber(int number) {
        UserSettingsData userSettings = getCurrentSettings();
        userSettings.setCurrencyCountryNumber(number);
        saveUserSettings(userSettings);
        resolveLocale(TSYSApplication.getInstance());
    }

    /**
     * Null, empty or unparsable input gives 0. Whatever AmountFormatter.removeFormatting leaves
     * must be a plain integer string, which is read as cents.
     */
    public static long parseCents(String withDollars) {
        long result = 0;
        if (withDollars != null && withDollars.length() > 0) {
            try {
                String withoutDollars = AmountFormatter.removeFormatting(withDollars);
                result = Long.parseLong(withoutDollars);
            } catch (NumberFormatException e) {
                // noop
            }
        }
        return result;
    }

    /**
     * Picks a locale for the stored currency. An unknown currency number keeps the device default.
     */
    private static Locale resolveLocale(Context context) {
        Locale locale = Locale.getDefault();
        CurrencyCode currencyCode = CurrencyCode.fromNumericCode(getCurrencyCountryNumber());
        if (currencyCode == null) {
            return locale;
        }
        // A currency with a single country for its language, or a device language that differs
        // from the currency's, gets the currency's own language and country.
        if (!currencyCode.hasMultipleCountriesForLanguage()) {
            locale = new Locale(currencyCode.getLanguage(), currencyCode.getCountry());
        } else if (Locale.getDefault().getLanguage().compareToIgnoreCase(currencyCode.getLanguage()) != 0) {
            locale = new Locale(currencyCode.getLanguage(), currencyCode.getCountry());
        } else {
            // When the languages match, the currency's language spans several countries, so the
            // first available locale matching the device's language and country is returned. A
            // failing entry is logged and skipped, and the currency locale is used when nothing
            // matches.
            Locale[] l = Locale.getAvailableLocales();
            for (int i = 0; i < l.length; ++i) {
                try {
                    if ((Locale.getDefault().getLanguage().compareToIgnoreCase(l[i].getLanguage()) == 0)
                            && (Locale.getDefault().getCountry().compareToIgnoreCase(l[i].getCountry()) == 0)) {
                        return l[i];
                    }
                } catch (MissingResourceException e) {
                    Log.e(logTag, e.toString());
                } catch (Exception e) {
                    Log.e(logTag, e.toString());
                }
            }
            locale = new Locale(currencyCode.getLanguage(), currencyCode.getCountry());
        }
        return locale;
    }

    public static boolean isUsdCurrency(int currencyNumber) {
        return currencyNumber == CurrencyCode.USD.getNumericCode();
    }

    public static void setDeviceId(String deviceId) {
        UserSettingsData userSettings = getCurrentSettings();
        userSettings.setDeviceId(deviceId);
        saveUserSettings(userSettings);
    }

    public static void setFingerprintAuthenticationEnabled(boolean enabled) {
        UserSettingsData userSettings = getCurrentSettings();
        userSettings.setFingerprintAuthenticationEnabled(enabled);
        saveUserSettings(userSettings);
    }

    /**
     * Read only by getActiveEventId.
     */
    private static boolean isSkipEventId() {
        return PaymentUtils.getCurrentSettings().doSkipEventId();
    }

    public static String getEventId() {
        return PaymentUtils.getCurrentSettings().getEventId();
    }

    public static void setEventId(String id) {
        UserSettingsData userSettings = getCurrentSettings();
        userSettings.setEventId(id);
        PaymentUtils.saveUserSettings(userSettings);
    }

    /**
     * Inserts a slash into four-character input, so "1225" becomes "12/25". Other lengths come
     * back unchanged, and null or empty gives "".
     */
    public static String formatExpiryDate(String expiry) {
        if (TextUtils.isEmpty(expiry)) {
            return "";
        }

        if (expiry.length() == 4) {
            expiry = expiry.substring(0, 2)
                    + "/"
                    + expiry.substring(2, 4);
        }

        return expiry;
    }

    public static String getPinToken() {
        return PaymentUtils.getCurrentSettings().getPinToken();
    }

    public static void setPinToken(String token) {
        UserSettingsData userSettings = getCurrentSettings();
        userSettings.setPinToken(token);
        PaymentUtils.saveUserSettings(userSettings);
    }

    /**
     * Reverses setAccountType: -1 gives null and any other value is used as an index into
     * Region.values(), so it must be a valid ordinal.
     */
    public static Region getAccountType() {
        int accountType = PaymentUtils.getCurrentSettings().getAccountType();
        return accountType != -1 ? Region.values()[accountType] : null;
    }

    /**
     * A master merchant only stores cards for its merchants, so it has the store-card-only rights.
     */
    public static boolean isMasterMerchant(Context context) {
        // Uses the same rights test as isStoreCardOnly, whereas isSalesRep reads the stored
        // account type instead.
        return isStoreCardOnly(context);
    }

    /** Master merchant accounts are run by sales reps (PaymentActivity takes their path for them). */
    public static boolean isSalesRep(Context context) {
        // Reads the account type saved through setAccountType, not the granted rights.
        return getAccountType() == Region.MASTER_MERCHANT;
    }

    /** Sales reps list the cards stored on this device (the sales-rep cards), not the server's. */
    public static boolean isCardLayoutEnabled(Context context) {
        // Same result as isSalesRep.
        return isSalesRep(context);
    }

    public static void applyGrantedRights(Context context, GrantedRight[] rights) {
        TSYSApplication tsysApp = (TSYSApplication) context.getApplicationContext();
        // The rights must be stored first, because isStoreCardOnly reads them back from the
        // application object.
        tsysApp.setGrantedRights(rights);

        // Auto-processing is only ever switched on here, never off, and the change is saved only
        // when a user id is set.
        if (PaymentUtils.isStoreCardOnly(context)) {
            // if only mobileStoreCard is applied, turn on the Auto Process Cards
            // option
            UserSettingsData userSettings = PaymentUtils.getCurrentSettings();
            userSettings.setSettingsAutoProcessOn(true);
            PaymentUtils.saveUserSettings(userSettings);
        }
    }

    public static String getSessionToken() {
        return PaymentUtils.getCurrentSettings().getSessionToken();
    }

    /**
     * Moves the text after the last digit to the front, followed by a space. "1234VISA" becomes
     * "VISA 1234", while "VISA1234" becomes " VISA1234" because the part after the last digit is
     * empty. Text without digits, or null or empty text, is returned as it is.
     */
    public static String rotateAroundLastDigit(String text) {
        if (!TextUtils.isEmpty(text)) {
            int index = lastDigitIndex(text);
            if (index != -1) {
                String left = text.substring(0, index + 1);
                String right = text.substring(index + 1, text.length());
                text = right + " " + left;
            }
        }

        return text;
    }

    public static void setSessionToken(String token) {
        UserSettingsData userSettings = getCurrentSettings();
        userSettings.setSessionToken(token);
        PaymentUtils.saveUserSettings(userSettings);
    }

    /**
     * Returns the alphabetic currency code, such as USD, for the stored currency number.
     */
    public static String getCurrencyName(Context context) {
        // The stored currency number must resolve through CurrencyCode.find.
        return CurrencyCode.fromNumericCode(getCurrencyCountryNumber()).getCurrencyCode();
    }

    public static void setSkipEventId(boolean skipEventId) {
        UserSettingsData userSettings = getCurrentSettings();
        userSettings.setSkipEventId(skipEventId);
        PaymentUtils.saveUserSettings(userSettings);
    }

    /**
     * The numeric currency code stored in the current user's settings, read by the formatting
     * methods.
     */
    public static int getCurrencyCountryNumber() {
        return PaymentUtils.getCurrentSettings().getCurrencyCountryNumber();
    }

    /**
     * Stored in general preferences, so the flag is shared by all users on the device.
     */
    public static void setTerminalUpdateShown(boolean shown) {
        SharedPreferences.Editor editor = SettingsStore.generalPrefs().edit();
        editor.putBoolean("terminal_update_shown", shown);
        editor.apply();
    }

    /**
     * When isUS is set, the US locale and USD are always used. Otherwise the stored currency
     * number must resolve through CurrencyCode.find. Fraction digits follow the currency
     * default, e.g. 2 for USD and 0 for JPY.
     */
    private static NumberFormat createCurrencyFormat(Context context, boolean withSymbol, boolean isUS) {
        // With isUS set, both the locale and the currency are US, whatever is stored.
        Locale locale = isUS ? Locale.US : getLocale(context);
        NumberFormat result = NumberFormat.getCurrencyInstance(locale);
        CurrencyCode currencyCode = CurrencyCode.fromNumericCode(
                isUS ? CurrencyCode.USD.getNumericCode() : getCurrencyCountryNumber()
        );
        Currency currency = Currency.getInstance(currencyCode.getCurrencyCode());
        result.setCurrency(currency);
        // Only the maximum is set here; the minimum comes from the currency instance of that
        // locale.
        result.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        // With a symbol, the currency format is kept. Without one, it is swapped for a plain
        // number format with the same fraction digits, so 1234.5 in USD prints as "$1,234.50" or
        // "1,234.50".
        if (withSymbol) {
            // skip
        } else {
            NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
            numberFormat.setMinimumFractionDigits(result.getMinimumFractionDigits());
            numberFormat.setMaximumFractionDigits(result.getMaximumFractionDigits());
            result = numberFormat;
        }
        // Applied last, so both branches get a comma and a dot whatever the locale.
        configureSeparators(result);
        return result;
    }

    /**
     * Replaces the in-memory rule that getTipRule returns.
     */
    public static void setTipRule(TipRule rule) {
        PaymentUtils.tipRule = rule;
    }

    /**
     * Resolves the locale again on every call from the stored currency number and the device
     * default.
     */
    public static Locale getLocale(Context context) {
        return resolveLocale(context);
    }

    /**
     * Returns whether an amount in cents needs a signature. A Canada session together with the
     * caller's flag always requires one.
     */
    public static boolean isSignatureRequired(Context context, long amount,
                                              boolean isCanadaRequiresSignature) {
        if ((TSYSApplication.getInstance().getSession() == Region.CANADA)
                && isCanadaRequiresSignature) {
            return true;
        }

        UserSettingsData userSettings = getCurrentSettings();
        // When the signature setting is off, every amount requires a signature.
        if (!(userSettings.isSettingsSignatureOn())) {
            return true;
        }

        String[] signatureThresholdValues = context.getResources().getStringArray(R.array.settings_signature_array);
        // An empty stored threshold falls back to the first entry of the signature threshold array
        // resource.
        String settingsSignatureValue = TextUtils.isEmpty(userSettings.getSettingsSignature()) ? signatureThresholdValues[0]
                : userSettings.getSettingsSignature();
        // 2500 is used only when the chosen value is empty. Otherwise parseCents sets the
        // threshold, and text it cannot parse gives 0, which makes every amount qualify.
        long threshold = 2500;
        if (!TextUtils.isEmpty(settingsSignatureValue)) {
            threshold = parseCents(settingsSignatureValue);
        }

        // The threshold itself counts: with 2500, an amount of 2499 needs no signature and 2500
        // does.
        return !(amount < threshold);
    }

    /**
     * Any failure, including an unknown currency number, gives "". Currency.getSymbol uses the
     * default display locale, so the same currency can show different symbols on different
     * devices.
     */
    public static String getCurrencySymbol(Context context) {
        try {
            return Currency.getInstance(CurrencyCode.fromNumericCode(getCurrencyCountryNumber()).getCurrencyCode()).getSymbol();
        } catch(Exception e) {
            return "";
        }
    }

    /**
     * Reads the user's tip options switch; getTipOptions holds the option list.
     */
    public static boolean isTipOptionsOn() {
        UserSettingsData userSettings = getCurrentSettings();
        return userSettings.isSettingsTipOptionsOn();
    }

    /**
     * Returns the ActivityInfo orientation constant that matches the current screen, the kind of
     * value accepted by Activity.setRequestedOrientation.
     */
    @SuppressLint({"NewApi", "InlinedApi"})
    public static final int getDisplayRotationCode(Activity activity) {
        final boolean natural;
        final WindowManager mWindowManager;
        final int screenOrientation;
        final int screenRotation;

        screenOrientation = activity.getResources().getConfiguration().orientation;
        mWindowManager = activity.getWindowManager();
        screenRotation = mWindowManager.getDefaultDisplay().getRotation();
        // True when the reported rotation and orientation agree the way they do on a
        // portrait-natural device: 0 or 180 degrees while portrait, or 90 or 270 while landscape.
        natural =
                (screenRotation == Surface.ROTATION_0 || screenRotation == Surface.ROTATION_180) &&
                        screenOrientation == Configuration.ORIENTATION_PORTRAIT
                        ||
                (screenRotation == Surface.ROTATION_90 || screenRotation == Surface.ROTATION_270) &&
                        screenOrientation == Configuration.ORIENTATION_LANDSCAPE;

        // Portrait-natural mapping: ROTATION_90 is landscape and ROTATION_270 is reverse
        // landscape. Values outside the four rotations give NOSENSOR.
        if (natural) {
                switch (screenRotation) {
                    case Surface.ROTATION_0:
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                    case Surface.ROTATION_90:
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

                    case Surface.ROTATION_180:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

                    case Surface.ROTATION_270:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

                    default:
                        return ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
                }
        } else {
                // Landscape-natural devices are shifted by a quarter turn, so ROTATION_0 is
                // landscape and ROTATION_270 is portrait.
                switch (screenRotation) {
                    case Surface.ROTATION_0:
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

                    case Surface.ROTATION_90:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

                    case Surface.ROTATION_180:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

                    case Surface.ROTATION_270:
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                    default:
                        return ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
                }
        }
    }

    /**
     * Resolves the string resource and passes it to showErrorDialog.
     */
    public static void showErrorDialogResource(Context context,
                                               FragmentManager fragmentManager, int resid) {
        final String message = context.getResources().getString(resid);
        showErrorDialog(context, fragmentManager, message);
    }

    /**
     * Loads the settings for the stored user id; a missing id or missing entry gives defaults.
     */
    public static UserSettingsData getCurrentSettings() {
        return getUserSettings(getUserId());
    }

    /**
     * Shows the message under the error title with a single OK button through the given fragment
     * manager.
     */
    public static void showErrorDialog(Context context, FragmentManager fragmentManager,
                                       String message) {
        final AlertDialogFragment.AlertDialogBuilder alertDialogBuilder = new AlertDialogFragment.AlertDialogBuilder(context);
        alertDialogBuilder.setTitle(R.string.dialog_error);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(R.string.OK, null);
        alertDialogBuilder.show(fragmentManager);
    }

    public static String getDeviceId() {
        return PaymentUtils.getCurrentSettings().getDeviceId();
    }

    /**
     * Null rights give false. Otherwise the names are compared for an exact, case-sensitive match
     * and the first match returns true.
     */
    public static boolean hasRight(Context context, String rightName) {
        GrantedRight[] grantedRights = getGrantedRights(context);
        if (grantedRights == null) {
            return false;
        }
        for (GrantedRight grantedRight : grantedRights) {
            if (grantedRight.getRightName().equals(rightName)) {
                return true;
            }
        }
        return false;
    }

    private static GrantedRight[] getGrantedRights(Context context) {
        TSYSApplication tsysApp = (TSYSApplication) context.getApplicationContext();
        return tsysApp.getGrantedRights();
    }

    /**
     * Returns null while skipping is set; otherwise the stored event id, which may itself be null.
     */
    public static String getActiveEventId() {
        if (isSkipEventId()) {
            return null;
        }
        return PaymentUtils.getCurrentSettings().getEventId();
    }

    public static boolean isValidEmail(final String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        final String regexp = "[a-z0-9!#$%&'*+/=?^_`{|}~-]"
                + "+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";

        return email.toLowerCase(Locale.US).matches(regexp);
    }

    /**
     * Scans from the end and returns the index of the last digit, or -1 when there is none.
     */
    private static int lastDigitIndex(String text) {
        int index = -1;

        for (int i = text.length() - 1; i >= 0; --i) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Accepts exactly ten digits, or groups of 3, 3 and 4 digits split by a hyphen, dot or
     * whitespace. Each separator is matched on its own, so "555.123-4567" passes, but "(555)
     * 123-4567" fails.
     */
    public static boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }

        return phone.matches("\\d{10}")
                || phone.matches("\\d{3}[-.\\s]\\d{3}[-\\.\\s]\\d{4}");
    }

    /**
     * Picks the first screen after sign-in from the granted rights.
     */
    public static Intent createNavigationIntent(Context context) {
        boolean hasProcessCardRight = PaymentUtils.hasRight(context, "MobileProcessCard");
        boolean hasStoreCardRight = PaymentUtils.hasRight(context, "MobileStoreCard");
        boolean hasStoreLocalRight = PaymentUtils.hasRight(context, "MobileStoreLocal");
        boolean hasProcessStoredRight = PaymentUtils.hasRight(context, "MobileProcessStored");
        Intent i;
        boolean isStoreCardOnly = PaymentUtils.isStoreCardOnly(context);
        // Must be tested first: a store-card-only account also holds MobileStoreCard, which would
        // otherwise match the next branch. Any of the four card rights opens
        // StartTransactionActivity, and none opens AccountActivity.
        if (isStoreCardOnly) {
            i = new Intent(context, EventIdActivity.class);
        } else if (hasProcessStoredRight || hasProcessCardRight || hasStoreLocalRight || hasStoreCardRight) {
            i = new Intent(context, StartTransactionActivity.class);
        } else {
            i = new Intent(context, AccountActivity.class);
        }
        return i;
    }

    /**
     * Counts digits after stripping everything else, so "12/25" passes and null fails.
     */
    public static boolean isFourDigits(String text) {
        return digitsOnly(text).length() == 4;
    }

    /**
     * The PIN key saved by setPinKey for the current user.
     */
    public static String getPinKey() {
        return PaymentUtils.getCurrentSettings().getPinKey();
    }

    /**
     * The attempt count saved by saveCurrentSettings.
     */
    public static int getPinAttempts() {
        return PaymentUtils.getCurrentSettings().getPinAttempts();
    }
}
