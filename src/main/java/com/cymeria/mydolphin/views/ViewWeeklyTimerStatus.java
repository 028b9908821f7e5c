/*
 * Controls the weekly timer screen's header: it translates the title and repeat label, and drives
 * a timer switch and a repeat checkbox drawn as image toggles. Each toggle's state is kept only as
 * the cached drawable its ImageView shows. A click flips that drawable and then reports the new
 * value to the Listener. The repeat checkbox starts from the value in DolphinDataManager, and the
 * switch starts on.
 */
package com.cymeria.mydolphin.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.NetworkManager;

public class ViewWeeklyTimerStatus {
    private ImageView mTimerSwitch;
    private ImageView mRepeatCheckbox;

    private Listener mListener;
    private TextView mRepeatTxt;
    /**
     * Loaded once so the isTimerSwitchOn and isRepeatCheckboxOn checks can compare drawables by
     * identity.
     */
    private Drawable mSwitchOnDrawable;
    private Drawable mSwitchOffDrawable;
    private Drawable mCheckboxOnDrawable;
    private Drawable mCheckboxOffDrawable;
    private View mView;
    private NetworkManager networkManager;
    private TextView weeklyScreenTitle;

    public ViewWeeklyTimerStatus(View view) {
        networkManager = NetworkManager.getInstance(view.getContext());
        mView = view;
        mSwitchOnDrawable = view.getResources().getDrawable(R.drawable.switch_on);
        mSwitchOffDrawable = view.getResources().getDrawable(R.drawable.switch_off);
        mCheckboxOnDrawable = view.getResources().getDrawable(R.drawable.check_box_v);
        mCheckboxOffDrawable = view.getResources().getDrawable(R.drawable.check_box_x);

        mRepeatTxt = view.findViewById(R.id.repeat_text);
        mRepeatTxt.setText(networkManager.translateString(mRepeatTxt.getText().toString()));

        weeklyScreenTitle = view.findViewById(R.id.weekly_screen_title);
        weeklyScreenTitle.setText(networkManager.translateString(weeklyScreenTitle.getText().toString()));

        mTimerSwitch = view.findViewById(R.id.timer_switch);

        // The switch always starts on; callers that need another start state set it afterwards.
        setTimerSwitchOn(true);

        mTimerSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new value is read from the current image, so the view itself is the only
                // record of the toggle's state.
                boolean on = !isTimerSwitchOn();
                setTimerSwitchOn(on);
                if(mListener != null) {
                    mListener.onTimerSwitchClicked(on);
                }
            }
        });

        mRepeatCheckbox = view.findViewById(R.id.repeat_checkbox);
        setRepeatCheckbox(DolphinDataManager.getInstance().isWeeklyTimerRepeatEnabled());
        mRepeatCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean on = !isRepeatCheckboxOn();
                setRepeatCheckbox(on);
                if(mListener != null) {
                    mListener.onRepeatCheckboxClicked(on);
                }
            }
        });
    }

    public void setTimerSwitchOn(boolean on) {
        mTimerSwitch.setImageDrawable(on ? mSwitchOnDrawable : mSwitchOffDrawable);
    }

    public void setRepeatCheckbox(boolean on) {
        mRepeatCheckbox.setImageDrawable(on ? mCheckboxOnDrawable : mCheckboxOffDrawable);
    }

    /**
     * Identity comparison: true only while the exact cached on drawable is set, so any image set
     * by other code reads as off.
     */
    public boolean isTimerSwitchOn() {
        return mTimerSwitch.getDrawable() == mSwitchOnDrawable;
    }

    public boolean isRepeatCheckboxOn() {
        return mRepeatCheckbox.getDrawable() == mCheckboxOnDrawable;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Disabling also shows the checkbox as off without notifying the listener. Enabling it again
     * does not restore the previous tick.
     */
    public void setRepeatEnabled(boolean enabled) {
        mRepeatTxt.setEnabled(enabled);
        mRepeatCheckbox.setEnabled(enabled);
        if(!enabled) {
            setRepeatCheckbox(false);
        }
    }

    public void setVisibility(int visibility) {
        mView.setVisibility(visibility);
    }

    public interface Listener {
        void onTimerSwitchClicked(boolean checked);

        void onRepeatCheckboxClicked(boolean checked);
    }
}
