/*
 * Stand-in for an ELM327 OBD-II adapter's command interpreter (one per link): takes one command line (the text before
 * a carriage return) and returns the adapter's full answer up to and including the '>' prompt. It keeps the adapter's
 * settings as the AT commands set them: echo (ATE), linefeeds (ATL), spaces (ATS), headers (ATH), protocol (ATSP,
 * ATDP, ATDPN), adaptive timing (ATAT), and answers ATZ/ATWS/ATD/ATI/AT@1/ATRV. Mode 01 requests are answered from
 * the CarState: "SEARCHING..." on the first request after a protocol search was asked for, "41 PP data" when the car
 * answers, "NO DATA" for a PID it does not answer, "UNABLE TO CONNECT" while the ignition is off, "?" for what the
 * adapter does not understand. An empty line repeats the last command, as on the real adapter.
 */
package standin.obd;

import java.util.Locale;

public final class Elm327 {
    static final String ID = "ELM327 v1.5";

    private final CarState car;
    private boolean echo = true, linefeeds = true, spaces = true, headers = false;
    private int protocol = 0;          // 0 = automatic
    private boolean searching = true;  // the protocol is still to be found
    private String last = "";

    public Elm327(CarState car) {
        this.car = car;
    }

    /** The whole answer to one command line, prompt included. */
    public String answer(String rawLine) {
        String line = rawLine.replace(" ", "").trim().toUpperCase(Locale.ROOT);
        if (line.isEmpty()) line = last;
        else last = line;
        String eol = linefeeds ? "\r\n" : "\r";
        // echo is decided before the command runs, so ATE0 itself is still echoed
        StringBuilder out = new StringBuilder();
        if (echo) out.append(rawLine.trim()).append(eol);
        String body = line.startsWith("AT") ? at(line.substring(2)) : request(line);
        out.append(body.replace("\n", eol)).append(eol).append(eol).append('>');
        return out.toString();
    }

    private String at(String cmd) {
        switch (cmd) {
            case "Z": reset(); return "\n" + ID;
            case "WS": reset(); return ID;
            case "D": defaults(); return "OK";
            case "I": return ID;
            case "@1": return "OBDII to RS232 Interpreter";
            case "E0": echo = false; return "OK";
            case "E1": echo = true; return "OK";
            case "L0": linefeeds = false; return "OK";
            case "L1": linefeeds = true; return "OK";
            case "S0": spaces = false; return "OK";
            case "S1": spaces = true; return "OK";
            case "H0": headers = false; return "OK";
            case "H1": headers = true; return "OK";
            case "AT0": case "AT1": case "AT2": case "M0": case "M1": case "PC": return "OK";
            case "RV": return String.format(Locale.US, "%.1fV", car.voltage());
            case "DP": return (protocol == 0 ? "AUTO, " : "") + "ISO 15765-4 (CAN 11/500)";
            case "DPN": return protocol == 0 ? "A6" : "6";
            default:
                if (cmd.startsWith("SP") && cmd.length() == 3 && Character.digit(cmd.charAt(2), 16) >= 0) {
                    protocol = Character.digit(cmd.charAt(2), 16);
                    searching = true;
                    return "OK";
                }
                if (cmd.startsWith("ST") && cmd.length() == 4) return "OK";
                return "?";
        }
    }

    private void reset() {
        defaults();
        last = "";
    }

    private void defaults() {
        echo = true; linefeeds = true; spaces = true; headers = false; protocol = 0; searching = true;
    }

    /** A request to the car: hex pairs, mode first; mode 01 is the live data the code reads. */
    private String request(String line) {
        if (line.length() < 4 || line.length() % 2 != 0 && line.length() != 5) return "?";
        for (int i = 0; i < line.length(); i++) if (Character.digit(line.charAt(i), 16) < 0) return "?";
        int mode = Integer.parseInt(line.substring(0, 2), 16);
        int pid = Integer.parseInt(line.substring(2, 4), 16);
        String search = searching ? "SEARCHING...\n" : "";
        if (!car.ignitionOn()) return search + "UNABLE TO CONNECT";
        searching = false;
        int[] data = mode == 1 ? car.read(pid) : null;
        if (data == null) return search + "NO DATA";
        int[] reply = new int[data.length + 2];
        reply[0] = 0x40 + mode;
        reply[1] = pid;
        System.arraycopy(data, 0, reply, 2, data.length);
        StringBuilder b = new StringBuilder(search);
        if (headers) b.append("7E8").append(spaces ? " " : "").append(hex(reply.length)).append(spaces ? " " : "");
        for (int i = 0; i < reply.length; i++) {
            if (i > 0 && spaces) b.append(' ');
            b.append(hex(reply[i]));
        }
        if (spaces) b.append(' '); // the real adapter leaves a space after the last byte
        return b.toString();
    }

    private static String hex(int v) {
        return String.format("%02X", v & 0xFF);
    }
}
