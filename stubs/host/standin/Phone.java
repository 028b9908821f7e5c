// Host stand-in, not part of the app: it does the phone's part (providers, permissions, Bluetooth
// adapter, launcher, activity stack, main looper in step with real time, screen and touch) so that
// the app runs under Robolectric, the served host. It adds nothing to the app: every screen, text
// and result comes from the app's own classes.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * The phone the app runs on, under Robolectric. Create it on the test (main) thread, then
 * {@link #launch()}, {@link #run(double)}, look with {@link #screen()} and act with
 * {@link #tap(String)}, {@link #type(String, String)}, {@link #drag(String, float, float)},
 * {@link #release()}, {@link #tilt(float, float, float)} and {@link #back()}.
 *
 * <p>Activities: each step, the activities the app started are created and resumed on top (the one
 * below paused, then stopped), finished ones are destroyed and the one below resumed, and a finished
 * activity that was started for a result hands its result to the activity that started it. Intents
 * for activities outside the app are not run: they sit on top as "outside the app" until
 * {@link #back()} (a result request then gets RESULT_CANCELED), and {@link #outsideIntents()} lists
 * them all.
 */
public class Phone {

    /** Length of one step of {@link #run(double)}: the main looper is idled this often. */
    public static final long STEP_MS = 25;

    private static final String ANALYTICS_TAG = "GoogleAnalytics";

    private enum State { CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED }

    /** One entry of the back stack: an activity of the app, or an intent sent outside the app. */
    private static final class Entry {
        final Intent intent;
        final ActivityController<? extends Activity> controller;   // null: outside the app
        final Activity activity;                                      // null: outside the app
        final Entry caller;
        final int requestCode;
        final List<Object[]> pendingResults = new ArrayList<>();     // {requestCode, resultCode, data}
        State state = State.CREATED;
        boolean shownOnce;
        boolean left;                                                 // outside the app: left by back


        Entry(Intent intent, ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
            this.intent = intent;
            this.controller = controller;
            this.activity = controller == null ? null : controller.get();
            this.caller = caller;
            this.requestCode = requestCode;
        }

        boolean outside() {
            return controller == null;
        }

        boolean finishing() {
            return outside() ? left : activity.isFinishing();
        }
    }

    private final Application app;
    private final Robots robots;
    private final List<Entry> stack = new ArrayList<>();
    private final List<Intent> outside = new ArrayList<>();
    private final Map<WebView, Object[]> pagesFinished = new WeakHashMap<>();
    private int analyticsSeen;
    private long lastSync = System.nanoTime();

    /** A phone with the robot stand-in's whole fleet advertising. */
    public Phone() {
        this(true);
    }

    /**
     * Sets the phone up as the device would before the app is used: the app's content providers,
     * the permissions it asks for, the Bluetooth adapter on, and (when asked) the robots advertising.
     */
    public Phone(boolean withRobots) {
        app = RuntimeEnvironment.getApplication();
        // aapt v1 merges no library manifest and Robolectric creates no <provider> by itself
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                app.getPackageName() + ".com.squareup.picasso");
        // install-time (normal) permissions of the manifest, and the runtime ones the user accepts
        shadowOf(app).grantPermissions(requestedPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setEnabled(true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        robots = withRobots ? Robots.advertiseAll() : null;
        analyticsSeen = ShadowLog.getLogsForTag(ANALYTICS_TAG).size();
    }

    private static String[] requestedPermissions(Application app) {
        try {
            String[] p = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            return p == null ? new String[0] : p;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return new String[0];
        }
    }

    /** The application the host created from the manifest. */
    public Application app() {
        return app;
    }

    /** The robot stand-in's fleet, or null for a phone made without robots. */
    public Robots robots() {
        return robots;
    }

    // ------------------------------------------------------------------------------ running

    /**
     * Taps the app's icon: starts the manifest's launcher activity as the launcher does (a new
     * task) and settles; when the app still has activities it only returns the foreground one.
     */
    public Activity launch() {
        if (current() != null) {
            return current();
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(intent, -1, null);
        settle();
        return current();
    }

    /** Lets the app run for that many seconds of real time, in steps of {@link #STEP_MS}. */
    public void run(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        do {
            step();
        } while (System.nanoTime() < end);
    }

    /**
     * Runs until the condition holds (checked after every step) or the timeout passes; returns
     * whether it holds.
     */
    public boolean runUntil(BooleanSupplier condition, double timeoutSeconds) {
        long end = System.nanoTime() + (long) (timeoutSeconds * 1e9);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() >= end) {
                return false;
            }
            step();
        }
        return true;
    }

    /**
     * One step: sleeps, advances the main looper's clock by the real time that passed since the
     * last step (running what fell due), then handles started and finished activities.
     */
    public void step() {
        long next = lastSync + STEP_MS * 1_000_000L;
        long wait = next - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        long now = System.nanoTime();
        long elapsedMs = Math.max(0, (now - lastSync) / 1_000_000L);
        lastSync += elapsedMs * 1_000_000L;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsedMs));
        settle();
        if (finishPages()) {
            settle();
        }
    }

    /**
     * The web view's part of the host: each web view on screen that was given markup or an address
     * since it last reported tells its client onPageFinished once, as a phone does when that page
     * has loaded. Returns whether any did.
     */
    private boolean finishPages() {
        boolean any = false;
        for (Window w : windows()) {
            for (WebView v : webViews(w.root, new ArrayList<>())) {
                ShadowWebView s = shadowOf(v);
                ShadowWebView.LoadData data = s.getLastLoadData();
                Object[] load = {s.getLastLoadDataWithBaseURL(), data, s.getLastLoadedUrl()};
                Object[] before = pagesFinished.put(v, load);
                for (int i = 0; i < load.length; i++) {
                    if (load[i] != null && (before == null || load[i] != before[i]) && s.getWebViewClient() != null) {
                        s.getWebViewClient().onPageFinished(v, i != 1 ? v.getUrl()
                                : "data:" + data.mimeType + ("base64".equals(data.encoding) ? ";base64," : ",") + data.data);
                        any = true;
                        break;
                    }
                }
            }
        }
        return any;
    }

    private static List<WebView> webViews(View v, List<WebView> out) {
        if (v instanceof WebView) {
            out.add((WebView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                webViews(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Runs what is due on the main looper now (no clock change) and handles activities. */
    private void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!startRequested() && !destroyFinished()) {
                return;
            }
        }
    }

    // ------------------------------------------------------------------------------ activities

    /** The foreground activity of the app (the top app activity of the stack), or null. */
    public Activity current() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.outside()) {
                return e.activity;
            }
        }
        return null;
    }

    /** The activities of the stack, bottom first (outside-the-app entries left out). */
    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (Entry e : stack) {
            if (!e.outside()) {
                list.add(e.activity);
            }
        }
        return list;
    }

    /** The intent on top when the phone shows something outside the app, else null. */
    public Intent outside() {
        Entry top = top();
        return top != null && top.outside() ? top.intent : null;
    }

    /** Every intent the app sent to activities outside the app, oldest first. */
    public List<Intent> outsideIntents() {
        return Collections.unmodifiableList(outside);
    }

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Drains the activities the app asked to start (in order) and starts them. */
    private boolean startRequested() {
        ShadowApplication shadowApp = shadowOf(app);
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult r;
        while ((r = shadowApp.getNextStartedActivityForResult()) != null) {
            started.add(0, r);   // the shadow hands out the newest first
        }
        if (started.isEmpty()) {
            return false;
        }
        shadowApp.clearNextStartedActivities();
        for (ShadowActivity.IntentForResult s : started) {
            // started by the activity on top when it asked (a start from onCreate: that activity)
            Entry caller = null;
            for (int i = stack.size() - 1; i >= 0 && caller == null; i--) {
                if (!stack.get(i).outside()) {
                    caller = stack.get(i);
                }
            }
            start(s.intent, s.requestCode, caller);
        }
        return true;
    }

    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info != null && info.activityInfo != null) {
            return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode, Entry caller) {
        ComponentName component = resolve(intent);
        Entry prev = top();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            cover(prev);
            stack.add(new Entry(intent, null, caller, requestCode));
            stopCovered(prev);
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            for (Entry e : stack) {
                finishEntry(e);
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int found = -1;
            for (int i = stack.size() - 1; i >= 0 && found < 0; i--) {
                Entry e = stack.get(i);
                if (!e.outside() && e.activity.getClass().getName().equals(component.getClassName())
                        && !e.finishing()) {
                    found = i;
                }
            }
            if (found >= 0) {
                for (int i = found + 1; i < stack.size(); i++) {
                    finishEntry(stack.get(i));
                }
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    Entry e = stack.get(found);
                    destroyFinished();
                    e.controller.newIntent(intent);
                    uncover(e);
                    return;
                }
                finishEntry(stack.get(found));
            }
        }
        if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && prev != null && !prev.outside()
                && !prev.activity.isFinishing()
                && prev.activity.getClass().getName().equals(component.getClassName())) {
            prev.controller.newIntent(intent);
            return;
        }

        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(component.getClassName(), true, app.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("activity class not found: " + component.getClassName(), e);
        }
        Intent launched = new Intent(intent);
        launched.setComponent(component);
        cover(prev);
        Entry entry = new Entry(launched, Robolectric.buildActivity(cls, launched), caller, requestCode);
        ShadowActivity shadow = shadowOf(entry.activity);
        if (requestCode >= 0 && caller != null && !caller.outside()) {
            shadow.setCallingActivity(caller.activity.getComponentName());
        }
        shadow.setIsTaskRoot(stack.isEmpty());
        stack.add(entry);
        entry.controller.create();
        entry.state = State.CREATED;
        if (entry.activity.isFinishing()) {
            return;   // finished in onCreate: destroyed by destroyFinished, without being shown
        }
        bringUp(entry);
        stopCovered(prev);
    }

    /** Start, post-create, resume, and show the window the first time. */
    private void bringUp(Entry e) {
        e.controller.start();
        e.state = State.STARTED;
        if (e.activity.isFinishing()) {
            return;
        }
        e.controller.postCreate(null);
        resume(e);
    }

    private void resume(Entry e) {
        deliverResults(e);
        if (e.activity.isFinishing()) {
            return;
        }
        e.controller.resume();
        e.state = State.RESUMED;
        if (!e.shownOnce) {
            e.shownOnce = true;
            e.controller.visible();
        }
        e.controller.topActivityResumed(true);
    }

    /** Another activity comes on top of e: e pauses. */
    private void cover(Entry e) {
        if (e != null && !e.outside() && e.state == State.RESUMED) {
            e.controller.topActivityResumed(false);
            e.controller.pause();
            e.state = State.PAUSED;
        }
    }

    /** The activity on top of e is showing: e stops. */
    private void stopCovered(Entry e) {
        if (e != null && !e.outside() && top() != e && (e.state == State.PAUSED || e.state == State.STARTED)) {
            e.controller.stop();
            e.state = State.STOPPED;
        }
    }

    /** e is on top again: restart it when stopped, hand it its results, resume it. */
    private void uncover(Entry e) {
        if (e.outside() || e.state == State.RESUMED || e.state == State.DESTROYED) {
            return;
        }
        if (e.state == State.STOPPED) {
            e.controller.restart();
            e.state = State.STARTED;
        }
        if (e.state == State.CREATED) {
            bringUp(e);
        } else {
            resume(e);
        }
    }

    private void deliverResults(Entry e) {
        while (!e.pendingResults.isEmpty()) {
            Object[] r = e.pendingResults.remove(0);
            shadowOf(e.activity).internalCallDispatchActivityResult(null, (Integer) r[0], (Integer) r[1], (Intent) r[2]);
        }
    }

    private void finishEntry(Entry e) {
        if (e.outside()) {
            e.left = true;
        } else if (!e.activity.isFinishing()) {
            e.activity.finish();
        }
    }

    /**
     * Destroys finished activities (and drops left outside-the-app screens); the new top is resumed
     * and gets the result it waits for (RESULT_CANCELED from a screen outside the app).
     */
    private boolean destroyFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.finishing()) {
                continue;
            }
            changed = true;
            boolean wasTop = e == top();
            if (e.state == State.RESUMED) {
                e.controller.topActivityResumed(false);
                e.controller.pause();
                e.state = State.PAUSED;
            }
            stack.remove(i);
            if (e.requestCode >= 0 && e.caller != null && stack.contains(e.caller)) {
                if (e.outside()) {
                    e.caller.pendingResults.add(new Object[] {e.requestCode, Activity.RESULT_CANCELED, null});
                } else {
                    ShadowActivity shadow = shadowOf(e.activity);
                    e.caller.pendingResults.add(new Object[] {e.requestCode, shadow.getResultCode(), shadow.getResultIntent()});
                }
            }
            if (wasTop && top() != null) {
                uncover(top());
            }
            if (!e.outside()) {
                if (e.state == State.STARTED || e.state == State.PAUSED) {
                    e.controller.stop();
                    e.state = State.STOPPED;
                }
                e.controller.destroy();
            }
            e.state = State.DESTROYED;
            i = Math.min(i, stack.size());
        }
        if (changed && !stack.isEmpty() && !stack.get(0).outside()) {
            shadowOf(stack.get(0).activity).setIsTaskRoot(true);
        }
        return changed;
    }

    // ------------------------------------------------------------------------------ windows

    private enum Kind { ACTIVITY, DIALOG, POPUP }

    private static final class Window {
        final Kind kind;
        final View root;
        final Dialog dialog;
        final PopupWindow popup;

        Window(Kind kind, View root, Dialog dialog, PopupWindow popup) {
            this.kind = kind;
            this.root = root;
            this.dialog = dialog;
            this.popup = popup;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<View> rootViews() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot list the windows", e);
        }
    }

    private static Activity activityOf(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static PopupWindow popupOf(View root) {
        if (!root.getClass().getName().endsWith("PopupDecorView")) {
            return null;
        }
        try {
            Field outer = root.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            return (PopupWindow) outer.get(root);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** The windows of the foreground activity, bottom first: its own, then dialogs and popups. */
    private List<Window> windows() {
        List<Window> list = new ArrayList<>();
        Activity activity = current();
        if (activity == null || outside() != null) {
            return list;
        }
        View decor = activity.getWindow() == null ? null : activity.getWindow().peekDecorView();
        if (decor != null) {
            list.add(new Window(Kind.ACTIVITY, decor, null, null));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (View root : rootViews()) {
            if (root == decor || root.getVisibility() != View.VISIBLE) {
                continue;
            }
            for (Dialog d : dialogs) {
                if (d.isShowing() && d.getWindow() != null && d.getWindow().peekDecorView() == root
                        && activityOf(d.getContext()) == activity) {
                    list.add(new Window(Kind.DIALOG, root, d, null));
                }
            }
            PopupWindow popup = popupOf(root);
            if (popup != null && popup.isShowing() && popup.getContentView() != null
                    && activityOf(popup.getContentView().getContext()) == activity) {
                list.add(new Window(Kind.POPUP, root, null, popup));
            }
        }
        return list;
    }

    /** The windows a touch can reach, top first: down to the first dialog (dialogs are modal). */
    private List<Window> touchable() {
        List<Window> all = windows();
        List<Window> list = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            list.add(all.get(i));
            if (all.get(i).kind == Kind.DIALOG) {
                break;
            }
        }
        return list;
    }

    /** The dialog showing on top of the foreground activity, or null. */
    public Dialog dialog() {
        List<Window> all = windows();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).kind == Kind.DIALOG) {
                return all.get(i).dialog;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------ screen

    /**
     * What the phone shows: the foreground activity's class, its visible views in layout order
     * (texts with id names, checked states, images, list rows), then every dialog or popup on it.
     */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Intent out = outside();
        if (out != null) {
            sb.append("outside the app: ").append(describeIntent(out)).append('\n');
            return sb.toString();
        }
        Activity activity = current();
        if (activity == null) {
            return "(no activity: the app is not running)\n";
        }
        sb.append(activity.getClass().getSimpleName()).append('\n');
        for (Window w : windows()) {
            String indent = "  ";
            if (w.kind != Kind.ACTIVITY) {
                sb.append("  ").append(w.kind == Kind.DIALOG ? "dialog" : "popup").append(":\n");
                indent = "    ";
            }
            describe(w.root, indent, sb);
        }
        return sb.toString();
    }

    private static String describeIntent(Intent intent) {
        StringBuilder sb = new StringBuilder();
        if (intent.getAction() != null) {
            sb.append(intent.getAction());
        }
        if (intent.getData() != null) {
            sb.append(' ').append(intent.getData());
        }
        if (intent.getComponent() != null) {
            sb.append(' ').append(intent.getComponent().flattenToShortString());
        }
        return sb.toString().trim();
    }

    private String idName(View v) {
        int id = v.getId();
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String label(View v) {
        String id = idName(v);
        return id == null ? "" : "[" + id + "] ";
    }

    private static String clean(CharSequence text) {
        if (text == null) {
            return "";
        }
        String s = text.toString().replaceAll("\\s*\\n\\s*", " / ").trim();
        return s.length() > 240 ? s.substring(0, 240) + "..." : s;
    }

    private static String state(View v) {
        StringBuilder sb = new StringBuilder();
        if (!v.isEnabled()) {
            sb.append(" (disabled)");
        }
        if (v.isSelected()) {
            sb.append(" (selected)");
        }
        return sb.toString();
    }

    /** " <resource name>" of the image shown, " (picture)" for one not from a resource, " (empty)". */
    private String drawableName(ImageView v) {
        Drawable d = v.getDrawable();
        if (d == null) {
            return " (empty)";
        }
        try {
            int res = shadowOf(d).getCreatedFromResId();
            if (res > 0) {
                return " " + v.getResources().getResourceEntryName(res);
            }
        } catch (RuntimeException ignored) {
            // not from a resource
        }
        return " (picture)";
    }

    private void describe(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = describeOne(v);
        if (line != null) {
            sb.append(indent).append(line).append('\n');
        }
        if (v instanceof AdapterView) {
            describeRows((AdapterView<?>) v, indent + "  ", sb);
            return;
        }
        if (v instanceof WebView || !(v instanceof ViewGroup)) {
            return;
        }
        if (isTapGroup(v)) {
            return;
        }
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            describe(g.getChildAt(i), indent, sb);
        }
    }

    /** A clickable container of texts and images (a made-up button): shown as one line. */
    private static boolean isTapGroup(View v) {
        return v instanceof ViewGroup && v.isClickable() && !(v instanceof AdapterView);
    }

    private String describeOne(View v) {
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            String text = e.getText().length() > 0 ? clean(e.getText())
                    : e.getHint() != null && e.getHint().length() > 0 ? "(hint) " + clean(e.getHint()) : "(empty)";
            return label(v) + "edit: " + text + state(v);
        }
        if (v instanceof Checkable && v instanceof TextView) {
            return (label(v) + (((Checkable) v).isChecked() ? "[x] " : "[ ] ") + clean(((TextView) v).getText())).trim() + state(v);
        }
        if (v instanceof Checkable) {
            return label(v) + (((Checkable) v).isChecked() ? "[x]" : "[ ]") + state(v);
        }
        if (v instanceof Button) {
            return label(v) + "button: " + clean(((TextView) v).getText()) + state(v);
        }
        if (v instanceof TextView) {
            String text = clean(((TextView) v).getText());
            if (text.isEmpty()) {
                return null;
            }
            return label(v) + text + (v.isClickable() ? " (tappable)" : "") + state(v);
        }
        if (v instanceof ImageView) {
            if (idName(v) == null) {
                return null;
            }
            return label(v) + "image" + drawableName((ImageView) v) + (v.isClickable() ? " (tappable)" : "") + state(v);
        }
        if (v instanceof ProgressBar) {
            return label(v) + "progress";
        }
        if (v instanceof WebView) {
            return label(v) + "web page: " + webContent((WebView) v);
        }
        if (v instanceof AdapterView) {
            Adapter a = ((AdapterView<?>) v).getAdapter();
            int n = a == null ? 0 : a.getCount();
            return label(v) + "list, " + n + (n == 1 ? " row" : " rows");
        }
        if (isTapGroup(v)) {
            List<String> texts = new ArrayList<>();
            collectTexts(v, texts, false);
            return label(v) + "tappable: " + String.join(" | ", texts) + state(v);
        }
        return null;
    }

    private String webContent(WebView w) {
        ShadowWebView s = shadowOf(w);
        ShadowWebView.LoadDataWithBaseURL withBase = s.getLastLoadDataWithBaseURL();
        if (withBase != null && withBase.data != null) {
            return "html " + clean(stripTags(decode(withBase.data, withBase.encoding)));
        }
        ShadowWebView.LoadData data = s.getLastLoadData();
        if (data != null && data.data != null) {
            return "html " + clean(stripTags(decode(data.data, data.encoding)));
        }
        return s.getLastLoadedUrl() == null ? "(empty)" : s.getLastLoadedUrl();
    }

    private static String decode(String data, String encoding) {
        if (!"base64".equalsIgnoreCase(encoding)) {
            return data;
        }
        try {
            return new String(android.util.Base64.decode(data, android.util.Base64.DEFAULT), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return data;
        }
    }

    private static String stripTags(String html) {
        return html.replaceAll("(?s)<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /** Texts (with id names) of the visible TextViews and id'd images under v, in layout order. */
    private void collectTexts(View v, List<String> out, boolean withImages) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            String t = clean(((TextView) v).getText());
            if (!t.isEmpty()) {
                out.add(label(v) + t);
            }
        } else if (v instanceof ImageView && withImages && idName(v) != null) {
            out.add(label(v) + "image" + drawableName((ImageView) v));
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectTexts(g.getChildAt(i), out, withImages);
            }
        }
    }

    private void describeRows(AdapterView<?> list, String indent, StringBuilder sb) {
        int first = list.getFirstVisiblePosition();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getVisibility() != View.VISIBLE) {
                continue;
            }
            List<String> texts = new ArrayList<>();
            collectTexts(row, texts, true);
            sb.append(indent).append("row ").append(first + i).append(": ").append(String.join(" | ", texts)).append('\n');
        }
        Adapter a = list.getAdapter();
        int shown = list.getChildCount();
        if (a != null && a.getCount() > shown && shown >= 0) {
            int below = a.getCount() - first - shown;
            if (below > 0) {
                sb.append(indent).append("(").append(below).append(" more rows below)").append('\n');
            }
        }
    }

    // ------------------------------------------------------------------------------ touch

    private interface Tap {
        boolean perform();
    }

    private static final class Candidate {
        final List<String> names;    // texts and id name it answers to
        final Tap tap;

        Candidate(List<String> names, Tap tap) {
            this.names = names;
            this.tap = tap;
        }
    }

    /**
     * Taps the visible view, list row, dialog button or popup button whose text or id name is
     * {@code textOrIdName} (exact first, then ignoring case, then a unique part of a text); the top
     * window first. Returns whether something was tapped (a disabled view is not).
     */
    public boolean tap(String textOrIdName) {
        String wanted = textOrIdName.trim();
        List<Candidate> candidates = new ArrayList<>();
        for (Window w : touchable()) {
            collectCandidates(w.root, candidates);
        }
        Candidate hit = null;
        for (int pass = 0; pass < 2 && hit == null; pass++) {
            for (Candidate c : candidates) {
                for (String n : c.names) {
                    if (pass == 0 ? n.equals(wanted) : n.equalsIgnoreCase(wanted)) {
                        hit = c;
                        break;
                    }
                }
                if (hit != null) {
                    break;
                }
            }
        }
        if (hit == null) {
            String low = wanted.toLowerCase(Locale.ROOT);
            for (Candidate c : candidates) {
                boolean match = false;
                for (String n : c.names) {
                    match |= n.toLowerCase(Locale.ROOT).contains(low);
                }
                if (match) {
                    if (hit != null) {
                        return false;   // ambiguous
                    }
                    hit = c;
                }
            }
        }
        if (hit == null) {
            return false;
        }
        boolean tapped = hit.tap.perform();
        settle();
        return tapped;
    }

    private void collectCandidates(View v, List<Candidate> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            addNamed(v, out);
            int first = list.getFirstVisiblePosition();
            for (int i = 0; i < list.getChildCount(); i++) {
                final View row = list.getChildAt(i);
                final int position = first + i;
                if (row.getVisibility() != View.VISIBLE) {
                    continue;
                }
                List<String> names = new ArrayList<>();
                collectNames(row, names);
                out.add(new Candidate(names, () -> {
                    Adapter a = list.getAdapter();
                    if (a instanceof android.widget.ListAdapter && !((android.widget.ListAdapter) a).isEnabled(position)) {
                        return false;
                    }
                    return list.performItemClick(row, position, a.getItemId(position));
                }));
            }
            return;
        }
        addNamed(v, out);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectCandidates(g.getChildAt(i), out);
            }
        }
    }

    private void addNamed(View v, List<Candidate> out) {
        List<String> names = new ArrayList<>();
        if (v instanceof TextView) {
            String t = clean(((TextView) v).getText());
            if (!t.isEmpty()) {
                names.add(t);
            }
        }
        String id = idName(v);
        if (id != null) {
            names.add(id);
        }
        if (isTapGroup(v)) {
            List<String> texts = new ArrayList<>();
            collectTexts(v, texts, false);
            for (String t : texts) {
                names.add(t.replaceFirst("^\\[[^]]*] ", ""));
            }
        }
        if (names.isEmpty()) {
            return;
        }
        final View target = clickableOf(v);
        if (target == null) {
            return;
        }
        // performClick returns false for a view without an OnClickListener (a CheckBox), yet it clicks
        out.add(new Candidate(names, () -> {
            if (!target.isEnabled()) {
                return false;
            }
            target.performClick();
            return true;
        }));
    }

    /** Texts and id names of the visible views under v (a list row answers to all of them). */
    private void collectNames(View v, List<String> names) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            String t = clean(((TextView) v).getText());
            if (!t.isEmpty()) {
                names.add(t);
            }
        }
        String id = idName(v);
        if (id != null) {
            names.add(id);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectNames(g.getChildAt(i), names);
            }
        }
    }

    /** v itself when clickable, else its nearest clickable ancestor in the window, else null. */
    private static View clickableOf(View v) {
        View cur = v;
        while (cur != null) {
            if (cur.isClickable() || cur.hasOnClickListeners()) {
                return cur;
            }
            if (cur instanceof AbsListView) {
                return null;
            }
            cur = cur.getParent() instanceof View ? (View) cur.getParent() : null;
        }
        return null;
    }

    /** Sets the visible EditText with that id name to text; returns whether one was found. */
    public boolean type(String idName, String text) {
        for (Window w : touchable()) {
            EditText e = find(w.root, idName, EditText.class);
            if (e != null) {
                e.requestFocus();
                e.setText(text);
                e.setSelection(e.getText().length());
                settle();
                return true;
            }
        }
        return false;
    }

    /** The first visible view under v with that id name that is a T, or null. */
    private <T extends View> T find(View v, String idName, Class<T> type) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(v) && idName.equals(idName(v))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), idName, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------ finger and sensors

    private View fingerWindow;   // the window the finger is down on, null when no finger is down
    private long fingerDownTime;
    private float fingerX, fingerY;

    /**
     * Puts a finger down at the centre of the visible view with that id name and moves it by
     * (dx, dy) pixels, through its window as a touch screen does; the finger stays down until
     * {@link #release()} (a finger still down is lifted first). Returns whether the view was found.
     */
    public boolean drag(String idName, float dx, float dy) {
        release();
        for (Window w : touchable()) {
            View v = find(w.root, idName, View.class);
            if (v != null) {
                int[] at = new int[2];
                v.getLocationInWindow(at);
                fingerWindow = w.root;
                fingerDownTime = SystemClock.uptimeMillis();
                touch(MotionEvent.ACTION_DOWN, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
                touch(MotionEvent.ACTION_MOVE, fingerX + dx, fingerY + dy);
                return true;
            }
        }
        return false;
    }

    /** Lifts the finger that {@link #drag} put down; returns whether one was down. */
    public boolean release() {
        if (fingerWindow == null) {
            return false;
        }
        touch(MotionEvent.ACTION_UP, fingerX, fingerY);
        fingerWindow = null;
        return true;
    }

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(fingerDownTime, SystemClock.uptimeMillis(), action, x, y, 0);
        fingerWindow.dispatchTouchEvent(event);
        event.recycle();
        fingerX = x;
        fingerY = y;
        settle();
    }

    /**
     * Hands one accelerometer reading (m/s², x y z as the phone's axes) to the sensor listeners the
     * app registered for the accelerometer, as the phone does when it is tilted.
     */
    public void tilt(float x, float y, float z) {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, y, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), accelerometer);
        settle();
    }

    /**
     * Presses back: leaves a screen outside the app (a result request gets RESULT_CANCELED), or
     * goes to the showing dialog (it cancels when cancelable), or to the foreground activity.
     */
    public void back() {
        Entry top = top();
        if (top == null) {
            return;
        }
        if (top.outside()) {
            top.left = true;
        } else {
            Dialog d = dialog();
            if (d != null) {
                d.onBackPressed();
            } else {
                top.activity.onBackPressed();
            }
        }
        settle();
    }

    // ------------------------------------------------------------------------------ analytics

    /** The hits the analytics stand-in logged since the last call (oldest first). */
    public List<String> analytics() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ANALYTICS_TAG);
        if (logs.size() < analyticsSeen) {
            analyticsSeen = 0;   // the log was cleared
        }
        List<String> hits = new ArrayList<>();
        for (int i = analyticsSeen; i < logs.size(); i++) {
            hits.add(logs.get(i).msg);
        }
        analyticsSeen = logs.size();
        return hits;
    }
}
