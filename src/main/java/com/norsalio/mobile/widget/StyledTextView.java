/*
 * A TextView that reads an integer font code from StyleableIds.STYLED_VIEW and applies it through
 * FontManager. It also records an optional TextType that callers read with getType.
 */
package com.norsalio.mobile.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import app.resources.StyleableIds;

import app.ui.FontManager;

/**
 * A TextView that applies a typeface chosen by its styled font attribute.
 */
@SuppressLint("AppCompatCustomView")
public class StyledTextView extends TextView {
    private TextType type = TextType.DEFAULT;

    public StyledTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyledTextView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.STYLED_VIEW, style, 0);
        int fontIdentifier = a.getInteger(0, 3);

        // Without the attribute the type stays DEFAULT. With it, the value indexes TextType by
        // ordinal: 0 gives DEFAULT, 1 gives MENU_TITLE, and any other value throws.
        if (a.hasValue(1)) {
            type = TextType.values()[a.getInt(1, 0)];
        }
        a.recycle();

        FontManager.applyTypeface(context, this, fontIdentifier);
    }

    public TextType getType() {
        return type;
    }

    public enum TextType {DEFAULT, MENU_TITLE}
}
