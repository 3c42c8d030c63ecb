/*
 * A LinearLayout that inflates R.layout.progress_spinner as its child and attaches the
 * R.anim.progress_bar animation to the spinner image, with the first spinner frame as its
 * background.
 */
package com.norsalio.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norsalio.mobile.R;

public class StyledProgressSpinner extends LinearLayout {

    private Context context;
    private ImageView spinnerImage;

    public StyledProgressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        // initView runs from the constructor, so the context field must be assigned before it.
        // Inflating with a null parent and then calling addView makes the layout a child of this
        // view.
        View v = View.inflate(context, R.layout.progress_spinner, null);
        this.addView(v);

        spinnerImage = (ImageView) v.findViewById(R.id.spinnerImageView);
        spinnerImage.setBackgroundResource(R.drawable.img_spinner_01);
        spinnerImage.setAnimation(AnimationUtils.loadAnimation(context, R.anim.progress_bar));
    }
}
