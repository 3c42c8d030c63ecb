/*
 * A Button whose constructor reads the first entry of StyleableIds.STYLED_VIEW as an integer font
 * code and passes it to FontManager.applyTypeface.
 */
package com.norsalio.mobile.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import app.resources.StyleableIds;

import app.ui.FontManager;

/**
 * A Button that applies a typeface chosen by its styled font attribute.
 */
@SuppressLint("AppCompatCustomView")
public class StyledButton extends Button {

    public StyledButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyledButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The attributes resolve against defStyle. The code is copied into a local before
        // recycle(), because a recycled TypedArray must not be read. When the attribute is absent,
        // the code falls back to 3.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.STYLED_VIEW, defStyle, 0);
        int fontNameCode = a.getInteger(0, 3);
        a.recycle();
        FontManager.applyTypeface(context, this, fontNameCode);
    }
}
