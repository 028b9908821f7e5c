/*
 * Edits the weekly start times and the repeat flag, and sends each change to the robot through
 * mBLEManager. Every edit changes mWeeklyData and resends it whole: clearing all days, clearing
 * one day, or setting one from the picker. The acknowledgement in BleCallbackInstance stores the
 * program in DolphinDataManager and refreshes the list and switch. The repeat flag follows the
 * same pattern through mPendingRepeat and is saved only once acknowledged. The callback is
 * registered in onCreate and removed in onDestroy.
 */
package com.cymeria.mydolphin.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.adapters.WeeklyDelayDaysAdapter;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Time;
import com.cymeria.mydolphin.data.WeeklyTimerData;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.views.ViewDayTimePicker;
import com.cymeria.mydolphin.views.ViewWeeklyTimerStatus;

/**
 * Weekly program: one start time per weekday. Changes are made on a copy of the stored program
 * and the whole copy is sent; the list shows the stored program, which takes the copy once the
 * robot acknowledges it.
 */
public class WeeklyTimerActivity extends AppActivity {

    private ViewWeeklyTimerStatus mViewWeeklyTimerStatus;
    private ViewDayTimePicker mViewDayTimePicker;
    private View mDayTimePickerPanel;
    private WeeklyDelayDaysAdapter mAdapter;
    /** The program being edited and sent. */
    private WeeklyTimerData mWeeklyData;
    /** Kept here because BLEManager holds its listeners weakly. */
    private BleCallbackInstance mBleCallback = new BleCallbackInstance();
    /** Repeat flag sent to the robot and not yet acknowledged. */
    private Boolean mPendingRepeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekly_timer);
        NetworkManager networkManager = NetworkManager.getInstance(this);

        // Edits go to a clone, so the stored program, which the list shows, changes only on
        // acknowledgement.
        mWeeklyData = mDolphinDataManager.getWeeklyTimerData().clone();

        mViewWeeklyTimerStatus = new ViewWeeklyTimerStatus(findViewById(R.id.weekly_timer_status));
        // The switch is on when any day has a time.
        mViewWeeklyTimerStatus.setTimerSwitchOn(!mWeeklyData.isEmpty());
        mViewWeeklyTimerStatus.setListener(new ViewWeeklyTimerStatus.Listener() {
            @Override
            public void onTimerSwitchClicked(boolean checked) {
                // Turning the timer off clears every day.
                if (!checked) {
                    // Switching on sends nothing; days are added one at a time through the list.
                    mWeeklyData.clear();
                    hideDayTimePicker();
                    sendWeeklyProgram();
                }
            }

            @Override
            public void onRepeatCheckboxClicked(boolean checked) {
                // Remembered until the robot acknowledges; the checkbox and stored value change
                // only then.
                mPendingRepeat = checked;
                mBLEManager.setWeeklyRepeat(checked);
            }
        });

        mAdapter = new WeeklyDelayDaysAdapter();
        // The list is bound to the stored program, not to the copy being edited.
        mAdapter.setData(mDolphinDataManager.getWeeklyTimerData());
        ListView daysList = findViewById(R.id.weekly_days_list);
        daysList.setAdapter(mAdapter);
        daysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter maps a row position to a day index.
                onDayClicked(mAdapter.getDay(position));
            }
        });

        mDayTimePickerPanel = findViewById(R.id.day_time_picker);
        mViewDayTimePicker = new ViewDayTimePicker(mDayTimePickerPanel);
        mViewDayTimePicker.setListener(new ViewDayTimePicker.Listener() {
            @Override
            public void onSetClicked(int dayIndex, Time time) {
                hideDayTimePicker();
                // Cancel gives no time.
                if (time != null) {
                    // Only the chosen day changes, but the whole copy is still sent.
                    mWeeklyData.setDay(dayIndex, time);
                    sendWeeklyProgram();
                }
            }
        });
        TextView setBtn = findViewById(R.id.set_btn);
        setBtn.setText(networkManager.translateString(setBtn.getText().toString()));
        TextView cancelBtn = findViewById(R.id.cancel_btn);
        cancelBtn.setText(networkManager.translateString(cancelBtn.getText().toString()));

        Analytics.enterWeeklyTimerScreenEvent(getClass().getName());

        // Registered after the views that the callbacks update exist.
        mBLEManager.addBleListener(mBleCallback);
        checkIsBagIconHide();
        bindToDataUpdateService();
    }

    @Override
    protected void onDestroy() {
        mBLEManager.removeBleListener(mBleCallback);
        super.onDestroy();
    }

    /**
     * A day the list shows with a time is cleared; a day without one opens the picker.
     */
    private void onDayClicked(int day) {
        // The choice follows the stored program. A day whose time was sent but not yet
        // acknowledged still opens the picker, prefilled from the copy.
        if (mDolphinDataManager.getWeeklyTimerData().getDayTime(day) != null) {
            hideDayTimePicker();
            // Clearing a day stores null for it in the copy and sends the result.
            mWeeklyData.setDay(day, null);
            sendWeeklyProgram();
        } else {
            mViewDayTimePicker.setData(day, mWeeklyData.getDayName(day), mWeeklyData.getDayTime(day));
            mDayTimePickerPanel.setVisibility(View.VISIBLE);
        }
    }

    private void hideDayTimePicker() {
        mDayTimePickerPanel.setVisibility(View.GONE);
    }

    private void sendWeeklyProgram() {
        LogUtil.d(TAG + " sending weekly program of " + mWeeklyData.size() + " days");
        // Sends all days, not only the one that changed.
        mBLEManager.setWeeklyProgram(mWeeklyData);
    }

    private class BleCallbackInstance extends BleCallback {
        @Override
        public void onSetWeeklyProgtamComplete() {
            // An empty program is stored as none.
            mDolphinDataManager.setWeeklyTimerData(mWeeklyData.isEmpty() ? null : mWeeklyData);
            // The adapter is pointed at the stored program again, because it was just replaced, by
            // null when the program is empty.
            mAdapter.setData(mDolphinDataManager.getWeeklyTimerData());
            mAdapter.notifyDataSetChanged();
            // The switch follows the copy, so clearing the last day turns it off.
            mViewWeeklyTimerStatus.setTimerSwitchOn(!mWeeklyData.isEmpty());
        }

        @Override
        public void onSetWeeklyRepeatComplete() {
            // Ignores acknowledgements not prompted by this screen's checkbox.
            if (mPendingRepeat == null) {
                return;
            }
            mDolphinDataManager.setWeeklyTimerRepeatEnabled(mPendingRepeat);
            // Saved so that the repeat flag persists.
            mDolphinDataManager.save();
            mViewWeeklyTimerStatus.setRepeatCheckbox(mPendingRepeat);
            // Cleared so that a later acknowledgement is not applied twice.
            mPendingRepeat = null;
        }
    }
}
