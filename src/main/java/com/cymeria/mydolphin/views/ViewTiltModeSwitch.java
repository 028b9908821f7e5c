/*
 * Two-state tilt switch drawn as an image. Its state lives only in which of two drawables is
 * shown; a click flips it and reports the new state to the Listener.
 */
package com.cymeria.mydolphin.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.cymeria.mydolphin.R;

public class ViewTiltModeSwitch {
    private Listener mListener;
    private ImageView mTiltSwitch;
    private Drawable mSwitchOnDrawable, mSwitchOffDrawable;

    public interface Listener {
        void onTiltSwitchClicked(boolean tiltSwitchOn);
    }

    /**
     * Changes only the image; the listener is told about clicks, not about calls here.
     */
    public void setTiltSwitchOn(boolean tiltSwitchOn){
        mTiltSwitch.setImageDrawable(tiltSwitchOn ? mSwitchOnDrawable : mSwitchOffDrawable);
    }
    public boolean isTiltSwitchOn(){
        // Compares by identity with the drawable loaded in the constructor, which works because
        // only those two instances are ever set.
        return mTiltSwitch.getDrawable() == mSwitchOnDrawable;
    }

    public void setListener(Listener listener){
        mListener = listener;
    }

    public ViewTiltModeSwitch(View view){
        mSwitchOnDrawable = view.getResources().getDrawable(R.drawable.tilt_switch_on);
        mSwitchOffDrawable = view.getResources().getDrawable(R.drawable.tilt_switch_off);
        mTiltSwitch = view.findViewById(R.id.tilt_switch);
        // Starts in the off state without notifying any listener.
        setTiltSwitchOn(false);
        mTiltSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean tiltSwitchOn = !isTiltSwitchOn();
                setTiltSwitchOn(tiltSwitchOn);
                if(mListener != null){
                    mListener.onTiltSwitchClicked(tiltSwitchOn);
                }
            }
        });
    }

}
