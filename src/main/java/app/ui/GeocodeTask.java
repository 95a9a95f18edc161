/*
 * Runs one of three blocking jobs during a background call and returns its result. Mode 0
 * delegates to PlaceSearch.findPlaces. Mode 1 searches for a query inside a named area: it looks
 * up the area's bounding box on Nominatim, caches it in PlaceSearch.cache, then queries Photon
 * and, failing that, a bounded Nominatim search within it. Any other mode verifies an emailed code
 * through AccountApi and may save the account. The area, query and origin fields carry different
 * things per mode, and checked exceptions escape unwrapped through rethrow.
 */
package app.ui;

import android.support.v4.media.session.b_2;
import app.geo.LatLng;
import app.geo.Place;
import app.geo.PlaceSearch;
import com.obtevan.myandroidauto.account.Account;
import com.obtevan.myandroidauto.account.LoginActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeocodeTask extends Lambda implements Function0 {
    public final int mode;
    /**
     * Mode 1 search area; in the verify mode, the email.
     */
    public final String area;
    /**
     * Search text, or the verification code in the verify mode.
     */
    public final String query;
    /**
     * A LatLng that biases searches, which mode 1 lets be null; in the verify mode, the
     * LoginActivity that saves the account.
     */
    public final Object origin;

    public GeocodeTask(String area, String query, Object origin, int mode) {
        super(0);
        this.mode = mode;
        this.area = area;
        this.query = query;
        this.origin = origin;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.mode) {
                case 0: {
                    return PlaceSearch.findPlaces((LatLng) this.origin, this.area, this.query);
                }
                case 1: {
                    List list;
                    // An empty area means a plain search near the origin.
                    if (this.area.length() == 0) {
                        list = PlaceSearch.searchAll(this.query, (LatLng) this.origin);
                    } else {
                        String query = this.query;
                        String area = this.area;
                        LatLng origin = (LatLng) this.origin;
                        // The cache key is the trimmed, lower-cased area, so "Area " and "area"
                        // share an entry.
                        String lowerCase = StringsKt.trim(area).toString().toLowerCase(Locale.ROOT);
                        HashMap boxes = PlaceSearch.cache;
                        double[] box;
                        lookup: {
                            // Reads and writes of the shared map are synchronized, but the network
                            // fetch runs outside the lock. containsKey is used because a cached
                            // null box is a valid answer.
                            synchronized (boxes) {
                                if (boxes.containsKey(lowerCase)) {
                                    box = (double[]) boxes.get(lowerCase);
                                    break lookup;
                                }
                            }
                            String url = "https://nominatim.openstreetmap.org/search?format=json&limit=1&q=".concat(
                                    URLEncoder.encode(area, "UTF-8"));
                            fetch: {
                                try {
                                    String fetched = NetworkClient.fetchText(url);
                                    JSONObject first = new JSONArray(fetched).optJSONObject(0);
                                    if (first == null) {
                                        box = null;
                                        break fetch;
                                    }
                                    JSONArray bounds = first.optJSONArray("boundingbox");
                                    if (bounds == null) {
                                        box = null;
                                        break fetch;
                                    }
                                    // Reads the boundingbox strings in the order south, north,
                                    // west, east and pads each side by a tenth of the span.
                                    // Example: 50, 51, -1, 0 gives pads of 0.1 and a box of -1.1,
                                    // 49.9, 0.1, 51.1.
                                    double s = Double.parseDouble(bounds.getString(0));
                                    double n = Double.parseDouble(bounds.getString(1));
                                    double w = Double.parseDouble(bounds.getString(2));
                                    double e = Double.parseDouble(bounds.getString(3));
                                    double padLat = (n - s) * 0.1;
                                    double padLon = (e - w) * 0.1;
                                    // Stored as west, south, east, north, the order the Photon
                                    // bbox parameter below takes directly.
                                    box = new double[]{w - padLon, s - padLat, e + padLon, n + padLat};
                                } catch (Exception ex) {
                                    // Failed lookups are not cached
                                    box = null;
                                    break lookup;
                                }
                            }
                            synchronized (boxes) {
                                // An empty reply, or one without a boundingbox, is cached as null,
                                // so that area is not looked up again.
                                boxes.put(lowerCase, box);
                            }
                        }
                        // Without a box, the area is appended to the query for an unbounded
                        // search.
                        if (box == null) {
                            list = PlaceSearch.searchAll(query + ", " + area, origin);
                        } else {
                            String bounds = box[0] + "," + box[1] + "," + box[2] + "," + box[3];
                            String photonUrl = "https://photon.komoot.io/api/?q=" + URLEncoder.encode(query, "UTF-8")
                                    + "&limit=8&bbox=" + bounds;
                            // The origin, when known, is added as lat and lon to bias the ranking.
                            String url = origin != null ? photonUrl + "&lat=" + origin.lat + "&lon=" + origin.lon : photonUrl;
                            try {
                                list = PlaceSearch.parsePhotonFeatures(NetworkClient.fetchText(url));
                            } catch (Exception ex) {
                                // A Photon failure counts as no results, so the Nominatim fallback
                                // still runs.
                                list = EmptyList.INSTANCE;
                            }
                            if (list.isEmpty()) {
                                // Fall back to a bounded Nominatim search
                                String nominatimUrl = "https://nominatim.openstreetmap.org/search?format=json&limit=8&bounded=1&viewbox="
                                        + box[0] + "," + box[3] + "," + box[2] + "," + box[1] + "&q="
                                        + URLEncoder.encode(query, "UTF-8");
                                // Nominatim's viewbox takes west, north, east, south, hence the
                                // reordered box indices; this fetch is not caught, so its failure
                                // ends the task with the exception.
                                String fetched = NetworkClient.fetchText(nominatimUrl);
                                JSONArray results = new JSONArray(fetched);
                                IntRange indices = b_2.toExclusiveRange(0, results.length());
                                ArrayList destination = new ArrayList<>();
                                list = destination;
                                Iterator iterator = indices.iterator();
                                while (((IntProgressionIterator) iterator).hasNext()) {
                                    JSONObject item = results.getJSONObject(((IntProgressionIterator) iterator).nextInt());
                                    String optString = item.optString("display_name");
                                    // display_name is split at its first comma into name and
                                    // address; entries with an empty name part are skipped.
                                    String name = StringsKt.trim(StringsKt.substringBefore(optString, ',', optString)).toString();
                                    Place place;
                                    if (name.length() == 0) {
                                        place = null;
                                    } else {
                                        String address = StringsKt.trim(StringsKt.substringAfter(optString, ',', "")).toString();
                                        double lat = item.getDouble("lat");
                                        double lon = item.getDouble("lon");
                                        LatLng location = new LatLng(lat, lon);
                                        place = new Place(location, name, address);
                                    }
                                    if (place != null) {
                                        destination.add(place);
                                    }
                                }
                            }
                        }
                    }
                    return list;
                }
                default: {
                    // Sends the email and code as a verify request; a reply without a token makes
                    // getString throw.
                    JSONObject jSONObject = new JSONObject().put("email", this.area).put("code", this.query);
                    JSONObject send = Account.INSTANCE.call("verify", jSONObject);
                    String string = send.getString("token");
                    Pair pair;
                    // When needsProfile is set, the account is not saved and the second value is
                    // null; otherwise the user object is saved on the LoginActivity first and the
                    // second value is TRUE.
                    if (send.optBoolean("needsProfile")) {
                        pair = new Pair(string, null);
                    } else {
                        JSONObject jSONObject2 = send.getJSONObject("user");
                        ((LoginActivity) this.origin).handOver(string, jSONObject2);
                        Boolean saved = Boolean.TRUE;
                        pair = new Pair(string, saved);
                    }
                    return pair;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
