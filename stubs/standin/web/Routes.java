/*
 * Part of the local web stand-in (see WebStandIn): OSRM's /route/v1/{profile}/lon,lat;lon,lat answered by routing
 * on the road graph of roads.tsv (Dijkstra on travel time, from the points snapped onto the nearest roads; a start
 * bearing keeps only roads heading that way; alternatives by penalising the roads already used). Points far from
 * the graph get a grid route (east-west then north-south legs, 60 km/h). Steps carry OSRM's maneuver types
 * (depart, turn, new name, end of road, roundabout + exit, exit roundabout, on/off ramp, merge, arrive) and
 * modifiers; geometry as geojson, polyline or polyline6.
 */
package standin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import standin.web.Data.Edge;
import standin.web.Data.Road;
import standin.web.Data.Snap;
import standin.web.WebStandIn.Req;
import standin.web.WebStandIn.Resp;

final class Routes implements WebStandIn.Handler {
    private static final double GRAPH_REACH_M = 2000, GRID_KMH = 60;
    private final Data data;

    Routes(Data data) {
        this.data = data;
    }

    /** A stretch of one road: its points (first = where it starts), length and time. */
    private static final class Piece {
        Road road;
        final List<double[]> pts = new ArrayList<>();
        double len, dur;
        int endNode = -1;
    }

    private static final class Found {
        List<Piece> pieces = new ArrayList<>();
        double dur, len;
        Set<Edge> used = new HashSet<>();
    }

    private static Resp fail(String code, String message) {
        return Resp.json(400, Json.obj("code", code, "message", message));
    }

    @Override
    public Resp handle(Req req) {
        int at = req.path.indexOf("/route/v1/");
        if (at < 0) return fail("InvalidUrl", "URL string malformed: " + req.path);
        String rest = req.path.substring(at + "/route/v1/".length());
        int slash = rest.indexOf('/');
        if (slash < 0) return fail("InvalidUrl", "URL string malformed: no coordinates");
        String coords = rest.substring(slash + 1).replaceAll("\\.json$", "");
        String[] pairs = coords.split(";");
        if (pairs.length < 2) return fail("InvalidQuery", "Query string malformed: needs two coordinates");
        double[][] pts = new double[pairs.length][];
        for (int k = 0; k < pairs.length; k++) {
            String[] f = pairs[k].split(",");
            try {
                double lon = Double.parseDouble(f[0]), lat = Double.parseDouble(f[1]);
                if (f.length != 2 || Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new NumberFormatException();
                pts[k] = new double[]{lat, lon};
            } catch (RuntimeException e) {
                return fail("InvalidValue", "Invalid coordinate value: " + pairs[k]);
            }
        }
        String alt = req.param("alternatives");
        int alternatives = alt.isEmpty() || alt.equals("false") ? 0 : alt.equals("true") ? 1 : Integer.parseInt(alt);
        boolean steps = req.param("steps").equals("true");
        String geometries = req.param("geometries").isEmpty() ? "polyline" : req.param("geometries");
        if (!geometries.matches("polyline6?|geojson")) return fail("InvalidOptions", "geometries: " + geometries);
        // Only the value false is acted on: simplified and full both return every point of the
        // line, whereas OSRM thins the geometry for simplified, its default.
        String overview = req.param("overview").isEmpty() ? "simplified" : req.param("overview");
        Double startBearing = null, range = null;
        if (!req.param("bearings").isEmpty()) {
            // Only the first coordinate's bearing is read and the rest are ignored, whereas OSRM
            // applies one bearing per coordinate and rejects a bearings list whose count differs
            // from the number of coordinates.
            String first = req.param("bearings").split(";", -1)[0];
            if (!first.isEmpty()) {
                String[] br = first.split(",");
                startBearing = Double.parseDouble(br[0]);
                range = br.length > 1 ? Double.parseDouble(br[1]) : 10;
                if (startBearing < 0 || startBearing > 360 || range < 0 || range > 180) {
                    return fail("InvalidOptions", "bearings out of range");
                }
            }
        }

        // Snap every waypoint; far from the roads means a grid route.
        Snap[] snaps = new Snap[pts.length];
        boolean grid = false;
        for (int k = 0; k < pts.length; k++) {
            snaps[k] = k == 0 && startBearing != null ? snapHeading(pts[k], startBearing, range) : data.snap(pts[k][0], pts[k][1]);
            if (snaps[k] == null) {
                // A point more than 2 km from the graph gets invented east-west and north-south
                // roads at 60 km/h, whereas OSRM with no radiuses given snaps to the nearest road
                // however far away it is.
                if (data.snap(pts[k][0], pts[k][1]).distM > GRAPH_REACH_M) { grid = true; continue; }
                return fail("NoSegment", "Could not find a matching segment for coordinate " + k);
            }
            if (snaps[k].distM > GRAPH_REACH_M) grid = true;
        }

        List<List<Found>> legs = new ArrayList<>();
        for (int k = 0; k + 1 < pts.length; k++) {
            List<Found> options = grid ? gridRoutes(pts[k], pts[k + 1], pts.length == 2 ? alternatives : 0)
                    : graphRoutes(snaps[k], snaps[k + 1], pts.length == 2 ? alternatives : 0);
            if (options.isEmpty()) return fail("NoRoute", "Impossible route between points");
            legs.add(options);
        }
        // One route per option of a two-point query; a longer query gives the best route through every point.
        int count = legs.size() == 1 ? legs.get(0).size() : 1;
        List<Object> routes = new ArrayList<>();
        for (int r = 0; r < count; r++) {
            List<Object> legJson = new ArrayList<>();
            List<double[]> all = new ArrayList<>();
            double len = 0, dur = 0;
            for (int k = 0; k < legs.size(); k++) {
                Found f = legs.get(k).get(legs.size() == 1 ? r : 0);
                List<double[]> line = line(f);
                for (double[] p : line) if (all.isEmpty() || !same(all.get(all.size() - 1), p)) all.add(p);
                len += f.len;
                dur += f.dur;
                legJson.add(Json.obj(
                        "steps", steps ? steps(f, pts[k + 1], geometries) : new ArrayList<>(),
                        "summary", summary(f),
                        "weight", round1(f.dur),
                        "duration", round1(f.dur),
                        "distance", round1(f.len)));
            }
            if (all.size() == 1) all.add(all.get(0));
            Map<String, Object> route = Json.obj();
            if (!overview.equals("false")) route.put("geometry", geometry(all, geometries));
            route.put("legs", legJson);
            // Weight is always equal to duration here, whereas OSRM's routability weight also
            // carries profile penalties and can differ from the duration.
            route.put("weight_name", "routability");
            route.put("weight", round1(dur));
            route.put("duration", round1(dur));
            route.put("distance", round1(len));
            routes.add(route);
        }
        List<Object> waypoints = new ArrayList<>();
        for (int k = 0; k < pts.length; k++) {
            boolean onGraph = !grid && snaps[k] != null;
            double[] loc = onGraph ? new double[]{snaps[k].lat, snaps[k].lon} : pts[k];
            // The hint is always an empty string, whereas OSRM returns an encoded hint that later
            // queries can pass back.
            waypoints.add(Json.obj(
                    "hint", "",
                    "distance", onGraph ? round1(snaps[k].distM) : 0.0,
                    "name", onGraph ? snaps[k].edge.road.name : "",
                    "location", lonLat(loc)));
        }
        return Resp.json(Json.obj("code", "Ok", "routes", routes, "waypoints", waypoints));
    }

    // ---- routing on the graph ----

    /** The nearest road edge heading within range of the bearing, as OSRM's bearings parameter asks. */
    private Snap snapHeading(double[] p, double bearing, double range) {
        Snap best = null;
        for (Edge e : data.edges) {
            double[] a = data.nodes.get(e.from), b = data.nodes.get(e.to);
            double eb = Data.bearing(a[0], a[1], b[0], b[1]);
            double diff = Math.abs(((eb - bearing) % 360 + 540) % 360 - 180);
            if (diff > range) continue;
            Snap s = snapOn(e, p);
            if (best == null || s.distM < best.distM) best = s;
        }
        return best != null && best.distM <= GRAPH_REACH_M ? best : null;
    }

    private Snap snapOn(Edge e, double[] p) {
        double[] a = data.nodes.get(e.from), b = data.nodes.get(e.to);
        double k = Math.cos(Math.toRadians(p[0]));
        double dx = (b[1] - a[1]) * k, dy = b[0] - a[0], len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p[1] - a[1]) * k * dx + (p[0] - a[0]) * dy) / len2));
        Snap s = new Snap();
        s.edge = e;
        s.t = t;
        s.lat = a[0] + (b[0] - a[0]) * t;
        s.lon = a[1] + (b[1] - a[1]) * t;
        s.distM = Data.distanceM(p[0], p[1], s.lat, s.lon);
        return s;
    }

    private Edge reverse(Edge e) {
        for (Edge r : data.out.get(e.to)) if (r.to == e.from && r.road == e.road) return r;
        return null;
    }

    private static double time(Edge e, double fraction) {
        return e.lengthM * fraction / (e.road.speedKmh / 3.6);
    }

    /** The fastest route and, when asked, up to that many alternatives that differ enough from it. */
    private List<Found> graphRoutes(Snap from, Snap to, int alternatives) {
        List<Found> found = new ArrayList<>();
        Map<Edge, Double> penalty = new HashMap<>();
        Found best = dijkstra(from, to, penalty);
        if (best == null) return found;
        found.add(best);
        for (int tries = 0; found.size() <= alternatives && tries < alternatives * 4; tries++) {
            for (Found f : found) for (Edge e : f.used) penalty.merge(e, 1.6, (x, y) -> x * y);
            Found next = dijkstra(from, to, penalty);
            if (next == null || next.dur > best.dur * 1.6) break;
            boolean distinct = true;
            for (Found f : found) {
                double shared = 0;
                for (Edge e : next.used) if (f.used.contains(e)) shared += e.lengthM;
                if (shared > 0.7 * next.len) distinct = false;
            }
            if (distinct) found.add(next);
        }
        return found;
    }

    private Found dijkstra(Snap from, Snap to, Map<Edge, Double> penalty) {
        int n = data.nodes.size();
        double[] cost = new double[n];
        Arrays.fill(cost, Double.MAX_VALUE);
        Edge[] via = new Edge[n];
        PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> Double.compare(x[0], y[0]));
        Edge fwd = from.edge, back = reverse(from.edge);
        // Leave the start edge forward (to its end node) or, on a two-way road, backward (to its start node).
        cost[fwd.to] = time(fwd, 1 - from.t) * penalty.getOrDefault(fwd, 1.0);
        queue.add(new double[]{cost[fwd.to], fwd.to});
        if (back != null) {
            double c = time(back, from.t) * penalty.getOrDefault(back, 1.0);
            if (c < cost[fwd.from]) {
                cost[fwd.from] = c;
                queue.add(new double[]{c, fwd.from});
            }
        }
        while (!queue.isEmpty()) {
            double[] top = queue.poll();
            int u = (int) top[1];
            if (top[0] > cost[u]) continue;
            for (Edge e : data.out.get(u)) {
                double c = cost[u] + time(e, 1) * penalty.getOrDefault(e, 1.0);
                if (c < cost[e.to]) {
                    cost[e.to] = c;
                    via[e.to] = e;
                    queue.add(new double[]{c, e.to});
                }
            }
        }
        // Arrive along the end edge from its start node, or from its end node on a two-way road.
        Edge endFwd = to.edge, endBack = reverse(to.edge);
        double bestCost = Double.MAX_VALUE;
        int endNode = -1;
        Edge last = null;
        if (cost[endFwd.from] < Double.MAX_VALUE) {
            bestCost = cost[endFwd.from] + time(endFwd, to.t);
            endNode = endFwd.from;
            last = endFwd;
        }
        if (endBack != null && cost[endFwd.to] < Double.MAX_VALUE && cost[endFwd.to] + time(endBack, 1 - to.t) < bestCost) {
            bestCost = cost[endFwd.to] + time(endBack, 1 - to.t);
            endNode = endFwd.to;
            last = endBack;
        }
        // Both points on one road segment, in a direction it may be driven: straight along it.
        boolean sameSegment = (from.edge == to.edge || from.edge == endBack);
        if (sameSegment) {
            double tTo = from.edge == to.edge ? to.t : 1 - to.t;
            Edge e = tTo >= from.t ? from.edge : back;
            if (e != null) {
                double c = time(e, Math.abs(tTo - from.t));
                if (c <= bestCost) {
                    Found f = new Found();
                    Piece p = piece(e.road);
                    p.pts.add(new double[]{from.lat, from.lon});
                    p.pts.add(new double[]{to.lat, to.lon});
                    p.len = e.lengthM * Math.abs(tTo - from.t);
                    p.dur = c;
                    f.pieces.add(p);
                    f.used.add(e);
                    total(f);
                    return f;
                }
            }
        }
        if (last == null) return null;
        // Walk back from the end node to a start node (one whose cost came from the start edge).
        List<Edge> path = new ArrayList<>();
        for (int v = endNode; via[v] != null; v = via[v].from) {
            path.add(0, via[v]);
            if (path.size() > n) return null;
        }
        int startNode = path.isEmpty() ? endNode : path.get(0).from;
        Found f = new Found();
        Edge firstEdge = startNode == fwd.to ? fwd : back;
        Piece first = piece(firstEdge.road);
        first.pts.add(new double[]{from.lat, from.lon});
        first.pts.add(data.nodes.get(startNode));
        first.len = firstEdge.lengthM * (startNode == fwd.to ? 1 - from.t : from.t);
        first.dur = time(firstEdge, first.len / Math.max(firstEdge.lengthM, 1e-9));
        first.endNode = startNode;
        f.pieces.add(first);
        f.used.add(firstEdge);
        for (Edge e : path) {
            Piece p = piece(e.road);
            p.pts.add(data.nodes.get(e.from));
            p.pts.add(data.nodes.get(e.to));
            p.len = e.lengthM;
            p.dur = time(e, 1);
            p.endNode = e.to;
            f.pieces.add(p);
            f.used.add(e);
        }
        Piece end = piece(last.road);
        end.pts.add(data.nodes.get(endNode));
        end.pts.add(new double[]{to.lat, to.lon});
        end.len = last.lengthM * (last == endFwd ? to.t : 1 - to.t);
        end.dur = time(last, end.len / Math.max(last.lengthM, 1e-9));
        f.pieces.add(end);
        f.used.add(last);
        // Drop the zero-length stretches of a point that sits right on a junction.
        List<Piece> kept = new ArrayList<>();
        for (Piece p : f.pieces) if (p.len >= 0.5) kept.add(p);
        if (!kept.isEmpty()) f.pieces = kept;
        total(f);
        return f;
    }

    private static Piece piece(Road r) {
        Piece p = new Piece();
        p.road = r;
        return p;
    }

    private static void total(Found f) {
        for (Piece p : f.pieces) {
            f.len += p.len;
            f.dur += p.dur;
        }
    }

    // ---- grid routes away from the graph ----

    private List<Found> gridRoutes(double[] a, double[] b, int alternatives) {
        List<Found> out = new ArrayList<>();
        double[] viaEastWest = {a[0], b[1]}, viaNorthSouth = {b[0], a[1]};
        double midLon = (a[1] + b[1]) / 2;
        out.add(gridPath(a, viaEastWest, b));
        if (alternatives > 0 && !same(viaEastWest, viaNorthSouth)) out.add(gridPath(a, viaNorthSouth, b));
        if (alternatives > 1 && Math.abs(a[1] - b[1]) > 1e-4 && Math.abs(a[0] - b[0]) > 1e-4) {
            out.add(gridPath(a, new double[]{a[0], midLon}, new double[]{b[0], midLon}, b));
        }
        return out;
    }

    private Found gridPath(double[]... corners) {
        Found f = new Found();
        for (int k = 1; k < corners.length; k++) {
            double[] p = corners[k - 1], q = corners[k];
            double len = Data.distanceM(p[0], p[1], q[0], q[1]);
            if (len < 0.5) continue;
            Road r = new Road();
            boolean eastWest = Math.abs(p[0] - q[0]) < 1e-9;
            r.name = eastWest ? "East-West Road" : "North-South Road";
            r.cls = "primary";
            r.speedKmh = GRID_KMH;
            Piece piece = piece(r);
            // A point every 500 m or less, so the line can be followed.
            int parts = (int) Math.ceil(len / 500);
            for (int s = 0; s <= parts; s++) {
                piece.pts.add(new double[]{p[0] + (q[0] - p[0]) * s / parts, p[1] + (q[1] - p[1]) * s / parts});
            }
            piece.len = len;
            piece.dur = len / (GRID_KMH / 3.6);
            f.pieces.add(piece);
        }
        if (f.pieces.isEmpty()) {
            Road r = new Road();
            r.name = "";
            r.cls = "primary";
            r.speedKmh = GRID_KMH;
            Piece piece = piece(r);
            piece.pts.add(corners[0]);
            piece.pts.add(corners[corners.length - 1]);
            f.pieces.add(piece);
        }
        total(f);
        return f;
    }

    // ---- steps ----

    /** Consecutive pieces of one road (the whole ring for a roundabout) make one way. */
    private static List<List<Piece>> ways(Found f) {
        List<List<Piece>> ways = new ArrayList<>();
        for (Piece p : f.pieces) {
            List<Piece> lastWay = ways.isEmpty() ? null : ways.get(ways.size() - 1);
            Road prev = lastWay == null ? null : lastWay.get(0).road;
            if (prev != null && prev.name.equals(p.road.name) && prev.cls.equals(p.road.cls)) lastWay.add(p);
            else ways.add(new ArrayList<>(List.of(p)));
        }
        return ways;
    }

    private static List<double[]> points(List<Piece> way) {
        List<double[]> pts = new ArrayList<>();
        for (Piece p : way) for (double[] q : p.pts) if (pts.isEmpty() || !same(pts.get(pts.size() - 1), q)) pts.add(q);
        if (pts.size() == 1) pts.add(pts.get(0));
        return pts;
    }

    private static List<double[]> line(Found f) {
        List<double[]> pts = new ArrayList<>();
        for (List<Piece> w : ways(f)) for (double[] q : points(w)) if (pts.isEmpty() || !same(pts.get(pts.size() - 1), q)) pts.add(q);
        return pts;
    }

    private static String summary(Found f) {
        Set<String> names = new LinkedHashSet<>();
        for (Piece p : f.pieces) if (!p.road.name.isEmpty() && !p.road.cls.equals("roundabout")) names.add(p.road.name);
        List<String> l = new ArrayList<>(names);
        return String.join(", ", l.subList(0, Math.min(2, l.size())));
    }

    private List<Object> steps(Found f, double[] destination, String geometries) {
        List<List<Piece>> ways = ways(f);
        List<Object> steps = new ArrayList<>();
        for (int w = 0; w < ways.size(); w++) {
            List<Piece> way = ways.get(w);
            Road road = way.get(0).road;
            List<double[]> pts = points(way);
            double len = 0, dur = 0;
            for (Piece p : way) {
                len += p.len;
                dur += p.dur;
            }
            double after = bearing(pts.get(0), pts.get(1));
            Map<String, Object> man = Json.obj("bearing_after", Math.round(after), "bearing_before", 0L,
                    "location", lonLat(pts.get(0)));
            String name = road.name;
            if (w == 0) {
                man.put("type", "depart");
            } else {
                List<Piece> prevWay = ways.get(w - 1);
                Road prev = prevWay.get(0).road;
                List<double[]> prevPts = points(prevWay);
                double before = bearing(prevPts.get(prevPts.size() - 2), prevPts.get(prevPts.size() - 1));
                man.put("bearing_before", Math.round(before));
                double outAfter = after;
                if (road.cls.equals("roundabout") && w + 1 < ways.size()) {
                    // The roundabout's modifier is the turn from the way in to the way out; its name is the way out.
                    List<double[]> nextPts = points(ways.get(w + 1));
                    outAfter = bearing(nextPts.get(0), nextPts.get(1));
                    name = ways.get(w + 1).get(0).road.name;
                }
                String modifier = modifier(outAfter - before);
                String type;
                if (road.cls.equals("roundabout")) {
                    type = "roundabout";
                    man.put("exit", exits(way));
                } else if (prev.cls.equals("roundabout")) {
                    type = "exit roundabout";
                } else if (road.cls.equals("motorway") && prev.cls.equals("ramp")) {
                    type = "merge";
                } else if (road.cls.equals("ramp") && prev.cls.equals("motorway")) {
                    type = "off ramp";
                } else if (road.cls.equals("ramp")) {
                    type = "on ramp";
                } else if (modifier.equals("straight")) {
                    type = "new name";
                } else if (!continues(prevWay, prev)) {
                    type = "end of road";
                } else {
                    type = "turn";
                }
                man.put("type", type);
                man.put("modifier", modifier);
            }
            steps.add(step(man, name, pts, len, dur, geometries));
        }
        // Arrive: on the left or right of the road, from the side the destination lies on.
        List<double[]> lastPts = points(ways.get(ways.size() - 1));
        double[] a = lastPts.get(lastPts.size() - 2), b = lastPts.get(lastPts.size() - 1);
        double before = bearing(a, b);
        Map<String, Object> man = Json.obj("bearing_after", 0L, "bearing_before", Math.round(before),
                "location", lonLat(b), "type", "arrive");
        if (Data.distanceM(b[0], b[1], destination[0], destination[1]) > 5 && !same(a, b)) {
            double side = Data.bearing(b[0], b[1], destination[0], destination[1]) - before;
            man.put("modifier", modifier(side).endsWith("left") ? "left" : modifier(side).endsWith("right") ? "right" : "straight");
        }
        steps.add(step(man, ways.get(ways.size() - 1).get(0).road.name, Arrays.asList(b, b), 0, 0, geometries));
        return steps;
    }

    private Map<String, Object> step(Map<String, Object> man, String name, List<double[]> pts, double len, double dur,
                                     String geometries) {
        // Each step lists a single intersection that carries only the maneuver's exit bearing,
        // whereas OSRM lists every intersection the step passes, with all of its bearings, entry
        // flags and in/out indexes.
        return Json.obj(
                "geometry", geometry(pts, geometries),
                "maneuver", man,
                "mode", "driving",
                "driving_side", data.drivingSide,
                "name", name,
                "intersections", List.of(Json.obj("location", man.get("location"),
                        "bearings", List.of(man.get("bearing_after")), "entry", List.of(true), "out", 0)),
                "weight", round1(dur),
                "duration", round1(dur),
                "distance", round1(len));
    }

    /** OSRM's modifiers from the turn angle (positive = to the right). */
    static String modifier(double turn) {
        double a = ((turn % 360) + 540) % 360 - 180;
        double m = Math.abs(a);
        String side = a > 0 ? "right" : "left";
        if (m <= 20) return "straight";
        if (m <= 60) return "slight " + side;
        if (m <= 135) return side;
        if (m <= 170) return "sharp " + side;
        return "uturn";
    }

    /** The exit number: ring nodes passed after the entry that have a road leading off the ring, the exit's own included. */
    private int exits(List<Piece> ring) {
        int count = 0;
        for (Piece p : ring) {
            if (p.endNode < 0) continue;
            for (Edge e : data.out.get(p.endNode)) {
                if (!e.road.cls.equals("roundabout")) {
                    count++;
                    break;
                }
            }
        }
        return Math.max(1, count);
    }

    /** Whether the road the driver is on goes on past the junction (if not, a turn there is at the end of the road). */
    private boolean continues(List<Piece> way, Road road) {
        Piece last = way.get(way.size() - 1);
        if (last.endNode < 0) return true;
        double[] from = last.pts.get(0);
        for (Edge e : data.out.get(last.endNode)) {
            double[] to = data.nodes.get(e.to);
            if (e.road.name.equals(road.name) && !same(to, from)) return true;
        }
        return false;
    }

    // ---- output helpers ----

    private static double bearing(double[] a, double[] b) {
        return Data.bearing(a[0], a[1], b[0], b[1]);
    }

    private static boolean same(double[] a, double[] b) {
        return Math.abs(a[0] - b[0]) < 1e-9 && Math.abs(a[1] - b[1]) < 1e-9;
    }

    private static List<Object> lonLat(double[] p) {
        return Arrays.asList(round6(p[1]), round6(p[0]));
    }

    private static double round6(double d) {
        return Math.round(d * 1e6) / 1e6;
    }

    private static double round1(double d) {
        return Math.round(d * 10) / 10.0;
    }

    private static Object geometry(List<double[]> pts, String geometries) {
        if (geometries.equals("geojson")) {
            List<Object> c = new ArrayList<>();
            for (double[] p : pts) c.add(lonLat(p));
            return Json.obj("coordinates", c, "type", "LineString");
        }
        return polyline(pts, geometries.equals("polyline6") ? 1e6 : 1e5);
    }

    /** Google's encoded polyline (lat then lon, deltas, zig-zag, 5-bit chunks + 63), as OSRM sends it. */
    static String polyline(List<double[]> pts, double factor) {
        StringBuilder b = new StringBuilder();
        long pLat = 0, pLon = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * factor), lon = Math.round(p[1] * factor);
            encode(b, lat - pLat);
            encode(b, lon - pLon);
            pLat = lat;
            pLon = lon;
        }
        return b.toString();
    }

    private static void encode(StringBuilder b, long v) {
        long z = v < 0 ? ~(v << 1) : v << 1;
        while (z >= 0x20) {
            b.append((char) ((0x20 | (z & 0x1f)) + 63));
            z >>= 5;
        }
        b.append((char) (z + 63));
    }
}
