/*
 * Holds one snapshot of navigation along a route: the upcoming RouteStep, the distances and time
 * left, how far the position lies off the line, the arrival flag and the current segment index.
 * All fields are final and are set once in the constructor. A snapshot can therefore be shared
 * freely and compared by value with an earlier one to tell whether anything changed.
 */
package app.geo;

/**
 * Progress along the active route.
 */
public final class RouteProgress {
    /** The next maneuver ahead. */
    public final RouteStep nextStep;
    /** Meters until the next maneuver. */
    public final double distanceToStepM;
    /** Meters of route remaining to the destination. */
    public final double remainingDistanceM;
    /** Seconds remaining to the destination. */
    public final double remainingTimeS;
    /** How far the fix is from the route line. */
    public final double offRouteM;
    /** True once the destination is reached. */
    public final boolean arrived;
    /** Index of the current route segment. */
    public final int segmentIndex;

    /**
     * No argument is checked or normalised, so callers decide the sign and range of every
     * distance, time and index stored here.
     */
    public RouteProgress(RouteStep nextStep, double distanceToStepM,
                         double remainingDistanceM, double remainingTimeS,
                         double offRouteM, boolean arrived, int segmentIndex) {
        this.nextStep = nextStep;
        this.distanceToStepM = distanceToStepM;
        this.remainingDistanceM = remainingDistanceM;
        this.remainingTimeS = remainingTimeS;
        this.offRouteM = offRouteM;
        this.arrived = arrived;
        this.segmentIndex = segmentIndex;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RouteProgress)) {
            return false;
        }
        RouteProgress other = (RouteProgress) o;
        if (!java.util.Objects.equals(nextStep, other.nextStep)) {
            return false;
        }
        // Double.compare is used instead of == so that two NaN values count as equal and 0.0
        // differs from -0.0. This matches Double.hashCode, so equal snapshots hash alike.
        if (Double.compare(distanceToStepM, other.distanceToStepM) != 0) {
            return false;
        }
        if (Double.compare(remainingDistanceM, other.remainingDistanceM) != 0) {
            return false;
        }
        if (Double.compare(remainingTimeS, other.remainingTimeS) != 0) {
            return false;
        }
        if (Double.compare(offRouteM, other.offRouteM) != 0) {
            return false;
        }
        if (arrived != other.arrived) {
            return false;
        }
        return segmentIndex == other.segmentIndex;
    }

    @Override
    public final int hashCode() {
        // Folds the same seven fields that equals compares, in the same order, using multiplier
        // 31. Keep both methods in step when adding a field.
        int result = nextStep.hashCode();
        result = result * 31 + Double.hashCode(distanceToStepM);
        result = result * 31 + Double.hashCode(remainingDistanceM);
        result = result * 31 + Double.hashCode(remainingTimeS);
        result = result * 31 + Double.hashCode(offRouteM);
        result = result * 31 + Boolean.hashCode(arrived);
        result = result * 31 + Integer.hashCode(segmentIndex);
        return result;
    }

    @Override
    public final String toString() {
        // Lists every field for debugging; nextStep is expanded through RouteStep.toString.
        return "RouteProgress(nextStep=" + nextStep + ", distanceToStepM=" + distanceToStepM
                + ", remainingDistanceM=" + remainingDistanceM + ", remainingTimeS=" + remainingTimeS
                + ", offRouteM=" + offRouteM + ", arrived=" + arrived + ", segmentIndex=" + segmentIndex + ")";
    }
}
