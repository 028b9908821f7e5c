package com.cymeria.mydolphin;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.cymeria.mydolphin.activities.AppActivity;
import com.cymeria.mydolphin.activities.DeviceActivity;
import com.cymeria.mydolphin.activities.DolphinApp;
import com.cymeria.mydolphin.activities.MainActivity;
import com.cymeria.mydolphin.activities.ManualModeActivity;
import com.cymeria.mydolphin.analytics.TrackerManager;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.model.BLEManager;
import com.cymeria.mydolphin.model.BluetoothLeService;
import com.cymeria.mydolphin.model.FeaturesValidationManager;
import com.cymeria.mydolphin.model.RegistrationManager;
import com.cymeria.mydolphin.model.data.ParametersData;
import com.cymeria.mydolphin.util.Analytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.Parse;

import java.lang.ref.WeakReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Phone;
import standin.PowerSupply;

/**
 * Runs the app on the host stand-in (standin.Phone) with the robot stand-in and the local Parse
 * backend. Robolectric keeps one class loader for all tests, so each test ends like a process
 * that dies: its screens are closed and the app's static state is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Phone phone;

    @Before
    public void startPhone() {
        phone = new Phone();
    }

    @After
    public void endProcess() {
        for (Activity activity : phone.activities()) {
            activity.finish();
        }
        phone.runUntil(() -> phone.current() == null, 10);
        // a cancelled service timer still ends the pass it is in
        phone.runUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Timer-")), 10);
        clearStaticState();
    }

    private static void clearStaticState() {
        ReflectionHelpers.callStaticMethod(Parse.class, "destroy");
        for (Class<?> singleton : new Class<?>[]{GlobalData.class, DolphinDataManager.class, BLEManager.class,
                FeaturesValidationManager.class, ParametersData.class, RegistrationManager.class, Analytics.class,
                TrackerManager.class, BluetoothLeService.class}) {
            ReflectionHelpers.setStaticField(singleton, "mInstance", null);
        }
        ReflectionHelpers.setStaticField(NetworkManager.class, "networkManager", null);
        ReflectionHelpers.setStaticField(NetworkManager.class, "excldudeList", null);
        ReflectionHelpers.setStaticField(GoogleAnalytics.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BluetoothLeService.class, "mBluetoothGatt", null);
        ReflectionHelpers.setStaticField(BluetoothLeService.class, "mConnected", false);
        ReflectionHelpers.setStaticField(AppActivity.class, "sVisibleScreen", new WeakReference<AppActivity>(null));
        ReflectionHelpers.setStaticField(DeviceActivity.class, "mViewMainScreenActionButtons", null);
        ReflectionHelpers.setStaticField(DeviceActivity.class, "sErrorDialogShowing", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "parseCallCounter", 0);
        ReflectionHelpers.setStaticField(ManualModeActivity.class, "canSendJoystickCommands", true);
    }

    /**
     * The app's process dies and starts again: same files and preferences, fresh memory.
     */
    protected void restartProcess() {
        endProcess();
        RuntimeEnvironment.getApplication().onCreate();
    }

    protected void runUntil(String what, BooleanSupplier condition, double timeoutSeconds) {
        assertTrue("timed out waiting for " + what + "; screen:\n" + phone.screen(), phone.runUntil(condition, timeoutSeconds));
    }

    protected boolean showing(Class<? extends Activity> screen) {
        return screen.isInstance(phone.current());
    }

    protected void tap(String textOrId) {
        assertTrue("nothing to tap named " + textOrId + "; screen:\n" + phone.screen(), phone.tap(textOrId));
        phone.step();
    }

    protected String text(int id) {
        TextView view = phone.current().findViewById(id);
        return view.getText().toString();
    }

    protected PowerSupply robot(String name) {
        return phone.robots().get(name);
    }

    /**
     * Starts the app as a run after the first one leaves it (terms accepted, registration
     * skipped) and waits for the robot list to show the registered robot.
     */
    protected void openRobotList() {
        DolphinApp.getSharedPreferences().edit().putBoolean("firstTime", false)
                .putBoolean("accepted_terms", true).putBoolean("skipped", true).apply();
        phone.launch();
        runUntil("the registered robot in the list", () -> showing(MainActivity.class)
                && phone.screen().contains("S/N 70001234"), 30);
    }

    /**
     * Selects the registered robot in the list and waits until its dashboard shows its power
     * state.
     */
    protected DeviceActivity connectRegisteredRobot() {
        openRobotList();
        tap("S/N 70001234");
        runUntil("the dashboard with the power state", () -> showing(DeviceActivity.class)
                && DolphinDataManager.getInstance().getPS_state() != null, 40);
        return (DeviceActivity) phone.current();
    }
}
