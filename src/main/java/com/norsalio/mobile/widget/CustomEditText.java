/*
 * Sets the typeface of an AppCompatEditText from the first entry of the CUSTOM_EDIT_TEXT styleable
 * when the view is built with attributes. That string is used both as the asset path for
 * Typeface.createFromAsset and as the key into the static FontManager.typefaces map, so each font
 * asset is loaded once and later instances reuse it.
 */
package com.norsalio.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import app.resources.StyleableIds;

import app.ui.FontManager;

/**
 * The {@link CustomEditText} class is an {@link AppCompatEditText} with the extended
 * functionality to setting a custom font.
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.CUSTOM_EDIT_TEXT);
        String customFont = a.getString(0);

        // A hit reuses the shared Typeface; a miss loads the asset, applies it and stores it under
        // the same key for the next instance.
        if (FontManager.typefaces.containsKey(customFont)) {
            setTypeface(FontManager.typefaces.get(customFont));
        } else {
            Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFont);
            setTypeface(customFontTypeface);
            FontManager.typefaces.put(customFont, customFontTypeface);
        }

        a.recycle();
    }
}
