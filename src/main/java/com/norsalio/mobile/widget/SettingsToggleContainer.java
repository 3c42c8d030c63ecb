package com.norsalio.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsalio.mobile.R;

/**
 * Inflates a settings row and shows a yes or no word in its state label. The label's content
 * description is copied from its text so accessibility services read the same word.
 */
public class SettingsToggleContainer extends RelativeLayout{
    private TextView stateLabel;

    public SettingsToggleContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(attrs, 0);
    }

    private void initView(AttributeSet attrs, int defStyle) {
        RelativeLayout.inflate(getContext(), R.layout.settings_toggle, this);
    }

    public void setState(boolean state){
        String yesString = getContext().getResources().getString(R.string.common_yes);
        String noString = getContext().getResources().getString(R.string.common_no);
        final String stateString = (state) ? yesString : noString;
        stateLabel.setText(stateString);
        stateLabel.setContentDescription(stateLabel.getText().toString());

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // stateLabel is looked up only once inflation has finished, so setState must not run
        // before this.
        stateLabel = (TextView)findViewById(R.id.label_toggle_state);
    }
}
