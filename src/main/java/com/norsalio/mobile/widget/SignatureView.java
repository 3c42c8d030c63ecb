/*
 * Records a finger-drawn signature as a SerializablePath and draws it with a 3-pixel white stroke.
 * It keeps the drawn length so isTooShort can reject signatures under 20 pixels. Touch moves add a
 * straight segment for every sample, add their distances to length, notify the change runnable and
 * redraw only the area around the new segments. The image comes from the view's drawing cache, and
 * the path, length and last point can be read and restored through the getters and setters.
 */
package com.norsalio.mobile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.norsalio.mobile.R;

import app.payment.util.SerializablePath;

/**
 * The {@link SignatureView} class is a view that
 * used to capture a signature.
 *
 */
public class SignatureView extends View {

    private final float strokeWidth = 3f;
    /**
     * Gives the minimum total path length, in pixels, that isTooShort accepts.
     */
    private final float minLength = 20f;

    private float length;
    private float prevX, prevY;
    private Paint paint;
    private boolean isDrawing = false;
    private SerializablePath signaturePath = new SerializablePath();
    private Runnable onChangedListener;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setDrawingCacheEnabled(true);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);

        setDrawingCacheBackgroundColor(ContextCompat.getColor(getContext(), R.color.signature_background_color));
        setColor(Color.WHITE);
        setWidth(strokeWidth);
        length = 0;
    }

    /**
     * Returns the Euclidean distance, where a and b are the two x values and c and d the two y
     * values; from (10,10) to (13,14) it returns 5.
     */
    private float distance(float a, float b, float c, float d) {
        a -= b;
        c -= d;
        return (float)Math.sqrt(a * a + c * c);
    }

    /**
     * Resets the path and length together so isTooShort is true again, and notifies the change
     * runnable as a stroke does.
     */
    public void clear() {
        signaturePath.reset();
        length = 0;
        if (onChangedListener != null) {
            onChangedListener.run();
        }
        invalidate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            invalidateOutline();
        }
    }

    public boolean isTooShort() {
        return signaturePath.isEmpty() || length < minLength;
    }

    public Bitmap getImage() {

        // Relies on setDrawingCacheEnabled from the constructor; the cache background uses
        // signature_background_color.
        return getDrawingCache();
    }

    public float getLength() {
        return length;
    }

    public float getPrevX() {
        return prevX;
    }

    public float getPrevY() {
        return prevY;
    }

    public SerializablePath getSignaturePath() {
        return signaturePath;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawPath(signaturePath, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                isDrawing = true;
                // Each press starts a new subpath at the touch point, so separate strokes are not
                // joined.
                signaturePath.moveTo(event.getX(), event.getY());
                prevX = event.getX();
                prevY = event.getY();

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!isDrawing) {
                    break;
                }

                int left;
                int top;
                int right;
                int bottom;

                // The redraw box starts 6 pixels around the previous point and is clamped to the
                // view; with prevX at 100 it spans 94 to 106 horizontally.
                if (prevX < Integer.MAX_VALUE) {
                    left = Math.max(0, (int)prevX - 6);
                } else {
                    left = Integer.MAX_VALUE;
                }
                if (prevY < Integer.MAX_VALUE) {
                    top = Math.max(0, (int)prevY - 6);
                } else {
                    top = Integer.MAX_VALUE;
                }
                if (prevX > Integer.MIN_VALUE) {
                    right = Math.min(getWidth(), (int)prevX + 6);
                } else {
                    right = Integer.MIN_VALUE;
                }
                if (prevY > Integer.MIN_VALUE) {
                    bottom = Math.min(getHeight(), (int)prevY + 6);
                } else {
                    bottom = Integer.MIN_VALUE;
                }

                // Batched historical samples are added in order before the current one so fast
                // moves keep their shape. Each one widens the box to 6 pixels beyond the new
                // point.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    float x = event.getHistoricalX(i);
                    float y = event.getHistoricalY(i);

                    signaturePath.lineTo(x, y);
                    length += distance(prevX, x, prevY, y);
                    prevX = x;
                    prevY = y;

                    if (x < left) {
                        left = Math.max(0, (int)x - 6);
                    }
                    if (y < top) {
                        top = Math.max(0, (int)y - 6);
                    }
                    if (x > right) {
                        right = Math.min(getWidth(), (int)x + 6);
                    }
                    if (y > bottom) {
                        bottom = Math.min(getHeight(), (int)y + 6);
                    }
                }

                float x = event.getX();
                float y = event.getY();

                signaturePath.lineTo(x, y);
                length += distance(prevX, x, prevY, y);
                prevX = x;
                prevY = y;

                if (x < left) {
                    left = Math.max(0, (int)x - 6);
                }
                if (y < top) {
                    top = Math.max(0, (int)y - 6);
                }
                if (x > right) {
                    right = Math.min(getWidth(), (int)x + 6);
                }
                if (y > bottom) {
                    bottom = Math.min(getHeight(), (int)y + 6);
                }

                if (onChangedListener != null) {
                    onChangedListener.run();
                }

                // Only the box around the new segments is repainted, not the whole view, on each
                // move event.
                invalidate(new Rect(left, top, right, bottom));

                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // getAction keeps the pointer index bits, so this case matches only when the
                // pointer index is 0, and drawing stops for that first pointer.
                if (((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                        MotionEvent.ACTION_POINTER_INDEX_SHIFT) == 0) {
                    isDrawing = false;
                }
            }
        }

        return true;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setLength(float length) {
        this.length = length;
    }

    public void setOnSignatureChanged(Runnable runnable) {
        onChangedListener = runnable;
    }

    public void setPrevX(float prevX) {
        this.prevX = prevX;
    }

    public void setPrevY(float prevY) {
        this.prevY = prevY;
    }

    /**
     * Length is kept separately from the path, so isTooShort uses whatever setLength last stored.
     */
    public void setSignaturePath(SerializablePath signaturePath) {
        this.signaturePath = signaturePath;
    }

    public void setWidth(float width) {
        paint.setStrokeWidth(width);
    }
}
