/*
 * Finds where a position lies along a polyline and how far it is from it. The constructor converts
 * every point to flat meter coordinates and running distances once. Each snapToRoute call projects
 * the position into the same frame and checks the segments near lastIndex before falling back to a
 * full scan. lastIndex is mutable state carried between calls, so positions should be fed in the
 * order they arrive, and nothing synchronizes it.
 */
package app.geo;

import android.support.v4.media.session.b_2;

import com.obtevan.myandroidauto.nav.RouteFollower;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

// Snaps positions onto a route polyline. The route is projected into equirectangular meters once;
// each position is first searched for near the segment matched last time.
public final class RouteSnapper {

    public final ArrayList<LatLng> points;
    public final double metersPerDegreeLon;
    public final double[] xs;
    public final double[] ys;
    // cumulative[i] = meters along the polyline up to points[i].
    public final double[] cumulative;
    public int lastIndex;

    public RouteSnapper(ArrayList<LatLng> points) {
        this.points = points;
        // The first point's latitude, or 0 for an empty list, is the reference for the projection;
        // at latitude 60 a degree of longitude becomes 111320 × 0.5 = 55660 m.
        double lat0 = (Object) CollectionsKt.firstOrNull(points) instanceof LatLng p ? p.lat : 0.0;
        metersPerDegreeLon = 111_320.0 * Math.cos(Math.toRadians(lat0));

        xs = new double[points.size()];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = points.get(i).lon * metersPerDegreeLon;
        }
        ys = new double[points.size()];
        for (int i = 0; i < ys.length; i++) {
            ys[i] = points.get(i).lat * 111_320.0;
        }

        // cumulative[0] stays 0, and each later entry adds the straight-line length of the segment
        // that ends at that point.
        cumulative = new double[points.size()];
        for (int i = 1; i < cumulative.length; i++) {
            cumulative[i] = cumulative[i - 1] + Math.hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1]);
        }
    }

    /** Snaps a position to the route, or null when the route has fewer than two points. */
    public RouteFollower.Fix snapToRoute(LatLng p) {
        if (points.size() < 2)
            return null;

        double px = p.lon * metersPerDegreeLon;
        double py = p.lat * 111_320.0;

        // Segment i runs from point i to point i+1, so the last segment starts at size − 2.
        int lastPoint = points.size() - 2;
        // The local window reaches 30 segments back and 300 ahead; with lastIndex 100 and 1000
        // points it covers segments 70 to 400.
        int start = Math.max(0, lastIndex - 30);
        int end = Math.min(lastPoint, lastIndex + 300);
        RouteFollower.Fix best = nearestOnSegments(px, py, start, end);
        // Far from the route near the last match: scan all segments, unless the local search
        // already covered every one of them.
        if (best.getOffM() > 60.0 && (lastIndex > 30 || lastIndex + 300 < lastPoint)) {
            RouteFollower.Fix global = nearestOnSegments(px, py, 0, lastPoint);
            if (global.getOffM() < best.getOffM())
                best = global;
        }
        // Remembering the matched segment centers the next call's window on it.
        lastIndex = best.getIndex();
        return best;
    }

    public RouteFollower.Fix nearestOnSegments(double px, double py, int first, int last) {
        double bestDist = Double.MAX_VALUE;
        int bestI = first;
        double bestT = 0;

        // The position is projected onto each segment, and t is clamped to 0 to 1 so the nearest
        // point stays within the segment. A zero-length segment uses its start point. Ties keep
        // the earlier segment because only a strictly smaller distance replaces the best one.
        for (int i = first; i <= last; i++) {
            double dx = xs[i + 1] - xs[i];
            double dy = ys[i + 1] - ys[i];
            double len2 = dx * dx + dy * dy;
            double t;
            if (len2 == 0) {
                t = 0;
            } else {
                t = b_2.coerceInDouble(((px - xs[i]) * dx + (py - ys[i]) * dy) / len2, 0, 1);
            }
            double ex = px - (xs[i] + t * dx);
            double ey = py - (ys[i] + t * dy);
            double dist = Math.hypot(ex, ey);
            if (dist < bestDist) {
                bestDist = dist;
                bestI = i;
                bestT = t;
            }
        }

        // The distance along the route is interpolated inside the best segment: with cumulative
        // values 100 and 150 and t 0.4, along is 120.
        double along = cumulative[bestI] + bestT * (cumulative[bestI + 1] - cumulative[bestI]);
        return new RouteFollower.Fix(bestI, along, bestDist);
    }
}
