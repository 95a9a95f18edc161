/*
 * Looks up named places through the public Nominatim and Photon services and returns them as Place
 * lists. findPlaces is the category search: it tries searchNearby (Nominatim, sequential and
 * paced) and falls back to searchPhoton (Photon, one PhotonQuery per keyword on a thread pool).
 * Both drop duplicate coordinates, keep places within 10 km and sort by distance with
 * DistanceOrder. searchAll is the free-text search: it runs PhotonParseTask on a background thread
 * while geocodeNear runs on the caller's thread, then merges, deduplicates, orders and caps the
 * results.
 */
package app.geo;

import android.support.v4.media.session.b_2;
import app.ui.NetworkClient;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.drive.DriveRecorderController;

public abstract class PlaceSearch {
    public static final HashMap cache = new HashMap();
    /**
     * Seven Triple entries; the second argument of each matches a key of keywords and
     * osmTagMap.
     */
    public static final List categories;
    /**
     * Maps a category key to the Photon query words that searchPhoton fans out. For example, fuel
     * maps to eleven words and so to eleven requests on the pool.
     */
    public static final Object keywords;
    /**
     * Maps a category key to the Nominatim terms that searchNearby sends; entries such as
     * [amenity=fuel] are sent verbatim as the q text.
     */
    public static final Object osmTagMap;

    static {
        List asList = ArraysKt.asList(new Triple[]{new Triple("Fuel", "fuel", "amenity:fuel"), new Triple("CNG", "cng", "amenity:fuel"), new Triple("Mosque", "mosque", "amenity:place_of_worship"), new Triple("ATM", "atm", "amenity:atm"), new Triple("Food", "restaurant", "amenity:restaurant"), new Triple("Hospital", "hospital", "amenity:hospital"), new Triple("Parking", "parking", "amenity:parking")});
        categories = asList;
        keywords = MapsKt.mapOf(new Pair[]{new Pair("fuel", ArraysKt.asList(new String[]{"petrol", "fuel", "pump", "bunk", "indian", "bharat", "hp", "reliance", "essar", "shell", "station"})), new Pair("cng", ArraysKt.asList(new String[]{"cng", "gas"})), new Pair("mosque", ArraysKt.asList(new String[]{"masjid", "mosque", "jama", "jamia"})), new Pair("atm", ArraysKt.asList(new String[]{"atm", "bank"})), new Pair("restaurant", ArraysKt.asList(new String[]{"restaurant", "hotel", "food", "biryani", "cafe"})), new Pair("hospital", ArraysKt.asList(new String[]{"hospital", "clinic", "nursing"})), new Pair("parking", b_2.singletonListOf("parking"))});
        osmTagMap = MapsKt.mapOf(new Pair[]{new Pair("fuel", b_2.singletonListOf("[amenity=fuel]")), new Pair("cng", b_2.singletonListOf("cng")), new Pair("mosque", ArraysKt.asList(new String[]{"masjid", "mosque"})), new Pair("atm", b_2.singletonListOf("[amenity=atm]")), new Pair("restaurant", b_2.singletonListOf("[amenity=restaurant]")), new Pair("hospital", b_2.singletonListOf("[amenity=hospital]")), new Pair("parking", b_2.singletonListOf("[amenity=parking]"))});
    }

    public static List findPlaces(LatLng near, String word, String tag) throws UnsupportedEncodingException, InterruptedException, ExecutionException {
        Intrinsics.checkNotNullParameter(word, "word");
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(near, "near");
        List places = null;
        try {
            places = searchNearby(word, near);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception unused) {
            // fall back to Photon below
        }
        // Only a null or empty Nominatim result falls through to Photon.
        if (places != null && !places.isEmpty()) {
            return places;
        }
        try {
            places = searchPhoton(near, word, tag);
        } catch (Exception e) {
            // If searchNearby returned an empty list, a Photon failure is swallowed and that empty
            // list is returned. The exception propagates only when searchNearby itself threw.
            if (places == null) {
                throw e;
            }
        }
        return places;
    }

    /**
     * Queries each term with a 3 km box and then a 10 km box, so a two-term list costs four
     * requests. The pause before every request after the first keeps calls more than a second
     * apart across both terms and radii.
     */
    public static List searchNearby(String str, LatLng latLng) throws UnsupportedEncodingException, InterruptedException, JSONException {
        List singletonListOf;
        ArrayList arrayList = new ArrayList();
        List list = (List) ((Map) osmTagMap).get(str);
        if (list == null) {
            singletonListOf = b_2.singletonListOf(str);
        } else {
            singletonListOf = list;
        }
        // z stays true only until the first request has been made.
        boolean z = true;
        for (String term : (List<String>) singletonListOf) {
            for (double d : new double[]{3000.0d, 10000.0d}) {
                if (!z) {
                    Thread.sleep(1100L);
                }
                // Half-size of the viewbox in degrees; the longitude span widens with latitude
                double halfHeight = d / 111320.0d;
                double radians = Math.toRadians(latLng.lat);
                double cos;
                // Clamping cos at 0.1 caps the widening at ten times the latitude span near the
                // poles. For example, at 60° latitude cos is 0.5, so for d = 3000 the half-width
                // is about 0.0539° against a half-height of about 0.0269°.
                if (Math.cos(radians) < 0.1d) {
                    cos = 0.1d;
                } else {
                    cos = Math.cos(radians);
                }
                double halfWidth = d / (111320.0d * cos);
                // The viewbox is given as west, north, east, south, and bounded=1 restricts hits
                // to that box.
                String concat = "https://nominatim.openstreetmap.org/search?format=json&limit=40&bounded=1&viewbox="
                        + (latLng.lon - halfWidth) + "," + (latLng.lat + halfHeight) + "," + (latLng.lon + halfWidth) + "," + (latLng.lat - halfHeight) + "&q="
                        + URLEncoder.encode(term, "UTF-8");
                JSONArray jSONArray = new JSONArray(NetworkClient.fetchText(concat));
                int length2 = jSONArray.length();
                for (int i = 0; i < length2; i++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(i);
                    String optString = jSONObject.optString("display_name");
                    String optString2 = jSONObject.optString("name");
                    // Without a name, the text before the first comma of display_name is used. The
                    // address is the trimmed text after that comma, or empty when there is none.
                    // Results that are still nameless are dropped.
                    if (optString2.length() == 0) {
                        Intrinsics.checkNotNull(optString);
                        optString2 = StringsKt.trim(StringsKt.substringBefore(optString, ',', optString)).toString();
                    }
                    Intrinsics.checkNotNull(optString2);
                    if (optString2.length() != 0) {
                        Intrinsics.checkNotNull(optString);
                        arrayList.add(new Place(new LatLng(jSONObject.getDouble("lat"), jSONObject.getDouble("lon")), optString2, StringsKt.trim(StringsKt.substringAfter(optString, ',', "")).toString()));
                    }
                }
                z = false;
            }
        }
        HashSet hashSet = new HashSet();
        ArrayList arrayList2 = new ArrayList();
        for (Object obj : arrayList) {
            Place place = (Place) obj;
            Locale locale = Locale.US;
            Object[] objArr = new Object[2];
            LatLng latLng2 = place.location;
            objArr[0] = Double.valueOf(latLng2.lat);
            objArr[1] = Double.valueOf(latLng2.lon);
            // Places are deduplicated by coordinates rounded to four decimals, keeping the first;
            // 12.34561 and 12.34564 both give 12.3456. Locale.US keeps the decimal separator a dot
            // whatever the device locale.
            if (hashSet.add(String.format(locale, "%.4f,%.4f", Arrays.copyOf(objArr, 2)))) {
                arrayList2.add(obj);
            }
        }
        ArrayList arrayList3 = new ArrayList();
        for (Object obj2 : arrayList2) {
            // The square 10 km box reaches about 14.1 km at its corners, so this distance filter
            // trims those hits.
            if (DriveRecorderController.distanceMeters(latLng, ((Place) obj2).location) <= 10000.0d) {
                arrayList3.add(obj2);
            }
        }
        return CollectionsKt.sortedWith(arrayList3, new DistanceOrder(latLng, 0));
    }

    /**
     * Searches a box of about ±10 km around latLng with every keyword for str in parallel, each
     * request restricted by the osm_tag filter str2.
     */
    public static List searchPhoton(LatLng latLng, String str, String str2) throws UnsupportedEncodingException, InterruptedException, ExecutionException {
        double radians = Math.toRadians(latLng.lat);
        double cos;
        if (Math.cos(radians) < 0.1d) {
            cos = 0.1d;
        } else {
            cos = Math.cos(radians);
        }
        double d = 10000.0d / (111320.0d * cos);
        // The bbox is min lon, min lat, max lon, max lat, unlike searchNearby's north-before-south
        // order. The fixed 0.0898… is 10000 / 111320, the same half-height searchNearby computes
        // for 10 km.
        String concat = (latLng.lon - d) + "," + (latLng.lat - 0.08983111749910169d) + "," + (latLng.lon + d) + "," + (latLng.lat + 0.08983111749910169d);
        List list = (List) ((Map) keywords).get(str);
        if (list == null) {
            list = b_2.singletonListOf(str);
        }
        List<String> list2 = list;
        // Four worker threads bound the number of simultaneous Photon requests. The pool is shut
        // down in finally even if a get throws.
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(4);
        try {
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list2, 10));
            for (String str3 : list2) {
                arrayList.add(newFixedThreadPool.submit(new PhotonQuery(str3, str2, concat)));
            }
            ArrayList arrayList2 = new ArrayList();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                // get blocks on each future in submission order, so merged results keep keyword
                // order, and deduplication keeps the earliest keyword's hit.
                Object obj = ((Future) it.next()).get();
                Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
                CollectionsKt.addAll(arrayList2, (List) obj);
            }
            HashSet hashSet = new HashSet();
            ArrayList arrayList3 = new ArrayList();
            for (Object obj2 : arrayList2) {
                Place place = (Place) obj2;
                Locale locale = Locale.US;
                Object[] objArr = new Object[2];
                LatLng latLng2 = place.location;
                objArr[0] = Double.valueOf(latLng2.lat);
                objArr[1] = Double.valueOf(latLng2.lon);
                if (hashSet.add(String.format(locale, "%.4f,%.4f", Arrays.copyOf(objArr, 2)))) {
                    arrayList3.add(obj2);
                }
            }
            if (arrayList3.isEmpty() && arrayList2.isEmpty()) {
                // No results: one unfiltered request for the first keyword; its answer is not used
                NetworkClient.fetchText("https://photon.komoot.io/api/?q=" + URLEncoder.encode((String) CollectionsKt.first(list2), "UTF-8") + "&limit=1");
            }
            ArrayList arrayList4 = new ArrayList();
            for (Object obj3 : arrayList3) {
                if (DriveRecorderController.distanceMeters(latLng, ((Place) obj3).location) <= 10000.0d) {
                    arrayList4.add(obj3);
                }
            }
            return CollectionsKt.sortedWith(arrayList4, new DistanceOrder(latLng, 1));
        } finally {
            newFixedThreadPool.shutdown();
        }
    }

    /**
     * Plain forward geocoding of up to five hits. The name always comes from display_name before
     * the first comma, ignoring the name field, and hits whose name is empty are dropped.
     */
    public static ArrayList geocode(String str) throws UnsupportedEncodingException, JSONException {
        String concat = "https://nominatim.openstreetmap.org/search?format=json&limit=5&q=" + URLEncoder.encode(str, "UTF-8");
        JSONArray jSONArray = new JSONArray(NetworkClient.fetchText(concat));
        IntRange intRange = b_2.toExclusiveRange(0, jSONArray.length());
        ArrayList arrayList = new ArrayList();
        Iterator iterator = intRange.iterator();
        while (((IntIterator) iterator).hasNext()) {
            JSONObject jSONObject = jSONArray.getJSONObject(((IntIterator) iterator).nextInt());
            String optString = jSONObject.optString("display_name");
            Intrinsics.checkNotNull(optString);
            String obj = StringsKt.trim(StringsKt.substringBefore(optString, ',', optString)).toString();
            String str2 = null;
            if (!(obj.length() == 0)) {
                str2 = StringsKt.trim(StringsKt.substringAfter(optString, ',', "")).toString();
            }
            if (str2 != null) {
                arrayList.add(new Place(new LatLng(jSONObject.getDouble("lat"), jSONObject.getDouble("lon")), obj, str2));
            }
        }
        return arrayList;
    }

    public static ArrayList geocodeNear(String str, LatLng latLng) throws UnsupportedEncodingException, JSONException {
        String concat = "https://nominatim.openstreetmap.org/search?format=json&limit=8&q=" + URLEncoder.encode(str, "UTF-8");
        // The ±0.5° viewbox is sent without bounded=1, so Nominatim uses it to prefer nearby hits
        // rather than to exclude distant ones.
        if (latLng != null) {
            concat = concat + "&viewbox=" + (latLng.lon - 0.5d) + "," + (latLng.lat + 0.5d) + "," + (latLng.lon + 0.5d) + "," + (latLng.lat - 0.5d);
        }
        JSONArray jSONArray = new JSONArray(NetworkClient.fetchText(concat));
        IntRange intRange = b_2.toExclusiveRange(0, jSONArray.length());
        ArrayList arrayList = new ArrayList();
        Iterator iterator = intRange.iterator();
        while (((IntIterator) iterator).hasNext()) {
            JSONObject jSONObject = jSONArray.getJSONObject(((IntIterator) iterator).nextInt());
            String optString = jSONObject.optString("display_name");
            String optString2 = jSONObject.optString("name");
            if (optString2.length() == 0) {
                Intrinsics.checkNotNull(optString);
                optString2 = StringsKt.trim(StringsKt.substringBefore(optString, ',', optString)).toString();
            }
            // Same name and address derivation as searchNearby; a null str2 marks a hit with no
            // usable name, which is skipped.
            String str2 = null;
            if (!(optString2.length() == 0)) {
                Intrinsics.checkNotNull(optString);
                str2 = StringsKt.trim(StringsKt.substringAfter(optString, ',', "")).toString();
            }
            if (str2 != null) {
                arrayList.add(new Place(new LatLng(jSONObject.getDouble("lat"), jSONObject.getDouble("lon")), optString2, str2));
            }
        }
        return arrayList;
    }

    public static List parsePhotonFeatures(String str) throws JSONException {
        JSONArray optJSONArray = new JSONObject(str).optJSONArray("features");
        if (optJSONArray == null) {
            return CollectionsKt.emptyList();
        }
        IntRange intRange = b_2.toExclusiveRange(0, optJSONArray.length());
        ArrayList arrayList = new ArrayList();
        Iterator iterator = intRange.iterator();
        while (((IntIterator) iterator).hasNext()) {
            JSONObject jSONObject = optJSONArray.getJSONObject(((IntIterator) iterator).nextInt());
            JSONObject optJSONObject = jSONObject.optJSONObject("properties");
            Place place = null;
            if (optJSONObject != null) {
                JSONObject optJSONObject2 = jSONObject.optJSONObject("geometry");
                JSONArray optJSONArray2 = optJSONObject2 == null ? null : optJSONObject2.optJSONArray("coordinates");
                if (optJSONArray2 != null) {
                    // A feature without a name property is named from street and house number
                    // joined by a space; if that gives an empty string, the feature is dropped.
                    String optStringOrNull = optStringOrNull("name", optJSONObject);
                    if (optStringOrNull == null) {
                        optStringOrNull = CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[]{optStringOrNull("street", optJSONObject), optStringOrNull("housenumber", optJSONObject)}), " ", "", "", -1, "...", null);
                        if (optStringOrNull.length() <= 0) {
                            optStringOrNull = null;
                        }
                    }
                    if (optStringOrNull != null) {
                        // The address joins street, city, state and country with ", ", leaving out
                        // any part equal to the name, so a feature named after its street does not
                        // repeat it.
                        List listOf = CollectionsKt.listOfNotNull(new String[]{optStringOrNull("street", optJSONObject), optStringOrNull("city", optJSONObject), optStringOrNull("state", optJSONObject), optStringOrNull("country", optJSONObject)});
                        ArrayList arrayList2 = new ArrayList();
                        Iterator it = listOf.iterator();
                        while (it.hasNext()) {
                            Object next = it.next();
                            if (!Intrinsics.areEqual((String) next, optStringOrNull)) {
                                arrayList2.add(next);
                            }
                        }
                        // Photon answers in GeoJSON, whose coordinates arrays are longitude then
                        // latitude, hence index 1 for lat and index 0 for lon.
                        place = new Place(new LatLng(optJSONArray2.getDouble(1), optJSONArray2.getDouble(0)), optStringOrNull, CollectionsKt.joinToString(CollectionsKt.distinct(arrayList2), ", ", "", "", -1, "...", null));
                    }
                }
            }
            if (place != null) {
                arrayList.add(place);
            }
        }
        return arrayList;
    }

    /**
     * Turns the empty string that org.json's optString gives for a missing key into null, so
     * callers can tell absent from present. The key comes first, then the object.
     */
    public static final String optStringOrNull(String str, JSONObject jSONObject) {
        String optString = jSONObject.optString(str);
        Intrinsics.checkNotNull(optString);
        if (optString.length() > 0) {
            return optString;
        }
        return null;
    }

    /**
     * Photon and Nominatim run at the same time: Photon on a thread named photon and geocodeNear
     * on the caller's thread. The Photon result is awaited for at most 25 s.
     */
    public static List searchAll(String str, LatLng latLng) throws IOException {
        Intrinsics.checkNotNullParameter(str, "query");
        Ref.ObjectRef patternHolder = new Ref.ObjectRef();
        String concat = "https://photon.komoot.io/api/?q=" + URLEncoder.encode(str, "UTF-8") + "&limit=8";
        patternHolder.element = concat;
        if (latLng != null) {
            // With a position, lat and lon are added so Photon favours results near it.
            patternHolder.element = concat + "&lat=" + latLng.lat + "&lon=" + latLng.lon;
        }
        FutureTask futureTask = new FutureTask(new PhotonParseTask(patternHolder));
        new Thread(futureTask, "photon").start();
        List photonPairs = null;
        Collection geocoded;
        Throwable th;
        try {
            geocoded = geocodeNear(str, latLng);
            th = null;
        } catch (Exception e) {
            // A geocodeNear failure is remembered but not thrown yet, so Photon results alone can
            // still answer.
            th = e;
            geocoded = null;
        }
        try {
            photonPairs = (List) futureTask.get(25L, TimeUnit.SECONDS);
        } catch (Exception e2) {
            // The geocodeNear error takes precedence in the message; a Photon failure or timeout
            // is recorded only when there was none.
            if (th == null) {
                th = e2;
            }
        }
        // An IOException is thrown only when both sources failed; one successful list, even an
        // empty one, is enough to continue.
        if (photonPairs == null && geocoded == null) {
            String message;
            if (th == null || (message = th.getMessage()) == null) {
                message = "no answer";
            }
            throw new IOException("Search failed (" + message + ")");
        }
        List emptyList = CollectionsKt.emptyList();
        ArrayList arrayList = new ArrayList();
        // The Photon pairs are split by their highway flag: the flagged places go into arrayList2
        // and the rest into arrayList4.
        for (Object obj2 : photonPairs == null ? emptyList : photonPairs) {
            if (((Boolean) ((Pair) obj2).getSecond()).booleanValue()) {
                arrayList.add(obj2);
            }
        }
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            arrayList2.add((Place) ((Pair) it.next()).getFirst());
        }
        ArrayList arrayList5 = new ArrayList();
        ArrayList arrayList3 = new ArrayList();
        for (Object obj3 : photonPairs == null ? emptyList : photonPairs) {
            if (!((Boolean) ((Pair) obj3).getSecond()).booleanValue()) {
                arrayList3.add(obj3);
            }
        }
        ArrayList arrayList4 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList3, 10));
        Iterator it2 = arrayList3.iterator();
        while (it2.hasNext()) {
            arrayList4.add((Place) ((Pair) it2.next()).getFirst());
        }
        // Highway results go last; a place with the same name within 300 m of an earlier one is skipped
        List<Place> plus = CollectionsKt.plus(CollectionsKt.plus(arrayList4, geocoded == null ? emptyList : geocoded), arrayList2);
        outer:
        for (Place place3 : plus) {
            if (!arrayList5.isEmpty()) {
                Iterator it3 = arrayList5.iterator();
                while (it3.hasNext()) {
                    Place place4 = (Place) it3.next();
                    // For example, two entries named Central Station 120 m apart collapse into
                    // one, while the same name 2 km away is kept.
                    if (place4.name.equalsIgnoreCase(place3.name) && DriveRecorderController.distanceMeters(place4.location, place3.location) < 300.0d) {
                        continue outer;
                    }
                }
            }
            arrayList5.add(place3);
        }
        // With a position and more than one place, places within 100 km move ahead of farther
        // ones; in every case at most 12 places are returned.
        if (latLng != null && arrayList5.size() > 1) {
            CollectionsKt.sortWith(arrayList5, new DistanceOrder(latLng, 2));
        }
        return CollectionsKt.take(arrayList5, 12);
    }
}
