/*
 * Stand-in for a Wi-Fi ELM327 OBD-II adapter (the device behind the app's "tcp:HOST:PORT" target): a TCP server on
 * the loopback interface. Each accepted link gets its own Elm327 interpreter over the one shared CarState, reads
 * command lines ending in a carriage return and writes the adapter's answers after a short bus delay.
 *
 * start(port) runs it (0 = a free port) and target() gives the string for the app's "obd" prefs ("target" key).
 * car() switches the ignition (off: AT commands answer, the car does not, so 0100 never gets a 41 00 reply);
 * dropLinks() cuts the open links as a lost Wi-Fi would; close() stops it.
 *
 * Run alone: java -cp target/classes standin.obd.Elm327StandIn [port] [off]   (see the README beside this file)
 */
package standin.obd;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Elm327StandIn implements Closeable {
    private final ServerSocket server;
    private final CarState car;
    private final List<Socket> links = new CopyOnWriteArrayList<>();
    private volatile boolean log;
    /** Milliseconds the "car bus" takes to answer a request to the car (AT commands answer at once). */
    public volatile long busDelayMs = 30;

    private Elm327StandIn(ServerSocket server, CarState car) {
        this.server = server;
        this.car = car;
        Thread t = new Thread(this::acceptLoop, "elm327-standin");
        t.setDaemon(true);
        t.start();
    }

    /** Starts a stand-in adapter on 127.0.0.1:[port] (0 = any free port), with the ignition on. */
    public static Elm327StandIn start(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return new Elm327StandIn(s, new CarState(true));
    }

    public int port() { return server.getLocalPort(); }

    /** The app's target string for this adapter. */
    public String target() { return "tcp:127.0.0.1:" + port(); }

    public CarState car() { return car; }

    /** Number of links open now. */
    public int linkCount() { return links.size(); }

    /** Closes every open link, as when the adapter loses Wi-Fi; the server keeps listening. */
    public void dropLinks() {
        for (Socket s : links) {
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    @Override
    public void close() {
        try { server.close(); } catch (IOException ignored) { }
        dropLinks();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                links.add(s);
                Thread t = new Thread(() -> serve(s), "elm327-link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        Elm327 elm = new Elm327(car);
        try (Socket socket = s; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                if (c == '\n') continue;
                if (c != '\r') { line.append((char) c); continue; }
                String command = line.toString();
                line.setLength(0);
                String upper = command.trim().toUpperCase(java.util.Locale.ROOT);
                if (!upper.startsWith("AT")) pause(busDelayMs);
                else if (upper.replace(" ", "").equals("ATZ")) pause(300);
                String answer = elm.answer(command);
                if (log) System.out.println(command.trim() + " -> " + answer.replace("\r", "\\r").replace("\n", "\\n"));
                out.write(answer.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException ignored) {
            // the link was dropped or closed
        } finally {
            links.remove(s);
        }
    }

    private static void pause(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * Runs the adapter alone: [port] (default 35000), "off" to start with the ignition off. Lines typed on standard
     * input: "on"/"off" switch the ignition, "drop" cuts the links, "car" prints the car's figures, "quit" ends it.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && args[0].matches("\\d+") ? Integer.parseInt(args[0]) : 35000;
        Elm327StandIn elm = start(port);
        elm.log = true;
        for (String a : args) if (a.equals("off")) elm.car.setIgnition(false);
        System.out.println("ELM327 stand-in on " + elm.target() + " (ignition " + (elm.car.ignitionOn() ? "on" : "off") + ")");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String cmd;
        while ((cmd = console.readLine()) != null) {
            switch (cmd.trim()) {
                case "on": elm.car.setIgnition(true); break;
                case "off": elm.car.setIgnition(false); break;
                case "drop": elm.dropLinks(); break;
                case "car":
                    System.out.printf("speed %.0f km/h, rpm %.0f, coolant %.0f C, fuel %.1f %%, %.2f km, %.1f V%n",
                            elm.car.speedKmh(), elm.car.rpm(), elm.car.coolantC(), elm.car.fuelLevelPercent(),
                            elm.car.distanceKm(), elm.car.voltage());
                    break;
                case "quit": elm.close(); return;
                default: System.out.println("on | off | drop | car | quit");
            }
        }
        // no console (e.g. run in the background): keep serving until killed
        while (true) pause(60_000);
    }
}
