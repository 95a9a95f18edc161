/*
 * Comparator over Place objects relative to a reference point, used by PlaceSearch to sort search
 * results. The distance from near is computed afresh on every comparison.
 */
package app.geo;

import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;
import app.drive.DriveRecorderController;

// Kinds 0 and 1 order by distance from near; any other kind puts places within 100 km first
public final class DistanceOrder implements Comparator {
    /**
     * Selects the ordering: searchNearby passes 0, searchPhoton passes 1 and searchAll passes 2.
     */
    public final int kind;
    public final LatLng near;

    public DistanceOrder(LatLng latLng, int i) {
        this.kind = i;
        this.near = latLng;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                LatLng latLng = this.near;
                double distanceMeters = DriveRecorderController.distanceMeters(latLng, ((Place) obj).location);
                return ComparisonsKt.compareValues(distanceMeters, DriveRecorderController.distanceMeters(latLng, ((Place) obj2).location));
            case 1:
                LatLng latLng2 = this.near;
                double distanceMeters2 = DriveRecorderController.distanceMeters(latLng2, ((Place) obj).location);
                return ComparisonsKt.compareValues(distanceMeters2, DriveRecorderController.distanceMeters(latLng2, ((Place) obj2).location));
            default:
                LatLng latLng3 = this.near;
                // Two places that are both inside 100 km, or both outside, compare equal. For
                // example, 40 km against 150 km gives keys 0 and 1, so the nearer-group place
                // comes first.
                boolean z = DriveRecorderController.distanceMeters(((Place) obj).location, latLng3) < 100000.0d;
                return ComparisonsKt.compareValues(z ? 0 : 1, DriveRecorderController.distanceMeters(((Place) obj2).location, latLng3) < 100000.0d ? 0 : 1);
        }
    }
}
