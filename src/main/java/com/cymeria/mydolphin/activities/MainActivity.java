/*
 * Finds nearby robots and connects to the one the user picks. Binding to BluetoothLeService starts
 * the first scan; each scan runs for SCAN_PERIOD ms, collects named devices by address, then
 * passes a copy of them to ViewRobotsFound, which reports back through onValidationDone. A click
 * either sends robots of TYPE_IOTPWS or TYPE_IOT_WITH_MU to NeedNewAppActivity or connects. The
 * service answers through the OnUpdateBTConnectionStatus callbacks set on DolphinDataManager, and
 * a success opens DeviceActivity for result, whose return closes the connection. mScanning and
 * mConnectingRobot keep scans and connections from overlapping.
 */
package com.cymeria.mydolphin.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.listeners.OnUpdateBTConnectionStatus;
import com.cymeria.mydolphin.model.BluetoothLeService;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.Constants;
import com.cymeria.mydolphin.views.DialogFactory;
import com.cymeria.mydolphin.views.ViewRobotsFound;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The robot list: scans for robots, lets ViewRobotsFound validate and show them, and connects to
 * the one selected.
 */
public class MainActivity extends BaseActivity implements ViewRobotsFound.Listener,
        ViewRobotsFound.DataValidationCompletedListener, OnUpdateBTConnectionStatus {

    /**
     * Validation passes handed to ViewRobotsFound in the current scan cycle; ViewRobotsFound
     * resets it when the list scrolls.
     */
    public static int parseCallCounter = 0;
    /**
     * Once parseCallCounter reaches this, finished scans hand nothing more to ViewRobotsFound
     * until the counter is reset. With 3, the first three non-empty scans of a cycle are passed
     * on, and later ones only hide the progress view.
     */
    private static final int PARSE_CALL_LIMIT = 3;
    /**
     * Scan length in milliseconds; mStopScan is posted this long after a successful start.
     */
    private static final long SCAN_PERIOD = 5000;
    private static final int REQUEST_PERMISSIONS = 1;

    private final Handler mHandler = new Handler();
    /**
     * Found devices keyed by address, in the order first seen; cleared at the start of each scan.
     */
    private final LinkedHashMap<String, Robot> mFoundRobots = new LinkedHashMap<>();
    private ViewRobotsFound mViewRobotsFound;
    private BluetoothLeService mBluetoothLeService;
    private View mScanningProgress;
    private View mNoRobotsText;
    /**
     * True only between a successful service startScan and stopScan; it blocks a second scan from
     * starting.
     */
    private boolean mScanning;
    /**
     * Non-null from connect until the service reports connected or disconnected. While it is set,
     * scans and further connects are refused, and only then are connection callbacks acted on.
     */
    private Robot mConnectingRobot;
    private ProgressDialog mConnectingDialog;

    /**
     * Binding is asynchronous, so the first scan starts here once the service is available rather
     * than in onCreate; startScan still returns early without permissions or Bluetooth.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // startScan and connect check for null, so they do nothing until the service is bound
            // again.
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mScanEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any local "scan_event" broadcast asks for a fresh scan; startScan ignores it while a
            // scan or connection is under way.
            startScan();
        }
    };

    private final BluetoothLeService.ScanListener mScanListener = new BluetoothLeService.ScanListener() {
        @Override
        public void onDeviceFound(String address, String name, int rssi) {
            // Devices without a name are skipped, and only the first sighting of an address is
            // kept, so its rssi comes from that sighting.
            if (name != null && !mFoundRobots.containsKey(address)) {
                mFoundRobots.put(address, new Robot(address, name, String.valueOf(rssi)));
            }
        }
    };

    private final Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            // Runs SCAN_PERIOD ms after the start unless stopScan removed it earlier.
            stopScan();
            onScanFinished();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mScanningProgress = findViewById(R.id.scanning_progress);
        mNoRobotsText = findViewById(R.id.no_robots_text);
        mViewRobotsFound = new ViewRobotsFound(this, findViewById(android.R.id.content));
        mViewRobotsFound.setListener(this);

        // Registered before binding so that a "scan_event" is not missed; unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mScanEventReceiver, new IntentFilter("scan_event"));
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        requestBluetooth();
    }

    @Override
    protected void onDestroy() {
        // Removes a pending stop so it cannot run against the views of a destroyed activity.
        mHandler.removeCallbacks(mStopScan);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mScanEventReceiver);
        // Only a bound service is unbound; its scan is stopped first so no results reach
        // mScanListener after this activity is gone.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.stopScan();
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

    private String[] getNeededPermissions() {
        // From Android 12 (S) on, scanning and connecting need the two runtime Bluetooth
        // permissions; earlier versions need fine location for BLE scans.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private boolean hasPermissions() {
        for (String permission : getNeededPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean isBluetoothOn() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // No manager or no adapter counts as off.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks for the permissions the SDK level needs, then to switch Bluetooth on when it is off.
     */
    private void requestBluetooth() {
        // Only one request goes out per call: permissions first. Bluetooth is asked for only once
        // they are granted, on the next call from onRequestPermissionsResult.
        if (!hasPermissions()) {
            ActivityCompat.requestPermissions(this, getNeededPermissions(), REQUEST_PERMISSIONS);
        } else if (!isBluetoothOn()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), GlobalData.EnableBluetoothRequestActivity);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // startScan here succeeds only if Bluetooth is already on; otherwise the scan starts from
        // onActivityResult after the user enables it.
        if (requestCode == REQUEST_PERMISSIONS && hasPermissions()) {
            requestBluetooth();
            startScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused enable request starts nothing.
        if (requestCode == GlobalData.EnableBluetoothRequestActivity && resultCode == RESULT_OK) {
            startScan();
        } else if (requestCode == GlobalData.DeviceActivity) {
            // Back from the robot: the list is shown again without its connection.
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
        }
    }

    /**
     * Scans for SCAN_PERIOD, then hands what was found to ViewRobotsFound.
     */
    private void startScan() {
        // Each guard keeps a scan from starting: no bound service, a scan already running, a
        // connection in progress, missing permissions or Bluetooth off.
        if (mBluetoothLeService == null || mScanning || mConnectingRobot != null || !hasPermissions() || !isBluetoothOn()) {
            return;
        }
        mFoundRobots.clear();
        // If the service refuses, mScanning stays false and no stop is posted, so the progress
        // view is never shown.
        if (mBluetoothLeService.startScan(mScanListener)) {
            mScanning = true;
            mScanningProgress.setVisibility(View.VISIBLE);
            mNoRobotsText.setVisibility(View.GONE);
            mHandler.postDelayed(mStopScan, SCAN_PERIOD);
        }
    }

    private void stopScan() {
        // Removes the posted stop, so a manual stop (as in connect) cannot fire onScanFinished
        // later.
        mHandler.removeCallbacks(mStopScan);
        if (mScanning && mBluetoothLeService != null) {
            mBluetoothLeService.stopScan();
        }
        // Progress is hidden even when no scan ran.
        mScanning = false;
        mScanningProgress.setVisibility(View.GONE);
    }

    private void onScanFinished() {
        // An empty scan reports zero robots directly, without going through ViewRobotsFound.
        if (mFoundRobots.isEmpty()) {
            onValidationDone(0, false);
            return;
        }
        if (parseCallCounter < PARSE_CALL_LIMIT) {
            parseCallCounter++;
            // ViewRobotsFound gets a new list of the values, so the next scan's clear does not
            // empty the list it holds.
            mViewRobotsFound.setData(new ArrayList<>(mFoundRobots.values()), this);
        }
    }

    @Override
    public void onValidationDone(int number, boolean singleUnknownDevice) {
        // Zero shows the no-robots text and logs that none was found; any other count hides the
        // text.
        if (number == 0) {
            mNoRobotsText.setVisibility(View.VISIBLE);
            Analytics.didntFindRobotEvent(getClass().getName());
        } else {
            mNoRobotsText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpdateCount(int number) {
    }

    @Override
    public void onItemClicked(int position, Robot robot, boolean startConnect) {
        // These types are not connected here. The user is sent to NeedNewAppActivity with the
        // robot's type, serial and rssi.
        if (robot.getType() == Robot.TYPE_IOTPWS || robot.getType() == Robot.TYPE_IOT_WITH_MU) {
            Intent intent = new Intent(this, NeedNewAppActivity.class);
            intent.putExtra(Constants.COMPONENT_TYPE_EXTRA, robot.getType());
            intent.putExtra(Constants.ROBOT_MODEL_EXTRA, robot.getMUSerial());
            // rssi is kept as a string; robots from onDeviceFound hold String.valueOf of an int,
            // which parses back.
            intent.putExtra(Constants.RSSI_EXTRA, Integer.parseInt(robot.getRssi()));
            startActivity(intent);
            return;
        }
        connect(robot);
    }

    private void connect(Robot robot) {
        // A second click while connecting is ignored.
        if (mBluetoothLeService == null || mConnectingRobot != null) {
            return;
        }
        // Scanning stops before connecting, and startScan refuses while mConnectingRobot is set.
        stopScan();
        DolphinDataManager dataManager = DolphinDataManager.getInstance();
        // Nothing of the previous robot's state is carried over.
        dataManager.clear();
        dataManager.setCurrentRobot(robot);
        // Wave models are the types from TYPE_WAVE300 to TYPE_WAVEPS inclusive.
        dataManager.setWaveSelected(robot.getType() >= Robot.TYPE_WAVE300 && robot.getType() <= Robot.TYPE_WAVEPS);
        dataManager.setConnectedDeviceAddress(robot.getID());
        // The service reports the connection outcome to this listener.
        dataManager.setBTListener(this);
        mConnectingRobot = robot;
        mConnectingDialog = DialogFactory.getInstance().createProgressDialog(this);
        mConnectingDialog.show();
        // A connect that fails at once goes through the same path as a later disconnection: the
        // dialog is dismissed and the error is shown.
        if (!mBluetoothLeService.connect(robot.getID())) {
            onDisconnectFromBT();
        }
    }

    @Override
    public void onConnectToBt() {
        // Connection callbacks may arrive off the main thread, so the UI work is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ignores the event when no connection was requested from this screen, including a
                // second callback for an attempt already settled.
                if (mConnectingRobot == null) {
                    return;
                }
                Analytics.connectedRobotEvent(MainActivity.class.getName(), mConnectingRobot.getMUSerial());
                mConnectingRobot = null;
                mConnectingDialog.dismiss();
                // DeviceActivity is started for result so that its return closes the connection in
                // onActivityResult.
                startActivityForResult(new Intent(MainActivity.this, DeviceActivity.class), GlobalData.DeviceActivity);
            }
        });
    }

    @Override
    public void onReconnectToBT() {
        // A reconnection during a connect attempt finishes it the same way a first connection
        // does.
        onConnectToBt();
    }

    /**
     * While connecting, a disconnection is a failed connection.
     */
    @Override
    public void onDisconnectFromBT() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mConnectingRobot == null) {
                    return;
                }
                Analytics.failedConnectRobotEvent(MainActivity.class.getName(), mConnectingRobot.getMUSerial());
                mConnectingRobot = null;
                mConnectingDialog.dismiss();
                if (mBluetoothLeService != null) {
                    // Closes the GATT so the next connect to this address opens a new one instead
                    // of reusing it.
                    mBluetoothLeService.close();
                }
                NetworkManager networkManager = NetworkManager.getInstance(MainActivity.this);
                DialogFactory.getInstance().createErrorMessageDialog(MainActivity.this,
                        networkManager.translateString(getString(R.string.error_connecting_robot))).show();
            }
        });
    }
}
