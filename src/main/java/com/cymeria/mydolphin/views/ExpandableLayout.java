/*
 * Shows or hides its children through its visibility, and isExpanded treats VISIBLE as expanded.
 * When asked to animate, expand fades alpha from 0 to 1, while collapse fades to 0 and only then
 * sets GONE.
 */
package com.cymeria.mydolphin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A container that is shown (expanded) or hidden (collapsed), with a fade when asked to animate.
 */
public class ExpandableLayout extends FrameLayout {

    private static final long ANIMATION_DURATION = 300;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return getVisibility() == VISIBLE;
    }

    public void expand(boolean animate) {
        // Cancels any running fade first, because a cancelled animation skips its end action.
        // Without this, an unfinished collapse could hide the view after expand has shown it.
        animate().cancel();
        setVisibility(VISIBLE);
        if (animate) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(ANIMATION_DURATION);
        } else {
            setAlpha(1f);
        }
    }

    public void collapse(boolean animate) {
        animate().cancel();
        // A view that is already hidden skips the fade and is set GONE at once.
        if (animate && isExpanded()) {
            animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setVisibility(GONE);
                }
            });
        } else {
            setVisibility(GONE);
        }
    }
}
