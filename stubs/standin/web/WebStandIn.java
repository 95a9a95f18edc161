/*
 * Stand-in for the outside web servers the app calls (no machine here reaches the internet): one small local HTTP
 * server (JDK com.sun.net.httpserver) that answers for Nominatim, Photon, OSRM, OSM tiles, Dropbox, the app's
 * account/history/livedash server, YouTube oEmbed, the slideshow folder and the radio host, from the small data files
 * beside this class. The first path segment names the original host: http://127.0.0.1:PORT/<host>/<path>?<query>.
 *
 * The one setting: start() runs the server on a loopback port and install(port) sets one URLStreamHandlerFactory for
 * the JVM that sends every http/https URL whose host is not 127.0.0.1/localhost (nor listed in -Dstandin.web.direct)
 * to that server. The app's code is not changed for it.
 *
 * Run alone: java -cp target/classes standin.web.WebStandIn [port]   (see the README)
 */
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public final class WebStandIn {
    /** System property holding the port of the stand-in running in this JVM. */
    public static final String PORT_PROPERTY = "standin.web.port";
    private static final String INSTALLED_PROPERTY = "standin.web.installed";

    private WebStandIn() {}

    // ---- requests and replies ----

    static final class Req {
        String method, host, path, query;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Form fields of an application/x-www-form-urlencoded body. */
        Map<String, String> form() {
            Map<String, String> m = new LinkedHashMap<>();
            parseQuery(text(), m);
            return m;
        }
    }

    static final class Resp {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Resp json(int status, Object value) {
            Resp r = new Resp();
            r.status = status;
            r.body = Json.write(value).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Resp json(Object value) {
            return json(200, value);
        }

        static Resp bytes(String type, byte[] body) {
            Resp r = new Resp();
            r.type = type;
            r.body = body;
            return r;
        }

        static Resp text(int status, String type, String body) {
            Resp r = bytes(type, body.getBytes(StandardCharsets.UTF_8));
            r.status = status;
            return r;
        }

        static Resp error(int status, String message) {
            return json(status, Json.obj("error", message));
        }
    }

    interface Handler {
        Resp handle(Req req) throws Exception;
    }

    // ---- the server ----

    private static final Map<String, Handler> HOSTS = new LinkedHashMap<>();

    private static synchronized void registerHosts() {
        if (!HOSTS.isEmpty()) return;
        Data data = Data.get();
        Handler search = new Search(data);
        Handler routes = new Routes(data);
        Handler tiles = new Tiles(data);
        Handler dropbox = new Dropbox(data);
        Handler media = new Media(data);
        HOSTS.put("nominatim.openstreetmap.org", search);
        HOSTS.put("photon.komoot.io", search);
        HOSTS.put("router.project-osrm.org", routes);
        HOSTS.put("routing.openstreetmap.de", routes);
        for (String h : new String[]{"tile.openstreetmap.org", "a.tile.openstreetmap.org",
                "b.tile.openstreetmap.org", "c.tile.openstreetmap.org"}) HOSTS.put(h, tiles);
        for (String h : new String[]{"www.dropbox.com", "api.dropboxapi.com", "content.dropboxapi.com"}) {
            HOSTS.put(h, dropbox);
        }
        for (String h : new String[]{"www.youtube.com", "youtube.com", "m.youtube.com", "i.ytimg.com",
                "photos.example", "slides.example", "radio-host.example"}) HOSTS.put(h, media);
    }

    private static final AccountServer ACCOUNTS = new AccountServer();

    /** Answers one request: by host, or by the account server's file name on any host. */
    static Resp dispatch(Req req) throws Exception {
        registerHosts();
        String file = req.path.substring(req.path.lastIndexOf('/') + 1);
        if (file.equals("account.php") || file.equals("history.php") || file.equals("livedash.php")) {
            return ACCOUNTS.handle(req);
        }
        Handler h = HOSTS.get(req.host);
        if (h != null) return h.handle(req);
        if (req.host.isEmpty()) return Resp.text(200, "text/plain; charset=utf-8", "web stand-in; hosts: "
                + String.join(", ", HOSTS.keySet()) + ", and account.php/history.php/livedash.php on any host\n");
        return Resp.error(404, "no stand-in for host " + req.host);
    }

    private static void serve(HttpExchange ex) throws IOException {
        Resp resp;
        Req req = new Req();
        try {
            String raw = ex.getRequestURI().getRawPath();
            String rest = raw.startsWith("/") ? raw.substring(1) : raw;
            int slash = rest.indexOf('/');
            req.host = (slash < 0 ? rest : rest.substring(0, slash)).toLowerCase(Locale.ROOT);
            req.path = URLDecoder.decode((slash < 0 ? "/" : rest.substring(slash)).replace("+", "%2B"), "UTF-8");
            req.query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            parseQuery(req.query, req.params);
            req.method = ex.getRequestMethod();
            ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k, v.isEmpty() ? "" : v.get(0)));
            try (InputStream in = ex.getRequestBody()) {
                req.body = in.readAllBytes();
            }
            resp = dispatch(req);
        } catch (IllegalArgumentException e) {
            resp = Resp.error(400, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            resp = Resp.error(500, e.toString());
        }
        byte[] body = resp.body;
        int status = resp.status;
        // One byte range for the audio streams and files (players ask for "bytes=N-").
        String range = req.headers.get("Range");
        if (status == 200 && range != null && range.startsWith("bytes=") && !resp.type.startsWith("application/json")) {
            String[] se = range.substring(6).split("-", -1);
            try {
                long start = se[0].isEmpty() ? Math.max(0, body.length - Long.parseLong(se[1])) : Long.parseLong(se[0]);
                long end = se[0].isEmpty() || se[1].isEmpty() ? body.length - 1 : Math.min(Long.parseLong(se[1]), body.length - 1);
                if (start >= body.length || start > end) {
                    status = 416;
                    resp.headers.put("Content-Range", "bytes */" + body.length);
                    body = new byte[0];
                } else {
                    resp.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                    body = Arrays.copyOfRange(body, (int) start, (int) end + 1);
                    status = 206;
                }
            } catch (NumberFormatException ignored) {
                // not a range we read: the whole body
            }
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        if (!resp.type.startsWith("application/json")) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean head = "HEAD".equals(req.method);
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(body);
        }
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.putIfAbsent(k, v);
            } catch (Exception e) {
                throw new IllegalArgumentException("bad query: " + pair);
            }
        }
    }

    /** Starts the stand-in on a free loopback port (or port), or returns the one already running in this JVM. */
    public static synchronized int start() throws IOException {
        String running = System.getProperty(PORT_PROPERTY);
        if (running != null && answers(Integer.parseInt(running))) return Integer.parseInt(running);
        return start(0);
    }

    /** Starts a stand-in on the given loopback port (0 = any free port) and returns the port. */
    public static synchronized int start(int port) throws IOException {
        Data.get(); // fail early on a broken data file
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", WebStandIn::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-standin");
            t.setDaemon(true);
            return t;
        }));
        // The server's dispatcher thread takes its daemon flag from the thread that starts it: a daemon, so a test
        // JVM can end while the stand-in still runs.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int actual = server.getAddress().getPort();
        System.setProperty(PORT_PROPERTY, String.valueOf(actual));
        log("listening on http://127.0.0.1:" + actual + "/");
        return actual;
    }

    private static boolean answers(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void log(String line) {
        System.out.println("[web-standin] " + line);
    }

    // ---- the one setting: a URLStreamHandlerFactory ----

    /** Loopback URLs made before the factory is set keep the JDK's own handlers, which new URL(ctx, spec) reuses. */
    private static URL plainHttp, plainHttps;

    /**
     * Sends every http/https URL of this JVM whose host is not 127.0.0.1/localhost to the stand-in on port. Installs
     * the factory once per JVM; a later call only moves the target port.
     */
    public static synchronized void install(int port) {
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (System.getProperty(INSTALLED_PROPERTY) != null) return;
        try {
            plainHttp = new URL("http://127.0.0.1/");
            plainHttps = new URL("https://127.0.0.1/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Set<String> direct = new HashSet<>(List.of("127.0.0.1", "localhost", "[::1]", "::1", ""));
        for (String h : System.getProperty("standin.web.direct", "").split(",")) {
            if (!h.trim().isEmpty()) direct.add(h.trim().toLowerCase(Locale.ROOT));
        }
        URL http = plainHttp, https = plainHttps;
        URL.setURLStreamHandlerFactory(protocol -> {
            if (!protocol.equals("http") && !protocol.equals("https")) return null;
            URL plain = protocol.equals("http") ? http : https;
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String host = u.getHost().toLowerCase(Locale.ROOT);
                    if (direct.contains(host)) return new URL(plain, u.toString()).openConnection();
                    String target = "http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + "/" + host
                            + (u.getPath().startsWith("/") ? "" : "/") + u.getPath()
                            + (u.getQuery() == null ? "" : "?" + u.getQuery());
                    return new URL(http, target).openConnection();
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                    return openConnection(u);
                }

                @Override
                protected int getDefaultPort() {
                    return protocol.equals("http") ? 80 : 443;
                }
            };
        });
        System.setProperty(INSTALLED_PROPERTY, "true");
    }

    /** The setting in one call, for the start command and the tests: start() then install(port); returns the port. */
    public static synchronized int startAndInstall() throws IOException {
        int port = start();
        install(port);
        return port;
    }

    /** Runs the stand-in alone: java -cp target/classes standin.web.WebStandIn [port] */
    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8790);
        log("try: curl 'http://127.0.0.1:" + port + "/nominatim.openstreetmap.org/search?format=json&q=fuel'");
        Thread.currentThread().join();
    }

    // ---- small helpers shared by the handlers ----

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
