/*
 * Stores a latitude/longitude pair compared by value. Equality uses Double.compare, so NaN equals
 * NaN and 0.0 differs from -0.0, matching Double.hashCode.
 */
package app.geo;

/** A geographic coordinate. */
public final class LatLng {
    public final double lat;
    public final double lon;

    public LatLng(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) o;
        if (Double.compare(lat, other.lat) != 0) {
            return false;
        }
        return Double.compare(lon, other.lon) == 0;
    }

    @Override
    public final int hashCode() {
        // Combines both hashes with multiplier 31, in the order equals checks the fields.
        return Double.hashCode(lat) * 31 + Double.hashCode(lon);
    }

    @Override
    public final String toString() {
        return "LatLng(lat=" + lat + ", lon=" + lon + ")";
    }
}
