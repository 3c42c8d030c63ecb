package app.payment.util;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;


import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

import format.AmountFormatter;
import listeners.TaxRateChangeListener;
import locale.LocaleConstants;
import payment.codes.CurrencyCode;

/**
 * Format EditTexts like a currency field
 */
public class CurrencyTextWatcher implements TextWatcher {
    private final EditText editText;
    private final boolean notifyOnLimit;
    private final BigDecimal maxAmount;
    /**
     * Set in beforeTextChanged, which runs before each afterTextChanged. It is restored when input
     * passes the limit and notifyOnLimit is false.
     */
    private BigDecimal lastAmount;
    private NumberFormat numberFormat;
    private int formatMode = 0;
    private Context context;
    /**
     * Typed digits are divided by this. With 100, digits fill in from the right as cents.
     */
    private int divisor;
    private TaxRateChangeListener limitListener;

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Posting defers the move until the focus event has been handled, so the cursor
                // ends up after the last character.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        editText.setSelection(editText.getText().length());
                    }
                });
            }
        }

    };

    /**
     * @param formatMode 0 -> currency format, 1 -> currency format passed through buildSuperscriptText, 2 -> number format, 3 -> number format with 4 decimal places
     */
    public CurrencyTextWatcher(EditText editText, BigDecimal maxAmount, boolean notifyOnLimit, int formatMode, Context context) {
        // Uses a divisor of 100 and no limit listener.
        this(editText, maxAmount, notifyOnLimit, formatMode, context, 100, null);
    }


    /**
     * @param formatMode 0 -> currency format, 1 -> currency format passed through buildSuperscriptText, 2 -> number format, 3 -> number format with 4 decimal places
     */
    public CurrencyTextWatcher(EditText editText, BigDecimal maxAmount, boolean notifyOnLimit, int formatMode, Context context, int divisor, TaxRateChangeListener limitListener) {
        this.formatMode = formatMode;
        this.editText = editText;
        this.editText.setOnFocusChangeListener(focusListener);
        // Adds the number class to the existing input type flags.
        this.editText.setInputType(editText.getInputType() | InputType.TYPE_CLASS_NUMBER);
        this.notifyOnLimit = notifyOnLimit;
        this.context = context;
        this.divisor = divisor;
        this.limitListener = limitListener;

        numberFormat = NumberFormat.getCurrencyInstance(LocaleConstants.LOCALE);
        // The currency is fixed to USD, whatever the default locale.
        CurrencyCode currencyCode = CurrencyCode.fromNumericCode(CurrencyCode.USD.getNumericCode());
        Currency currency = Currency.getInstance(currencyCode.getCurrencyCode());
        numberFormat.setCurrency(currency);
        // Mode 3 always shows exactly four decimals. Other modes allow up to the currency's
        // default fraction digits.
        if (this.formatMode == 3) {
            numberFormat.setMinimumFractionDigits(4);
            numberFormat.setMaximumFractionDigits(4);
        } else {
            numberFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        }

        // Modes 2 and 3 swap in a plain number format with the same fraction digits and no
        // currency symbol. Modes 0, 1 and any other value keep the currency format.
        if (this.formatMode == 0 || this.formatMode == 1) {
            // Do Nothing
        } else if (this.formatMode == 2 || this.formatMode == 3) {
            NumberFormat numberOnlyFormat = NumberFormat.getNumberInstance(LocaleConstants.LOCALE);
            numberOnlyFormat.setMinimumFractionDigits(numberFormat.getMinimumFractionDigits());
            numberOnlyFormat.setMaximumFractionDigits(numberFormat.getMaximumFractionDigits());
            numberFormat = numberOnlyFormat;
        }

        // This runs after the swap, so the separators apply to the format actually used.
        PaymentUtils.configureSeparators(numberFormat);

        // The limit is rounded to the displayed scale, so the comparison in afterTextChanged
        // matches what the user sees.
        this.maxAmount = maxAmount != null
                ? maxAmount.setScale(numberFormat.getMaximumFractionDigits(), BigDecimal.ROUND_HALF_UP)
                : null;
    }

    /**
     * @param maxAmount    the maximum amount you allow the user to input
     * @param notifyOnLimit if notifyLimit is true, then we'll notify caller with the maxAmount, if false we reset to the last amount
     */
    public CurrencyTextWatcher(EditText editText,
                               BigDecimal maxAmount,
                               boolean notifyOnLimit,
                               boolean plainNumber,
                               Context context) {
        // These constructors leave formatMode at 0 and the limit listener null. That means no
        // superscript and no limit callback.
        this(editText, maxAmount, notifyOnLimit, plainNumber, context, 100);
    }


    /**
     * @param maxAmount    the maximum amount you allow the user to input
     * @param notifyOnLimit if notifyLimit is true, then we'll notify caller with the maxAmount, if false we reset to the last amount
     */
    public CurrencyTextWatcher(EditText editText,
                               BigDecimal maxAmount,
                               boolean notifyOnLimit,
                               boolean plainNumber,
                               Context context, int divisor) {
        this.editText = editText;
        this.editText.setOnFocusChangeListener(focusListener);
        this.editText.setInputType(editText.getInputType() | InputType.TYPE_CLASS_NUMBER);
        this.notifyOnLimit = notifyOnLimit;
        this.context = context;
        this.divisor = divisor;

        numberFormat = NumberFormat.getCurrencyInstance(LocaleConstants.LOCALE);
        CurrencyCode currencyCode = CurrencyCode.fromNumericCode(CurrencyCode.USD.getNumericCode());
        Currency currency = Currency.getInstance(currencyCode.getCurrencyCode());
        numberFormat.setCurrency(currency);
        numberFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());

        // A false plainNumber switches to the number format without a symbol. A true plainNumber
        // keeps the currency format.
        if (!plainNumber) {
            NumberFormat numberOnlyFormat = NumberFormat.getNumberInstance(LocaleConstants.LOCALE);
            numberOnlyFormat.setMinimumFractionDigits(numberFormat.getMinimumFractionDigits());
            numberOnlyFormat.setMaximumFractionDigits(numberFormat.getMaximumFractionDigits());
            numberFormat = numberOnlyFormat;
        }

        PaymentUtils.configureSeparators(numberFormat);

        this.maxAmount = maxAmount != null
                ? maxAmount.setScale(numberFormat.getMaximumFractionDigits(), BigDecimal.ROUND_HALF_UP)
                : null;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        editText.removeTextChangedListener(this); // so we don't get repetitive callbacks from our own modifications to the editText

        // remove any format from the field and return the parsed amount, or zero if empty
        BigDecimal amountBeforeFormatting = AmountFormatter.removeFormatting(editable.toString()).isEmpty()
                ? new BigDecimal(0)
                : new BigDecimal(AmountFormatter.removeFormatting(editable.toString()));

        // The scale is set before dividing because divide keeps this scale. Raw 1234 becomes
        // 1234.00, then 12.34. Any remainder rounds up.
        amountBeforeFormatting = amountBeforeFormatting.setScale(numberFormat.getMaximumFractionDigits(), BigDecimal.ROUND_HALF_UP);
        amountBeforeFormatting = amountBeforeFormatting.divide(new BigDecimal(divisor), BigDecimal.ROUND_CEILING);

        CharSequence formattedAmount;

        // Over the limit, either the maximum is shown and reported, or the previous amount is put
        // back.
        if (maxAmount != null && amountBeforeFormatting.compareTo(maxAmount) > 0) {
            if (notifyOnLimit) { // if we're reporting back the maxAmount, set formattedAmount to it
                formattedAmount = numberFormat.format(maxAmount);
                if (limitListener != null)
                    limitListener.onLimitReached();
            } else { // otherwise we default back to the last input, basically prevent them from typing more
                formattedAmount = numberFormat.format(lastAmount);
            }
        } else {
            formattedAmount = numberFormat.format(amountBeforeFormatting);
        }

        String currencySymbol = PaymentUtils.getCurrencySymbol(context);

        // Only a "$" symbol leaves the text as formatted. Any other symbol is passed through
        // rotateAroundLastDigit.
        if (!currencySymbol.equalsIgnoreCase("$")) {
            formattedAmount = PaymentUtils.rotateAroundLastDigit(formattedAmount.toString());
        }

        // True for mode 1 and for any value outside 0 to 3.
        if (!(2 == formatMode || 3 == formatMode) && formatMode != 0) {
            formattedAmount = PaymentUtils.buildSuperscriptText(formattedAmount.toString());
        }

        // update text in the edittext
        editText.setText(formattedAmount);

        // re-set cursor on the end of the text.
        // (has to be after the editText is populated with the text!).
        editText.setSelection(editText.getText().length());

        editText.addTextChangedListener(this); // add back the listener now that we're done
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // save the old value to reset to if we need it
        if (!AmountFormatter.removeFormatting(s.toString()).isEmpty()) {
            // Parsed the same way as in afterTextChanged, so the restored amount has the same
            // scale and divisor.
            BigDecimal numberBeforeFormatting = new BigDecimal(AmountFormatter.removeFormatting(s.toString()));
            numberBeforeFormatting = numberBeforeFormatting.setScale(numberFormat.getMaximumFractionDigits(), BigDecimal.ROUND_HALF_UP);
            lastAmount = numberBeforeFormatting.divide(new BigDecimal(divisor), BigDecimal.ROUND_CEILING);
        } else {
            lastAmount = BigDecimal.ZERO;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
