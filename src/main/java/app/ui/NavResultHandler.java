/*
 * Receives the result of a MapLinkResolver background call on the activity and acts on it, with
 * mode matching the resolver's mode. Mode 0 takes the Pair of places and dropped-part count from
 * an address search and starts navigation to the first place. The other mode takes a Target from a
 * resolved maps link and navigates to its coordinates. When the Target has only a query text, it
 * starts a fresh mode 0 search chained back to a mode 0 handler. Both modes clear
 * NavActivity.searching first.
 */
package app.ui;

import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import app.geo.GpsTracker;
import app.geo.LatLng;
import app.geo.Place;
import app.geo.Target;
import app.media.AsyncScheduler;
import com.obtevan.myandroidauto.NavActivity;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import org.json.JSONObject;
import com.obtevan.myandroidauto.Io;

public final class NavResultHandler extends Lambda implements Function2 {
    public final int mode;
    public final NavActivity activity;
    /**
     * The text that was searched for; mode 0 takes its part before the first comma as the
     * destination name.
     */
    public final String query;

    public NavResultHandler(NavActivity activity, String query, int mode) {
        super(2);
        this.mode = mode;
        this.activity = activity;
        this.query = query;
    }

    @Override
    public final Object invoke(Object parameter1, Object th) {
        try {
            switch (this.mode) {
                case 0: {
                    Pair pair = (Pair) parameter1;
                    Throwable error = (Throwable) th;
                    NavActivity activity = this.activity;
                    // A null pair, as when the search threw, is treated as an empty list with
                    // nothing dropped.
                    int skipped = 0;
                    activity.searching = false;
                    List places;
                    if (pair != null) {
                        places = (List) pair.getFirst();
                    } else {
                        places = null;
                    }
                    if (places == null) {
                        places = EmptyList.INSTANCE;
                    }
                    if (pair != null) {
                        skipped = ((Number) pair.getSecond()).intValue();
                    }
                    if (places.isEmpty()) {
                        Toast.makeText(activity, 2131362033, 1).show();
                        activity.onConnected();
                    } else {
                        Place place = (Place) CollectionsKt.first(places);
                        // A non-zero count means leading address parts were dropped, so a toast
                        // formatted with the found place's name is shown before navigating.
                        if (skipped > 0) {
                            Toast.makeText(activity, activity.getString(2131362034, place.name), 1).show();
                        }
                        // The user's own first address part wins as the name: for "Home, A, B" it
                        // is "Home", and a blank first part falls back to the place name.
                        String typedName = StringsKt.trim(StringsKt.substringBefore(this.query, ',', this.query)).toString();
                        String name = typedName.length() == 0 ? place.name : typedName;
                        JSONObject jSONObject = new JSONObject().put("name", name).put("lat", place.location.lat).put("lon", place.location.lon);
                        activity.startNavigation(jSONObject);
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    Target target = (Target) parameter1;
                    Throwable error = (Throwable) th;
                    NavActivity activity = this.activity;
                    activity.searching = false;
                    // The error, if any, is only logged here.
                    Log.i("NavActivity", "Maps link " + this.query + " -> " + target, error);
                    LatLng latLng;
                    if (target != null) {
                        latLng = target.location;
                    } else {
                        latLng = null;
                    }
                    String namedQuery;
                    if (target != null) {
                        namedQuery = target.query;
                    } else {
                        namedQuery = null;
                    }
                    if (latLng != null) {
                        JSONObject jSONObject = new JSONObject();
                        String name = target.name;
                        if (name == null) {
                            name = activity.getString(2131362209);
                        }
                        JSONObject jSONObject2 = jSONObject.put("name", name).put("lat", latLng.lat).put("lon", latLng.lon);
                        activity.startNavigation(jSONObject2);
                    } else if (namedQuery != null) {
                        // No coordinates in the link, search for its text instead
                        TextView textView = activity.queryInput;
                        textView.setText(namedQuery);
                        GpsTracker navigator = activity.navigator;
                        // Without a GpsTracker no search starts and searching stays false; only
                        // the input text changes.
                        if (navigator != null) {
                            activity.searching = true;
                            activity.onConnected();
                            LatLng currentPosition = navigator.currentPosition;
                            // The current position biases the search, and the new mode 0 handler
                            // reads its Pair result with the new query as the name source.
                            AsyncScheduler.whenDone(Io.run(new MapLinkResolver(namedQuery, currentPosition, 0)), activity, new NavResultHandler(activity, namedQuery, 0));
                        }
                    } else {
                        Toast.makeText(activity, 2131362037, 1).show();
                        activity.onConnected();
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions, such as the JSONException that JSONObject.put declares, leave
            // unchanged through rethrow.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
