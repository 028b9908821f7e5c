/*
 * Runs BLE scanning and a single GATT connection for the activities. Scan results go to the
 * ScanListener given to startScan until stopScan. connect either reopens the existing GATT for the
 * same address or closes it and opens a new one. GATT callbacks become broadcasts with status,
 * UUID and value extras, and connection changes go to DolphinDataManager's listener as connect,
 * reconnect or disconnect. Descriptor writes, characteristic writes and RSSI reads set a busy flag
 * that their callback clears, so callers can serialize operations with waitIdle.
 */
package com.cymeria.mydolphin.model;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.listeners.OnUpdateBTConnectionStatus;

import java.util.UUID;

/**
 * Bound service that owns the BLE scan and the one GATT connection. GATT events are passed on as
 * the broadcasts that BLEManager's receiver reads; connection changes go to
 * DolphinDataManager.getBTListener().
 */
public class BluetoothLeService extends Service {

    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.cymeria.mydolphin.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_NOTIFY = "com.cymeria.mydolphin.ACTION_DATA_NOTIFY";
    public static final String ACTION_DATA_WRITE = "com.cymeria.mydolphin.ACTION_DATA_WRITE";
    public static final String ACTION_DATA_READ = "com.cymeria.mydolphin.ACTION_DATA_READ";
    public static final String ACTION_RSSI_READ = "com.cymeria.mydolphin.ACTION_RSSI_READ";
    public static final String EXTRA_STATUS = "com.cymeria.mydolphin.EXTRA_STATUS";
    public static final String EXTRA_UUID = "com.cymeria.mydolphin.EXTRA_UUID";
    public static final String EXTRA_DATA = "com.cymeria.mydolphin.EXTRA_DATA";
    public static final String EXTRA_RSSI = "com.cymeria.mydolphin.EXTRA_RSSI";

    /**
     * The Bluetooth Client Characteristic Configuration descriptor, written to turn notifications
     * on or off.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String TAG = getClass().getSimpleName();

    /**
     * Static so other classes reach the service and its GATT through getInstance and getBtGatt;
     * onCreate sets the instance and onDestroy clears it.
     */
    private static BluetoothLeService mInstance;
    private static BluetoothGatt mBluetoothGatt;
    /**
     * True only between a connected state change and a disconnection or close.
     */
    private static boolean mConnected;

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private ScanListener mScanListener;
    private String mConnectedAddress;
    /** Whether the current GATT was connected before, so that its next connection is a reconnection. */
    private boolean mWasConnected;
    /** Set while a GATT operation waits for its answer; waitIdle waits until it is cleared. */
    private boolean mBusy;

    public interface ScanListener {
        void onDeviceFound(String address, String name, int rssi);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    public static BluetoothLeService getInstance() {
        return mInstance;
    }

    public static BluetoothGatt getBtGatt() {
        // Returns null unless connected, so the GATT operations below return false instead of
        // using a GATT that is still connecting.
        return mConnected ? mBluetoothGatt : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Falls back to the default adapter when the system service is unavailable. It can still
        // be null, which startScan and connect check.
        mBluetoothAdapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        stopScan();
        close();
        // Cleared only if no newer instance has replaced it.
        if (mInstance == this) {
            mInstance = null;
        }
        super.onDestroy();
    }

    private boolean isGranted(String permission) {
        // Below Android 12 these runtime permissions do not exist, so they count as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // ------------------------------------------------------------------ scan

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The advertised name comes first. The cached device name needs BLUETOOTH_CONNECT on
            // Android 12 and later, and the name stays null when neither is available.
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            if (name == null && isGranted(Manifest.permission.BLUETOOTH_CONNECT)) {
                name = device.getName();
            }
            // mScanListener is null after stopScan, so late results are dropped.
            if (mScanListener != null) {
                mScanListener.onDeviceFound(device.getAddress(), name, result.getRssi());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "scan failed: " + errorCode);
        }
    };

    /**
     * Returns false when Bluetooth is off or the scan permission is missing.
     */
    public boolean startScan(ScanListener listener) {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || !isGranted(Manifest.permission.BLUETOOTH_SCAN)) {
            return false;
        }
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        // A new call replaces the previous listener; results go only to the latest one.
        mScanListener = listener;
        scanner.startScan(mScanCallback);
        return true;
    }

    public void stopScan() {
        // Cleared first so no further results are delivered, even when the stop below returns
        // early.
        mScanListener = null;
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || !isGranted(Manifest.permission.BLUETOOTH_SCAN)) {
            return;
        }
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
    }

    // ------------------------------------------------------------------ GATT

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            OnUpdateBTConnectionStatus listener = DolphinDataManager.getInstance().getBTListener();
            // Callbacks from a GATT that was closed or replaced are ignored, because
            // mBluetoothGatt holds only the current one.
            if (gatt != mBluetoothGatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // mWasConnected is read before it is set. The first connection of a GATT reports
                // onConnectToBt and every later one onReconnectToBT; close resets it.
                boolean reconnect = mWasConnected;
                mConnected = true;
                mWasConnected = true;
                // The busy flag is cleared on every state change, so waitIdle does not keep
                // waiting for an answer to an operation issued before it.
                setIdle();
                if (listener != null) {
                    if (reconnect) {
                        listener.onReconnectToBT();
                    } else {
                        listener.onConnectToBt();
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // mWasConnected stays set, so if the same GATT connects again it is reported as a
                // reconnection.
                mConnected = false;
                setIdle();
                if (listener != null) {
                    listener.onDisconnectFromBT();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Intent intent = new Intent(ACTION_GATT_SERVICES_DISCOVERED);
            intent.putExtra(EXTRA_STATUS, status);
            sendBroadcast(intent);
        }

        // Android 13 and later call the overloads that pass the value. Older versions call the
        // deprecated ones, which read it from the characteristic, so both paths broadcast the same
        // way.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            broadcastData(ACTION_DATA_READ, characteristic, value, status);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            broadcastData(ACTION_DATA_READ, characteristic, characteristic.getValue(), status);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            broadcastData(ACTION_DATA_WRITE, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Notifications are unrequested, so they are broadcast with GATT_SUCCESS as their
            // status.
            broadcastData(ACTION_DATA_NOTIFY, characteristic, value, BluetoothGatt.GATT_SUCCESS);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastData(ACTION_DATA_NOTIFY, characteristic, characteristic.getValue(), BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Answers the descriptor write started in setCharacteristicNotification.
            setIdle();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Answers readRemoteRssi; the status and rssi go out in the broadcast.
            setIdle();
            Intent intent = new Intent(ACTION_RSSI_READ);
            intent.putExtra(EXTRA_STATUS, status);
            intent.putExtra(EXTRA_RSSI, rssi);
            sendBroadcast(intent);
        }
    };

    private void broadcastData(String action, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // Notifications answer no request, so they leave the busy flag alone; reads and writes
        // clear it.
        if (!ACTION_DATA_NOTIFY.equals(action)) {
            setIdle();
        }
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_DATA, value);
        sendBroadcast(intent);
    }

    /**
     * Connects to the device; the result arrives through DolphinDataManager.getBTListener().
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null || !isGranted(Manifest.permission.BLUETOOTH_CONNECT)) {
            return false;
        }
        // For the current address an existing GATT is reconnected in place, keeping mWasConnected
        // so that success is reported as a reconnection.
        if (address.equals(mConnectedAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }
        // Any other address first closes the old GATT, so at most one connection is open.
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mConnectedAddress = address;
        // autoConnect false asks for a direct connection attempt; the outcome arrives in
        // onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Resetting every field makes the next connect, even to the same address, start as a first
        // connection.
        mConnected = false;
        mWasConnected = false;
        mConnectedAddress = null;
        // Releases any thread in waitIdle, since the closed GATT will send no answer.
        setIdle();
    }

    /**
     * Enables notifications locally and on the device (its 0x2902 descriptor).
     */
    @SuppressWarnings("deprecation")
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGatt gatt = getBtGatt();
        // Local registration comes first; if it fails, nothing is written to the device.
        if (gatt == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            // Without the descriptor only the local registration is done, and nothing is marked
            // busy.
            return true;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Busy is raised before the write call, so an answer that arrives quickly cannot clear the
        // flag before it is set.
        setBusy();
        boolean result = gatt.writeDescriptor(descriptor);
        // A write that does not start gets no callback, so busy is cleared here.
        if (!result) {
            setIdle();
        }
        return result;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        return write(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * A write without response, as the joystick commands go.
     */
    public boolean writeJoystickCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        return write(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    @SuppressWarnings("deprecation")
    private boolean write(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        BluetoothGatt gatt = getBtGatt();
        if (gatt == null) {
            return false;
        }
        // Write type and value are set on the characteristic first, because the deprecated
        // writeCharacteristic reads both from it.
        characteristic.setWriteType(writeType);
        characteristic.setValue(value);
        setBusy();
        boolean result = gatt.writeCharacteristic(characteristic);
        if (!result) {
            setIdle();
        }
        return result;
    }

    public boolean readRemoteRssi() {
        BluetoothGatt gatt = getBtGatt();
        if (gatt == null) {
            return false;
        }
        setBusy();
        // Busy until onReadRemoteRssi answers.
        boolean result = gatt.readRemoteRssi();
        if (!result) {
            setIdle();
        }
        return result;
    }

    private synchronized void setBusy() {
        mBusy = true;
    }

    private synchronized void setIdle() {
        mBusy = false;
        notifyAll();
    }

    /**
     * Waits until the pending GATT operation is answered, at most timeout ms.
     */
    public synchronized void waitIdle(int timeout) {
        long end = System.currentTimeMillis() + timeout;
        long left = timeout;
        // The remaining time is recomputed after each wake, because wait can return early through
        // another notifyAll or spuriously. For a 500 ms timeout woken at 200 ms while still busy,
        // it waits 300 ms more. A timeout of 0 or less returns at once, and the caller is not told
        // whether the flag was cleared.
        while (mBusy && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
            left = end - System.currentTimeMillis();
        }
    }

    /**
     * Blocks the calling thread for time ms, whatever the GATT state.
     */
    public void waitFixedTime(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }
}
