package com.cymeria.mydolphin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;

import com.cymeria.mydolphin.AppTestBase;
import com.cymeria.mydolphin.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import standin.Robots;

/**
 * The robot list (MainActivity): what a scan shows, selecting and connecting a robot.
 */
@Config(qualifiers = "h1000dp")   // every row on the screen
public class RobotListTest extends AppTestBase {

    @Test
    public void listsTheRobotsFoundAndAsksBeforeConnectingAWeakOne() {
        // The strengths come in pairs one apart; the rows below show -60 with the blue icon, -61
        // (S/N 412175CD) with yellow and -87 (the Wave) with red.
        robot(Robots.REGISTERED).setRssi(-60);
        robot(Robots.MOTOR_UNIT).setRssi(-61);
        robot(Robots.OLD_PS).setRssi(-86);
        robot(Robots.WAVE_PS).setRssi(-87);
        openRobotList();
        // Six rows: every robot the backend knows, including the IoT power supply and the new
        // robot, whose strengths are not set here.
        runUntil("every robot Parse knows", () -> phone.screen().contains("[list_view] list, 6 rows"), 30);

        String screen = phone.screen();
        assertRow("S/N 70001234 | [name] Cymeria S300", "ic_robot_ble_blue");
        assertRow("S/N 412175CD", "robot_filled_small", "ic_robot_ble_yellow");
        assertRow("Power supply", "power_supply_ble", "ic_robot_ble_yellow");
        assertRow("Wave power supply", "ic_wave200_150", "ic_robot_ble_red");
        assertRow("IoT power supply", "ic_power_supply_wifi", "ic_robot_ble_blue");
        assertRow("S/N 612175GH | [name] Dolphin", "robot_filled_small", "ic_robot_ble_yellow");
        assertFalse(screen, screen.contains("512175EF") || screen.contains("050C11054546"));

        // the Wave drops out of a rescan while its question is open: OK still takes the Wave
        robot(Robots.WAVE_PS).stopAdvertising();
        phone.drag("list_view", 0, -200);
        phone.release();
        tap("Wave power supply");
        assertTrue(phone.screen(), phone.screen().contains("The connection to this robot is weak"));
        runUntil("the rescanned list", () -> phone.screen().contains("[list_view] list, 5 rows"), 30);
        // Nothing connects until the question is answered, even after the Wave's row has gone.
        assertFalse(robot(Robots.WAVE_PS).isConnected());
        tap("OK");
        runUntil("the Wave's device screen", () -> showing(DeviceActivity.class), 30);
        assertTrue(robot(Robots.WAVE_PS).isConnected());
        // The dashboard leaves out the bag image for a Wave.
        assertFalse("no bag on a Wave:\n" + phone.screen(), phone.screen().contains("bag_img"));
        runUntil("the Wave's data", () -> !phone.screen().contains("Receiving data"), 30);
        // The Wave's data arrives after the receiving text is gone; its cycle time reads 2 H.
        assertEquals(": 2 H", text(R.id.operation_cycle_time_txt));
        screen = phone.screen();
        assertFalse("only the buttons a Wave binds:\n" + screen, screen.contains("timer_btn")
                || screen.contains("cycle_btn") || screen.contains("delay_btn"));
    }

    @Test
    public void connectsAndLaterSelectsTheSavedRobotByItself() {
        connectRegisteredRobot();
        assertTrue(robot(Robots.REGISTERED).isConnected());
        assertTrue(phone.analytics().toString().contains("app connected to robot - 312175AB"));

        phone.back();
        // Going back disconnects the robot, so the wait covers both the screen and the link.
        runUntil("the list", () -> showing(MainActivity.class) && !robot(Robots.REGISTERED).isConnected(), 10);
        phone.drag("list_view", 0, -200);   // the list dragged up by a finger
        phone.release();
        // No tap follows the release: the rescan finds the saved robot, and the app selects and
        // connects it by itself.
        runUntil("the saved robot's device screen", () -> showing(DeviceActivity.class), 30);
        assertTrue(robot(Robots.REGISTERED).isConnected());
        assertTrue(phone.analytics().toString().contains("auto connection - 312175AB"));
    }

    @Test
    public void anIotPowerSupplyOrANewRobotNeedsTheNewApp() {
        openRobotList();
        tap("IoT power supply");
        assertTrue(showing(NeedNewAppActivity.class));
        assertEquals("This power supply works with the new app", text(R.id.tv_new_app_suggestion));
        assertEquals("Power supply", text(R.id.tv_component));
        assertTrue(phone.screen().contains("[iv_component] image ic_power_supply_wifi"));
        assertFalse(phone.screen().contains("tv_robot_model"));
        tap("Get the app");
        // The store link is the intent sent outside the app.
        assertEquals("market://details?id=com.cymeria.app", phone.outside().getDataString());
        phone.back();
        // Two backs leave the store and the new-app screen before the next row is tapped.
        phone.back();

        tap("S/N 612175GH");
        assertEquals("This robot works with the new app", text(R.id.tv_new_app_suggestion));
        assertEquals("Robot", text(R.id.tv_component));
        assertEquals("S/N 612175GH", text(R.id.tv_robot_model));
        String screen = phone.screen();
        assertTrue(screen, screen.contains("[iv_component] image robot_filled\n")
                && screen.contains("[iv_rssi] image ic_robot_ble_yellow"));
        // Neither tap opened a connection to the device.
        assertFalse(robot(Robots.IOT_PS).isConnected() || robot(Robots.NEW_ROBOT).isConnected());
    }

    @Test
    public void aFailedConnectionShowsAnErrorAndKeepsTheList() {
        // Only the first attempt fails, which is why the second tap below reaches the device
        // screen.
        robot(Robots.REGISTERED).failNextConnect();
        openRobotList();
        waitForRow("S/N 70001234");
        tap("S/N 70001234");
        // Both the dialog and its text are needed; the list stays behind it.
        runUntil("the error", () -> phone.dialog() != null
                && phone.screen().contains("The app could not connect to the robot."), 30);
        assertTrue(showing(MainActivity.class));
        assertTrue(phone.analytics().toString().contains("connection failed to robot - 312175AB"));

        tap("OK");
        tap("S/N 70001234");
        runUntil("the device screen at the second try", () -> showing(DeviceActivity.class), 30);
    }

    @Test
    public void asksToSwitchBluetoothOnWhenItIsOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // These preferences mark the first start, the terms and the registration as done, so
        // launch heads for the robot list at once.
        DolphinApp.getSharedPreferences().edit().putBoolean("firstTime", false)
                .putBoolean("accepted_terms", true).putBoolean("skipped", true).apply();
        phone.launch();
        runUntil("the request to switch Bluetooth on", () -> phone.outside() != null, 30);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, phone.outside().getAction());
        // Declining the request leaves the list with no rows.
        phone.back();
        phone.run(6);
        assertTrue(showing(MainActivity.class));
        assertEquals(0, ((ListView) phone.current().findViewById(R.id.list_view)).getCount());
    }

    private void waitForRow(String serial) {
        runUntil("the row " + serial, () -> phone.screen().contains("[serial_number] " + serial), 30);
    }

    /** The row of the list showing that serial text has all those parts. */
    private void assertRow(String serial, String... parts) {
        String screen = phone.screen();
        for (String line : screen.split("\n")) {
            // The trailing " |" ends the serial text, so a serial that only begins another row's
            // text does not match; only the first matching line is checked.
            if (line.contains("[serial_number] " + serial + " |")) {
                for (String part : parts) {
                    assertTrue(line, line.contains(part));
                }
                return;
            }
        }
        // Reached only when no line matched; the whole screen is included to show what was there.
        throw new AssertionError("no row " + serial + " in:\n" + screen);
    }

}
