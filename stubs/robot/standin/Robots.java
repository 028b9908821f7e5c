// Stand-in, not the real devices: plays the robots' BLE power supplies under Robolectric (the
// host), on top of Robolectric's stock Bluetooth shadows, so that the app can run and be tested
// without hardware.
package standin;

import com.cymeria.mydolphin.model.data.ConfigParamsRead.PS_state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fleet of power supplies the stand-in advertises, each a separate peripheral with its own
 * state. Usage: {@code Robots robots = Robots.advertiseAll(); robots.get(Robots.REGISTERED)}.
 */
public final class Robots {

    /** The registered robot: Robot.getMUSerial gives "312175AB", known to Parse class Dolphins1. */
    public static final String REGISTERED = "030C11054142";
    /** A motor unit known only to Parse class MotorUnits ("412175CD"). */
    public static final String MOTOR_UNIT = "040C11054344";
    public static final String OLD_PS = "DOLPHIN_PWS";
    public static final String WAVE_PS = "WavePS_01";
    public static final String IOT_PS = "IOT_01_PWS";
    /** A new robot, advertised under its 8-character serial. */
    public static final String NEW_ROBOT = "612175GH";
    /** Unknown to Parse ("512175EF"). */
    public static final String UNKNOWN = "050C11054546";

    private final Map<String, PowerSupply> byName = new LinkedHashMap<>();

    private Robots() {
        PowerSupply registered = add(1, REGISTERED, -55, PowerSupply.Layout.DOLPHIN);
        registered.switchOn();
        registered.errorLog.add(new PowerSupply.LogEntry(2, 120, 15, 35, 5));
        registered.errorLog.add(new PowerSupply.LogEntry(7, 260, 40, 80, 10));
        add(2, MOTOR_UNIT, -70, PowerSupply.Layout.DOLPHIN);
        add(3, OLD_PS, -80, PowerSupply.Layout.DOLPHIN);
        PowerSupply wave = add(4, WAVE_PS, -65, PowerSupply.Layout.WAVE);
        wave.cleanMode = 1;            // Wave code: "CrisCros L"
        wave.firmware = "WAVE PS 1.07";
        add(5, IOT_PS, -58, PowerSupply.Layout.DOLPHIN);
        add(6, NEW_ROBOT, -62, PowerSupply.Layout.DOLPHIN);
        add(7, UNKNOWN, -75, PowerSupply.Layout.DOLPHIN);
    }

    /** Power supply number n (1-7) at 00:11:22:33:44:0n: off, cycle 120 min, regular, no program. */
    private PowerSupply add(int n, String name, int rssi, PowerSupply.Layout layout) {
        PowerSupply ps = new PowerSupply(String.format("00:11:22:33:44:%02X", n), name, rssi, layout);
        ps.power = PS_state.off;
        ps.features = 0x01;
        ps.firmware = "PS 2.14." + n + " MU 5.3" + n;
        // factory 17 ('A'), parts 20 + n and 45, year 6, month 'K', site 'L': serial "A2" + n + "456KL"
        ps.serial = new byte[] {17, (byte) (20 + n), 45, 6, 'K', 'L'};
        ps.type = 3000 + n;
        ps.pcbHours = 300 + n;
        ps.pcbMinutes = 25;
        ps.motorHours = 280 + n;
        ps.motorMinutes = 10;
        ps.driveTurns = 1234;
        ps.partCycles = 150;
        ps.programChecksum = 0x1A2B;
        ps.poolLength = 12;
        ps.climbingTime = 3;
        byName.put(name, ps);
        return ps;
    }

    /** Creates the fleet and advertises every power supply. */
    public static Robots advertiseAll() {
        Robots robots = new Robots();
        for (PowerSupply ps : robots.byName.values()) ps.advertise();
        return robots;
    }

    /** The power supply advertised under that name (see the constants), or null. */
    public PowerSupply get(String name) {
        return byName.get(name);
    }

    public List<PowerSupply> all() {
        return new ArrayList<>(byName.values());
    }
}
