/*
 * Wraps an already inflated button panel. It finds the action buttons inside the given root view
 * and sends each click to one Listener callback. It greys buttons out or re-enables them on
 * request. When built in limited mode, the cycle, timer and delay buttons are never looked up or
 * wired, so they stay null and the enable calls skip them. Click handlers read mListener only at
 * click time, so setListener may come after construction, and clicks before that do nothing.
 */
package com.cymeria.mydolphin.views;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;

public class ViewDeviceScreenActionButtons {
    private View mView;
    private View mDelayBtn;
    private View mTimerBtn;
    private View mCycleBtn;
    private View mCleanBtn;
    private View mControlBtn;
    private View mGeneralBtn;
    private Listener mListener;
    /**
     * These four flags are only written by setDownButtons and setUpButtons, which pass them
     * straight on to setButtonEnabled.
     */
    private boolean mEnableDelayMode = true ;
    private boolean mEnableWeeklyTimer = true ;
    private boolean mEnableCycleTime = false;
    private boolean mEnableCleanMode = false;
    private NetworkManager networkManager;
    /**
     * When true, setDownButtons does nothing and setUpButtons updates only the control button.
     */
    private boolean mLimited = false;

    public ViewDeviceScreenActionButtons(View mView , boolean limitedMode) {

        networkManager = NetworkManager.getInstance(mView.getContext());
        mLimited = limitedMode;
        this.mView = mView;

        this.mCleanBtn = mView.findViewById(R.id.clean_btn);
        // The clean button is optional in the layout. The control and general buttons have no null
        // check, so the layout must contain control_btn and general_btn or construction throws.
        if(mCleanBtn != null) {
            mCleanBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.cleanOnClick();
                }
            });
        }

        this.mControlBtn = mView.findViewById(R.id.control_btn);
        mControlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.controlOnClick();
            }
        });


        // In limited mode mCycleBtn, and below mTimerBtn and mDelayBtn, stay null.
        if (!mLimited) {
            this.mCycleBtn = mView.findViewById(R.id.cycle_btn);
            mCycleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.cycleOnClick();
                }
            });
        }

        if (!mLimited) {
            this.mTimerBtn = mView.findViewById(R.id.timer_btn);
            mTimerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.timerOnClick();
                }
            });
        }
        this.mGeneralBtn = mView.findViewById(R.id.general_btn);
        // The general button never goes through setButtonEnabled, so this is the only place its
        // label is translated.
        TextView textview_gen = mGeneralBtn.findViewById(R.id.button_text);
        String gen_text = textview_gen.getText().toString();
        gen_text = networkManager.translateString(gen_text);
        textview_gen.setText(gen_text);

        mGeneralBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.generalOnClick();
            }
        });

        if (!mLimited) {
            this.mDelayBtn = mView.findViewById(R.id.delay_btn);
            mDelayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.delayOnClick();
                }
            });
        }
    }

    /**
     * is_active drives the weekly timer button and delay_is_active drives the delay button.
     */
    public void setDownButtons(boolean is_active , boolean delay_is_active)
    {
        if (!mLimited) {
            mEnableDelayMode = delay_is_active;
            mEnableWeeklyTimer = is_active;
            setButtonEnabled(mDelayBtn,mEnableDelayMode);
            setButtonEnabled(mTimerBtn,mEnableWeeklyTimer);
        }
    }

    /**
     * The cycle and clean buttons change only outside limited mode, while the control button is
     * updated in every mode.
     */
    public void setUpButtons(boolean is_cycle_active , boolean is_control_mode , boolean is_clean_active)
    {
        if (!mLimited) {
            mEnableCycleTime = is_cycle_active;
            mEnableCleanMode = is_clean_active;
            setButtonEnabled(mCycleBtn, mEnableCycleTime);
            setButtonEnabled(mCleanBtn, mEnableCleanMode);
        }
        setButtonEnabled(mControlBtn, is_control_mode);

    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * A null button is ignored, which covers buttons that limited mode left unset. The button must
     * contain both an icon and a button_text child. Disabled labels use a semi-transparent grey
     * with alpha 0x90. The label is run through translateString again on every call.
     */
    private void setButtonEnabled(View button, boolean enabled) {
        if(button != null) {
            ImageView icon = button.findViewById(R.id.icon);
            TextView t = button.findViewById(R.id.button_text);

            if (enabled) {
                button.setEnabled(true);
                icon.setEnabled(true);
                t.setTextColor(Color.parseColor("#000000"));
            } else {
                button.setEnabled(false);
                icon.setEnabled(false);
                t.setTextColor(Color.parseColor("#90A7ABAE"));
            }
            String str = t.getText().toString();
            str = networkManager.translateString(str);
            t.setText(str);
        }
    }

    /**
     * Only flips the flag. Buttons already wired at construction keep their click handlers, but
     * from now on setDownButtons and setUpButtons stop changing them.
     */
    public void setLimitedMode(){
        mLimited = true;
    }

    public void show() {
        mView.setVisibility(View.VISIBLE);
    }

    /**
     * Each callback matches one button. Limited mode never fires timer, cycle or delay.
     */
    public interface Listener {
        public void timerOnClick();
        public void cycleOnClick();
        public void cleanOnClick();
        public void controlOnClick();
        public void generalOnClick();
        public void delayOnClick();

    }
}
