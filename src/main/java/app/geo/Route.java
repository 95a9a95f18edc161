/*
 * Holds one computed route: its polyline points, step list, total distance in meters, duration in
 * seconds, and the distance reached at each point. It has no behavior beyond hand-written equals,
 * hashCode and toString over these five fields.
 */
package app.geo;

import java.util.ArrayList;
import java.util.Arrays;

// Route geometry with its steps, totals and the distance along the shape at each point.
public final class Route {
    public final ArrayList<LatLng> points;
    public final ArrayList<RouteStep> steps;
    public final double distanceM;
    public final double durationS;
    // cumulativeM[i] = meters along the shape up to points[i].
    public final double[] cumulativeM;

    /**
     * The lists and array are stored as given, so a caller that later changes them also changes
     * this route and its hash.
     */
    public Route(ArrayList<LatLng> points, ArrayList<RouteStep> steps, double distanceM, double durationS, double[] cumulativeM) {
        this.points = points;
        this.steps = steps;
        this.distanceM = distanceM;
        this.durationS = durationS;
        this.cumulativeM = cumulativeM;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Route)) {
            return false;
        }
        Route other = (Route) o;
        // The cumulative array is compared by reference.
        return points.equals(other.points) && steps.equals(other.steps)
                && Double.compare(distanceM, other.distanceM) == 0
                && Double.compare(durationS, other.durationS) == 0
                && cumulativeM.equals(other.cumulativeM);
    }

    @Override
    public final int hashCode() {
        // Each field's hash is added in declaration order and multiplied by 31 before the next
        // one. The array is hashed by its contents, so two routes that are equal always share the
        // same hash.
        int result = points.hashCode() * 31;
        result = (steps.hashCode() + result) * 31;
        result = (Double.hashCode(distanceM) + result) * 31;
        result = (Double.hashCode(durationS) + result) * 31;
        return Arrays.hashCode(cumulativeM) + result;
    }

    @Override
    public final String toString() {
        // Arrays.toString prints the array's elements rather than an identity string.
        String cumulative = Arrays.toString(cumulativeM);
        return "Route(points=" + points + ", steps=" + steps + ", distanceM=" + distanceM + ", durationS=" + durationS
                + ", cumulativeM=" + cumulative + ")";
    }
}
