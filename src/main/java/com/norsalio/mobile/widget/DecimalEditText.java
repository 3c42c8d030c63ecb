/*
 * Builds a single-line white numeric field whose key listener accepts only digits and the locale
 * decimal separator. Every touch focuses it, moves the cursor to the end and runs the callbacks
 * registered with addRunnable. getNumber reads the text back as a number scaled down by 100.
 */
package com.norsalio.mobile.widget;

import android.content.Context;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import locale.LocaleConstants;

import format.AmountFormatter;

/**
 * The {@link DecimalEditText} class is an {@link EditText} that only accepts
 * digits and the decimal separator and keeps the cursor at the end of the text.
 */
public class DecimalEditText extends AppCompatEditText {

    private ArrayList<Runnable> runnables;

    public DecimalEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setup(context);
    }

    private void setup(Context context) {
        runnables = new ArrayList<>();
        final OnTouchListener listener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText textView = (EditText)v;
                v.requestFocus();

                int position = textView.length();
                textView.setSelection(position);

                for (int i = 0; i < runnables.size(); i++) {
                    runnables.get(i).run();
                }

                // Returning true consumes the touch, so the default handling that would put the
                // cursor at the touch point never runs and the cursor stays at the end.
                return true;
            }
        };
        setOnTouchListener(listener);

        // The layout editor skips the locale-based key listener.
        if (!isInEditMode()) {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(LocaleConstants.LOCALE);
            setKeyListener(DigitsKeyListener.getInstance("0123456789" + symbols.getDecimalSeparator()));
        }

        setMaxLines(1);
        setHorizontallyScrolling(true);
        setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
    }

    public void addRunnable(Runnable runnable) {
        runnables.add(runnable);
    }

    public double getNumber() {
        // An empty field reads as 0.0, as does text that still fails to parse after
        // AmountFormatter.removeFormatting. The parsed value is divided by 100, so a stripped
        // value of 1234 gives 12.34.
        if(this.length() == 0)
            return 0.0;
        try {
            return Double.parseDouble(AmountFormatter.removeFormatting(this.getText().toString())) / 100.0;
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
}
