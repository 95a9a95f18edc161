/*
 * Fetches one Photon response and pairs each parsed place with a flag saying whether its feature's
 * osm_key is highway, so searchAll can rank road results last. The response text is parsed twice:
 * once by PlaceSearch.parsePhotonFeatures for the places and once here for the flags. The two
 * lists are matched by position. The task runs on its own thread through a FutureTask, so failures
 * are rethrown unchecked and surface from the future's get.
 */
package app.geo;

import android.support.v4.media.session.b_2;
import app.ui.NetworkClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PhotonParseTask implements Callable {
    /**
     * Only its element (the url) is read; searchAll sets it before the task starts.
     */
    public final Ref.ObjectRef request;

    public PhotonParseTask(Ref.ObjectRef r1) {
        this.request = r1;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        try {
            Ref.ObjectRef patternHolder = this.request;
            HashMap cache = PlaceSearch.cache;
            String fetchText = NetworkClient.fetchText((String) patternHolder.element);
            JSONArray optJSONArray = new JSONObject(fetchText).optJSONArray("features");
            // A response without a features array gives an empty list before any places are
            // parsed.
            if (optJSONArray == null) {
                return CollectionsKt.emptyList();
            }
            List<Place> parsePhotonFeatures = PlaceSearch.parsePhotonFeatures(fetchText);
            IntRange intRange = b_2.toExclusiveRange(0, optJSONArray.length());
            // One highway flag per feature with a name or street and coordinates
            ArrayList arrayList = new ArrayList();
            Iterator iterator = intRange.iterator();
            while (((IntIterator) iterator).hasNext()) {
                int i = ((IntIterator) iterator).nextInt();
                JSONObject optJSONObject = optJSONArray.getJSONObject(i).optJSONObject("properties");
                Boolean bool = null;
                if (optJSONObject != null) {
                    boolean z = true;
                    // The name-or-street test and the coordinates check decide which features
                    // receive a flag; a flag's position in arrayList is what pairs it with a
                    // place.
                    if (optJSONObject.optString("name").length() == 0 && optJSONObject.optString("street").length() == 0) {
                        z = false;
                    }
                    if (z) {
                        JSONObject optJSONObject2 = optJSONArray.getJSONObject(i).optJSONObject("geometry");
                        JSONArray optJSONArray2 = optJSONObject2 == null ? null : optJSONObject2.optJSONArray("coordinates");
                        if (optJSONArray2 != null) {
                            bool = Boolean.valueOf(Intrinsics.areEqual(optJSONObject.optString("osm_key"), "highway"));
                        }
                    }
                }
                if (bool != null) {
                    arrayList.add(bool);
                }
            }
            ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(parsePhotonFeatures, 10));
            int i2 = 0;
            for (Object obj : parsePhotonFeatures) {
                int i3 = i2 + 1;
                // This guard only trips if the index overflows past Integer.MAX_VALUE elements.
                if (i2 < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                Place place = (Place) obj;
                // A place whose index has no flag is paired with false; for example, index 5 when
                // only 5 flags exist.
                Boolean bool2 = (Boolean) CollectionsKt.getOrNull(arrayList, i2);
                arrayList2.add(new Pair(place, Boolean.valueOf(bool2 != null ? bool2.booleanValue() : false)));
                i2 = i3;
            }
            return arrayList2;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Casting to the type parameter lets a checked exception leave call() without a throws clause
     * and without wrapping it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
