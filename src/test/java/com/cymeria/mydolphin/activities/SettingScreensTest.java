package com.cymeria.mydolphin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.cymeria.mydolphin.AppTestBase;
import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.CleanMode;
import com.cymeria.mydolphin.numberpicker.NumberPicker;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.PowerSupply;
import standin.Robots;

public class SettingScreensTest extends AppTestBase {

    @Test
    public void cycleTimeAndCleaningModeReachTheRobot() {
        connectAndReceiveData();
        PowerSupply robot = robot(Robots.REGISTERED);
        DolphinDataManager data = DolphinDataManager.getInstance();

        tap("Cycle Time");
        // The robot's current value, 2 H, is the disabled choice.
        assertTrue(phone.screen(), phone.screen().contains("2 H (tappable) (disabled)"));
        tap("1.5 H");
        // 1.5 H is 90 minutes; both the robot and the data manager must hold it before the screen
        // changes.
        runUntil("the cycle time acknowledged", () -> robot.getCycleMinutes() == 90 && data.getCycleTime() == 90, 10);
        assertTrue(phone.screen(), phone.screen().contains("1.5 H (tappable) (disabled)"));
        phone.back();
        assertEquals(": 1.5 H", text(R.id.operation_cycle_time_txt));

        tap("Cleaning Mode");
        String modes = phone.screen();
        // REGULAR is the current mode, so it is the disabled one.
        assertTrue(modes, modes.contains("REGULAR (disabled)") && modes.contains("TIC TAC"));
        assertFalse("excluded program 3", modes.contains("ULTRA CLEAN"));
        tap("WATERLINE");
        runUntil("the clean mode acknowledged", () -> robot.getCleanModeCode() == CleanMode.waterline.CODE
                && data.getCleanMode() == CleanMode.waterline, 10);
        // The acknowledged mode becomes the disabled one.
        assertTrue(phone.screen(), phone.screen().contains("WATERLINE (disabled)"));
        tap("FLOOR ONLY"); // sent as climbing time 234
        runUntil("floor only acknowledged", () -> robot.getClimbingTime() == 234 && data.getCleanMode() == CleanMode.floor_only, 10);
        phone.back();
        // The dashboard shows the last mode that was acknowledged.
        assertEquals(": FLOOR ONLY", text(R.id.clean_mode_txt));
    }

    @Test
    public void delayAndWeeklyProgramReachTheRobotAndSurviveARestart() {
        connectAndReceiveData();
        PowerSupply robot = robot(Robots.REGISTERED);

        tap("Delay");
        tap("3 Hours");
        runUntil("the delay acknowledged", () -> robot.getDelayMinutes() == 180
                && DolphinDataManager.getInstance().getDelayTime() == 180, 10);
        // The chosen delay button stays pressed and Off does not.
        assertTrue(phone.current().findViewById(R.id.three_hours_btn).isPressed());
        assertFalse(phone.current().findViewById(R.id.delay_off_btn).isPressed());
        phone.back();

        tap("Weekly Timer");
        // Calendar counts Sunday as 1 and Saturday as 7, so adding 5 modulo 7 gives Monday (2) as
        // 0 and Sunday (1) as 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // device days: Monday 0
        // Row 0 of the day list is today and row 1 the day after, as the expected array below
        // shows.
        setDay(0, 7, 30);
        runUntil("today's run", () -> robot.getWeeklyProgram()[today] != null, 10);
        setDay(1, 21, 5);
        runUntil("the list showing both", () -> phone.screen().contains("[time] 21:05"), 10);
        // Days without a run stay null in both arrays, so deepToString compares all seven.
        int[][] expected = new int[7][];
        expected[today] = new int[] {7, 30};
        // The modulo wraps the day after a Sunday (6) around to Monday (0).
        expected[(today + 1) % 7] = new int[] {21, 5};
        assertEquals(Arrays.deepToString(expected), Arrays.deepToString(robot.getWeeklyProgram()));
        assertTrue(phone.screen(), phone.screen().contains("[time] 7:30"));
        tap("repeat_checkbox");
        runUntil("repeat acknowledged", () -> robot.getRepeat()
                && DolphinDataManager.getInstance().isWeeklyTimerRepeatEnabled(), 10);

        // DolphinDataManager read after the restart must give back the stored values, including
        // the robot's address and serial.
        restartProcess();
        DolphinDataManager saved = DolphinDataManager.getInstance();
        assertEquals(robot.getAddress(), saved.getConnectedDeviceAddress());
        assertEquals(180, saved.getDelayTime());
        assertEquals("7:30", saved.getWeeklyTimerData().getDayTime(today).toString());
        assertEquals("21:05", saved.getWeeklyTimerData().getDayTime((today + 1) % 7).toString());
        assertEquals("70001234", saved.getSerial());
    }

    /** The screens show the robot's values once the dashboard has received them. */
    private void connectAndReceiveData() {
        connectRegisteredRobot();
        runUntil("the robot's data", () -> !phone.screen().contains("Receiving data"), 40);
    }

    /** Taps the day in that row of the list, picks the time and taps Set. */
    private void setDay(int row, int hour, int minute) {
        ListView days = phone.current().findViewById(R.id.weekly_days_list);
        // The row index serves as both the position and the id; step lets the time pickers appear
        // before they are set.
        days.performItemClick(days.getChildAt(row), row, row);
        phone.step();
        ((NumberPicker) phone.current().findViewById(R.id.hours_picker)).setValue(hour);
        ((NumberPicker) phone.current().findViewById(R.id.minutes_picker)).setValue(minute);
        tap("set_btn");
    }

    @Test
    public void infoScreenShowsTheRobotAndChangesItsLed() {
        connectAndReceiveData();
        PowerSupply robot = robot(Robots.REGISTERED);
        tap("Info & Links");
        // The info screen fills its fields from a read, so the test waits for the serial.
        runUntil("the parameters", () -> text(R.id.serial_number_value).equals("A21456KL"), 10);
        assertTrue(phone.screen(), phone.screen().contains(
                "Error Log\n  Out of water\n  120H 15M\n  Drive 1 overload\n  260H 40M\n  LED Color\n"));
        tap("Green");
        // Tapping Green reaches the robot as LED value 2.
        runUntil("the LED colour", () -> robot.getLed() == 2, 10);

        // a factory number below 10 is a digit
        ((byte[]) ReflectionHelpers.getField(robot, "serial"))[0] = 3;
        phone.back();
        tap("Info & Links");
        // With byte 0 set to 3, only the first character of the shown serial changes, to the digit
        // 3.
        runUntil("the new serial", () -> text(R.id.serial_number_value).equals("321456KL"), 10);
    }

    @Test
    public void withoutCleanModeProTheCleaningModeScreenIsLimited() {
        openRobotList();
        ListView robots = phone.current().findViewById(R.id.list_view);
        runUntil("every robot in the list", () -> robots.getCount() == 6, 20);
        // Scrolls to the end of the list and lets it lay out before the row is tapped.
        robots.setSelection(robots.getCount() - 1);
        phone.step();
        tap("S/N 412175CD");
        runUntil("the dashboard", () -> showing(DeviceActivity.class)
                && DolphinDataManager.getInstance().getPS_state() != null, 30);
        // Its MotorUnits row has the cleaning mode but no other feature: only that button is on,
        // no feature is written, and without clean mode pro the cleaning mode screen is limited.
        for (int button : new int[] {R.id.timer_btn, R.id.cycle_btn, R.id.delay_btn}) {
            assertFalse(phone.screen(), phone.current().findViewById(button).isEnabled());
        }
        // No command in the robot's history starts with features, so nothing was written.
        assertTrue(robot(Robots.MOTOR_UNIT).getHistory().stream().noneMatch(c -> c.startsWith("features")));
        tap("Cleaning Mode");
        runUntil("the cleaning mode screen", () -> showing(CleaningModeActivity.class), 5);
        String modes = phone.screen();
        assertTrue(modes, modes.contains("REGULAR") && modes.contains("FLOOR ONLY"));
        assertFalse(modes, modes.contains("WATERLINE") || modes.contains("FAST MODE") || modes.contains("TIC TAC"));

        // the next robot's features still need their one write
        phone.back();
        phone.back();
        runUntil("the list", () -> showing(MainActivity.class), 10);
        tap("S/N 70001234");
        // The next robot still gets its feature write, so the limited robot's case does not carry
        // over.
        runUntil("its features written", () -> robot(Robots.REGISTERED).getHistory().contains("features 0x0f"), 40);
    }
}
