// Stand-in, not the real device: plays one of the robots' BLE power supplies under Robolectric (the
// host), on top of Robolectric's stock Bluetooth shadows, so that the app can run and be tested
// without hardware.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.util.Log;

import com.cymeria.mydolphin.model.data.DolphinData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * One connection (one connectGatt) to a power supply. It sits between ShadowBluetoothGatt and the
 * app's callback: it forwards every callback, posted to the main looper (as on a device they come
 * after the app's call returned), and answers every packet the app writes with the power supply's
 * ack, as notifications of at most 20 bytes on the written characteristic.
 */
final class GattConnection extends BluetoothGattCallback {

    static final UUID CCCD = UUID.fromString("00002902" + DolphinData.BASE_UUID);
    static final int CHUNK = 20;
    private static final int GATT_ERROR = 133;
    private static final String TAG = "standin";

    final BluetoothGatt gatt;
    private final PowerSupply supply;
    private final BluetoothGattCallback app;
    private final int rssi;
    // guarded by supply.lock
    private boolean connected;
    private final Set<UUID> notifying = new HashSet<>();

    GattConnection(PowerSupply supply, BluetoothGatt gatt, BluetoothGattCallback app, int rssi) {
        this.supply = supply;
        this.gatt = gatt;
        this.app = app;
        this.rssi = rssi;
    }

    /** Runs inside the app's connectGatt: offers the service and connects, or fails to. */
    void open(String address, boolean fail) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = buildService();
        shadow.addDiscoverableService(service);          // else discoverServices() returns false
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            shadow.allowCharacteristicNotification(c);   // else setCharacteristicNotification() returns false
        }
        shadow.setRssi(rssi);
        shadow.setGattCallback(this);                    // the shadow now calls us; we forward to the app
        if (fail) {
            supply.post(() -> app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED));
        } else {
            shadow.notifyConnection(address);
        }
    }

    /** Service fff0 with fff8..fffd, each readable, writable, notifying, with a CCCD. */
    private static BluetoothGattService buildService() {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(DolphinData.CC2540_SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int u = 0xfff8; u <= 0xfffd; u++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                    UUID.fromString("0000" + Integer.toHexString(u) + DolphinData.BASE_UUID),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(c); // sets c.getService(): the shadow refuses writes to orphan characteristics
        }
        return s;
    }

    /** Connected and neither disconnected nor closed by the app since. */
    boolean isConnected() {
        synchronized (supply.lock) {
            return connected && shadowOf(gatt).isConnected();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        synchronized (supply.lock) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            notifying.clear();
            // writes on a disconnected gatt fail (the shadow would accept them)
            shadowOf(g).setWriteCharacteristicResult(connected ? 0 : BluetoothStatusCodes.ERROR_UNKNOWN);
            supply.post(() -> app.onConnectionStateChange(g, status, newState));
        }
    }

    /** Runs inside the app's writeCharacteristic, on the app's thread. */
    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] packet = c.getValue() == null ? new byte[0] : c.getValue().clone();
        UUID uuid = c.getUuid();
        synchronized (supply.lock) {
            supply.post(() -> app.onCharacteristicWrite(g, c, status));
            if (!isConnected()) return;
            byte[] ack = supply.answer(uuid, packet);
            if (ack == null) return;
            if (!notifying.contains(uuid)) {
                Log.w(TAG, supply.getName() + ": notifications are off on " + uuid + ", ack not sent");
                return;
            }
            for (int i = 0; i < ack.length; i += CHUNK) {
                byte[] chunk = Arrays.copyOfRange(ack, i, Math.min(ack.length, i + CHUNK));
                supply.post(() -> {
                    c.setValue(chunk);
                    app.onCharacteristicChanged(g, c, chunk);
                });
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        byte[] v = d.getValue();
        synchronized (supply.lock) {
            if (CCCD.equals(d.getUuid())) {
                UUID uuid = d.getCharacteristic().getUuid();
                if (v != null && v.length > 0 && (v[0] & 0x03) != 0) notifying.add(uuid);
                else notifying.remove(uuid);
            }
            supply.post(() -> app.onDescriptorWrite(g, d, status));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        supply.post(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
        supply.post(() -> app.onReadRemoteRssi(g, rssi, status));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        supply.post(() -> app.onCharacteristicRead(g, c, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        supply.post(() -> app.onCharacteristicRead(g, c, value, status));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        supply.post(() -> app.onDescriptorRead(g, d, status));
    }

    @Override
    public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
        supply.post(() -> app.onDescriptorRead(g, d, status, value));
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        supply.post(() -> app.onMtuChanged(g, mtu, status));
    }

    @Override
    public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
        supply.post(() -> app.onPhyRead(g, txPhy, rxPhy, status));
    }

    @Override
    public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
        supply.post(() -> app.onPhyUpdate(g, txPhy, rxPhy, status));
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt g, int status) {
        supply.post(() -> app.onReliableWriteCompleted(g, status));
    }

    @Override
    public void onServiceChanged(BluetoothGatt g) {
        supply.post(() -> app.onServiceChanged(g));
    }
}
