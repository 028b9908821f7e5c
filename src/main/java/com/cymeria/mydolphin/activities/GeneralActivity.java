/*
 * Shows the robot's internal parameters, error log and LED colour rows from the ParametersData
 * singleton, registering as its single listener and as a BLE listener. onCreate requests a
 * parameter read and shows the values already held; each onParametersRecevied redraws everything
 * on the UI thread. A colour tap sends the colour's index as hex and remembers it as pending; the
 * LED acknowledgement stores it in DolphinDataManager, redraws the rows and requests the
 * parameters again, which come back through the same listener. onDestroy drops both registrations.
 */
package com.cymeria.mydolphin.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.adapters.ColorChooserAdapter;
import com.cymeria.mydolphin.data.ErrorLogItem;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.data.ParametersData;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Robot info: the internal parameters the robot reports, its error log and, when the robot
 * allows LEDs, the LED colour choice. The parameters are read on entry and again after each LED
 * change the robot acknowledges.
 */
public class GeneralActivity extends AppActivity implements ParametersData.OnParametersReceviedListener {

    private NetworkManager mNetworkManager;
    private LinearLayout mErrorLog;
    private View mLedSection;
    private LinearLayout mLedColors;
    /** Index in ColorChooserAdapter.LedColors, or -1 when unknown. */
    private int mLedColor;
    /** Colour sent to the robot and not yet acknowledged, or -1. */
    private int mPendingLedColor = -1;
    /** Kept here because BLEManager holds its listeners weakly. */
    private BleCallbackInstance mBleCallback = new BleCallbackInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        mNetworkManager = NetworkManager.getInstance(this);

        mErrorLog = findViewById(R.id.error_log);
        mLedSection = findViewById(R.id.led_section);
        mLedColors = findViewById(R.id.led_colors);
        // Starts from the stored LED state; -1 if that does not parse as hex.
        mLedColor = parseLedColor(mDolphinDataManager.getLedState());

        Analytics.enterLinksAndInfoScreenEvent(getClass().getName());

        // ParametersData holds one listener; onDestroy sets it back to null.
        ParametersData.getInstance().setOnParametersReceviedListener(this);
        mBLEManager.addBleListener(mBleCallback);
        checkIsBagIconHide();
        bindToDataUpdateService();

        // The request goes out first, and the values already held show at once; the reply redraws
        // them through onParametersRecevied.
        mBLEManager.readInternalParams();
        showParameters();
    }

    @Override
    protected void onDestroy() {
        ParametersData.getInstance().setOnParametersReceviedListener(null);
        mBLEManager.removeBleListener(mBleCallback);
        super.onDestroy();
    }

    @Override
    public void onParametersRecevied() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int ledColor = parseLedColor(ParametersData.getInstance().getLedState());
                // An unparsable LED state keeps the last known colour rather than resetting it to
                // -1.
                if (ledColor >= 0) {
                    mLedColor = ledColor;
                }
                showParameters();
            }
        });
    }

    private void showParameters() {
        ParametersData data = ParametersData.getInstance();
        setValue(R.id.robot_name_value, data.getmRobotName());
        setValue(R.id.serial_number_value, data.getSN());
        setValue(R.id.robot_type_value, data.getDolType());
        setValue(R.id.cycle_value, data.getDolCycle());
        setValue(R.id.clean_mode_value, data.getCleanMode());
        setValue(R.id.climbing_value, data.getClimbEvery());
        setValue(R.id.pool_length_value, data.getPoolLength());
        setValue(R.id.motor_time_value, data.getMotor());
        setValue(R.id.pcb_time_value, data.getPCB());
        setValue(R.id.part_cycles_value, data.getPartCycles());
        setValue(R.id.turns_value, data.getTurnNo());
        setValue(R.id.filter_state_value, data.getFilterState());
        setValue(R.id.line_spacing_value, data.getLineSpacing());
        setValue(R.id.program_checksum_value, data.getProgramCS());
        // The line spacing row shows only for a Wave.
        findViewById(R.id.line_spacing_row).setVisibility(mDolphinDataManager.isWaveSelected() ? View.VISIBLE : View.GONE);

        showErrorLog(data.getErrors());
        showLedColors();
    }

    /**
     * Null is shown as empty text, so a missing value clears the previous one.
     */
    private void setValue(int id, String value) {
        ((TextView) findViewById(id)).setText(value == null ? "" : value);
    }

    /**
     * One row per error in ErrorLogItem order: its description and its time.
     */
    private void showErrorLog(List<ErrorLogItem> errors) {
        // Sorts a copy, leaving ParametersData's list in its own order; ErrorLogItem's own
        // ordering decides the rows.
        List<ErrorLogItem> sorted = new ArrayList<>(errors);
        Collections.sort(sorted);
        // Rebuilt from scratch on each call, so repeated parameter replies do not add duplicate
        // rows.
        mErrorLog.removeAllViews();
        for (ErrorLogItem item : sorted) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView description = new TextView(this);
            description.setText(mNetworkManager.translateString(item.getDescription()));
            // Width 0 with weight 1 gives the description all the width left after the time, which
            // keeps its natural width.
            row.addView(description, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView time = new TextView(this);
            time.setText(item.getTime());
            row.addView(time);
            mErrorLog.addView(row);
        }
    }

    /**
     * The colour rows, when the robot allows LEDs; a tap sends the colour's index.
     */
    private void showLedColors() {
        Robot robot = mDolphinDataManager.getCurrentRobot();
        // LEDs are allowed if either the robot record or the data manager allows them.
        boolean ledAllowed = (robot != null && robot.getIsLedAllowedEnabled()) || mDolphinDataManager.isLedAllowed();
        mLedSection.setVisibility(ledAllowed ? View.VISIBLE : View.GONE);
        mLedColors.removeAllViews();
        if (!ledAllowed) {
            return;
        }
        // The adapter gets the current index; its rows are built through getView and added
        // directly, without a list view.
        ColorChooserAdapter adapter = new ColorChooserAdapter(this, mLedColor);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int color = i;
            View row = adapter.getView(i, null, mLedColors);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPendingLedColor = color;
                    // The index goes out as lowercase hex: colour 10 is sent as "a".
                    mBLEManager.sendLedState(Integer.toHexString(color));
                }
            });
            mLedColors.addView(row);
        }
    }

    private static int parseLedColor(String ledState) {
        try {
            // Reads the state as hex, so "a" gives 10; null or non-hex text gives -1.
            return Integer.parseInt(ledState, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private class BleCallbackInstance extends BleCallback {
        @Override
        public void onLedStateCmdComplete() {
            // An acknowledgement with no colour pending is ignored.
            if (mPendingLedColor < 0) {
                return;
            }
            String ledState = Integer.toHexString(mPendingLedColor);
            LogUtil.d(TAG + " led colour set: " + ledState);
            // Stored in the same hex form that parseLedColor reads back.
            mDolphinDataManager.setLedState(ledState);
            mLedColor = mPendingLedColor;
            mPendingLedColor = -1;
            // Redraws the rows with the new index, then rereads the parameters so the other fields
            // follow the robot.
            showLedColors();
            mBLEManager.readInternalParams();
        }
    }
}
