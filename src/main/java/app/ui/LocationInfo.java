/*
 * Holds a place's short and long names, its coordinates and an optional source JSON object. NaN
 * coordinates mean no position is known, which hasCoordinates reports.
 */
package app.ui;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class LocationInfo {
    public String shortName;

    public LocationInfo(String shortName, String longName, double latitude, double longitude, JSONObject json) {
        Intrinsics.checkNotNullParameter(shortName, "short");
        Intrinsics.checkNotNullParameter(longName, "long");
        this.shortName = shortName;
        this.longName = longName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.json = json;
    }

    public String longName;

    public double latitude;

    public double longitude;
    public final JSONObject json;

    /**
     * Returns false if either coordinate is NaN, so a place with only a latitude counts as having
     * no position.
     */
    public final boolean hasCoordinates() {
        return (Double.isNaN(this.latitude) || Double.isNaN(this.longitude)) ? false : true;
    }

    // Bits of mask mark arguments that take their default value.
    public LocationInfo(String shortName, double latitude, double longitude, int mask) {
        // For example, mask 13 gives an empty shortName and NaN for both coordinates. This
        // constructor always leaves longName empty and json null.
        this((mask & 1) != 0 ? "" : shortName, "", (mask & 4) != 0 ? Double.NaN : latitude, (mask & 8) != 0 ? Double.NaN : longitude, null);
    }
}
