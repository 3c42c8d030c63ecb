/*
 * Provides an on-screen numeric keypad that types into the field given to setInputField or,
 * failing that, whichever EditText has focus in the hosting Activity. setup inflates one of two
 * layouts, collects every child of the four key rows into keys in row order, and routes each click
 * to onKeyClick, which turns the key's position into a value with keyToValue. Percentage mode
 * turns the special key into the locale decimal separator, and a maxPercentage above -1 makes
 * digit presses pass isValidInput first. attachTo ties the keypad's visibility to an EditText's
 * focus.
 */
package com.norsalio.mobile.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.norsalio.mobile.R;

import app.resources.StyleableIds;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import locale.LocaleConstants;

/**
 * The {@link CustomKeypad} class is a view that
 * displays a keypad view.
 *
 */
public class CustomKeypad extends LinearLayout {

    enum KeypadStyle {
        DEFAULT,
        LIGHT
    }

    private boolean isPercentage;
    /**
     * The value -1 turns the limit off, because onKeyClick calls isValidInput only when this is
     * above -1.
     */
    private double maxPercentage = -1;
    private Context context;
    private EditText inputField;
    private ArrayList<LinearLayout> keyRows;
    private ArrayList<View> keys;
    private OnBackspaceListener backspaceListener;
    /**
     * Set only by setPercentageMode(true) and null until then, in which case isValidInput leaves
     * the text as it is before stripping.
     */
    private String decimalSeparator;

    public interface OnBackspaceListener {
        void onBackspace();
    }

    public CustomKeypad(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setup(attrs);
    }

    /**
     * Reports whether appending newKeyValue keeps a valid rate. The decimal separator is read as
     * '.', then every character except digits and '.' is stripped. The check rejects exactly a zero
     * followed by one digit (e.g. "05"), more than six decimals, a value that does not parse, or a
     * value above maxPercentage. Example: "12.5" plus 3 gives 12.53.
     * Empty input is just the key's value.
     */
    private boolean isValidInput(String strRateValue, int newKeyValue){
        double newNum;
        String newRateValue;

        if(TextUtils.isEmpty(strRateValue))
            newNum = newKeyValue;
        else{
            String normalized = decimalSeparator != null
                    ? strRateValue.replace(decimalSeparator, ".") : strRateValue;
            newRateValue = normalized.replaceAll("[^\\d\\.]","")+String.valueOf(newKeyValue);

            if(newRateValue.matches("0\\d")){
                return false;
            }

            if(newRateValue.contains(".") &&
                    newRateValue.indexOf(".") < newRateValue.length()-1){

                if(newRateValue.substring(newRateValue.indexOf(".")+1).length() > 6)
                    return false;
            }

            try {
                newNum = Double.valueOf(newRateValue);
            } catch (NumberFormatException e) {
                return false;
            }
        }

        // With empty input only the key value is compared, so with maxPercentage 5, pressing 7 on
        // an empty field is rejected.
        if(newNum > maxPercentage) {
            return false;
        }else{
            return true;
        }
    }

    /**
     * Maps a key's position in keys to its value. Positions 0 to 8 give 1 to 9, 9 gives the 1000
     * marker for the double-zero or decimal key, and 11 gives the -1 backspace marker. Position 10
     * gives 0. The -1 that indexOf returns for a view that is not a key falls into the first
     * branch and also gives 0.
     */
    private int keyToValue(final int keyId) {

        // If the number is between 1-9
        if (keyId < 9)
            return keyId + 1;
            // If the number is 0 or a special case
        else if (keyId == 9)
            return 1000;
        else if (keyId == 11)
            return -1;
        else
            return 0;
    }

    /**
     * Drops trailing non-digit characters and then one digit from the end of the whole text,
     * whatever the cursor position. For example "12.5" gives "12." and "12." loses both the
     * separator and the 2, giving "1".
     */
    private String removeLastDigit(Editable e) {
        StringBuffer value = new StringBuffer(e.toString());
        while(value.length() > 0 && !Character.isDigit(value.charAt(value.length() - 1)))
            value.deleteCharAt(value.length() - 1);

        if(value.length() > 0)
            value.deleteCharAt(value.length() - 1);

        return value.toString();
    }

    private void setup(AttributeSet attrs) {
        // Keeps the system keyboard hidden when the window first appears; this is skipped in the
        // layout editor and when the context is not an Activity.
        if (!isInEditMode() && (context instanceof Activity)) {
            Activity activity = (Activity) context;
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        if(attrs != null) {
            TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                    attrs, StyleableIds.CUSTOM_KEYPAD, 0, 0);
            // A style attribute other than DEFAULT, such as LIGHT, selects the plain layout; a
            // missing attribute or no attrs at all gives the default layout.
            if(styledAttributes.hasValue(0) &&
                    styledAttributes.getInt(0, KeypadStyle.DEFAULT.ordinal()) != KeypadStyle.DEFAULT.ordinal()) {
                View.inflate(context, R.layout.keypad_layout_plain, this);
            } else {
                View.inflate(context, R.layout.keypad_layout, this);
            }
            styledAttributes.recycle();
        } else {
            View.inflate(context, R.layout.keypad_layout, this);
        }

        keyRows = new ArrayList<>();
        keyRows.add((LinearLayout) findViewById(R.id.key_row_1));
        keyRows.add((LinearLayout) findViewById(R.id.key_row_2));
        keyRows.add((LinearLayout) findViewById(R.id.key_row_3));
        keyRows.add((LinearLayout) findViewById(R.id.key_row_4));
        keys = new ArrayList<>();

        // Keys are collected row by row, left to right, and a key's index in this list is what
        // keyToValue turns into a value, so reordering children in either layout changes what each
        // key types.
        for (LinearLayout row : keyRows) {
            for (int key = 0; key < row.getChildCount(); key++) {
                View v = row.getChildAt(key);
                keys.add(v);
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onKeyClick(v);
                    }
                });
            }
        }
    }

    public void setPercentageMode(boolean isPercentage, Context _ctx){
        setIsPercentage(isPercentage);
        if(keyRows.size() > 3){
            // The first child of the fourth row is relabeled. In percentage mode it shows the
            // locale decimal separator, which is also stored for isValidInput and for the text
            // onKeyClick inserts.
            Button doubleZero = (Button)((LinearLayout)keyRows.get(3)).getChildAt(0);
            if(isPercentage){

                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(LocaleConstants.LOCALE);
                decimalSeparator = "";
                decimalSeparator += otherSymbols.getDecimalSeparator();
                doubleZero.setText(decimalSeparator);
                doubleZero.setTextColor(ContextCompat.getColor(_ctx, android.R.color.white));

            }else{
                doubleZero.setText("");
                doubleZero.setText("00");
            }
        }
    }

    public void hideKeypad() {
        this.setVisibility(View.GONE);
        this.setEnabled(false);
    }

    public void onKeyClick(View view) {
        // The cast requires the context, which setContext can replace, to be an Activity.
        View focusedView = ((Activity)context).getWindow().getCurrentFocus();

        if (inputField != null || (focusedView != null && focusedView instanceof EditText)) {
            EditText inputView = inputField != null ? inputField : (EditText) focusedView;
            Editable inputText = inputView.getText();

            String subString = "";

            final int keyValue = keyToValue(keys.indexOf(view));
            int cursorPos = inputView.getSelectionStart();
            // Backspace with the cursor at position 0 clears the whole field; otherwise
            // removeLastDigit trims from the end of the text. The backspace listener runs after
            // the text has been replaced.
            if (keyValue == -1) {
                if (inputText != null) {
                    inputView.setText(
                            cursorPos > 0 ? removeLastDigit(inputText) : "");
                    if (backspaceListener != null)
                        backspaceListener.onBackspace();
                }
            }else {
                // The special key inserts "00" in normal mode or the decimal separator in
                // percentage mode, and neither goes through the maxPercentage check.
                if(keyValue == 1000){
                    if(!isPercentage)
                        subString = "00";
                    else
                        subString = decimalSeparator;
                }else {
                    if (maxPercentage > -1) {
                        if(!isValidInput(inputView.getText().toString(), keyValue))
                            return;
                    }
                    subString = String.valueOf(keyValue);
                }

                // Text goes in at the selection start, so typed keys land at the cursor even
                // though backspace works from the end of the text.
                inputText.insert(cursorPos, subString);
            }
        }
    }

    public void attachTo(EditText editText) {
        // Gaining focus shows the keypad and losing it hides it; the click listener covers taps on
        // a field that already has focus, where no focus change fires.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    showKeypad(v);
                }else {
                    hideKeypad();
                }
            }
        });

        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CustomKeypad.this.getVisibility() == View.VISIBLE) return;
                showKeypad(v);
            }
        });
    }

    public void setInputField(EditText editText){
        inputField = editText;
    }

    public void showKeypad(View touchedView) {
        // Returning early when already visible keeps repeated focus and click events from running
        // the soft input hiding again.
        if (this.getVisibility() == View.VISIBLE) return;
        if(touchedView != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the system soft keyboard for the touched view's window so only this keypad is
            // shown.
            imm.hideSoftInputFromWindow(touchedView.getWindowToken(), 0);
        }

        this.setVisibility(View.VISIBLE);
        this.setEnabled(true);
    }

    public void showPercentageKeypad(View v, boolean isPercentage, Context ctx){

        setPercentageMode(isPercentage, ctx);
        showKeypad(v);
    }

    public void setContext(Context ctx){
        // setup and onKeyClick treat this context as an Activity.
        context = ctx;
    }

    public void setIsPercentage(boolean isPercentage){
        this.isPercentage = isPercentage;
    }

    public void setMaxPercentage(double maxPercentage){
        this.maxPercentage = maxPercentage;
    }

    public void setOnBackspace(OnBackspaceListener listener) {
        this.backspaceListener = listener;
    }
}
