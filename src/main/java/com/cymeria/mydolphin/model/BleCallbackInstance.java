/*
 * Turns device reads into what a device info screen shows. Power-supply state and
 * internal-parameter reads collapse a receiving-data progress bar, while weekly program and
 * delay-time reads feed a next-operation display. The weekly program and the delay time arrive in
 * separate callbacks, so each is stored in a field, and updateNextOperationView recomputes from
 * both whenever either one arrives. That method picks the earlier of the delayed start and the
 * next weekly run, shows it, and saves the texts to shared preferences, but only while the
 * power-supply state is hold.
 */
package com.cymeria.mydolphin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.Time;
import com.cymeria.mydolphin.data.WeeklyTimerData;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.model.data.InternalParamsRead;
import com.cymeria.mydolphin.util.MyDateUtils;
import com.cymeria.mydolphin.util.Utils;
import com.cymeria.mydolphin.views.ExpandableLayout;
import com.cymeria.mydolphin.views.ViewDeviceScreenInfo;

import java.util.Calendar;
import java.util.ResourceBundle;

public class BleCallbackInstance extends BleCallback {

    private DolphinDataManager mDolphinDataManager = DolphinDataManager.getInstance();

    private ViewDeviceScreenInfo mViewDeviceScreenInfo;
    private ExpandableLayout mReceivingDataProgressBar;
    private String TAG = "BleCallbackInstance";
    private ResourceBundle prefs;
    /**
     * Next scheduled weekly run; it is null until a weekly program is read, or when the program
     * has no day set.
     */
    private Calendar nextWeekly;
    /**
     * Delay before start, in minutes, since it is multiplied by 60 * 1000 below; zero is treated
     * as no delay.
     */
    private int mDelayTime;

    public BleCallbackInstance(ViewDeviceScreenInfo screenInfo, ExpandableLayout progressBar) {
        mViewDeviceScreenInfo = screenInfo;
        mReceivingDataProgressBar = progressBar;

    }

    @Override
    public void onGetPsState(ConfigParamsRead.PS_state state) {
        super.onGetPsState(state);

        // Only the off and hold states hide the progress bar; other states leave it as it is.
        if ((state == ConfigParamsRead.PS_state.off) || (state== ConfigParamsRead.PS_state.hold)) {
            if (mReceivingDataProgressBar != null) {
                mReceivingDataProgressBar.collapse(true);
            }
        }
    }

    @Override
    public void onGetDelayTime(int result) {
        Log.d(TAG, "onGetDelayTime result = " + result);

        mDelayTime = result;
        updateNextOperationView();
    }

    @Override
    public void onInternalParamsRead(InternalParamsRead internal) {

        if (mReceivingDataProgressBar != null) {
            mReceivingDataProgressBar.collapse(true);
        }
    }

    @Override
    public void onGetWeeklyProgram(WeeklyTimerData data) {

        nextWeekly = getNextOperationDate(data);
        updateNextOperationView();
    }

    private void updateNextOperationView(){
        if (mViewDeviceScreenInfo != null) {
            String secondString = null;

            // With this check enabled, a nonzero delay hides the weekly display, and otherwise an
            // existing weekly run hides the delay display. This happens before the hold check, so
            // it runs in every power-supply state.
            if (DolphinDataManager.getInstance().isCheck128()) {
                if (mDelayTime != 0) {
                    mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();
                } else if (nextWeekly != null) {
                    mViewDeviceScreenInfo.clearDelayModeWithouCycle();
                }

            }

            // Everything after this point runs only in the hold state.
            if (mDolphinDataManager.getPS_state() != ConfigParamsRead.PS_state.hold)
                return;

            if (DolphinDataManager.getInstance().isCheck128()) {
                //set delay text
                if (mDelayTime != 0) {
                    mViewDeviceScreenInfo.setDelayText(mDelayTime + "");
                }
            }

            Calendar current = Calendar.getInstance();

            if (nextWeekly != null) {
                secondString = MyDateUtils.getTimeDiff(nextWeekly, current);
                mViewDeviceScreenInfo.setWeeklyTimerText(secondString);
            } else {
                mViewDeviceScreenInfo.setWeeklyTimerText("");

            }

            //refresh next operation date: the earlier of the delayed start and the next weekly run
            Calendar nextOperation = Calendar.getInstance();
            // Delay end time: for example, a 30-minute delay gives now plus 1,800,000 ms.
            nextOperation.setTimeInMillis(nextOperation.getTimeInMillis() + mDelayTime * 60 * 1000);

            // With both set, the earlier one wins: a 90-minute delay against a weekly run in 60
            // minutes selects the weekly run. With no delay, the weekly run is used and may be
            // null; with a delay but no weekly run, the delay end stays.
            if ((nextWeekly != null && mDelayTime > 0)) {
                long nextTime = nextOperation.getTimeInMillis();
                nextOperation = nextTime >= nextWeekly.getTimeInMillis() ? nextWeekly : nextOperation;
            } else if (!(mDelayTime > 0)) {
                nextOperation = nextWeekly;
            }
            if(nextOperation != null) {
                SharedPreferences sp = mViewDeviceScreenInfo.getContext().getSharedPreferences(
                        mViewDeviceScreenInfo.getContext().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                // The next-operation text is shown and saved only when weekly repeat is enabled.
                if (mDolphinDataManager.isWeeklyTimerRepeatEnabled()) {
                    mViewDeviceScreenInfo.setNextOperationText(Utils.setProperDate(nextOperation.getTimeInMillis()));
                    sp.edit().putString("weeklyNextOperation", Utils.setProperDate(nextOperation.getTimeInMillis())).apply();
                }
                if (mDelayTime > 0) {
                    // Minutes left to the chosen operation, truncated by integer division. When a
                    // weekly run comes before the delay end, this shows the minutes to that run
                    // instead of the original delay.
                    int diffMinutes = (int) ((nextOperation.getTimeInMillis() - current.getTimeInMillis()) / (60 * 1000));
                    sp.edit().putString("delayText", diffMinutes + "").apply();
                    mViewDeviceScreenInfo.setDelayText(diffMinutes + "");
                }
            }

        }
    }


    /**
     * Finds the earliest upcoming weekly run. Each of the seven device days that has a time is
     * placed on the matching weekday of the current Calendar week, and moved a week ahead if that
     * moment has already passed. The smallest result is returned, or null when no day is set.
     */
    public Calendar getNextOperationDate(WeeklyTimerData timerData) {
        Calendar current = Calendar.getInstance();
        Calendar upcomingOperation = null;
        for (int i = 0; i < 7; ++i) {
            Time t = timerData.getDayTime(i);
            if (t != null) {
                int day = WeeklyTimerData.getCalendarDayOfTheWeekFromDeviceDay(i);
                Calendar checked = Calendar.getInstance();
                checked.set(Calendar.DAY_OF_WEEK, day);

                checked.set(Calendar.HOUR_OF_DAY, t.getHour());
                checked.set(Calendar.MINUTE, t.getMinute());
                checked.set(Calendar.SECOND, 0);
                checked.set(Calendar.MILLISECOND, 0);

                // For example, on a Wednesday at 10:00 a Monday 08:00 entry lands on this week's
                // Monday, which has passed, so it becomes next Monday at 08:00.
                if (checked.getTimeInMillis() < current.getTimeInMillis()) {
                    // already passed this week, move to next week
                    checked.setTimeInMillis(checked.getTimeInMillis() + (7L * 24 * 60 * 60 * 1000));
                }
                Log.d(this.TAG, "Adding schedule to next operation calc:\n" + checked.getTime().toString());
                if (upcomingOperation == null || checked.getTimeInMillis() < upcomingOperation.getTimeInMillis()) {
                    upcomingOperation = checked;
                }
            }
        }

        return upcomingOperation;
    }

    @Override
    public void onGetStatusRead(GetStatusRead res, Error error) {

    }

}
