/*
 * Maps animation progress onto a curve given as evenly spaced samples, linearly interpolating
 * between the two samples around the input; inputs at or beyond the ends clamp to 0 or 1.
 */
package com.cymeria.mydolphin.views;

import android.view.animation.Interpolator;

public abstract class LookupTableInterpolator implements Interpolator {
    private final float mStepSize;
    private final float[] mValues;

    public LookupTableInterpolator(float[] values) {
        mValues = values;
        mStepSize = 1f / (mValues.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1.0f) {
            return 1.0f;
        }
        if (input <= 0f) {
            return 0f;
        }
        // With 5 values and input 0.6: position is 2, quantized 0.5, weight 0.4, result values[2]
        // + 0.4 × (values[3] − values[2]). The min keeps position + 1 inside the array.
        int position = Math.min((int) (input * (mValues.length - 1)), mValues.length - 2);
        float quantized = position * mStepSize;
        float difference = input - quantized;
        float weight = difference / mStepSize;
        return mValues[position] + weight * (mValues[position + 1] - mValues[position]);
    }
}
