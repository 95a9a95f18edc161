/*
 * Describes one maneuver parsed from a routing response: its kind, direction modifier, roundabout
 * exit, driving side, road name, position and the index of the nearest vertex in the route
 * polyline. OsrmRouter.parseRoutes builds these in route order and starts each vertex search at
 * the previous match. As a result, pointIndex values never decrease along one route's step list.
 * Equality covers all seven fields.
 */
package app.geo;

import androidx.annotation.Nullable;

import java.util.Objects;

/** One maneuver along the route (OSRM step). */
public final class RouteStep {
    public final String type;        // depart, turn, merge, off ramp, arrive, ...
    public final @Nullable String modifier; // left, right, slight left, uturn, straight
    /**
     * Holds 0 when the response has no exit, because parseRoutes defaults a missing field to 0.
     */
    public final int exit;           // roundabout exit number
    public final String drivingSide; // "right" / "left"
    public final String road;
    public final LatLng location;    // maneuver point
    /**
     * Indexes the same point list that the cumulative distance table in parseRoutes uses, so it
     * also gives the distance along the route at this maneuver.
     */
    public final int pointIndex;     // index of the route point nearest the maneuver

    public RouteStep(String type, @Nullable String modifier, int exit,
                     String drivingSide, String road, LatLng location,
                     int pointIndex) {
        this.type = type;
        this.modifier = modifier;
        this.exit = exit;
        this.drivingSide = drivingSide;
        this.road = road;
        this.location = location;
        this.pointIndex = pointIndex;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RouteStep)) {
            return false;
        }
        RouteStep other = (RouteStep) o;
        if (!Objects.equals(type, other.type)) {
            return false;
        }
        if (!Objects.equals(modifier, other.modifier)) {
            return false;
        }
        if (exit != other.exit) {
            return false;
        }
        if (!Objects.equals(drivingSide, other.drivingSide)) {
            return false;
        }
        if (!Objects.equals(road, other.road)) {
            return false;
        }
        if (!Objects.equals(location, other.location)) {
            return false;
        }
        return pointIndex == other.pointIndex;
    }

    @Override
    public final int hashCode() {
        int result = type.hashCode();
        // The nullable modifier hashes to 0 when absent, consistent with Objects.equals treating
        // two nulls as equal.
        result = result * 31 + (modifier == null ? 0 : modifier.hashCode());
        result = result * 31 + Integer.hashCode(exit);
        result = result * 31 + drivingSide.hashCode();
        result = result * 31 + road.hashCode();
        result = result * 31 + location.hashCode();
        result = result * 31 + Integer.hashCode(pointIndex);
        return result;
    }

    @Override
    public final String toString() {
        return "RouteStep(type=" + type + ", modifier=" + modifier + ", exit=" + exit + ", drivingSide="
                + drivingSide + ", road=" + road + ", location=" + location + ", pointIndex=" + pointIndex + ")";
    }
}
