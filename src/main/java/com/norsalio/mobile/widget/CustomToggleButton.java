/*
 * Shows two text views as a two-state switch: choosing one marks it selected, unmarks the other
 * and records the side that getSelectedButton returns. The labels and initial side come from the
 * CUSTOM_TOGGLE_BUTTON styleable. OnSideSelectedListener is told about a change only when the user
 * clicks the side that is not selected.
 */
package com.norsalio.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsalio.mobile.R;

import app.resources.StyleableIds;

/**
 * The {@link CustomToggleButton} class is an linear layout view that used as
 * a toggle button with two states ({@link Side#LEFT} and {@link Side#RIGHT}).
 *
 */
public class CustomToggleButton extends LinearLayout implements View.OnClickListener {

    private TextView leftButton;

    private TextView rightButton;

    /**
     * Holds the currently selected view, which onClick compares against to ignore clicks on the
     * side already chosen. Both this and selectedSide stay null when no initial side attribute is
     * given.
     */
    private TextView selectedView;

    private OnSideSelectedListener listener;

    private Side selectedSide;

    public enum Side {
        LEFT, RIGHT
    };

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomToggleButton.inflate(context, R.layout.custom_toggle_button, this);
        leftButton = findViewById(R.id.left_button);
        rightButton = findViewById(R.id.right_button);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        if(attrs != null) {
            TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                    attrs, StyleableIds.CUSTOM_TOGGLE_BUTTON, 0, 0);


            // Index 1 is the left label, 2 the right label and 0 the initial side. A side value
            // equal to LEFT's ordinal picks left and any other value picks right. Selecting here
            // calls no listener, since none can be set yet.
            if(styledAttributes.hasValue(1))
                leftButton.setText(styledAttributes.getString(1));

            if(styledAttributes.hasValue(2))
                rightButton.setText(styledAttributes.getString(2));

            if(styledAttributes.hasValue(0)) {
                int selectedSide = styledAttributes.getInt(0, Side.LEFT.ordinal());
                if(selectedSide == Side.LEFT.ordinal()) {
                    leftButton.setSelected(true);
                    selectedView = leftButton;
                    this.selectedSide = Side.LEFT;
                } else {
                    rightButton.setSelected(true);
                    selectedView = rightButton;
                    this.selectedSide = Side.RIGHT;
                }
            }

            styledAttributes.recycle();
        }
        setBackground(getResources().getDrawable(R.drawable.bg_button_white));
    }

    public TextView getLeftButton() {
        return leftButton;
    }

    public OnSideSelectedListener getListener() {
        return listener;
    }

    public TextView getRightButton() {
        return rightButton;
    }

    public Side getSelectedButton() {
        return selectedSide;
    }

    @Override
    public void onClick(View v) {
        // Any view other than leftButton is handled as the right side. A click on the side already
        // selected returns with no listener call; otherwise the state changes first, so the
        // listener already sees the new value from getSelectedButton.
        if(v == leftButton) {
            if(selectedView == leftButton)
                return;
            leftButton.setSelected(true);
            rightButton.setSelected(false);
            selectedView = leftButton;
            selectedSide = Side.LEFT;
            if(listener == null)
                return;
            listener.onSideSelected(Side.LEFT);
        } else {
            if(selectedView == rightButton)
                return;
            rightButton.setSelected(true);
            leftButton.setSelected(false);
            selectedView = rightButton;
            selectedSide = Side.RIGHT;
            if(listener == null)
                return;
            listener.onSideSelected(Side.RIGHT);
        }
    }

    public void setListener(OnSideSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Listener to set on side event.
     */
    public interface OnSideSelectedListener {
        /**
         * Call when side is selected.
         * @param side the side that was selected
         */
        void onSideSelected(Side side);
    }
}
