// Stand-in, not the real device: plays one of the robots' BLE power supplies under Robolectric (the
// host), on top of Robolectric's stock Bluetooth shadows, so that the app can run and be tested
// without hardware. Its protocol is read from the app's own encoders and parsers (model/data).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cymeria.mydolphin.model.data.BTCommand;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.PS_state;
import com.cymeria.mydolphin.model.data.ConfigParamsWrite;
import com.cymeria.mydolphin.model.data.DolphinData;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.model.data.GetStatusRead.FilterStatus;
import com.cymeria.mydolphin.model.data.GetStatusRead.WorkingStatus;
import com.cymeria.mydolphin.model.data.InternalParamsRead;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

/**
 * One power supply: its advertisement, its state, and the acks it answers to every packet the app
 * writes (one ack per packet, on the same characteristic, of the length BLEManager expects there).
 * The app writes from its own threads and the test reads from the main thread: all state is
 * guarded by {@link #lock}, and everything sent to the app is posted to the main looper in order.
 */
public class PowerSupply {

    /** How internal parameters (fffd) are laid out: InternalParamsRead.getAck or getWaveAck. */
    public enum Layout { DOLPHIN, WAVE }

    /** One error log entry, 8 bytes on the wire, read by InternalParamsRead as an ErrorLogItem. */
    public static final class LogEntry {
        public final int code;
        public final int hours;          // 16 bit
        public final int minutes;
        public final int turnOnCounter;  // 16 bit
        public final int date;           // 16 bit

        public LogEntry(int code, int hours, int minutes, int turnOnCounter, int date) {
            this.code = code;
            this.hours = hours;
            this.minutes = minutes;
            this.turnOnCounter = turnOnCounter;
            this.date = date;
        }

        @Override
        public String toString() {
            return "error " + code + " at " + hours + "H " + minutes + "M turn-on " + turnOnCounter + " date " + date;
        }
    }

    /** Keeps at most 8: the current-error byte (offset + 118) lies in a 9th entry's slot. */
    public static final int MAX_LOG_ENTRIES = 8;

    private static final byte SOP = DolphinData.SOP;

    /** Only for its CRC (DolphinData.updateCRC). */
    private static final DolphinData CRC = new DolphinData() {
        @Override
        public byte[] getBytes() {
            return new byte[0];
        }
    };

    final Object lock = new Object();
    private final Handler main = new Handler(Looper.getMainLooper());

    private final String address;
    private final String name;
    private final Layout layout;
    private int rssi;
    private ScanResult scanResult;
    private GattConnection connection;
    private int connectsToFail;

    // The state, set up by Robots (same package) before advertising; guarded by lock afterwards.
    PS_state power = PS_state.off;
    private long cycleStart;               // System.nanoTime() when switched on
    private int cycleSeconds;              // length of the running cycle
    private int lastCycleSeconds;
    private boolean fault;
    private int currentError;
    int cleanMode = ConfigParamsRead.CleanMode.regular.CODE;
    int cycleMinutes = 120;
    int climbingTime;
    int delayMinutes;
    final int[][] weekly = new int[7][];   // device day 0-6 -> {hour, minute} or null
    boolean repeat;
    Owner_of_Weekly_Timer_and_Delay owner = Owner_of_Weekly_Timer_and_Delay.MMI;
    int features = 0x01;
    String firmware = "";
    int led;
    FilterStatus filter = FilterStatus.clean;
    byte[] serial = new byte[6];           // factory, serial part 1, part 2, year, month, site
    int type;                              // 24 bit
    int pcbHours, pcbMinutes, motorHours, motorMinutes, driveTurns, partCycles, programChecksum;
    int poolLength;
    int rtcDay, rtcHour, rtcMinute;
    final List<LogEntry> errorLog = new ArrayList<>();
    private boolean failInternalReads;
    private final List<String> history = new ArrayList<>();

    public PowerSupply(String address, String name, int rssi, Layout layout) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.layout = layout;
    }

    // ---------------------------------------------------------------- advertising and connecting

    /**
     * Turns the adapter on, names the device, hooks its connectGatt, and makes it seen by scans:
     * by every later startScan, and (posted) by the scans running now.
     */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = getDevice();
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(this::onConnectGatt);

        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        final ScanResult result;
        synchronized (lock) {
            result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), rssi,
                    SystemClock.elapsedRealtimeNanos());
            // The shadow keeps results in a set with no remove: drop this device's previous one.
            Set<ScanResult> stored = ReflectionHelpers.getField(scanner, "scanResults");
            stored.remove(scanResult);
            scanResult = result;
        }
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            main.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    /** Stops advertising: later scans no longer see it; it can still be connected. */
    public void stopAdvertising() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        synchronized (lock) {
            Set<ScanResult> stored = ReflectionHelpers.getField(scanner, "scanResults");
            stored.remove(scanResult);
            scanResult = null;
        }
    }

    /** The one BluetoothDevice instance the app gets for this address. */
    public BluetoothDevice getDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Flags, the 16-bit service UUID fff0, the complete local name. */
    private byte[] advertisingData() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        out.write(3); out.write(0x03); out.write(0xF0); out.write(0xFF);
        out.write(n.length + 1); out.write(0x09); out.write(n, 0, n.length);
        return out.toByteArray();
    }

    /** Runs inside the app's device.connectGatt(...), before it returns the BluetoothGatt. */
    private void onConnectGatt(BluetoothGatt gatt) {
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        GattConnection c;
        boolean fail;
        synchronized (lock) {
            c = connection = new GattConnection(this, gatt, app, rssi);
            fail = connectsToFail > 0;
            if (fail) connectsToFail--;
        }
        c.open(address, fail);
    }

    void post(Runnable r) {
        main.post(r);
    }

    // ---------------------------------------------------------------- controls for runs and tests

    /** Changes the RSSI: what readRemoteRssi reports and what scans see from now on. */
    public void setRssi(int rssi) {
        GattConnection c;
        boolean advertised;
        synchronized (lock) {
            this.rssi = rssi;
            c = connection;
            advertised = scanResult != null;
        }
        if (c != null) shadowOf(c.gatt).setRssi(rssi);
        if (advertised) advertise();
    }

    /** Peripheral-side disconnect of the current connection. */
    public void dropConnection() {
        GattConnection c;
        synchronized (lock) {
            c = connection;
        }
        if (c != null && c.isConnected()) shadowOf(c.gatt).notifyDisconnection(address);
    }

    /**
     * The next connectGatt gets a disconnection (status 133) instead of a connection; calls add up.
     * A later gatt.connect() on that BluetoothGatt connects.
     */
    public void failNextConnect() {
        synchronized (lock) {
            connectsToFail++;
        }
    }

    /** Power button: off (or hold) -> on, on -> off. */
    public void pressPowerButton() {
        synchronized (lock) {
            update();
            if (power == PS_state.on) switchOff();
            else switchOn();
        }
    }

    /** Fault with an error code (1-127): working status fault, current error, an error log entry. */
    public void raiseFault(int code) {
        if (code < 1 || code > 127) throw new IllegalArgumentException("error code " + code);
        synchronized (lock) {
            fault = true;
            currentError = code;
            addLogEntry(new LogEntry(code, pcbHours, pcbMinutes, partCycles, pcbHours / 24));
        }
    }

    public void clearFault() {
        synchronized (lock) {
            fault = false;
            currentError = 0;
        }
    }

    /** While true, internal parameter reads (fffd) are answered with status DOLPHIN_ACK_TIMEOUT. */
    public void setFailInternalReads(boolean fail) {
        synchronized (lock) {
            failInternalReads = fail;
        }
    }

    void addLogEntry(LogEntry entry) {
        errorLog.add(entry);
        while (errorLog.size() > MAX_LOG_ENTRIES) errorLog.remove(0);
    }

    void switchOn() {
        power = PS_state.on;
        cycleStart = System.nanoTime();
        cycleSeconds = cycleMinutes * 60;
    }

    private void switchOff() {
        if (power == PS_state.on) lastCycleSeconds = elapsedSeconds();
        power = PS_state.off;
    }

    private int elapsedSeconds() {
        return (int) ((System.nanoTime() - cycleStart) / 1_000_000_000L);
    }

    /** The cycle counts down in real time; when it runs out the robot has finished and is off. */
    private void update() {
        if (power == PS_state.on && elapsedSeconds() >= cycleSeconds) {
            lastCycleSeconds = cycleSeconds;
            power = PS_state.off;
        }
    }

    private int secondsLeft() {
        return power == PS_state.on ? cycleSeconds - elapsedSeconds() : 0;
    }

    private WorkingStatus workingStatus() {
        if (fault) return WorkingStatus.fault;
        return power == PS_state.on ? WorkingStatus.at_work : WorkingStatus.finished;
    }

    // ---------------------------------------------------------------- readable state

    public String getName() { return name; }
    public String getAddress() { return address; }
    public Layout getLayout() { return layout; }

    public int getRssi() { synchronized (lock) { return rssi; } }
    public boolean isConnected() { GattConnection c; synchronized (lock) { c = connection; } return c != null && c.isConnected(); }
    public PS_state getPowerState() { synchronized (lock) { update(); return power; } }
    public WorkingStatus getWorkingStatus() { synchronized (lock) { update(); return workingStatus(); } }
    public int getSecondsLeft() { synchronized (lock) { update(); return secondsLeft(); } }
    public int getLastCycleSeconds() { synchronized (lock) { update(); return lastCycleSeconds; } }
    public int getCurrentError() { synchronized (lock) { return currentError; } }
    /** The raw clean mode code (ConfigParamsRead.CleanMode codes; Wave codes for a Wave). */
    public int getCleanModeCode() { synchronized (lock) { return cleanMode; } }
    public int getCycleMinutes() { synchronized (lock) { return cycleMinutes; } }
    public int getClimbingTime() { synchronized (lock) { return climbingTime; } }
    public int getDelayMinutes() { synchronized (lock) { return delayMinutes; } }
    /** Device day 0 (Monday) to 6 -> {hour, minute}, null for a day without a run. */
    public int[][] getWeeklyProgram() {
        synchronized (lock) {
            int[][] copy = new int[7][];
            for (int day = 0; day < 7; day++) copy[day] = weekly[day] == null ? null : weekly[day].clone();
            return copy;
        }
    }
    public boolean getRepeat() { synchronized (lock) { return repeat; } }
    public Owner_of_Weekly_Timer_and_Delay getOwner() { synchronized (lock) { return owner; } }
    public int getFeatures() { synchronized (lock) { return features; } }
    public String getFirmwareVersion() { synchronized (lock) { return firmware; } }
    public int getLed() { synchronized (lock) { return led; } }
    public FilterStatus getFilterStatus() { synchronized (lock) { return filter; } }
    public byte[] getSerialBytes() { synchronized (lock) { return serial.clone(); } }
    public int getType() { synchronized (lock) { return type; } }
    public int getPoolLength() { synchronized (lock) { return poolLength; } }
    /** {device day, hour, minute} as last set by the app (RTC write). */
    public int[] getRtc() { synchronized (lock) { return new int[] {rtcDay, rtcHour, rtcMinute}; } }
    public List<LogEntry> getErrorLog() { synchronized (lock) { return new ArrayList<>(errorLog); } }
    /** Commands (fff8) and settings (fff9) received, e.g. "on", "joystick 25,-25", "delay 30". */
    public List<String> getHistory() { synchronized (lock) { return new ArrayList<>(history); } }

    // ---------------------------------------------------------------- the protocol

    /**
     * The ack to a packet the app wrote on a characteristic, or null when nothing answers there:
     * SOP, the packet's byte 1 (command or parameter code), a status (0 = OK), data, and the CRC in
     * the last byte.
     */
    byte[] answer(UUID characteristic, byte[] packet) {
        int length;
        switch (characteristic.toString()) {
            case BTCommand.UUID: length = BTCommand.getAckDataLength(); break;
            case ConfigParamsWrite.UUID: length = ConfigParamsWrite.getAckDataLength(); break;
            case ConfigParamsRead.UUID: length = ConfigParamsRead.getAckDataLength(); break;
            case GetStatusRead.UUID: length = GetStatusRead.getAckDataLength(); break;
            case InternalParamsRead.UUID: length = InternalParamsRead.getAckDataLength(); break;
            default: return null;
        }
        byte[] ack = new byte[length];
        ack[0] = SOP;
        ack[1] = packet.length > 1 ? packet[1] : 0;
        synchronized (lock) {
            update();
            if (!crcOk(packet)) {
                ack[2] = (byte) BTCommand.ErrorCode.RC_COMMAND_CRC_ERROR.ordinal(); // 1 on every characteristic
            } else {
                switch (characteristic.toString()) {
                    case BTCommand.UUID: ack[2] = command(packet); break;
                    case ConfigParamsWrite.UUID: ack[2] = configWrite(packet); break;
                    case ConfigParamsRead.UUID: configRead(packet[1], ack); break;
                    case GetStatusRead.UUID: status(ack); break;
                    default: internalParams(ack); break;
                }
            }
        }
        putCrc(ack);
        for (int i = GattConnection.CHUNK; i < ack.length; i += GattConnection.CHUNK) {
            // BLEManager would take such a chunk for the start of a new ack.
            if (ack[i] == SOP) throw new IllegalStateException(name + ": a chunk would start with 0xAB in " + Arrays.toString(ack));
        }
        return ack;
    }

    /** BTCommand (fff8), 19 bytes: code, up to two argument bytes. */
    private byte command(byte[] p) {
        BTCommand.CommandType type = BTCommand.CommandType.get(p[1]);
        if (type == null) {
            history.add("unknown command " + p[1]);
            return (byte) BTCommand.ErrorCode.Invalid_CMD.ordinal();
        }
        switch (type) {
            case Startup_dolphin:
                if (power != PS_state.on) switchOn();
                history.add("on");
                break;
            case Shutdown_dolphin:
                switchOff();
                history.add("off");
                break;
            case Joystick_cmd:
                history.add("joystick " + signMagnitude(p[2]) + "," + signMagnitude(p[3]));
                break;
            case Quite_RC_mode:
                history.add("quit rc");
                break;
            case Autoclean_Enable:
                history.add("autoclean " + (p[2] == 1 ? "on" : "off"));
                break;
            case Leds:
                led = p[2] & 0xFF;
                history.add("leds " + led);
                break;
            case Reset_Faults:
                fault = false;
                currentError = 0;
                history.add("reset faults");
                break;
            case Reset_Filter_Indication:
                filter = FilterStatus.clean;
                history.add("reset filter");
                break;
            case Reset_Dolphin:
                history.add("reset dolphin");
                break;
            case Card_Test:
                history.add("card test " + p[2]);
                break;
            default: // Home, Wall_Sensor, Ping
                history.add(type.name().toLowerCase().replace('_', ' '));
        }
        return 0;
    }

    /** As BLEManager.sendJoystickCommand sends it: magnitude with bit 7 set for negative values. */
    private static int signMagnitude(byte b) {
        return (b & 0x80) != 0 ? -(b & 0x7F) : b;
    }

    /** ConfigParamsWrite (fff9), 46 bytes: code, 43 argument bytes. */
    private byte configWrite(byte[] p) {
        ConfigParamsWrite.CommandType type = ConfigParamsWrite.CommandType.get(p[1]);
        if (type == null) {
            history.add("unknown setting " + p[1]);
            return (byte) ConfigParamsWrite.ErrorCode.Invalid_CMD.ordinal();
        }
        int arg = p[2] & 0xFF;
        switch (type) {
            case cycle_time: // minutes / 6
                cycleMinutes = arg * 6;
                history.add("cycle time " + cycleMinutes);
                break;
            case climbing_wall_time:
                climbingTime = arg;
                history.add("climbing time " + climbingTime);
                break;
            case delay_mode_time: // minutes, little-endian
                delayMinutes = arg | (p[3] & 0xFF) << 8;
                owner = Owner_of_Weekly_Timer_and_Delay.RA;
                history.add("delay " + delayMinutes);
                break;
            case Weekly_Program: { // day, hour, minute triples ended by 0xFF
                int[][] days = new int[7][];
                StringBuilder text = new StringBuilder("weekly");
                int i = 2;
                for (; i + 2 < 45 && p[i] != (byte) 0xFF; i += 3) {
                    int day = p[i], hour = p[i + 1], minute = p[i + 2];
                    if (day < 0 || day > 6 || hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                        return (byte) ConfigParamsWrite.ErrorCode.Invalid_ARGS.ordinal();
                    }
                    days[day] = new int[] {hour, minute};
                    text.append(i == 2 ? " " : ", ").append(day).append(' ').append(hour).append(minute < 10 ? ":0" : ":").append(minute);
                }
                if (p[i] != (byte) 0xFF) return (byte) ConfigParamsWrite.ErrorCode.Invalid_ARGS.ordinal();
                if (i == 2) text.append(" none");
                System.arraycopy(days, 0, weekly, 0, 7);
                owner = Owner_of_Weekly_Timer_and_Delay.RA;
                history.add(text.toString());
                break;
            }
            case Working_Clean_Mode:
                if (layout == Layout.DOLPHIN && ConfigParamsRead.CleanMode.get(p[2]) == null) {
                    return (byte) ConfigParamsWrite.ErrorCode.Invalid_ARGS.ordinal();
                }
                cleanMode = arg;
                history.add("clean mode " + cleanMode);
                break;
            case repeat_weekly_scheduler_flag:
                repeat = arg == 1;
                history.add("repeat " + (repeat ? "on" : "off"));
                break;
            case Pool_Length:
                poolLength = arg;
                history.add("pool length " + poolLength);
                break;
            case RTC: // device day, hour, minute
                rtcDay = arg;
                rtcHour = p[3];
                rtcMinute = p[4];
                history.add("rtc " + rtcDay + " " + rtcHour + (rtcMinute < 10 ? ":0" : ":") + rtcMinute);
                break;
            case Feature_Enable_OR_Disable: // the bits are in values[1]
                features = p[3] & 0xFF;
                history.add(String.format("features 0x%02x", features));
                break;
            case Led_Settings:
                led = arg;
                history.add("led settings " + led);
                break;
            default: // Self_Test
                history.add("self test");
        }
        return 0;
    }

    /** ConfigParamsRead (fffa): the parameter's data from byte 3 on, as ConfigParamsRead.getAck reads it. */
    private void configRead(byte code, byte[] ack) {
        ConfigParamsRead.CommandType type = ConfigParamsRead.CommandType.get(code);
        byte wrongParameter = (byte) ConfigParamsRead.ErrorCode.WRONG_PARAMETER_REQUEST.ordinal();
        if (type == null) {
            ack[2] = wrongParameter;
            return;
        }
        switch (type) {
            case Cycle_Time: ack[3] = (byte) (cycleMinutes / 6); break;
            case Climbing_Period: ack[3] = (byte) climbingTime; break;
            case delay_time: put16(ack, 3, delayMinutes); break;
            case Weekly_Program: {
                int i = 3;
                for (int day = 0; day < 7; day++) {
                    if (weekly[day] == null) continue;
                    ack[i++] = (byte) day;
                    ack[i++] = (byte) weekly[day][0];
                    ack[i++] = (byte) weekly[day][1];
                }
                ack[i] = (byte) 0xFF;
                break;
            }
            case Working_Clean_Mode: ack[3] = (byte) cleanMode; break;
            case repeat_weekly_scheduler_flag: ack[3] = (byte) (repeat ? 1 : 0); break;
            case Pool_Length: ack[3] = (byte) poolLength; break;
            case RTC: ack[3] = (byte) rtcDay; ack[4] = (byte) rtcHour; ack[5] = (byte) rtcMinute; break;
            case FW_version: { // 43 bytes, zero padded
                byte[] text = firmware.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(text, 0, ack, 3, Math.min(text.length, 43));
                break;
            }
            case Feature_Enable_OR_Disable: ack[4] = (byte) features; break; // Feature.getFeatures reads the 2nd byte
            case PS_State: ack[3] = power.CODE; break;
            case Owner_of_Weekly_Timer_and_Delay: ack[3] = owner.CODE; break;
            case Led_Settings: ack[3] = (byte) led; break;
            default: ack[2] = wrongParameter;
        }
    }

    /**
     * GetStatusRead (fffc): filter, working status, time left and last cycle length. Minutes go in
     * two bytes that unsignedIntFromByteArray weighs by 10 (tens, units), seconds in one.
     */
    private void status(byte[] ack) {
        int left = secondsLeft();
        ack[3] = filter.CODE;
        ack[4] = workingStatus().CODE;
        ack[5] = (byte) (left / 60 / 10);
        ack[6] = (byte) (left / 60 % 10);
        ack[7] = (byte) (left % 60);
        ack[8] = (byte) (lastCycleSeconds / 60 / 10);
        ack[9] = (byte) (lastCycleSeconds / 60 % 10);
        ack[10] = (byte) (lastCycleSeconds % 60);
    }

    /** InternalParamsRead (fffd), 132 bytes. */
    private void internalParams(byte[] ack) {
        if (failInternalReads) {
            ack[2] = (byte) InternalParamsRead.ErrorCode.DOLPHIN_ACK_TIMEOUT.ordinal();
        } else if (layout == Layout.WAVE) {
            waveLayout(ack);
        } else {
            // getAck reads every field from offset 2 when the power supply is off, 3 otherwise.
            dolphinLayout(ack, power == PS_state.off ? 2 : 3);
        }
    }

    /** As InternalParamsRead.getAck reads it; 16-bit fields little-endian unless noted. */
    private void dolphinLayout(byte[] ack, int o) {
        System.arraycopy(serial, 1, ack, o + 1, 5);  // serial parts, year, month, site
        ack[o + 6] = (byte) (type >> 16);             // type, big-endian
        ack[o + 7] = (byte) (type >> 8);
        ack[o + 8] = (byte) type;
        ack[o + 9] = (byte) cleanMode;
        put16(ack, o + 10, cycleMinutes);
        put16(ack, o + 16, pcbHours);
        ack[o + 18] = (byte) pcbMinutes;
        put16(ack, o + 19, motorHours);
        ack[o + 21] = (byte) motorMinutes;
        put16(ack, o + 22, driveTurns);
        put16(ack, o + 24, partCycles);
        put16(ack, o + 28, programChecksum);
        ack[o + 30] = (byte) poolLength;
        ack[o + 31] = (byte) climbingTime;
        ack[o + 35] = filter.CODE;                    // filter, big-endian in o + 34, o + 35
        ack[o + 36] = (byte) led;
        ack[o + 37] = serial[0];                      // factory
        ack[o + 41] = (byte) cleanMode;
        putErrorLog(ack, o + 47);
        ack[o + 118] = (byte) currentError;
    }

    /** As InternalParamsRead.getWaveAck reads it: fixed indices. */
    private void waveLayout(byte[] ack) {
        System.arraycopy(serial, 1, ack, 4, 5);
        put16(ack, 13, cycleMinutes);
        put16(ack, 19, pcbHours);
        ack[21] = (byte) pcbMinutes;
        put16(ack, 22, motorHours);
        ack[24] = (byte) motorMinutes;
        put16(ack, 25, driveTurns);
        put16(ack, 27, partCycles);
        put16(ack, 31, programChecksum);
        ack[33] = (byte) poolLength;
        ack[38] = filter.CODE;
        ack[40] = serial[0];
        ack[41] = (byte) led;
        ack[45] = (byte) cleanMode;
        putErrorLog(ack, 50);
        ack[122] = (byte) currentError;
    }

    /** 8 bytes an entry: code, hours, minutes, turn-on counter, date. */
    private void putErrorLog(byte[] ack, int at) {
        for (LogEntry e : errorLog) {
            ack[at] = (byte) e.code;
            put16(ack, at + 1, e.hours);
            ack[at + 3] = (byte) e.minutes;
            put16(ack, at + 4, e.turnOnCounter);
            put16(ack, at + 6, e.date);
            at += 8;
        }
    }

    private static void put16(byte[] ack, int at, int value) {
        ack[at] = (byte) value;
        ack[at + 1] = (byte) (value >> 8);
    }

    private static boolean crcOk(byte[] packet) {
        if (packet.length < 3) return false;
        byte[] copy = packet.clone();
        putCrc(copy);
        return copy[copy.length - 1] == packet[packet.length - 1];
    }

    /**
     * Puts DolphinData's CRC of all other bytes in the last byte. Its loop counter is a byte, so it
     * takes at most 127 bytes at a time: longer messages go in pieces, the remainder so far folded
     * into the first byte of the next piece (the CRC has initial value 0 and no final XOR).
     */
    static void putCrc(byte[] msg) {
        byte remainder = 0;
        for (int start = 0; start < msg.length - 1; start += 127) {
            int end = Math.min(msg.length - 1, start + 127);
            byte[] piece = Arrays.copyOfRange(msg, start, end + 1); // its last byte receives the CRC
            piece[0] ^= remainder;
            CRC.updateCRC(piece);
            remainder = piece[piece.length - 1];
        }
        msg[msg.length - 1] = remainder;
    }
}
