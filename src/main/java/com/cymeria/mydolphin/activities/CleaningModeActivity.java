package com.cymeria.mydolphin.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.FeaturesValidationManager;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.CleanMode;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.views.DialogFactory;
import com.cymeria.mydolphin.views.ViewCleanModeButtons;

import java.util.Arrays;

/**
 * Cleaning mode choice. The modes the product excludes are hidden, and without clean mode pro
 * only the first two are offered. A mode is stored once the robot acknowledges it; floor only
 * goes to the robot as a climbing wall time and is acknowledged as one.
 */
public class CleaningModeActivity extends AppActivity {

    /**
     * The modes of the layout's buttons, in order: a button's program number is its position + 1.
     */
    private static final CleanMode[] MODES = {CleanMode.regular, CleanMode.floor_only, CleanMode.ultraclean,
            CleanMode.waterline, CleanMode.fast_mode, CleanMode.line_to, CleanMode.tic_tac};

    private ViewGroup mButtonsGroup;
    private ViewCleanModeButtons mViewCleanModeButtons;
    /** Kept here because BLEManager holds its listeners weakly. */
    private BleCallbackInstance mBleCallback = new BleCallbackInstance();
    /** The mode sent to the robot and not yet acknowledged. */
    private CleanMode mPendingMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cleaning_mode);

        TextView title = findViewById(R.id.clean_mode_screen_title);
        title.setText(NetworkManager.getInstance(this).translateString(title.getText().toString()));

        mButtonsGroup = findViewById(R.id.clean_mode_buttons);
        mViewCleanModeButtons = new ViewCleanModeButtons(mButtonsGroup);
        mViewCleanModeButtons.setListener(new ViewCleanModeButtons.Listener() {
            @Override
            public void onButtonClicked(int position, String title) {
                mPendingMode = MODES[position];
                mBLEManager.setCleanMode(mPendingMode);
                Analytics.cleanModeSetEvent(getClass().getName(), title);
            }

            @Override
            public void onInfoClicked(int position) {
                // The label is already translated.
                TextView lable = mButtonsGroup.getChildAt(position).findViewById(R.id.lable);
                DialogFactory.getInstance().createErrorMessageDialog(getContext(), lable.getText().toString()).show();
            }
        });

        Robot robot = mDolphinDataManager.getCurrentRobot();
        mViewCleanModeButtons.excludeItems(NetworkManager.getExcludeCleanMode(robot == null ? null : robot.getPartName()));
        // Clean mode pro as the robot's features have it (FeaturesValidationManager merges them).
        if (!FeaturesValidationManager.getInstance().isProMode()) {
            mViewCleanModeButtons.enableLimitedMode();
        }
        selectMode(mDolphinDataManager.getCleanMode());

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
                selectMode(mDolphinDataManager.getCleanMode());
            }
        });
    }

    @Override
    protected void onDestroy() {
        mBLEManager.removeBleListener(mBleCallback);
        super.onDestroy();
    }

    private void selectMode(CleanMode mode) {
        int position = Arrays.asList(MODES).indexOf(mode);
        if (position >= 0) {
            mViewCleanModeButtons.setSelectedButton(position);
        }
    }

    private void onModeAcknowledged(boolean climbingWallTime) {
        if (mPendingMode == null || (mPendingMode == CleanMode.floor_only) != climbingWallTime) {
            return;
        }
        CleanMode mode = mPendingMode;
        mPendingMode = null;
        LogUtil.d(TAG + " clean mode set: " + mode);
        mDolphinDataManager.setCleanMode(mode);
        selectMode(mode);
    }

    private class BleCallbackInstance extends BleCallback {
        @Override
        public void onSetCleanModeComplete() {
            onModeAcknowledged(false);
        }

        @Override
        public void onSetClimbingWallTime() {
            onModeAcknowledged(true);
        }
    }
}
