/*
 * Reads the cycle time choices from the Parse local datastore, shows them as buttons, sends a
 * tapped choice to the robot and records it only once the robot acknowledges it. mPendingCycleTime
 * links the tap to onSetCycleTimeComplete: the tap sets it and sends the minutes through
 * BLEManager, and the callback clears it, stores the minutes in DolphinDataManager and moves the
 * selection. Each service status update also reselects from DolphinDataManager's cycle time. The
 * list must be read before the button view is built, because the view gets it in its constructor
 * and selectCycleTime uses the same positions.
 */
package com.cymeria.mydolphin.activities;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.data.TitleValuePair;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.views.ViewCycleTimeButtons;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Cycle time choice. The choices are the CycleTime rows NetworkManager.fetchCycleTimesFromParse
 * pinned for the robot's product, shortest first. A choice is stored once the robot acknowledges
 * it.
 */
public class CycleTimeActivity extends AppActivity {

    private ViewCycleTimeButtons mViewCycleTimeButtons;
    /**
     * Sorted by minutes; index i here is button i, which selectCycleTime relies on.
     */
    private ArrayList<TitleValuePair> mCycleTimes;
    /** Kept here because BLEManager holds its listeners weakly. */
    private BleCallbackInstance mBleCallback = new BleCallbackInstance();
    /** The choice sent to the robot and not yet acknowledged. */
    private TitleValuePair mPendingCycleTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cycle_time);

        NetworkManager networkManager = NetworkManager.getInstance(this);
        TextView title = findViewById(R.id.cycle_time_screen_title);
        title.setText(networkManager.translateString(title.getText().toString()));

        // Empty when there is no current robot or no matching rows, and then no buttons are built
        // from it.
        mCycleTimes = readCycleTimes();
        mViewCycleTimeButtons = new ViewCycleTimeButtons((LinearLayout) findViewById(R.id.cycle_time_buttons), mCycleTimes);
        mViewCycleTimeButtons.setListener(new ViewCycleTimeButtons.Listener() {
            @Override
            public void onButtonClicked(int position, TitleValuePair cycleTimeValue) {
                // Only the latest tap is remembered: a second tap before the acknowledgement
                // replaces it, and that acknowledgement then stores the second choice.
                mPendingCycleTime = cycleTimeValue;
                mBLEManager.setCicleTime(cycleTimeValue.getIntValue());
                Analytics.cycleTimeSetEvent(getClass().getName(), cycleTimeValue.getTitle());
            }
        });
        // Initial selection from the stored value, before any acknowledgement can arrive.
        selectCycleTime(mDolphinDataManager.getCycleTime());

        mBLEManager.addBleListener(mBleCallback);
        checkIsBagIconHide();
        bindToDataUpdateService();
    }

    /**
     * The selection follows the robot's setting as the service reads it.
     */
    @Override
    public void onServiceUpdateStatus() {
        super.onServiceUpdateStatus();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selectCycleTime(mDolphinDataManager.getCycleTime());
            }
        });
    }

    @Override
    protected void onDestroy() {
        mBLEManager.removeBleListener(mBleCallback);
        super.onDestroy();
    }

    /**
     * Each pinned row gives its Title ("1.5 H") and Value (minutes, "90").
     */
    private ArrayList<TitleValuePair> readCycleTimes() {
        ArrayList<TitleValuePair> values = new ArrayList<>();
        Robot robot = mDolphinDataManager.getCurrentRobot();
        if (robot == null) {
            return values;
        }
        // Queries only the local datastore, never the network, matching productNumber against the
        // robot's part name.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("CycleTime").fromLocalDatastore()
                .whereEqualTo("productNumber", robot.getPartName());
        try {
            for (ParseObject row : query.find()) {
                values.add(new TitleValuePair(row.getString("Title"), row.getString("Value")));
            }
        } catch (ParseException e) {
            // The list stays empty on failure, so the screen shows no choices and nothing is
            // selected.
            LogUtil.e("CycleTime rows not read: " + e.getMessage());
        }
        Collections.sort(values, new Comparator<TitleValuePair>() {
            @Override
            public int compare(TitleValuePair a, TitleValuePair b) {
                // Ascending minutes: rows of 120, 60 and 90 become 60, 90, 120.
                return a.getIntValue() - b.getIntValue();
            }
        });
        return values;
    }

    /**
     * Marks the choice whose minutes equal the given cycle time; nothing when none does.
     */
    private void selectCycleTime(Integer minutes) {
        // Null means the robot's cycle time is not known yet; the selection is left alone.
        if (minutes == null) {
            return;
        }
        for (int i = 0; i < mCycleTimes.size(); i++) {
            // The first row with equal minutes wins: 90 selects the "1.5 H" button.
            if (mCycleTimes.get(i).getIntValue() == minutes) {
                mViewCycleTimeButtons.setSelectedButton(i);
                return;
            }
        }
    }

    private class BleCallbackInstance extends BleCallback {
        @Override
        public void onSetCycleTimeComplete() {
            // An acknowledgement with nothing pending is ignored.
            if (mPendingCycleTime == null) {
                return;
            }
            int minutes = mPendingCycleTime.getIntValue();
            // Cleared before storing, so a repeated acknowledgement stores nothing twice.
            mPendingCycleTime = null;
            LogUtil.d(TAG + " cycle time set: " + minutes);
            // Stored first, then the selection is moved to match.
            mDolphinDataManager.setCycleTime(minutes);
            selectCycleTime(minutes);
        }
    }
}
