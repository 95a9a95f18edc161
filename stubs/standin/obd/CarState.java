/*
 * Stand-in for the car behind an ELM327 OBD adapter: a small simulated petrol car whose state moves on with time.
 * While the ignition is on it drives a repeating 120 s town/road cycle (idle, pull away, 50 km/h, 90 km/h, brake,
 * idle). Speed gives the gear and rpm, speed change gives the load, the load gives throttle, manifold pressure and air
 * flow, the air flow gives the fuel burnt; distance, fuel level, coolant (warming to the thermostat, cooling when
 * off), battery voltage (charging while the engine runs) and run time are integrated step by step.
 * Elm327 reads it through read(pid) and voltage(); tests and the main switch the ignition and read the figures.
 */
package standin.obd;

public final class CarState {
    /** Mode 01 PIDs this car answers; the supported-PID bitmaps (00, 20, 40 ...) are computed from it. */
    static final int[] SUPPORTED = {0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x1F, 0x21,
            0x2F, 0x31, 0x33, 0x42, 0x46, 0x5C, 0xA6};

    static final double DISPLACEMENT_L = 1.6, AMBIENT_C = 21, TANK_L = 45, ODOMETER_KM = 48213.4;

    private long lastNanos = System.nanoTime();
    private boolean ignition;
    private double driveSeconds;   // time on the drive cycle; it only runs with the ignition on
    private double runSeconds;     // engine run time since this start (PID 1F)
    private double speed, prevSpeed, rpm, load, coolant = AMBIENT_C, distanceKm, fuelL = TANK_L * 0.62;

    public CarState(boolean ignitionOn) {
        ignition = ignitionOn;
        step(0);
    }

    public synchronized void setIgnition(boolean on) {
        advance();
        ignition = on;
        if (!on) runSeconds = 0;
        step(0);
    }

    /** Moves the car on by [seconds] at once (with the ignition on it drives on along its cycle). */
    public synchronized void drive(double seconds) {
        advance();
        for (double left = seconds; left > 0; left -= 0.1) step(Math.min(0.1, left));
    }

    public synchronized boolean ignitionOn() { advance(); return ignition; }
    public synchronized double speedKmh() { advance(); return speed; }
    public synchronized double rpm() { advance(); return rpm; }
    public synchronized double coolantC() { advance(); return coolant; }
    public synchronized double distanceKm() { advance(); return distanceKm; }
    public synchronized double fuelLevelPercent() { advance(); return 100 * fuelL / TANK_L; }

    /** Battery voltage as the adapter measures it (ATRV): charging with the engine on, resting when off. */
    public synchronized double voltage() {
        advance();
        return ignition ? 14.1 - 0.3 * load + 0.05 * Math.sin(runSeconds / 3) : 12.5;
    }

    static boolean supports(int pid) {
        for (int p : SUPPORTED) if (p == pid) return true;
        return false;
    }

    /** The data bytes of a mode 01 answer for [pid], or null when this car does not answer it (or is off). */
    public synchronized int[] read(int pid) {
        advance();
        if (!ignition) return null;
        if (pid % 0x20 == 0 && pid <= 0xE0) return bitmap(pid);
        if (!supports(pid)) return null;
        switch (pid) {
            case 0x04: return bytes(load * 255);
            case 0x05: return bytes(coolant + 40);
            case 0x06: return bytes(128 + 1.28 * 3 * Math.sin(runSeconds / 2));
            case 0x07: return bytes(128 + 1.28 * 1.5);
            case 0x0B: return bytes(manifoldKpa());
            case 0x0C: return word(rpm * 4);
            case 0x0D: return bytes(speed);
            case 0x0E: return bytes((timingAdvance() + 64) * 2);
            case 0x0F: return bytes(intakeC() + 40);
            case 0x10: return word(airFlow() * 100);
            case 0x11: return bytes(throttle() * 255 / 100);
            case 0x1F: return word(runSeconds);
            case 0x21: return word(0);
            case 0x2F: return bytes(fuelL / TANK_L * 255);
            case 0x31: return word(distanceKm + 1234);
            case 0x33: return bytes(101);
            case 0x42: return word(voltage() * 1000);
            case 0x46: return bytes(AMBIENT_C + 40);
            case 0x5C: return bytes(coolant + 6 + 40);
            case 0xA6: {
                long tenths = Math.round((ODOMETER_KM + distanceKm) * 10);
                return new int[]{(int) (tenths >> 24) & 0xFF, (int) (tenths >> 16) & 0xFF, (int) (tenths >> 8) & 0xFF, (int) tenths & 0xFF};
            }
            default: return null;
        }
    }

    /** Supported-PID bitmap for the block starting at [base]: bit i (from the top) is PID base+i+1. */
    private static int[] bitmap(int base) {
        long bits = 0;
        for (int p : SUPPORTED) if (p > base && p <= base + 32) bits |= 1L << (32 - (p - base));
        for (int p : SUPPORTED) if (p > base + 32) bits |= 1; // the last bit: the next block exists
        if (base > 0 && bits == 0) return null;
        return new int[]{(int) (bits >> 24) & 0xFF, (int) (bits >> 16) & 0xFF, (int) (bits >> 8) & 0xFF, (int) bits & 0xFF};
    }

    private static int[] bytes(double v) { return new int[]{(int) Math.max(0, Math.min(255, Math.round(v)))}; }

    private static int[] word(double v) {
        int w = (int) Math.max(0, Math.min(65535, Math.round(v)));
        return new int[]{w >> 8, w & 0xFF};
    }

    private double manifoldKpa() { return ignition ? 22 + 75 * load : 101; }
    private double intakeC() { return AMBIENT_C + 8 + 4 * load; }
    private double throttle() { return ignition ? 4 + 80 * load * load : 0; }
    private double timingAdvance() { return ignition ? 8 + rpm / 250 - 10 * load : 0; }

    /** Air mass flow in g/s: displaced air per second at this rpm, filled to the load. */
    private double airFlow() {
        return ignition ? DISPLACEMENT_L * rpm / 120 * 1.18 * (0.2 + 0.8 * load) : 0;
    }

    /** Speed on the drive cycle at [s] seconds: idle, pull away to 50, cruise, up to 90, cruise, brake, idle. */
    private static double cycleSpeed(double s) {
        double c = s % 120;
        if (c < 5) return 0;
        if (c < 17) return 50 * (c - 5) / 12;
        if (c < 50) return 50 + 4 * Math.sin((c - 17) / 5);
        if (c < 62) return 50 + 40 * (c - 50) / 12;
        if (c < 90) return 90 + 3 * Math.sin((c - 62) / 4);
        if (c < 105) return 90 * (105 - c) / 15;
        return 0;
    }

    private void advance() {
        long now = System.nanoTime();
        double dt = (now - lastNanos) / 1e9;
        lastNanos = now;
        // integrate in steps of at most 0.1 s so distance, fuel and heat follow the cycle
        while (dt > 0) {
            double h = Math.min(0.1, dt);
            dt -= h;
            step(h);
        }
    }

    private void step(double h) {
        if (ignition) {
            driveSeconds += h;
            runSeconds += h;
            prevSpeed = speed;
            speed = cycleSpeed(driveSeconds);
            double accel = h > 0 ? (speed - prevSpeed) / h : 0; // km/h per s
            double k = speed < 15 ? 110 : speed < 30 ? 65 : speed < 50 ? 46 : speed < 70 ? 36 : 29;
            rpm = Math.max(780 + 40 * Math.sin(runSeconds), speed * k);
            load = Math.max(0.12, Math.min(0.95, 0.16 + speed / 260 + Math.max(0, accel) * 0.08 - Math.max(0, -accel) * 0.03));
            // fuel: stoichiometric air/fuel 14.7, petrol 740 g/L
            fuelL = Math.max(0, fuelL - airFlow() / 14.7 / 740 * h);
            distanceKm += speed * h / 3600;
            // coolant warms with engine work up to the thermostat (about 90 °C), then holds
            if (coolant < 88) coolant += h * (0.25 + rpm / 4000);
            else coolant += h * 0.2 * (90 + 2 * load - coolant);
        } else {
            speed = 0; rpm = 0; load = 0;
            coolant += h * (AMBIENT_C - coolant) / 600;
        }
    }
}
