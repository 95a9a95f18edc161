/*
 * Part of the local web stand-in (see WebStandIn): YouTube oEmbed (title and author of a video id from videos.tsv,
 * and a drawn thumbnail on i.ytimg.com), the slideshow folder (photos.example / slides.example
 * /myapps/images4slideshow/: directory listings made from slides.tsv, and the images in slides/), and the radio host
 * (radio-host.example/<station>/api/nowplaying.php from the running order in stations.tsv, each track a WAV tone
 * melody made from its notes, and a drawn cover).
 */
package standin.web;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.web.WebStandIn.Req;
import standin.web.WebStandIn.Resp;

final class Media implements WebStandIn.Handler {
    static final String SLIDES_ROOT = "/myapps/images4slideshow";
    private static final Pattern VIDEO_ID = Pattern.compile(
            "(?:[?&]v=|youtu\\.be/|/shorts/|/embed/|/live/|^)([A-Za-z0-9_-]{11})(?:[?&#/]|$)");
    private final Data data;
    private final Map<String, byte[]> trackCache = new HashMap<>();
    private final Map<String, Long> listeners = new HashMap<>(); // cid -> last seen

    Media(Data data) {
        this.data = data;
    }

    @Override
    public Resp handle(Req req) throws IOException {
        switch (req.host) {
            case "photos.example":
            case "slides.example":
                return slides(req);
            case "radio-host.example":
                return radio(req);
            case "i.ytimg.com":
                return thumbnail(req);
            default:
                return oembed(req);
        }
    }

    // ---- YouTube ----

    static String videoId(String url) {
        Matcher m = VIDEO_ID.matcher(url.trim());
        return m.find() ? m.group(1) : null;
    }

    private Resp oembed(Req req) {
        if (!req.path.equals("/oembed")) return Resp.text(404, "text/html", "Not Found");
        if (!req.param("format").isEmpty() && !req.param("format").equals("json")) return Resp.text(501, "text/html", "Not Implemented");
        String url = req.param("url");
        if (url.isEmpty()) return Resp.text(400, "text/html", "Bad Request");
        String id = videoId(url);
        String[] v = id == null ? null : data.videos.get(id);
        if (v == null) return Resp.text(404, "text/html", "Not Found");
        // The player size is always 200 by 113, whatever maxwidth or maxheight the request sends,
        // whereas YouTube's oEmbed endpoint scales the embed to those limits.
        return Resp.json(Json.obj(
                "title", v[0],
                "author_name", v[1],
                "author_url", "https://www.youtube.com/@" + v[1].replaceAll("[^A-Za-z0-9]", ""),
                "type", "video",
                "height", 113,
                "width", 200,
                "version", "1.0",
                "provider_name", "YouTube",
                "provider_url", "https://www.youtube.com/",
                "thumbnail_height", 360,
                "thumbnail_width", 480,
                "thumbnail_url", "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg",
                "html", "<iframe width=\"200\" height=\"113\" src=\"https://www.youtube.com/embed/" + id
                        + "?feature=oembed\" frameborder=\"0\" allowfullscreen title=\"" + v[0].replace("\"", "&quot;") + "\"></iframe>"));
    }

    private Resp thumbnail(Req req) {
        String[] f = req.path.split("/");
        if (f.length != 4 || !f[1].equals("vi") || !data.videos.containsKey(f[2])) return Resp.text(404, "text/html", "Not Found");
        // Any file name under /vi/<id>/ gets the same 480 by 360 PNG, while i.ytimg.com serves
        // JPEG images whose size depends on the name asked for, such as hqdefault or mqdefault.
        return Resp.bytes("image/png", cover(f[2], 480, 360));
    }

    /** A cover picture for an id: a colour from the id, a lighter band and a play triangle. */
    static byte[] cover(String id, int w, int h) {
        Tiles.Canvas c = new Tiles.Canvas(w, h);
        float hue = (id.hashCode() & 0xffff) / 65536f;
        c.fill(Tiles.hsb(hue, 0.55f, 0.55f));
        int band = Tiles.hsb(hue, 0.35f, 0.8f);
        for (int y = h * 2 / 3; y < h * 5 / 6; y++) c.line(0, y, w - 1, y, band, 1);
        int cx = w / 2, cy = h / 2, r = Math.min(w, h) / 6;
        for (int dy = -r; dy <= r; dy++) c.line(cx - r / 2, cy + dy, cx - r / 2 + (r - Math.abs(dy)) * 3 / 2, cy + dy, 0xffffff, 1);
        return c.png();
    }

    // ---- slideshow folder ----

    private Resp slides(Req req) throws IOException {
        String path = req.path;
        if (path.equals(SLIDES_ROOT)) {
            // Like a web server: a folder asked for without its slash is sent to the slashed name.
            Resp r = Resp.text(301, "text/html", "Moved");
            r.headers.put("Location", SLIDES_ROOT.substring(SLIDES_ROOT.lastIndexOf('/') + 1) + "/");
            return r;
        }
        if (!path.startsWith(SLIDES_ROOT + "/")) return Resp.text(404, "text/html", "<h1>Not Found</h1>");
        String rel = path.substring(SLIDES_ROOT.length() + 1);
        if (rel.isEmpty() || rel.endsWith("/")) {
            Set<String> folders = new LinkedHashSet<>();
            List<String> files = new ArrayList<>();
            for (String s : data.slides) {
                if (!s.startsWith(rel)) continue;
                String rest = s.substring(rel.length());
                int slash = rest.indexOf('/');
                if (slash >= 0) folders.add(rest.substring(0, slash + 1));
                else files.add(rest);
            }
            if (folders.isEmpty() && files.isEmpty()) return Resp.text(404, "text/html", "<h1>Not Found</h1>");
            String title = "Index of " + path;
            StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><title>").append(title)
                    .append("</title></head><body><h1>").append(title).append("</h1><ul>\n<li><a href=\"../\">Parent Directory</a></li>\n");
            for (String d : folders) b.append("<li><a href=\"").append(d).append("\">").append(d).append("</a></li>\n");
            for (String f : files) b.append("<li><a href=\"").append(f).append("\">").append(f).append("</a></li>\n");
            return Resp.text(200, "text/html; charset=utf-8", b.append("</ul></body></html>\n").toString());
        }
        if (!data.slides.contains(rel)) {
            for (String s : data.slides) {
                if (s.startsWith(rel + "/")) {
                    Resp r = Resp.text(301, "text/html", "Moved");
                    r.headers.put("Location", rel.substring(rel.lastIndexOf('/') + 1) + "/");
                    return r;
                }
            }
            return Resp.text(404, "text/html", "<h1>Not Found</h1>");
        }
        try (InputStream in = Data.resource("slides/" + rel)) {
            return Resp.bytes(typeOf(rel), WebStandIn.readAll(in));
        }
    }

    static String typeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    // ---- radio ----

    private Resp radio(Req req) {
        String[] f = req.path.replaceAll("^/+", "").split("/");
        if (f.length == 0 || f[0].isEmpty()) {
            List<Object> stations = new ArrayList<>();
            for (Map.Entry<String, List<Data.Track>> s : data.stations.entrySet()) {
                stations.add(Json.obj("name", s.getKey(), "tracks", s.getValue().size(),
                        "url", "https://radio-host.example/" + s.getKey() + "/"));
            }
            return Resp.json(Json.obj("stations", stations));
        }
        List<Data.Track> tracks = data.stations.get(f[0]);
        if (tracks == null) return Resp.json(404, Json.obj("ok", false, "error", "no station " + f[0]));
        String rest = req.path.substring(f[0].length() + 2);
        if (rest.equals("api/nowplaying.php")) return nowPlaying(req, f[0], tracks);
        if (rest.startsWith("tracks/") || rest.startsWith("thumbs/")) {
            String file = rest.substring(7);
            for (Data.Track t : tracks) {
                if (file.equals(t.id + ".wav")) {
                    byte[] wav;
                    synchronized (trackCache) {
                        wav = trackCache.computeIfAbsent(f[0] + "/" + t.id, k -> melody(t.notes, t.seconds));
                    }
                    return Resp.bytes("audio/wav", wav);
                }
                if (file.equals(t.id + ".png")) return Resp.bytes("image/png", cover(t.id + t.title, 200, 200));
            }
        }
        return Resp.text(404, "text/html", "<h1>Not Found</h1>");
    }

    /** The track on air now: the running order repeats from 00:00 UTC; offset = seconds since it began. */
    private Resp nowPlaying(Req req, String station, List<Data.Track> tracks) {
        if (!req.param("mode").equals("public")) return Resp.json(400, Json.obj("ok", false, "error", "unknown mode"));
        String cid = req.param("cid");
        if (!cid.matches("[0-9a-f]{16}")) return Resp.json(400, Json.obj("ok", false, "error", "bad cid"));
        long now = System.currentTimeMillis();
        int listening = 0;
        synchronized (listeners) {
            listeners.put(cid, now);
            listeners.values().removeIf(t -> now - t > 60_000);
            listening = listeners.size();
        }
        long total = 0;
        for (Data.Track t : tracks) total += t.seconds * 1000L;
        long pos = now % total;
        for (int k = 0; k < tracks.size(); k++) {
            Data.Track t = tracks.get(k);
            if (pos < t.seconds * 1000L) {
                Data.Track next = tracks.get((k + 1) % tracks.size());
                return Resp.json(Json.obj(
                        "ok", true,
                        "offset", pos / 1000.0,
                        "listeners", listening,
                        "track", trackJson(station, t),
                        "next", trackJson(station, next)));
            }
            pos -= t.seconds * 1000L;
        }
        return Resp.json(Json.obj("ok", false));
    }

    private static Map<String, Object> trackJson(String station, Data.Track t) {
        return Json.obj("id", t.id, "title", t.title, "performedBy", t.performer, "file", "tracks/" + t.id + ".wav",
                "thumb", "https://radio-host.example/" + station + "/thumbs/" + t.id + ".png",
                "duration", t.seconds, "start", 0);
    }

    // ---- sound ----

    /** "262,330,392" and seconds (the dropbox.tsv form) to a WAV. */
    static byte[] toneWav(String notes, int seconds) {
        String[] f = notes.split(",");
        int[] hz = new int[f.length];
        for (int k = 0; k < f.length; k++) hz[k] = Integer.parseInt(f[k].trim());
        return melody(hz, seconds);
    }

    /** 8 kHz 8-bit mono WAV playing the notes in turn, half a second each, with soft edges. */
    static byte[] melody(int[] notes, int seconds) {
        int rate = 8000, n = rate * seconds, note = rate / 2;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) {
            int k = i / note, inNote = i % note;
            double env = Math.min(1, Math.min(inNote, note - inNote) / 400.0);
            double v = Math.sin(2 * Math.PI * notes[k % notes.length] * i / rate) * env * 0.6;
            b.put((byte) (128 + (int) Math.round(v * 127)));
        }
        return b.array();
    }
}
