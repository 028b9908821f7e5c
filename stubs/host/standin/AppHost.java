// Host stand-in, not part of the app: the start. It runs the app under Robolectric (the served
// host) on a Phone, reads a user's commands from standard input, one a line, and prints what the
// phone shows. It adds nothing to the app: every screen, text and result comes from the app's own
// classes. Started by stubs/run-app.sh; not a test (surefire never picks it up).
package standin;

import com.cymeria.mydolphin.model.data.ConfigParamsRead;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Commands: {@code screen}, {@code tap <text or id>}, {@code type <id> <text>},
 * {@code drag <id> <dx> <dy>} (a finger down at the view's centre, moved by dx, dy pixels, kept down),
 * {@code release} (lifts it), {@code tilt <x> <y> <z>} (one accelerometer reading, m/s²), {@code back},
 * {@code wait <seconds>}, {@code robot <command>} ({@code robot help} lists them), {@code launch}
 * (taps the app's icon once the app has ended), {@code help}, {@code quit}. After each command it prints the screen when it changed and the analytics hits
 * since the previous command. End of input quits. While no command is waiting the app keeps running
 * in real time.
 *
 * <p>Run with {@code java -cp <test class path> [-Dapp.log=<file>] standin.AppHost}: standard output
 * carries only what the host prints; everything else the process writes (Robolectric, the app's
 * android.util.Log and System.out/err) goes to the app.log file (default: dropped). The phone's
 * language: {@code -Dphone.locale=<qualifiers>} (e.g. {@code fr-rFR}); unset, Robolectric's default.
 */
@RunWith(AppHost.PhoneRunner.class)
@Config(qualifiers = "+w411dp-h891dp")   // a common phone size, so lists show their rows
public class AppHost {

    /** Robolectric's runner, with the phone's language (-Dphone.locale) as the device's locale. */
    public static class PhoneRunner extends RobolectricTestRunner {
        public PhoneRunner(Class<?> testClass) throws InitializationError {
            super(testClass, defaultInjector().bind(GlobalConfigProvider.class,
                    () -> new Config.Builder().setQualifiers(System.getProperty("phone.locale", "")).build()).build());
        }
    }

    /**
     * A separate String object, not the interned literal, so the identity test in session() tells
     * the reader's end marker from any typed line, even one that reads EOF.
     */
    private static final String EOF = new String("EOF");

    /** Keeps standard output for the host's own lines and runs the session. */
    public static void main(String[] args) throws IOException {
        String logFile = System.getProperty("app.log");
        PrintStream log = logFile == null || logFile.isEmpty()
                ? new PrintStream(PrintStream.nullOutputStream())
                : new PrintStream(new FileOutputStream(logFile, true), true, StandardCharsets.UTF_8);
        PrintStream err = new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8);
        // Everything written through System.out and System.err from here on, by Robolectric and
        // the app, goes to the log; the host's own output and err streams sit on the raw file
        // descriptors instead.
        System.setOut(log);
        System.setErr(log);
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure f : result.getFailures()) {
            log.println(f.getTrace());
            // session() has already printed a crash to standard output before throwing its "the
            // app crashed" error, so only other failures are also reported on standard error.
            if (!String.valueOf(f.getMessage()).startsWith("the app crashed")) {
                err.println("host failed: " + f.getTrace());
            }
        }
        log.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private PrintStream out;
    private Phone phone;

    @Test
    public void session() throws Exception {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        ShadowLog.stream = System.out;   // the log file (main redirected System.out)
        Thread.setDefaultUncaughtExceptionHandler((t, e) ->
                out.println("!! uncaught exception in thread " + t.getName() + ": " + trace(e)));

        LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    commands.put(line);
                }
            } catch (IOException | InterruptedException ignored) {
                // end of input
            }
            commands.add(EOF);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        long t0 = System.nanoTime();
        String shown;
        try {
            phone = new Phone(true);
            phone.launch();
            shown = phone.screen();
        } catch (Throwable e) {
            out.println("!! the app crashed: " + trace(e));
            throw new AssertionError("the app crashed", e);
        }
        out.printf(Locale.ROOT, "host: app launched in %.1f s (%.1f s after the JVM started); commands: %s%n",
                (System.nanoTime() - t0) / 1e9, java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime() / 1e3, HELP);
        out.print(shown);
        printAnalytics();

        while (true) {
            String line;
            try {
                // poll does not block: with no line waiting, the loop steps the phone and tries
                // again, so the app's clock keeps pace with real time between commands.
                line = commands.poll();
                if (line == null) {
                    phone.step();   // nothing typed yet: the app keeps running
                    continue;
                }
            } catch (Throwable e) {
                out.println("!! the app crashed: " + trace(e));
                throw new AssertionError("the app crashed", e);
            }
            if (line == EOF) {
                out.println("host: end of input");
                break;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            boolean quit;
            boolean forceScreen;
            try {
                quit = line.equals("quit") || line.equals("exit");
                forceScreen = line.equals("screen");
                if (!quit) {
                    execute(line);
                    phone.step();
                }
            } catch (Throwable e) {
                out.println("!! the app crashed: " + trace(e));
                throw new AssertionError("the app crashed", e);
            }
            String screen = phone.screen();
            // The screen is printed only when its text differs from the last one printed, except
            // after the screen command, which always prints it.
            if (forceScreen || !screen.equals(shown)) {
                out.print(screen);
                shown = screen;
            }
            printAnalytics();
            if (quit) {
                break;
            }
        }
        out.flush();
    }

    private static final String HELP = "screen | tap <text or id> | type <id> <text> | drag <id> <dx> <dy> | release | "
            + "tilt <x> <y> <z> | back | wait <seconds> | "
            + "robot <command> (robot help) | launch (the app's icon, once it has ended) | quit";

    private void execute(String line) {
        String[] parts = line.split("\\s+", 2);
        String cmd = parts[0];
        String rest = parts.length > 1 ? parts[1].trim() : "";
        switch (cmd) {
            case "screen":
                break;
            case "help":
                out.println(HELP);
                break;
            case "tap":
                if (!phone.tap(rest)) {
                    out.println("nothing tapped: no visible, enabled and unambiguous match for " + rest);
                }
                break;
            case "type": {
                String[] a = rest.split("\\s+", 2);
                if (a.length < 1 || a[0].isEmpty() || !phone.type(a[0], a.length > 1 ? a[1] : "")) {
                    out.println("no edit field: " + (a.length > 0 ? a[0] : ""));
                }
                break;
            }
            case "drag": {
                String[] a = rest.split("\\s+");
                try {
                    if (a.length != 3 || !phone.drag(a[0], Float.parseFloat(a[1]), Float.parseFloat(a[2]))) {
                        out.println("nothing dragged: drag <visible view's id> <dx> <dy>");
                    }
                } catch (NumberFormatException e) {
                    out.println("drag <id> <dx> <dy>");
                }
                break;
            }
            case "release":
                if (!phone.release()) {
                    out.println("no finger is down");
                }
                break;
            case "tilt": {
                String[] a = rest.split("\\s+");
                try {
                    if (a.length != 3) {
                        throw new NumberFormatException();
                    }
                    phone.tilt(Float.parseFloat(a[0]), Float.parseFloat(a[1]), Float.parseFloat(a[2]));
                } catch (NumberFormatException e) {
                    out.println("tilt <x> <y> <z>");
                }
                break;
            }
            case "back":
                phone.back();
                break;
            case "launch":
                phone.launch();
                break;
            case "wait":
                try {
                    phone.run(Double.parseDouble(rest));
                } catch (NumberFormatException e) {
                    out.println("wait <seconds>");
                }
                break;
            case "robot":
                robot(rest);
                break;
            default:
                out.println("unknown command: " + cmd + " (" + HELP + ")");
        }
    }

    // ------------------------------------------------------------------------------ robot

    private static final String ROBOT_HELP = "robot list | robot [<name>] state | robot [<name>] fault <code> | "
            + "robot [<name>] clear fault | robot [<name>] fail internal on|off | robot rssi [<name>] <value> | "
            + "robot [<name>] drop connection | robot [<name>] power button | robot [<name>] fail connect | "
            + "robot [<name>] stop advertising";

    private PowerSupply find(String name) {
        Robots robots = phone.robots();
        if (robots == null) {
            return null;
        }
        for (PowerSupply ps : robots.all()) {
            if (ps.getName().equalsIgnoreCase(name) || ps.getAddress().equalsIgnoreCase(name)) {
                return ps;
            }
        }
        try {
            // Fallback for a name that matches no robot's name or address: a public static String
            // field of Robots with the upper-cased name, for example registered gives
            // Robots.REGISTERED; a missing or non-String field gives null.
            return robots.get((String) Robots.class.getField(name.toUpperCase(Locale.ROOT)).get(null));
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }

    /** The connected power supply, else the registered robot. */
    private PowerSupply defaultRobot() {
        for (PowerSupply ps : phone.robots().all()) {
            if (ps.isConnected()) {
                return ps;
            }
        }
        return phone.robots().get(Robots.REGISTERED);
    }

    private void robot(String rest) {
        if (phone.robots() == null) {
            out.println("no robots on this phone");
            return;
        }
        String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        if (words.length == 0 || words[0].equals("help")) {
            out.println(ROBOT_HELP);
            return;
        }
        if (words[0].equals("list")) {
            for (PowerSupply ps : phone.robots().all()) {
                out.println("  " + ps.getName() + " " + ps.getAddress() + " rssi " + ps.getRssi()
                        + (ps.isConnected() ? " connected" : ""));
            }
            return;
        }
        PowerSupply ps = null;
        int i = 0;
        // A leading robot name is optional: when the first word names a robot it becomes the
        // target and the command starts at the next word; for rssi the name comes after the
        // command instead.
        if (words.length > 1 && !words[0].equals("rssi")) {
            ps = find(words[0]);
            if (ps != null) {
                i = 1;
            }
        }
        String command = words[i];
        String arg = i + 1 < words.length ? String.join(" ", java.util.Arrays.copyOfRange(words, i + 1, words.length)) : "";
        if (command.equals("rssi")) {
            String[] a = arg.isEmpty() ? new String[0] : arg.split("\\s+");
            if (a.length == 2) {
                ps = find(a[0]);
                if (ps == null) {
                    out.println("no robot named " + a[0]);
                    return;
                }
            }
            if (a.length == 0 || a.length > 2) {
                out.println("robot rssi [<name>] <value>");
                return;
            }
            if (ps == null) {
                ps = defaultRobot();
            }
            ps.setRssi(Integer.parseInt(a[a.length - 1]));
            out.println("robot " + ps.getName() + ": rssi " + ps.getRssi());
            return;
        }
        if (ps == null) {
            ps = defaultRobot();
        }
        switch (command) {
            case "state":
                out.println("robot " + ps.getName() + ": " + state(ps));
                return;
            case "fault":
                try {
                    ps.raiseFault(Integer.parseInt(arg));
                } catch (IllegalArgumentException e) {
                    out.println("robot fault <code 1-127>");
                    return;
                }
                break;
            case "clear":
                ps.clearFault();
                break;
            case "fail":
                if (arg.startsWith("connect")) {
                    ps.failNextConnect();
                } else if (arg.startsWith("internal")) {
                    // Any argument that does not end in off turns failing reads on, so internal
                    // alone means on.
                    boolean on = !arg.endsWith("off");
                    ps.setFailInternalReads(on);
                } else {
                    out.println("robot fail internal on|off | robot fail connect");
                    return;
                }
                break;
            case "drop":
                ps.dropConnection();
                break;
            case "power":
                ps.pressPowerButton();
                break;
            case "stop":
                ps.stopAdvertising();
                break;
            default:
                out.println("unknown robot command: " + command + " (" + ROBOT_HELP + ")");
                return;
        }
        out.println("robot " + ps.getName() + ": " + state(ps));
    }

    private static String state(PowerSupply ps) {
        ConfigParamsRead.PS_state power = ps.getPowerState();
        StringBuilder sb = new StringBuilder();
        sb.append(power).append(", ").append(ps.getWorkingStatus());
        if (ps.getCurrentError() != 0) {
            sb.append(", error ").append(ps.getCurrentError());
        }
        sb.append(", ").append(ps.getSecondsLeft()).append(" s left, rssi ").append(ps.getRssi())
                .append(ps.isConnected() ? ", connected" : ", not connected");
        List<String> history = ps.getHistory();
        if (!history.isEmpty()) {
            sb.append(", last packet: ").append(history.get(history.size() - 1));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------------ output

    private void printAnalytics() {
        List<String> hits = phone.analytics();
        if (hits.isEmpty()) {
            out.println("analytics: (none)");
        }
        for (String h : hits) {
            out.println("analytics: " + h);
        }
    }

    private static String trace(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
