/*
 * Drives the device status info panel. It finds the panel's rows (next operation, clean mode,
 * cycle time, weekly timer, delay), translates their static titles through NetworkManager, and
 * shows or hides each row based on the text given and the PS_state held by DolphinDataManager.
 * While that state is off, next-operation and cycle-time updates are ignored and the clean-mode
 * row is forced hidden. The delay and weekly rows are revealed only in hold. The panel starts
 * hidden. setDelayText and setWeeklyTimerText call show() in hold, and callers can call show()
 * directly. addListener reports visibility changes by comparing the current visibility with a copy
 * cached in the view's tag.
 */
package com.cymeria.mydolphin.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.listeners.VisibilityListener;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;

public class ViewDeviceScreenInfo {
    private View mView;
    private View mNextOperationWrapper;
    private TextView mNextOperationTitle;
    private TextView mNextOperationText;
    private TextView mCycleTimeText;
    private TextView mCleanModeText;
    private TextView mDelayTitle;
    private TextView mCleaningDetails;

    private View mCleanModeWrapper;
    private View mDelayModeWrapper;
    private View mWeeklyTimerWrapper;
    private View mCycleTimeWrapper;
    private NetworkManager networkManager;
    private DolphinDataManager dolphinDataManager;

    public ViewDeviceScreenInfo(View mView) {
        Context context = mView.getContext();
        dolphinDataManager = DolphinDataManager.getInstance();
        networkManager = NetworkManager.getInstance(context);
        this.mView = mView;

        this.mCleanModeWrapper = mView.findViewById(R.id.clean_mode_wrapper);
        this.mCleanModeText = mView.findViewById(R.id.clean_mode_txt);

        this.mNextOperationWrapper = mView.findViewById(R.id.next_operation_wrapper);
        this.mNextOperationTitle = mView.findViewById(R.id.next_operation);
        this.mNextOperationText = mView.findViewById(R.id.next_operation_txt);

        this.mDelayModeWrapper = mView.findViewById(R.id.delay_mode_wrapper);
        this.mWeeklyTimerWrapper= mView.findViewById(R.id.weekly_timer_wrapper);
        mDelayTitle = mView.findViewById(R.id.txtDelayTitle);
        this.mCycleTimeWrapper = mView.findViewById(R.id.operation_cycle_time_wrapper);
        this.mCycleTimeText = mView.findViewById(R.id.operation_cycle_time_txt);
        // The cycle row stays hidden until setCycleTimeText runs while the state is not off.
        mCycleTimeWrapper.setVisibility(View.GONE);

        // The block stops at the first exception, so titles after a failing one keep their layout
        // text.
        try {
            //------------------------------------translation----------------------------------
            mNextOperationTitle.setText(networkManager.translateString(context.getString(R.string.next_operation_lable)));

            TextView tmpTxt = mView.findViewById(R.id.cleaning_mode_title);
            tmpTxt.setText(networkManager.translateString(context.getString(R.string.cleaning_mode)));

            tmpTxt = mView.findViewById(R.id.cycle_time_title);
            tmpTxt.setText(networkManager.translateString(context.getString(R.string.cycle_time)));

            tmpTxt = mView.findViewById(R.id.weekly_active_title);
            tmpTxt.setText(networkManager.translateString(context.getString(R.string.weekly_is_active)));

            tmpTxt = mDelayTitle;
            tmpTxt.setText(networkManager.translateString(context.getString(R.string.delay_is_active)));
        }
        catch(Exception x){} // translation failures are ignored
        //--------------------------------------------------------------------------------------


        // TextView for text box “Cleaning Details”.
        this.mCleaningDetails = mView.findViewById(R.id.cleaning_details_text);
        // This translation sits outside the try, so a failure here does propagate out of the
        // constructor.
        String str_clean = context.getString(R.string.cleaning_details);
        mCleaningDetails.setText(networkManager.translateString(str_clean));

        // Starts with the clean-mode row hidden. clearDelayMode acts only in hold, and hide()
        // collapses the whole panel whatever the state.
        setCleanModeText("");
        clearDelayMode();
        hide();
    }

    public void manageCleaningDetails(boolean is_clean_active) {
        if (!is_clean_active) {
            mCleaningDetails.setVisibility(View.GONE);
        } else {
            mCleaningDetails.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only in hold does this reveal the delay row and the whole panel. In other states nothing
     * changes.
     */
    public void setDelayText(String txt) {
        if(dolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.hold) {
            show();
            mDelayModeWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * txt must not be null because equals is called on it. An empty string hides the row in every
     * state. A non-empty string reveals the row and panel only in hold.
     */
    public void setWeeklyTimerText(String txt) {
        if(txt.equals("")){
            mWeeklyTimerWrapper.setVisibility(View.GONE);
        }
        else {
            if(dolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.hold) {
                show();
                mWeeklyTimerWrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * While the state is off, neither the text nor the visibility changes, so any earlier value
     * stays on screen.
     */
    public void setNextOperationText(String txt) {
        if(dolphinDataManager.getmPS_state() != ConfigParamsRead.PS_state.off) {
            mNextOperationText.setText(txt);
            mNextOperationWrapper.setVisibility(View.VISIBLE);
        }
    }

    public void setCycleTimeText(String txt) {
        if (dolphinDataManager.getmPS_state() != ConfigParamsRead.PS_state.off) {
            // The title lives in its own view, so the value is prefixed. For example, "2h" is
            // shown as ": 2h".
            mCycleTimeText.setText(": " + txt);

            mCycleTimeWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty text, or the off state, clears the text and hides the row. Otherwise "regular"
     * becomes ": regular" and the row is shown.
     */
    public void setCleanModeText(String txt) {
        if (dolphinDataManager.getmPS_state() != ConfigParamsRead.PS_state.off) {
            if (txt == null || txt.length() == 0) {
                mCleanModeText.setText("");
                mCleanModeWrapper.setVisibility(View.GONE);
            } else {
                mCleanModeText.setText(": "+ txt);

                mCleanModeWrapper.setVisibility(View.VISIBLE);
            }
        } else {
            mCleanModeText.setText("");
            mCleanModeWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a View visibility constant (VISIBLE, INVISIBLE or GONE) so callers can tell whether
     * the clean-mode row is showing.
     */
    public int getCleanModeVisibility() {
        return mCleanModeWrapper.getVisibility();
    }

    /**
     * Outside hold this leaves both rows as they are.
     */
    public void clearDelayMode() {
        if(dolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.hold) {
            mDelayModeWrapper.setVisibility(View.GONE);
            mWeeklyTimerWrapper.setVisibility(View.GONE);
        }
    }

    public void clearNextOperation() {
        mNextOperationWrapper.setVisibility(View.GONE);
        mNextOperationText.setText("");
    }

    public void clearCycleTimeOnly() {
        mCycleTimeWrapper.setVisibility(View.GONE);
        mCycleTimeText.setText("");
    }

    /**
     * Unlike clearDelayMode, this method and clearDelayModeWithouCycle hide their row whatever the
     * state.
     */
    public void clearWeeklyModeWithoutCycle() {
        mWeeklyTimerWrapper.setVisibility(View.GONE);
    }

    public void clearDelayModeWithouCycle() {
        mDelayModeWrapper.setVisibility(View.GONE);
    }

    /**
     * true retitles the next-operation row as "Cleaning Now" on a blue background and hides the
     * clean-mode row. false restores the "Next Operation" title on an amber background but leaves
     * the clean-mode row hidden until setCleanModeText shows it again.
     */
    public void setCleaningModeViews(boolean shouldShow) {
        if (shouldShow) {
            mNextOperationWrapper.setBackgroundColor(Color.parseColor("#58C8DF"));
            mNextOperationTitle.setText(NetworkManager.getInstance(mView.getContext()).translateString("Cleaning Now"));

            mCleanModeWrapper.setVisibility(View.GONE);

        } else {
            mNextOperationWrapper.setBackgroundColor(Color.parseColor("#FDB515"));
            mNextOperationTitle.setText(NetworkManager.getInstance(mView.getContext()).translateString("Next Operation"));
        }
    }

    public void show() {
        mView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mView.setVisibility(View.GONE);
    }

    /**
     * The tag is seeded before the observer is registered, so the first layout pass fires nothing
     * unless visibility has already changed. Each layout pass compares against the tag and then
     * updates it. For example, after hide() the visibility goes from VISIBLE (0) to GONE (8), so
     * onHide fires once and later passes stay silent. INVISIBLE also counts as hidden. Nothing
     * else may store a non-Integer in this view's tag, or the cast throws.
     */
    public void addListener(final VisibilityListener visibilityListener) {
        mView.setTag(mView.getVisibility());

        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newState = mView.getVisibility();

                if ((int) mView.getTag() != newState) {
                    mView.setTag(mView.getVisibility());

                    if (mView.getVisibility() == View.VISIBLE) {
                        visibilityListener.onShow();
                    } else {
                        visibilityListener.onHide();
                    }
                }
            }
        });
    }

    /**
     * Turns the delay row into a plain message line. It hides the clean, weekly and cycle rows,
     * blanks the next-operation title on a transparent background, and writes information into the
     * delay title. The translated delay title set in the constructor is replaced, and nothing in
     * this class restores it. The panel itself is not made visible here.
     */
    public void setTextInfo(String information){
        mCleanModeWrapper.setVisibility(View.GONE);
        mNextOperationWrapper.setBackgroundColor(Color.parseColor("#00000000"));
        mNextOperationTitle.setText("");
        setCleanModeText("");
        mWeeklyTimerWrapper.setVisibility(View.GONE);
        mCycleTimeWrapper.setVisibility(View.GONE);
        mDelayTitle.setText(information);
        mDelayModeWrapper.setVisibility(View.VISIBLE);



    }

    /**
     * Returns the shown text including its ": " prefix, or "" when cleared.
     */
    public String getCleanMode() {
        return mCleanModeText.getText().toString();
    }

    /**
     * Returns a string resource id, not text. The result is -1 for null or for any CleanMode not
     * listed, so callers must check for -1 before resolving it.
     */
    public int getCleanModeText(ConfigParamsRead.CleanMode clean_mode)
    {
        int txt = -1 ;
        if (clean_mode!= null) {
            switch (clean_mode) {
                case regular:
                    txt = R.string.regular_mode_capital;
                    break;

                case ultraclean:
                    txt = R.string.ultraclean_capital;
                    break;

                case floor_only:
                    txt = R.string.floor_only_capital;
                    break;

                case fast_mode:
                    txt = R.string.fast_mode_capital;
                    break;

                case waterline:
                    txt = R.string.water_line_capital;
                    break;

                case line_to:
                    txt = R.string.line_to_capital;
                    break;

                case tic_tac:
                    txt = R.string.tic_tac_capital;
                    break;
            }
        }
        return txt;
    }

    public Context getContext() {
        return mView.getContext();
    }
}
