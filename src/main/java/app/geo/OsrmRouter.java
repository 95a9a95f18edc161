/*
 * Fetches driving routes between two points from public routing servers and turns each JSON answer
 * into Route objects. fetchRoutes builds one query and tries each base URL in order. When a
 * bearing is given it first sends a start-heading hint, then falls back to a plain request, and it
 * returns the first response that parses. parseRoutes converts the GeoJSON line into LatLng
 * points, builds a running distance table and matches every maneuver to its nearest polyline
 * vertex. Both methods let the original exception escape through sneakyThrow without declaring it.
 */
package app.geo;

import androidx.annotation.Nullable;

import app.ui.NetworkClient;
import com.obtevan.myandroidauto.nav.Geo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Online routing via OSRM.
 *
 * Each server is tried in turn. When a bearing is known it is sent as a
 * hint first; if that request fails it is retried without the hint.
 */
public abstract class OsrmRouter {
    /**
     * Servers are tried in list order, and a later one is contacted only after every request to
     * the earlier ones has failed.
     */
    public static final List<String> baseUrls = Arrays.asList(
            "https://router.project-osrm.org/route/v1/driving/",
            "https://routing.openstreetmap.de/routed-car/route/v1/driving/");

    public static ArrayList<Route> fetchRoutes(LatLng from, LatLng to,
                                               @Nullable Float bearingDegrees, boolean alternatives) {
        try {
            // When set, asks the server for up to three alternative routes besides the main one.
            String suffix = alternatives ? "&alternatives=3" : "";
            // Coordinates go longitude first, for example a start at lat 48.1, lon 11.5 becomes
            // "11.5,48.1".
            String coords = from.lon + "," + from.lat + ";" + to.lon + "," + to.lat;
            String query = coords + "?overview=full&geometries=geojson&steps=true" + suffix;
            Exception lastError = null;
            for (String base : baseUrls) {
                String url = base + query;
                if (bearingDegrees != null) {
                    // Heading of the start point with a ±60° tolerance; no hint for the destination.
                    int b = ((int) bearingDegrees.floatValue() % 360 + 360) % 360;
                    // b is the bearing reduced to 0..359. For example, -90.7 truncates to -90, -90
                    // % 360 is -90, adding 360 gives 270, and 270 % 360 stays 270; 725 becomes 5.
                    try {
                        return parseRoutes(NetworkClient.fetchText(url + "&bearings=" + b + ",60;"));
                    } catch (Exception e) {
                        // retry without the bearing hint
                    }
                }
                try {
                    return parseRoutes(NetworkClient.fetchText(url));
                } catch (Exception e) {
                    // Only the plain request's error is kept, so the error finally thrown comes
                    // from the last server tried.
                    lastError = e;
                }
            }
            // lastError stays null only when baseUrls is empty, and in that case an IOException
            // reports that no route was found.
            throw lastError != null ? lastError : new IOException("no route");
        } catch (Throwable t) {
            // Rethrows the caught throwable unchanged, so callers may receive a checked
            // IOException or JSON exception even though no throws clause names it.
            throw sneakyThrow(t);
        }
    }

    public static ArrayList<Route> parseRoutes(String raw) {
        try {
            JSONObject res = new JSONObject(raw);
            // Any answer whose code is not "Ok" becomes an exception carrying the server's
            // message, or the code itself when no message is present.
            if (!"Ok".equals(res.optString("code"))) {
                throw new IllegalStateException("OSRM: " +
                        res.optString("message", res.optString("code")));
            }
            JSONArray arr = res.getJSONArray("routes");
            ArrayList<Route> routes = new ArrayList<>(arr.length());
            for (int routeIndex = 0; routeIndex < arr.length(); routeIndex++) {
                JSONObject r = arr.getJSONObject(routeIndex);
                JSONArray coords = r.getJSONObject("geometry")
                        .getJSONArray("coordinates");
                ArrayList<LatLng> pts = new ArrayList<>(coords.length());
                for (int i = 0; i < coords.length(); i++) {
                    JSONArray c = coords.getJSONArray(i);
                    // GeoJSON stores pairs as [lon, lat], so the two values are swapped here.
                    pts.add(new LatLng(c.getDouble(1), c.getDouble(0))); // [lon,lat] -> LatLng
                }
                // A line needs at least two points, and the distance table below relies on that
                // too.
                if (pts.size() < 2) {
                    throw new IllegalStateException("OSRM: empty route");
                }
                // cum[i] is the distance in meters from the first point to point i, with cum[0]
                // left at 0. For example, segments of 100 m and 50 m give {0, 100, 150}.
                double[] cum = new double[pts.size()];
                for (int i = 1; i < cum.length; i++) {
                    cum[i] = cum[i - 1] + Geo.INSTANCE.distanceM(pts.get(i - 1), pts.get(i));
                }

                ArrayList<RouteStep> steps = new ArrayList<>();
                JSONArray legs = r.getJSONArray("legs");
                // The hint is kept across legs, so each search starts at the previous maneuver's
                // vertex. This keeps steps in order along the line even where the route passes
                // near itself.
                int hint = 0;
                for (int l = 0; l < legs.length(); l++) {
                    JSONArray legSteps = legs.getJSONObject(l).getJSONArray("steps");
                    for (int s = 0; s < legSteps.length(); s++) {
                        JSONObject st = legSteps.getJSONObject(s);
                        JSONObject man = st.getJSONObject("maneuver");
                        JSONArray loc = man.getJSONArray("location");
                        LatLng pos = new LatLng(loc.getDouble(1), loc.getDouble(0));
                        // Nearest polyline vertex to this maneuver, searching on from the previous step's vertex.
                        int idx = hint;
                        double best = Double.MAX_VALUE;
                        // Scans from the hint to the end of the line. On a tie the earlier vertex
                        // wins, because the test is strictly less-than.
                        for (int i = hint; i < pts.size(); i++) {
                            double d = Geo.INSTANCE.distanceM(pts.get(i), pos);
                            if (d < best) {
                                best = d;
                                idx = i;
                            }
                        }
                        steps.add(new RouteStep(
                                man.optString("type"),
                                emptyToNull(man.optString("modifier")),
                                man.optInt("exit", 0),
                                st.optString("driving_side", "right"),
                                st.optString("name"),
                                pos, idx));
                        hint = idx;
                    }
                }
                // Falls back to the summed point distance for the total and to 0 for the duration
                // when the route object lacks those fields.
                routes.add(new Route(pts, steps, r.optDouble("distance", cum[cum.length - 1]),
                        r.optDouble("duration", 0), cum));
            }
            return routes;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static @Nullable String emptyToNull(String s) {
        // optString returns "" for a missing key, and that is mapped to null so RouteStep.modifier
        // is null when there is no modifier.
        return (s == null || s.isEmpty()) ? null : s;
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
