package com.cymeria.mydolphin.activities;

import android.os.Bundle;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.views.ViewDelayButtons;

/**
 * Delay before the next start: off or 1 to 6 hours. The robot gets the delay in minutes, and it
 * is stored once the robot acknowledges it.
 */
public class DelayActivity extends AppActivity {

    private static final int MAX_DELAY_HOURS = 6;

    private ViewDelayButtons mViewDelayButtons;
    /** Kept here because BLEManager holds its listeners weakly. */
    private BleCallbackInstance mBleCallback = new BleCallbackInstance();
    /** Minutes sent to the robot and not yet acknowledged, or -1. */
    private int mPendingDelayMinutes = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delay);

        mViewDelayButtons = new ViewDelayButtons(findViewById(android.R.id.content));
        mViewDelayButtons.setListener(new ViewDelayButtons.Listener() {
            @Override
            public void onButtonClicked(int position) {
                // Position 0 is "delay off", positions 1 to 6 are hours.
                mPendingDelayMinutes = position * 60;
                mBLEManager.setDelayTime(mPendingDelayMinutes);
            }
        });
        selectDelay(mDolphinDataManager.getDelayTime());

        mBLEManager.addBleListener(mBleCallback);
        checkIsBagIconHide();
        bindToDataUpdateService();
    }

    @Override
    protected void onDestroy() {
        mBLEManager.removeBleListener(mBleCallback);
        super.onDestroy();
    }

    private void selectDelay(int minutes) {
        int hours = minutes / 60;
        if (hours >= 0 && hours <= MAX_DELAY_HOURS) {
            mViewDelayButtons.setSelectedButton(hours);
        }
    }

    private class BleCallbackInstance extends BleCallback {
        @Override
        public void onSetDelayTimeComplete() {
            if (mPendingDelayMinutes < 0) {
                return;
            }
            int minutes = mPendingDelayMinutes;
            mPendingDelayMinutes = -1;
            LogUtil.d(TAG + " delay set: " + minutes);
            // Also sends the analytics event and saves.
            mDolphinDataManager.setDelayTime(minutes);
            selectDelay(minutes);
        }
    }
}
