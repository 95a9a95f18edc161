/*
 * Looks up a place name for one trip endpoint through the Nominatim reverse-geocoding service and
 * writes it back to the stored trip list. It builds the name from road, suburb or neighbourhood,
 * and city or town, and falls back to the response's display_name when that name is empty. Then,
 * while holding the TripRecorder's lock, it sets startName or endName, replaces the stored trip
 * with the same id and saves. It returns null if that trip is no longer stored, and Unit.INSTANCE
 * otherwise, including after any exception.
 */
package app.trips;

import app.geo.LatLng;

import app.ui.NetworkClient;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import org.json.JSONObject;

public final class ReverseGeocodeTask extends Lambda implements Function0 {
    public final boolean isStart;
    public final LatLng point;
    public final TripRepository store;
    public final Trip trip;

    public ReverseGeocodeTask(LatLng latLng, TripRepository tripRecorder, boolean isStart, Trip trip) {
        super(0);
        this.point = latLng;
        this.store = tripRecorder;
        this.isStart = isStart;
        this.trip = trip;
    }

    @Override
    public final Object invoke() {
        String name;
        try {
            LatLng latLng = this.point;
            // Any exception from the fetch or from parsing lands in the catch below, so nothing is
            // saved in that case.
            JSONObject json = new JSONObject(NetworkClient.fetchText("https://nominatim.openstreetmap.org/reverse?format=json&zoom=16&lat=" + latLng.lat + "&lon=" + latLng.lon));
            JSONObject address = json.optJSONObject("address");
            String road = address != null ? address.optString("road") : null;
            if (road == null || road.length() <= 0) {
                road = null;
            }
            String area = address != null ? address.optString("suburb") : null;
            // optString returns an empty string for a missing key, so a missing suburb arrives as
            // "" and the neighbourhood is tried next. Only a null address skips both.
            if (area != null) {
                area = area.length() > 0 ? area : null;
                if (area == null) {
                    area = address != null ? address.optString("neighbourhood") : null;
                    if (area == null || area.length() <= 0) {
                        area = null;
                    }
                }
            }
            String city = address != null ? address.optString("city") : null;
            if (city == null || city.length() <= 0) {
                city = null;
            }
            if (city == null) {
                city = address != null ? address.optString("town") : null;
                if (city == null || city.length() <= 0) {
                    city = null;
                }
            }
            name = CollectionsKt.joinToString(CollectionsKt.distinct(CollectionsKt.listOfNotNull(new String[]{road, area, city})), ", ", "", "", -1, "...", null);
            if (name.length() == 0) {
                String displayName = json.optString("display_name");
                Intrinsics.checkNotNullExpressionValue(displayName, "optString(...)");
                name = StringsKt.substringBefore(displayName, ',', displayName);
            }
            TripRepository tripRecorder = this.store;
            boolean start = this.isStart;
            Trip trip = this.trip;
            // The name is set and the load, replace and save steps run under the recorder's
            // monitor, so they do not interleave with other code synchronized on the same
            // TripRecorder.
            synchronized (tripRecorder) {
                if (start) {
                    trip.getClass();
                    trip.startName = name;
                } else {
                    trip.getClass();
                    trip.endName = name;
                }
                List<Trip> trips = tripRecorder.loadTrips();
                Iterator<Trip> it = trips.iterator();
                int index = 0;
                // Linear search for the first stored trip with the same id; index ends as -1 when
                // none matches.
                while (true) {
                    if (it.hasNext()) {
                        if (it.next().id == trip.id) {
                            break;
                        }
                        index++;
                    } else {
                        index = -1;
                        break;
                    }
                }
                Integer found = index >= 0 ? Integer.valueOf(index) : null;
                if (found != null) {
                    trips.set(found.intValue(), trip);
                    tripRecorder.saveTrips(trips);
                    return Unit.INSTANCE;
                }
                return null;
            }
        } catch (Exception e) {
            return Unit.INSTANCE;
        }
    }
}
