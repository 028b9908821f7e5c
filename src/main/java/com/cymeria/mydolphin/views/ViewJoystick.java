/*
 * Draws a light-gray disc with an optional handle bitmap and turns touches or setPosition calls
 * into pan and tilt values. Both paths go through moveHandle, which clamps the offset to the
 * radius, stores it for onDraw and calls OnMoved only when the rounded pan or tilt changes.
 * Lifting or cancelling a touch calls OnReleased and then returnHandleToCenter, which zeroes the
 * offset and the last reported values and then calls OnReturnedToCenter.
 */
package com.cymeria.mydolphin.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round joystick area with a handle image. Moving the handle reports pan (x) and tilt (y) scaled
 * to the movement range, tilt positive upwards; releasing it returns the handle to the center.
 */
public class ViewJoystick extends View {

    public interface JoystickMovedListener {
        void OnMoved(int pan, int tilt);

        void OnReleased();

        void OnReturnedToCenter();
    }

    private final Paint mAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mHandle;
    private JoystickMovedListener mListener;
    /**
     * Largest pan or tilt reported, reached at the rim of the usable radius, so values run from
     * minus to plus this number.
     */
    private int mMovementRange = 10;
    private boolean mMoveOnAxisOnly;
    private boolean mXAxisInverted;
    private boolean mYAxisInverted;
    private boolean mTouchEnabled = true;
    /** Handle offset from the center, in pixels. */
    private float mHandleX, mHandleY;
    /**
     * The values last sent to OnMoved, so moves that stay inside the same rounded step send
     * nothing.
     */
    private int mLastPan, mLastTilt;

    public ViewJoystick(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAreaPaint.setColor(Color.LTGRAY);
        mAreaPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The handle image, width x height pixels times scale.
     */
    public void setImage(int resId, int width, int height, int scale) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        if (bitmap != null) {
            // Width and height are kept at one pixel or more, because createScaledBitmap rejects
            // sizes of zero or below. A resource that does not decode keeps the previous handle.
            mHandle = Bitmap.createScaledBitmap(bitmap, Math.max(1, width * scale), Math.max(1, height * scale), true);
        }
        invalidate();
    }

    public void setOnJostickMovedListener(JoystickMovedListener listener) {
        mListener = listener;
    }

    public void setMovementRange(int movementRange) {
        mMovementRange = movementRange;
    }

    public void setMoveOnAxisOnly(boolean moveOnAxisOnly) {
        mMoveOnAxisOnly = moveOnAxisOnly;
    }

    public void setXAxisInverted(boolean inverted) {
        mXAxisInverted = inverted;
    }

    public void setYAxisInverted(boolean inverted) {
        mYAxisInverted = inverted;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * 0 (transparent) to 255 (opaque).
     */
    public void setAlpha(int alpha) {
        // Only the two paints change; this int overload leaves the view's own float alpha
        // untouched.
        mAreaPaint.setAlpha(alpha);
        mHandlePaint.setAlpha(alpha);
        invalidate();
    }

    private float getRadius() {
        // The usable radius is half the shorter side minus half the handle's larger dimension, so
        // the handle's center stops before the edge. The floor of 1 keeps later divisions away
        // from zero before layout. Example: a 200x300 view with a 40-pixel handle gives 100 - 20 =
        // 80.
        float handle = mHandle == null ? 0 : Math.max(mHandle.getWidth(), mHandle.getHeight()) / 2f;
        return Math.max(1f, Math.min(getWidth(), getHeight()) / 2f - handle);
    }

    public void returnHandleToCenter() {
        mHandleX = 0;
        mHandleY = 0;
        mLastPan = 0;
        mLastTilt = 0;
        invalidate();
        if (mListener != null) {
            mListener.OnReturnedToCenter();
        }
    }

    /**
     * Moves the handle to x (pan) and y (tilt) given in movement-range units, as the tilt sensor
     * does.
     */
    public void setPosition(float x, float y) {
        float radius = getRadius();
        // Converts range units to pixels and negates y, because screen y grows downwards. The
        // inversion here cancels the one moveHandle applies, so the values reported match x and y
        // up to clamping and rounding. Example: range 10, radius 80 and x = 5 give dx = 40 and pan
        // 5.
        moveHandle(x / mMovementRange * radius * (mXAxisInverted ? -1 : 1),
                -y / mMovementRange * radius * (mYAxisInverted ? -1 : 1));
    }

    private void moveHandle(float dx, float dy) {
        float radius = getRadius();
        if (mMoveOnAxisOnly) {
            // With axis-only movement the larger component wins, and on a tie x is kept.
            if (Math.abs(dx) >= Math.abs(dy)) {
                dy = 0;
            } else {
                dx = 0;
            }
        }
        float distance = (float) Math.hypot(dx, dy);
        // Beyond the radius the vector is scaled back to the rim and keeps its direction: (60, 80)
        // with radius 50 becomes (30, 40).
        if (distance > radius) {
            dx = dx * radius / distance;
            dy = dy * radius / distance;
        }
        mHandleX = dx;
        mHandleY = dy;
        invalidate();

        // Tilt negates dy, so pushing up reports a positive tilt. Example: range 10, radius 80 and
        // dy = -40 give tilt 5.
        int pan = Math.round(dx / radius * mMovementRange) * (mXAxisInverted ? -1 : 1);
        int tilt = Math.round(-dy / radius * mMovementRange) * (mYAxisInverted ? -1 : 1);
        if (pan != mLastPan || tilt != mLastTilt) {
            mLastPan = pan;
            mLastTilt = tilt;
            if (mListener != null) {
                mListener.OnMoved(pan, tilt);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) {
            // While touch is disabled, the view declines the gesture and the handle stays where it
            // is.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Makes the touch point relative to the view's center, so it matches the handle
                // offset.
                moveHandle(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // OnReleased comes before the reset, so the listener receives it before
                // OnReturnedToCenter.
                if (mListener != null) {
                    mListener.OnReleased();
                }
                returnHandleToCenter();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The disc fills half the shorter side while getRadius subtracts half the handle, so the
        // handle's center never reaches the disc's edge.
        canvas.drawCircle(cx, cy, Math.min(getWidth(), getHeight()) / 2f, mAreaPaint);
        if (mHandle != null) {
            canvas.drawBitmap(mHandle, cx + mHandleX - mHandle.getWidth() / 2f, cy + mHandleY - mHandle.getHeight() / 2f, mHandlePaint);
        }
    }
}
