package com.cymeria.mydolphin.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The hour and minute picker of the weekly timer.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
