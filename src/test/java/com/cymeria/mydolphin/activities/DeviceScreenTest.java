/*
 * Drives the device dashboard end to end with the registered robot. The tests cover reading its
 * state and fault, switching power from the robot and from the screen, the features write,
 * connection loss, the Retry/Exit dialog of an unreadable robot, and manual drive by joystick and
 * by tilt. Most waits use runUntil on screen text or on the command history the robot records,
 * with time limits instead of fixed sleeps.
 */
package com.cymeria.mydolphin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cymeria.mydolphin.AppTestBase;
import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.PS_state;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import standin.PowerSupply;
import standin.Robots;

public class DeviceScreenTest extends AppTestBase {

    @Test
    public void dashboardFollowsTheRobotAndSwitchesItOnAndOff() {
        connectRegisteredRobot();
        PowerSupply robot = robot(Robots.REGISTERED);
        // Fault 5 must show as the error icon on alert_btn and, once tapped, as the impeller
        // overload message.
        robot.raiseFault(5);
        runUntil("the robot's state and fault", () -> text(R.id.clean_mode_txt).equals(": REGULAR")
                && text(R.id.operation_cycle_time_txt).equals(": 2 H") && phone.screen().contains("[alert_btn] image ic_error ("), 40);
        assertEquals("On", text(R.id.txtStatusStr));
        // With the robot on and reporting, all five operation buttons must be enabled.
        for (int button : new int[] {R.id.timer_btn, R.id.cycle_btn, R.id.delay_btn, R.id.clean_btn, R.id.control_btn}) {
            assertTrue(phone.screen(), phone.current().findViewById(button).isEnabled());
        }
        tap("alert_btn");
        assertTrue(phone.screen(), phone.screen().contains("Error 5: Impeller overload"));
        tap("OK");

        robot.pressPowerButton();
        runUntil("off", () -> text(R.id.txtStatusStr).equals("Off"), 40);
        // Switches the robot on from the screen; the robot's own power state confirms that the
        // command arrived.
        tap("status");
        tap("on_btn");
        runUntil("the robot on", () -> robot.getPowerState() == PS_state.on, 5);
        assertEquals("On", text(R.id.txtStatusStr));

        tap("txtStatusStr");
        assertTrue(phone.screen(), phone.screen().contains("You are about to turn the Dolphin off, are you sure?"));
        // No must leave the robot on, which is checked again after a second of running.
        tap("No");
        phone.run(1);
        assertEquals(PS_state.on, robot.getPowerState());
        tap("txtStatusStr");
        tap("Yes");
        runUntil("the robot off", () -> robot.getPowerState() == PS_state.off, 5);
        runUntil("off on the screen", () -> text(R.id.txtStatusStr).equals("Off"), 40);
        // Parse enables every feature, the power supply reports only 0x01: written once.
        assertEquals(List.of("features 0x0f"), robot.getHistory().stream().filter(c -> c.startsWith("features")).collect(Collectors.toList()));

        robot.dropConnection();
        runUntil("the lost connection", () -> phone.screen().contains("The connection to the robot was lost."), 10);
        tap("OK");
        runUntil("the robot list", () -> showing(MainActivity.class), 5);
    }

    @Test
    public void unreadableRobotOffersToExit() {
        PowerSupply robot = robot(Robots.REGISTERED);
        // Internal reads fail from before the connection, so the Info & Links screen cannot load
        // its data; the test waits up to 120 seconds for the dialog.
        robot.setFailInternalReads(true);
        connectRegisteredRobot();
        tap("Info & Links");
        runUntil("the Retry/Exit dialog", () -> phone.dialog() != null, 120);
        assertTrue(phone.screen(), phone.screen().contains("The robot's data could not be read."));
        tap("Exit");
        runUntil("the robot list", () -> showing(MainActivity.class), 5);
        // Exit must also drop the link to the robot, not only leave the screen.
        assertFalse(robot.isConnected());
    }

    @Test
    public void manualDriveSendsJoystickCommandsUntilBack() {
        connectRegisteredRobot();
        PowerSupply robot = robot(Robots.REGISTERED);
        tap("Manual Drive");
        // The joystick is driven only after the robot has acknowledged autoclean off and no dialog
        // is open.
        runUntil("autoclean off acknowledged", () -> showing(ManualModeActivity.class)
                && robot.getHistory().contains("autoclean off") && phone.dialog() == null, 15);
        // Measures the real hold time, so the upper bound on forward commands follows how long the
        // drag actually lasted.
        long start = System.nanoTime();
        assertTrue(phone.drag("joystickView", 0, -200)); // handle pushed forward
        phone.run(1.2);
        phone.release();
        double held = (System.nanoTime() - start) / 1e9;
        phone.run(0.5);
        List<String> sent = robot.getHistory();
        int forward = Collections.frequency(sent, "joystick 25,25"); // one every 200 ms
        // Needs at least three repeats and at most one per 200 ms held plus one: holding for 1.3 s
        // allows up to 7.
        assertTrue(held + " s: " + sent, forward >= 3 && forward <= held / 0.2 + 1);
        // The command right after the last forward one must be the stop, joystick 0,0, sent on
        // release.
        assertEquals("joystick 0,0", sent.get(sent.lastIndexOf("joystick 25,25") + 1));

        tap("tilt_switch");
        // With tilt control switched on, this phone tilt must produce joystick -25,-25 within 2
        // seconds.
        phone.tilt(0, -6, 8);
        runUntil("the tilt's command", () -> robot.getHistory().contains("joystick -25,-25"), 2);

        phone.back();
        runUntil("the dashboard", () -> showing(DeviceActivity.class), 15);
        // Going back must leave manual mode and send quit rc to the robot.
        assertTrue(robot.getHistory().contains("quit rc"));
    }
}
