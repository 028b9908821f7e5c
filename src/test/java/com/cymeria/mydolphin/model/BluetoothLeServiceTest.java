package com.cymeria.mydolphin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cymeria.mydolphin.AppTestBase;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.model.data.InternalParamsRead;

import org.junit.Test;

import standin.PowerSupply;
import standin.Robots;

/**
 * The robot's acks, split in notifications, reach BLEManager's listeners whole through
 * BluetoothLeService's broadcasts.
 */
public class BluetoothLeServiceTest extends AppTestBase {

    /** What the reads brought back. */
    private static class Answers extends BleCallback {
        /**
         * The fields are volatile so that values written by the callbacks are seen by the runUntil
         * check on the test thread.
         */
        volatile boolean autocleanOn, delaySet;
        volatile ConfigParamsRead.PS_state state;
        volatile String firmware;
        volatile GetStatusRead status;
        volatile InternalParamsRead internal;
        volatile int rssi;

        @Override public void onSetAutocleanEnableCmdComplete(boolean enabled) { autocleanOn = enabled; }
        @Override public void onSetDelayTimeComplete() { delaySet = true; }
        @Override public void onGetPsState(ConfigParamsRead.PS_state value) { state = value; }
        @Override public void onGetFW_Version(String value) { firmware = value; }
        @Override public void onGetStatusRead(GetStatusRead value, Error error) { status = value; }
        @Override public void onInternalParamsRead(InternalParamsRead value) { internal = value; }
        @Override public void onRssiRead(int value) { rssi = value; }
    }

    @Test
    public void answersReachTheListenersReassembled() {
        connectRegisteredRobot();
        PowerSupply robot = robot(Robots.REGISTERED);
        final BLEManager ble = BLEManager.getInstance();
        final Answers answers = new Answers();   // BLEManager holds it weakly
        ble.addBleListener(answers);
        // from a thread of its own, as StatusUpdaterService's timer calls them
        Thread reads = new Thread(() -> {
            // The calls run one after another on this thread, and the wait below also requires the
            // thread to have ended.
            ble.setAutocleanEnabled(true);
            ble.setDelayTime(90);
            ble.getPsState();
            ble.getFW_Version();
            ble.getStatusRead();
            ble.readInternalParams();
            ble.readRemoteRssi();
        });
        reads.start();
        runUntil("every answer", () -> !reads.isAlive() && answers.autocleanOn && answers.delaySet
                && answers.state != null && answers.firmware != null && answers.status != null
                && answers.internal != null && answers.rssi != 0, 30);

        assertTrue(robot.getHistory().contains("autoclean on"));
        assertEquals(90, robot.getDelayMinutes());
        assertEquals(ConfigParamsRead.PS_state.on, answers.state);
        assertEquals("PS 2.14.1 MU 5.31", answers.firmware);
        assertEquals(GetStatusRead.WorkingStatus.at_work, answers.status.getWorkingStatus());
        assertEquals(robot.getSecondsLeft() / 60.0, answers.status.getCurrentCycleTimeoutMin(), 1);
        assertEquals(InternalParamsRead.ErrorCode.NOERR, answers.internal.getErrorCode());
        assertEquals(Integer.valueOf(3), answers.internal.getClimbingWallTime());
        assertEquals(Integer.valueOf(120), answers.internal.getCycleTime());
        assertEquals(-55, answers.rssi);
    }
}
