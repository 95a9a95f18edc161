/*
 * The HTTP server on port 8765 that the car's head unit talks to. Requests from this phone
 * (loopback) are trusted; any other client must send the session PIN (query "pin" or header
 * "x-pin") once a PIN is set. Paths:
 *   /dash                 a plain page showing the session's state (refreshes itself)
 *   /state                the state as JSON (stateJson); /route the route (routeJson)
 *   /car/link             link a car (?name=); /car/unlink
 *   /car/state            the state for the linked car, and its heartbeat
 *   /car/command          POST {"cmd": ...} (CarSession.command); answers the new state
 *   /car/browse?id=       the media tree below id (CarSession.browse; "root" at the top)
 *   /car/log              POST a line of the car's log into the car log
 *   /stream/<uri>         the media stream of an item (content:, http(s): or a kept Dropbox file: uri, URL-encoded)
 *   /speech/<key>.wav     a prepared speech file
 *   /photos, /photo?slot=&w=  the slideshow status and one picture (SlideshowImages)
 *   /mirror?w=&h=, /audio the screen mirror packets and the captured phone audio
 */
package app.carlink.media;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.obtevan.myandroidauto.carlink.CarLinkService;
import com.obtevan.myandroidauto.carlink.CarLog;
import com.obtevan.myandroidauto.carlink.PhoneAudioCapture;
import com.obtevan.myandroidauto.carlink.ScreenMirror;
import com.obtevan.myandroidauto.carlink.ThrottledInputStream;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request goes through serve, which reads the service's car session once, checks access with
 * allowed, then chooses a handler by path. The /car/ and /stream/ paths pass the rest of the path
 * to car and stream. JSON answers go through json, which adds no-store; other answers go through
 * text. Query values come from param and intParam, which take the first value and fall back to
 * null or 0. Any exception thrown while a path is handled becomes a 500 carrying the exception's
 * message as plain text.
 */
public final class CarLinkServer extends NanoHTTPD {
    /**
     * Used by json and by the browse answer, which sends its array text directly.
     */
    public static final String MIME_JSON = "application/json; charset=utf-8";

    /**
     * Supplies the car session, the content resolver for streams, and the context for the
     * slideshow and the car log.
     */
    public final CarLinkService service;

    public CarLinkServer(CarLinkService service, int port) {
        super(port);
        this.service = service;
    }

    @Override
    public Response serve(IHTTPSession request) {
        // Null until the service has created its session; every path, the dash included, then
        // answers 503.
        CarSession session = service.carSession;
        String path = request.getUri();
        if (session == null) {
            return text(Response.Status.SERVICE_UNAVAILABLE, "The car link is starting.");
        }
        // Only the dash paths get the HTML PIN form, so a browser can enter the PIN; every other
        // path answers a JSON 403.
        if (!allowed(session, request)) {
            if (path.equals("/") || path.equals("/dash")) {
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_HTML, pinPage());
            }
            return json(Response.Status.FORBIDDEN, error("PIN needed"));
        }
        try {
            if (path.equals("/") || path.equals("/dash")) {
                // The PIN that was sent goes to the page so its self-refresh keeps it in the URL
                // and passes allowed again.
                return newFixedLengthResponse(Response.Status.OK, MIME_HTML, dashPage(session, param(request, "pin")));
            }
            if (path.equals("/state")) {
                return json(Response.Status.OK, session.stateJson());
            }
            if (path.equals("/route")) {
                return json(Response.Status.OK, session.routeJson());
            }
            if (path.startsWith("/car/")) {
                // substring(5) drops "/car/", so "/car/state" reaches car() as "state".
                return car(session, request, path.substring(5));
            }
            if (path.startsWith("/stream/")) {
                // substring(8) drops "/stream/"; what remains is the item's URI.
                return stream(session, request, path.substring(8));
            }
            if (path.equals("/photos")) {
                return json(Response.Status.OK, SlideshowImages.INSTANCE.getStatus(service));
            }
            if (path.equals("/photo")) {
                // A missing or non-numeric slot or w reaches loadBitmap as 0 through intParam.
                byte[] jpeg = SlideshowImages.INSTANCE.loadBitmap(service, intParam(request, "slot"), intParam(request, "w"));
                if (jpeg == null) {
                    return text(Response.Status.NOT_FOUND, "No picture.");
                }
                return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(jpeg), jpeg.length);
            }
            if (path.startsWith("/speech/")) {
                // The key is everything after "/speech/"; with no speech cache, or no file for the
                // key, the answer is 404.
                File file = session.speech != null ? session.speech.file(path.substring(8)) : null;
                if (file == null) {
                    return text(Response.Status.NOT_FOUND, "No such speech file.");
                }
                return newFixedLengthResponse(Response.Status.OK, "audio/wav", new FileInputStream(file), file.length());
            }
            if (path.equals("/mirror")) {
                ScreenMirror mirror = session.mirrorSession;
                if (mirror == null) {
                    return text(Response.Status.NOT_FOUND, "Mirroring is off.");
                }
                // Each request adds its own client to the mirror at the asked size (0 when absent)
                // and gets its packets as a chunked body with no length.
                ScreenMirror.Client client = mirror.addClient(intParam(request, "w"), intParam(request, "h"));
                return newChunkedResponse(Response.Status.OK, "application/octet-stream", client.getStream());
            }
            if (path.equals("/audio")) {
                PhoneAudioCapture capture = session.phoneAudioSession;
                if (capture == null) {
                    return text(Response.Status.NOT_FOUND, "Phone audio is off.");
                }
                // L16 is raw 16-bit linear PCM; this type declares 48 kHz, two channels.
                return newChunkedResponse(Response.Status.OK, "audio/L16;rate=48000;channels=2", capture.addClient().getStream());
            }
            return text(Response.Status.NOT_FOUND, "Not found: " + path);
        } catch (Exception e) {
            return text(Response.Status.INTERNAL_ERROR, String.valueOf(e.getMessage()));
        }
    }

    /** Loopback, no PIN set, or the right PIN. */
    public static boolean allowed(CarSession session, IHTTPSession request) {
        // An empty PIN means none is set, so every client passes; loopback passes even when a PIN
        // is set.
        String pin = session.getPin();
        if (pin.isEmpty() || isLoopback(request)) {
            return true;
        }
        // The query value comes first; the header is read only when the query has no pin.
        String sent = param(request, "pin");
        if (sent == null) {
            // NanoHTTPD keys headers in lower case, hence the lower-case "x-pin".
            sent = request.getHeaders().get("x-pin");
        }
        // pin is non-empty here, so a client that sent no PIN (null) fails.
        return pin.equals(sent);
    }

    public static boolean isLoopback(IHTTPSession request) {
        String ip = request.getRemoteIpAddress();
        return ip != null && (ip.startsWith("127.") || ip.equals("::1") || ip.equals("0:0:0:0:0:0:0:1"));
    }

    private Response car(CarSession session, IHTTPSession request, String what) throws IOException, JSONException {
        switch (what) {
            case "link": {
                String name = param(request, "name");
                // link refuses only when new cars are not accepted and no car is linked yet.
                if (!session.link(name)) {
                    return json(Response.Status.FORBIDDEN, error("Not accepting new cars"));
                }
                return json(Response.Status.OK, session.stateJson());
            }
            case "unlink":
                session.unlink();
                return json(Response.Status.OK, new JSONObject().put("ok", true));
            case "state":
                // An unlinked car gets 409 before the heartbeat, so its polling does not mark it
                // as alive.
                if (!session.isCarConnected()) {
                    return json(Response.Status.CONFLICT, error("Not linked"));
                }
                session.heartbeat();
                return json(Response.Status.OK, session.stateJson());
            case "command": {
                if (!session.isCarConnected()) {
                    return json(Response.Status.CONFLICT, error("Not linked"));
                }
                // The heartbeat comes before the body is parsed, so even a malformed command keeps
                // the link up.
                session.heartbeat();
                JSONObject cmd;
                try {
                    // The body is read whatever content type the client declares.
                    cmd = new JSONObject(body(request));
                } catch (JSONException e) {
                    return json(Response.Status.BAD_REQUEST, error("Not JSON"));
                }
                // command returns false for an unknown cmd or an item it cannot play; the message
                // repeats the cmd field ("" when missing).
                if (!session.command(cmd)) {
                    return json(Response.Status.BAD_REQUEST, error("Unknown command: " + cmd.optString("cmd")));
                }
                return json(Response.Status.OK, session.stateJson());
            }
            case "browse": {
                String id = param(request, "id");
                try {
                    // Without an id the top of the tree ("root") is listed; an unknown id makes
                    // browse throw, which becomes 404 with its message.
                    return newFixedLengthResponse(Response.Status.OK, MIME_JSON, session.browse(id == null ? "root" : id).toString());
                } catch (Exception e) {
                    return json(Response.Status.NOT_FOUND, error(String.valueOf(e.getMessage())));
                }
            }
            case "log":
                // The raw body goes into the car log as one entry, source "car", level "info".
                CarLog.INSTANCE.append(service, "car", "info", body(request));
                return json(Response.Status.OK, new JSONObject().put("ok", true));
            default:
                return text(Response.Status.NOT_FOUND, "Not found: /car/" + what);
        }
    }

    /**
     * The media stream of an item (uri as the path held it, already decoded once by the server);
     * other hosts than this phone get it at a paced rate. A file is served only from the kept
     * Dropbox copies, the one folder that items stream files from.
     */
    private Response stream(CarSession session, IHTTPSession request, String uri) throws IOException {
        Uri source = Uri.parse(uri);
        String scheme = source.getScheme();
        InputStream in;
        // -1 means the size is unknown; such answers are sent chunked and the range header is
        // ignored.
        long length = -1;
        String mime = null;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
            // 10 s to connect and 20 s between reads, in milliseconds.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // Integer division sorts by status class: 206 gives 2 and streams, while 302 or 404
            // gives 3 or 4 and answers 404.
            if (conn.getResponseCode() / 100 != 2) {
                conn.disconnect();
                return text(Response.Status.NOT_FOUND, "Stream not found.");
            }
            in = conn.getInputStream();
            // -1 when the server sends no Content-Length, which leads to a chunked answer.
            length = conn.getContentLengthLong();
            mime = conn.getContentType();
        } else if ("content".equals(scheme) || "file".equals(scheme) || "android.resource".equals(scheme)) {
            // Only file: URIs are limited to the Dropbox folder; content: and android.resource: go
            // straight to the resolver.
            if ("file".equals(scheme) && !isInside(new File(String.valueOf(source.getPath())), session.dropboxStore.dropboxDir)) {
                return text(Response.Status.NOT_FOUND, "Stream not found.");
            }
            try {
                AssetFileDescriptor fd = service.getContentResolver().openAssetFileDescriptor(source, "r");
                if (fd == null) {
                    return text(Response.Status.NOT_FOUND, "Stream not found.");
                }
                // AssetFileDescriptor.UNKNOWN_LENGTH is -1, which again leads to a chunked answer.
                length = fd.getLength();
                in = fd.createInputStream();
                mime = service.getContentResolver().getType(source);
            } catch (IOException | SecurityException e) {
                return text(Response.Status.NOT_FOUND, "Stream not found.");
            }
        } else {
            return text(Response.Status.BAD_REQUEST, "Unknown stream: " + uri);
        }
        if (mime == null) {
            // With no type from the source, the type is guessed from the last path segment's
            // extension, or from "" when there is no segment.
            mime = getMimeTypeForFile(source.getLastPathSegment() == null ? "" : source.getLastPathSegment());
        }
        // Only the start of a range counts: "bytes=1000-" on a 5000-byte item skips 1000 bytes and
        // answers 206 with 4000 bytes and "bytes 1000-4999/5000".
        long from = rangeStart(request.getHeaders().get("range"));
        if (from > 0 && length > 0 && from < length) {
            long skipped = 0;
            // skip may move fewer bytes than asked, so it repeats until from is reached or skip
            // makes no progress.
            while (skipped < from) {
                long n = in.skip(from - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
        } else {
            // A start at or past the end, or an unknown length, sends the whole item from byte 0
            // with 200.
            from = 0;
        }
        if (!isLoopback(request)) {
            in = new ThrottledInputStream(in, 256 * 1024, 384 * 1024L);
        }
        Response response;
        if (length > 0) {
            // The declared length is what remains after the start.
            response = newFixedLengthResponse(from > 0 ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, mime, in, length - from);
            if (from > 0) {
                response.addHeader("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
            }
        } else {
            response = newChunkedResponse(Response.Status.OK, mime, in);
        }
        // Range support is announced on every stream answer, including chunked ones.
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    /** Whether file lies below dir once both are resolved, so "../" cannot lead out of it. */
    static boolean isInside(File file, File dir) throws IOException {
        // The separator is added so a sibling such as ".../dropbox2/x" does not match
        // ".../dropbox", and the folder itself does not count as inside.
        return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
    }

    /** "bytes=N-..." gives N; anything else 0. */
    public static long rangeStart(String range) {
        // A missing header or another unit gives 0, so the whole item is sent.
        if (range == null || !range.startsWith("bytes=")) {
            return 0;
        }
        String start = range.substring(6);
        int dash = start.indexOf('-');
        try {
            // "bytes=500-999" gives 500; a suffix range "bytes=-500" leaves "" before the dash,
            // parseLong fails, and the result is 0.
            return Long.parseLong(dash >= 0 ? start.substring(0, dash).trim() : start.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The request body as text, whatever its content type (curl -d sends a form type). */
    private static String body(IHTTPSession request) throws IOException {
        String length = request.getHeaders().get("content-length");
        int size;
        try {
            // A missing or non-numeric Content-Length gives size 0, so the body is read as "".
            size = length == null ? 0 : Integer.parseInt(length.trim());
        } catch (NumberFormatException e) {
            size = 0;
        }
        // The buffer holds at most 1 << 20 = 1,048,576 bytes; a negative length gives an empty
        // buffer.
        byte[] bytes = new byte[Math.max(0, Math.min(size, 1 << 20))];
        int read = 0;
        InputStream in = request.getInputStream();
        // The loop reads until the buffer is full or the stream ends; on an early end only the
        // bytes that arrived are decoded.
        while (read < bytes.length) {
            int n = in.read(bytes, read, bytes.length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return new String(bytes, 0, read, StandardCharsets.UTF_8);
    }

    private static String param(IHTTPSession request, String name) {
        List<String> values = request.getParameters().get(name);
        // Only the first value of a repeated parameter counts; a missing name or an empty list
        // gives null.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static int intParam(IHTTPSession request, String name) {
        try {
            String v = param(request, name);
            // A missing value or one that is not an integer gives 0.
            return v == null ? 0 : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked and callers need no handler.
            throw new IllegalStateException(e);
        }
    }

    private static Response json(Response.Status status, JSONObject body) {
        Response r = newFixedLengthResponse(status, MIME_JSON, body.toString());
        // no-store keeps clients from caching state that changes on every poll.
        r.addHeader("Cache-Control", "no-store");
        return r;
    }

    private static Response text(Response.Status status, String body) {
        return newFixedLengthResponse(status, MIME_PLAINTEXT, body);
    }

    private static String pinPage() {
        // The form sends a GET to /dash with pin in the query, which is where allowed looks first.
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Car link</title></head>"
                + "<body><form action=\"/dash\"><p>PIN <input name=\"pin\" type=\"password\" inputmode=\"numeric\"></p>"
                + "<p><button>Open</button></p></form></body></html>";
    }

    /** The plain dash page: the session's state, refreshed every 2 s. */
    public static String dashPage(CarSession session, String pin) throws JSONException {
        JSONObject state = session.stateJson();
        // stateJson always puts "music", "obd" and "nav", so these getJSONObject calls find their
        // objects.
        JSONObject music = state.getJSONObject("music");
        JSONObject item = music.optJSONObject("item");
        StringBuilder b = new StringBuilder();
        // Uri.encode keeps a PIN containing "&" or "#" from breaking the query; escape then makes
        // the URL fit the attribute.
        String refresh = pin == null ? "/dash" : "/dash?pin=" + Uri.encode(pin);
        b.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">")
                .append("<meta http-equiv=\"refresh\" content=\"2;url=").append(escape(refresh)).append("\">")
                .append("<title>Car link</title></head><body><h1>Car link</h1><table>");
        row(b, "Car", state.optBoolean("connected") ? "connected " + session.carName : "not connected");
        row(b, "Layout", state.optString("layout"));
        row(b, "Playing", item == null ? "nothing" : item.optString("title") + " - " + item.optString("artist"));
        row(b, "State", music.optBoolean("playing") ? "playing" : "paused");
        // Milliseconds are cut to whole seconds: 61999 shows as "61 s".
        row(b, "Position", (music.optLong("positionMs") / 1000) + " s");
        row(b, "Volume", music.optInt("volume") + (music.optBoolean("muted") ? " (muted)" : ""));
        row(b, "Output", state.optString("output"));
        row(b, "Shuffle", String.valueOf(state.optBoolean("shuffle")));
        row(b, "Repeat", state.optString("repeat"));
        row(b, "OBD", state.getJSONObject("obd").optString("status"));
        row(b, "Navigating", String.valueOf(state.getJSONObject("nav").optBoolean("navigating")));
        JSONObject notice = state.optJSONObject("notice");
        if (notice != null) {
            row(b, "Notice", notice.optString("app") + ": " + notice.optString("title") + " " + notice.optString("text"));
        }
        // The whole state follows the table, printed with an indent of 2 and escaped.
        b.append("</table><pre>").append(escape(state.toString(2))).append("</pre></body></html>");
        return b.toString();
    }

    private static void row(StringBuilder b, String name, String value) {
        b.append("<tr><th>").append(escape(name)).append("</th><td>").append(escape(value)).append("</td></tr>");
    }

    public static String escape(String s) {
        // "&" is replaced first; otherwise the "&" of each new entity would be replaced again,
        // turning "<" into "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
