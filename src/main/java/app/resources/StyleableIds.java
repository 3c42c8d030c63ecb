package app.resources;

import com.norsalio.mobile.R;

/**
 * Attribute sets of the custom widgets, read by index (see res/values/attrs.xml for the order).
 */
public final class StyleableIds {
    /** 0: font asset path. */
    public static final int[] CUSTOM_EDIT_TEXT = R.styleable.CustomEditText;
    /** 0: keypad style (0 default, 1 light). */
    public static final int[] CUSTOM_KEYPAD = R.styleable.CustomKeypad;
    /** 0: selected side (0 left, 1 right), 1: left label, 2: right label. */
    public static final int[] CUSTOM_TOGGLE_BUTTON = R.styleable.CustomToggleButton;
    /** 0: taps that reveal the hidden function. */
    public static final int[] HIDDEN_FUNCTIONALITY_VIEW = R.styleable.HiddenFunctionalityView;
    /** 0: FontManager font code, 1: text type (0 default, 1 menu title). */
    public static final int[] STYLED_VIEW = R.styleable.StyledView;

    private StyleableIds() {
    }
}
