/*
 * Part of the local web stand-in (see WebStandIn): reads the data files that ship beside it (places.tsv,
 * categories.tsv, roads.tsv, videos.tsv, stations.tsv, dropbox.tsv, slides.tsv) from the class path, and holds the
 * geometry helpers the handlers share (distance, bearing, nearest point on a road).
 */
package standin.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Data is built once, on the first call to get(), and that one instance is shared. It is not
 * stored if any file fails, so the next get() tries again, and the IOException reaches callers as
 * an IllegalStateException. The constructor's order matters. Category words come first. Places
 * come before roads, because each named road becomes a searchable place whose suburb and city are
 * taken from the nearest place:suburb and place:city entries. In roads.tsv, each node line must
 * come before any road that uses it, or node() throws.
 */
final class Data {
    static final class Place {
        int id;
        String name, category, street, housenumber, suburb, city, state, postcode, country;
        double lat, lon, radiusM;

        String key() { return category.substring(0, category.indexOf(':')); }

        String value() {
            String v = category.substring(category.indexOf(':') + 1);
            int slash = v.indexOf('/');
            return slash < 0 ? v : v.substring(0, slash);
        }
    }

    static final class Road {
        String name, cls;
        double speedKmh;
    }

    static final class Edge {
        int from, to;
        Road road;
        double lengthM;
    }

    static final class Track {
        String id, title, performer;
        int seconds;
        int[] notes;
    }

    final List<Place> places = new ArrayList<>();
    final Map<String, Set<String>> categoryWords = new HashMap<>();
    final List<double[]> nodes = new ArrayList<>();           // {lat, lon}
    final Map<String, Integer> nodeIds = new HashMap<>();
    final List<Edge> edges = new ArrayList<>();               // directed
    final List<List<Edge>> out = new ArrayList<>();           // by node
    final Set<String> undirected = new LinkedHashSet<>();     // for drawing: "a-b"
    String drivingSide = "right";
    final Map<String, String[]> videos = new LinkedHashMap<>(); // id -> {title, author}
    final Map<String, List<Track>> stations = new LinkedHashMap<>();
    final Map<String, String> dropboxSeed = new LinkedHashMap<>();
    final List<String> slides = new ArrayList<>();

    private static Data instance;

    static synchronized Data get() {
        if (instance == null) {
            try {
                instance = new Data();
            } catch (IOException e) {
                throw new IllegalStateException("web stand-in data: " + e.getMessage(), e);
            }
        }
        return instance;
    }

    private Data() throws IOException {
        for (String[] f : rows("categories.tsv")) {
            categoryWords.put(f[0], new LinkedHashSet<>(Arrays.asList(f[1].toLowerCase(Locale.ROOT).split(" +"))));
        }
        for (String[] f : rows("places.tsv")) {
            if (f.length != 12) throw new IOException("places.tsv: 12 columns expected in the row of " + f[0]);
            Place p = new Place();
            p.id = places.size() + 1;
            p.name = f[0];
            p.category = f[1];
            p.lat = Double.parseDouble(f[2]);
            p.lon = Double.parseDouble(f[3]);
            p.radiusM = Double.parseDouble(f[4]);
            p.street = at(f, 5);
            p.housenumber = at(f, 6);
            p.suburb = at(f, 7);
            p.city = at(f, 8);
            p.state = at(f, 9);
            p.postcode = at(f, 10);
            p.country = at(f, 11);
            places.add(p);
        }
        Map<String, Road> roads = new LinkedHashMap<>();
        Map<String, List<double[]>> roadPoints = new LinkedHashMap<>();
        for (String[] f : rows("roads.tsv")) {
            switch (f[0]) {
                case "side":
                    drivingSide = f[1];
                    break;
                case "node":
                    nodeIds.put(f[1], nodes.size());
                    nodes.add(new double[]{Double.parseDouble(f[2]), Double.parseDouble(f[3])});
                    out.add(new ArrayList<>());
                    break;
                case "road": {
                    Road r = new Road();
                    r.name = f[1];
                    r.cls = f[2];
                    r.speedKmh = Double.parseDouble(f[3]);
                    boolean oneway = f[4].equals("1");
                    String[] ids = f[5].split(" +");
                    for (int k = 1; k < ids.length; k++) {
                        int a = node(ids[k - 1]), b = node(ids[k]);
                        addEdge(a, b, r);
                        if (!oneway) addEdge(b, a, r);
                        undirected.add(Math.min(a, b) + "-" + Math.max(a, b));
                        if (!r.cls.equals("roundabout")) roadPoints.computeIfAbsent(r.name, x -> new ArrayList<>()).add(nodes.get(a));
                    }
                    roads.put(r.name, r);
                    break;
                }
                default:
                    throw new IOException("roads.tsv: unknown line " + f[0]);
            }
        }
        // Every named road is a searchable place too (Photon gives them osm_key "highway").
        for (Map.Entry<String, List<double[]>> e : roadPoints.entrySet()) {
            double[] mid = e.getValue().get(e.getValue().size() / 2);
            Place p = new Place();
            p.id = places.size() + 1;
            p.name = e.getKey();
            p.category = "highway:" + roads.get(e.getKey()).cls;
            p.lat = mid[0];
            p.lon = mid[1];
            p.radiusM = 200;
            Place near = nearestPlace(mid[0], mid[1], "place:suburb");
            Place city = nearestPlace(mid[0], mid[1], "place:city");
            p.street = "";
            p.housenumber = "";
            p.suburb = near == null ? "" : near.name;
            p.city = city == null ? "" : city.city;
            p.state = city == null ? "" : city.state;
            p.postcode = city == null ? "" : city.postcode;
            p.country = city == null ? "" : city.country;
            places.add(p);
        }
        for (String[] f : rows("videos.tsv")) videos.put(f[0], new String[]{f[1], f[2]});
        for (String[] f : rows("stations.tsv")) {
            Track t = new Track();
            t.id = f[1];
            t.title = f[2];
            t.performer = f[3];
            t.seconds = Integer.parseInt(f[4]);
            t.notes = Arrays.stream(f[5].split(" +")).mapToInt(Integer::parseInt).toArray();
            stations.computeIfAbsent(f[0], x -> new ArrayList<>()).add(t);
        }
        for (String[] f : rows("dropbox.tsv")) dropboxSeed.put(f[0], f[1]);
        for (String[] f : rows("slides.tsv")) slides.add(f[0]);
    }

    private static String at(String[] f, int i) {
        return i < f.length ? f[i].trim() : "";
    }

    private int node(String id) throws IOException {
        Integer n = nodeIds.get(id);
        if (n == null) throw new IOException("roads.tsv: no node " + id);
        return n;
    }

    private void addEdge(int a, int b, Road r) {
        Edge e = new Edge();
        e.from = a;
        e.to = b;
        e.road = r;
        e.lengthM = distanceM(nodes.get(a)[0], nodes.get(a)[1], nodes.get(b)[0], nodes.get(b)[1]);
        edges.add(e);
        out.get(a).add(e);
    }

    /** Non-comment, non-empty lines of a data file, split at tabs. */
    static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (InputStream in = resource(name);
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    static InputStream resource(String name) throws IOException {
        InputStream in = Data.class.getResourceAsStream(name);
        if (in == null) throw new IOException("missing resource standin/web/" + name);
        return in;
    }

    /** The words a place's category answers to: its own, its key:value's and its key's. */
    Set<String> wordsOf(Place p) {
        Set<String> w = new LinkedHashSet<>();
        String c = p.category;
        for (String k : new String[]{c, p.key() + ":" + p.value(), p.key()}) {
            Set<String> s = categoryWords.get(k);
            if (s != null) w.addAll(s);
        }
        w.add(p.value().replace('_', ' '));
        return w;
    }

    Place nearestPlace(double lat, double lon, String category) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : places) {
            if (!p.category.equals(category)) continue;
            double d = distanceM(lat, lon, p.lat, p.lon);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    // ---- geometry ----

    static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371008.8, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Initial bearing in degrees 0..360 from point 1 to point 2. */
    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Where a point meets a road: the directed edge, the fraction along it, the point and the distance. */
    static final class Snap {
        Edge edge;
        double t, lat, lon, distM;
    }

    /** The nearest point on any road edge (a flat projection is exact enough at town scale). */
    Snap snap(double lat, double lon) {
        Snap best = null;
        double k = Math.cos(Math.toRadians(lat));
        for (Edge e : edges) {
            double[] a = nodes.get(e.from), b = nodes.get(e.to);
            double ax = a[1] * k, ay = a[0], bx = b[1] * k, by = b[0], px = lon * k, py = lat;
            double dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len2));
            double sLat = a[0] + (b[0] - a[0]) * t, sLon = a[1] + (b[1] - a[1]) * t;
            double d = distanceM(lat, lon, sLat, sLon);
            if (best == null || d < best.distM - 1e-6) {
                best = new Snap();
                best.edge = e;
                best.t = t;
                best.lat = sLat;
                best.lon = sLon;
                best.distM = d;
            }
        }
        return best;
    }
}
