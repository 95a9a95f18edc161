/*
 * Immutable value holding a trip count with summed distance and duration, compared and hashed
 * field by field.
 */
package app.trips;

public final class Totals {
    public final int trips;
    public final double distanceM;
    public final double durationS;

    public Totals(int trips, double distanceM, double durationS) {
        this.trips = trips;
        this.distanceM = distanceM;
        this.durationS = durationS;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Totals)) {
            return false;
        }
        Totals other = (Totals) obj;
        if (this.trips != other.trips) {
            return false;
        }
        // Double.compare is used, so NaN totals equal each other and 0.0 differs from -0.0. This
        // matches how Double.hashCode treats them in hashCode().
        if (Double.compare(this.distanceM, other.distanceM) != 0) {
            return false;
        }
        return Double.compare(this.durationS, other.durationS) == 0;
    }

    @Override
    public final int hashCode() {
        // Folds the three fields in the same order equals() checks them, so equal Totals hash
        // equally.
        int result = Integer.hashCode(this.trips) * 31;
        result = (Double.hashCode(this.distanceM) + result) * 31;
        return Double.hashCode(this.durationS) + result;
    }

    @Override
    public final String toString() {
        return "Totals(trips=" + this.trips + ", distanceM=" + this.distanceM + ", durationS=" + this.durationS + ")";
    }
}
