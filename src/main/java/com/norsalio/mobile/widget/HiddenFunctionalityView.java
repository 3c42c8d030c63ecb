package com.norsalio.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.norsalio.mobile.R;

import app.resources.StyleableIds;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Counts taps on a frame and calls OnTapListener.onTap when tapThreshold taps land before the
 * count is reset, then counts from zero again. The threshold comes from the
 * HIDDEN_FUNCTIONALITY_VIEW styleable with a default of 7, tapTimeout is the delay in milliseconds
 * before a pending reset runs, and setTrackingEnabled(false) makes taps be ignored.
 */
public class HiddenFunctionalityView extends FrameLayout {

    private int tapThreshold;
    private int tapCount;
    private int tapTimeout = 8000;
    private OnTapListener listener;
    private AtomicBoolean tapLock = new AtomicBoolean();
    private boolean trackingEnabled = true;

    public HiddenFunctionalityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapThreshold = 7;
        init(attrs, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        LayoutInflater.from(getContext()).inflate(R.layout.hidden_functionality_view, this);

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, StyleableIds.HIDDEN_FUNCTIONALITY_VIEW, defStyle, 0);
        tapThreshold = a.getInt(0, 7);
        a.recycle();
    }

    /**
     * The first tap after a reset sets tapLock and schedules nothing. Each later tap that misses
     * the threshold posts a runnable that, tapTimeout later, clears the lock and sets tapCount to
     * 0. With a threshold of 7, taps 2 to 6 each schedule such a reset, and one still pending
     * after the listener fires also zeroes the new count.
     */
    private void handleTap(MotionEvent event) {
        if(!trackingEnabled)
            return;
        tapCount++;
        if(tapCount == tapThreshold) {
            if(listener != null)
                listener.onTap();
            tapCount = 0;
        } else if(!tapLock.compareAndSet(false, true)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                        tapLock.getAndSet(false);
                        tapCount = 0;
                }
            }, tapTimeout);
        }
    }

    public OnTapListener getListener() {
        return listener;
    }

    public int getTapThreshold() {
        return tapThreshold;
    }

    public int getTapTimeout() {
        return tapTimeout;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN counts as a tap. Returning true for every action keeps the rest of the
        // gesture coming to this view.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN: {
                handleTap(event);
            }
        }
        return true;
    }

    public void setListener(OnTapListener listener) {
        this.listener = listener;
    }

    public void setTapThreshold(int tapThreshold) {
        this.tapThreshold = tapThreshold;
    }

    public void setTapTimeout(int tapTimeout) {
        this.tapTimeout = tapTimeout;
    }

    public void setTrackingEnabled(boolean isEnabled) {
        this.trackingEnabled = isEnabled;
    }

    public interface OnTapListener {
        void onTap();
    }
}
