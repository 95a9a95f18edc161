/*
 * Dispatches asynchronous results to screens, with the int kind chosen at construction picking
 * both the branch and how target, arg and extra are cast. Two-argument results (a value plus a
 * Throwable or message) arrive through invoke(Object, Object), which handles the music browser
 * list (2), place search results (3 and 4), a latch hand-off (5) and GPS route results (every
 * other kind, including 6 from the tracker constructor). One-argument results arrive through
 * invoke(Object), which saves account
 * details (0) or creates a playlist (any other kind). A handler must be invoked through the method
 * that matches its kind, since each branch casts its fields without checking.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.MusicActivity;
import com.obtevan.myandroidauto.NavActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import app.carlink.media.CarSession;
import app.drive.DriveRecorderController;
import app.geo.GpsTracker;
import app.geo.LatLng;
import app.geo.Place;
import app.geo.Route;
import app.media.AsyncScheduler;
import com.obtevan.myandroidauto.Io;

/**
 * Callback for several asynchronous results; {@code kind} selects the branch.
 */
public final class ResultHandler extends Lambda implements Function1, Function2 {
    /**
     * What kind, target, arg and extra hold depends on the branch; all four are final, so one
     * handler always serves the same result path.
     */
    public final int kind;
    public final Object target;
    public final Object arg;
    public final Object extra;

    /**
     * Generic constructor used for every kind; the caller must pass objects of the types the
     * chosen branch casts to, or a ClassCastException is thrown when the result arrives.
     */
    public ResultHandler(Object target, Object arg, Object extra, int kind) {
        super(2);
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.extra = extra;
    }

    /**
     * Every branch returns Unit.INSTANCE, so callers get no value back; in kinds 2, 3 and 4 a null
     * n marks failure, and mostSevere then may carry the Throwable.
     */
    @Override
    public Object invoke(Object n, Object mostSevere) {
        // JSON calls declare JSONException; it is rethrown unchanged
        try {
            // obj is replaced only in kind 4, where a non-null result list takes its place; the
            // default branch uses it when the route list is null.
            List obj = EmptyList.INSTANCE;
            switch (this.kind) {
                case 2: {
                    JSONArray json = (JSONArray) n;
                    Throwable throwable = (Throwable) mostSevere;
                    MusicActivity frame = (MusicActivity) this.target;
                    String lastLoadedId = frame.lastLoadedId;
                    String requestedId = (String) this.arg;
                    // Results for an older request are dropped: the screen changes only when the
                    // requested id still equals lastLoadedId, so a slow response cannot overwrite
                    // a newer listing.
                    if (Intrinsics.areEqual(lastLoadedId, requestedId)) {
                        ((View) this.extra).setVisibility(View.GONE);
                        // A null array marks failure: the status view shows the Throwable's
                        // message, or the string from resource 2131362248 when there is no
                        // Throwable or it has no message.
                        if (json == null) {
                            TextView v1 = frame.statusView;
                            // statusView and listView are checked before each use; when unset,
                            // throwUninitializedPropertyAccessException throws, so the throw null
                            // after it is never reached.
                            if (v1 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("status");
                                throw null;
                            }
                            String message;
                            if (throwable == null || (message = throwable.getMessage()) == null) {
                                message = frame.getString(2131362248);
                            }
                            v1.setText(message);
                        } else {
                            TextView v1 = frame.statusView;
                            if (v1 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("status");
                                throw null;
                            }
                            v1.setVisibility(View.GONE);
                            ListView list = frame.listView;
                            if (list == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("list");
                                throw null;
                            }

                            // Every entry is read by index as a JSONObject first; an entry that is
                            // not an object makes getJSONObject throw, which aborts the whole
                            // listing.
                            IntRange range = android.support.v4.media.session.b_2.toExclusiveRange(0, json.length());
                            int capacity = CollectionsKt.collectionSizeOrDefault(range, 10);
                            ArrayList objects = new ArrayList<>(capacity);
                            Iterator iterator2 = range.iterator();
                            while (((IntProgressionIterator) iterator2).hasNext()) {
                                objects.add(json.getJSONObject(((IntProgressionIterator) iterator2).nextInt()));
                            }
                            // Entries whose id is exactly youtube|paste are left out of the rows.
                            ArrayList filtered = new ArrayList<>();
                            for (Object next2 : objects) {
                                if (!Intrinsics.areEqual(((JSONObject) next2).optString("id"), "youtube|paste")) {
                                    filtered.add(next2);
                                }
                            }
                            capacity = CollectionsKt.collectionSizeOrDefault(filtered, 10);
                            ArrayList items = new ArrayList<>(capacity);
                            for (JSONObject value : (ArrayList<JSONObject>) filtered) {
                                String art = value.optString("art");
                                // The int passed to ListItem comes from the first test in this
                                // chain that matches the item's id, so order matters: an id of
                                // exactly radio gets 2131099730 before the startsWith test with
                                // radio is tried, and recent gets 2131099709.
                                int tilt;
                                if (Intrinsics.areEqual(value.optString("id"), "radio")) {
                                    tilt = 2131099730;
                                } else if (StringsKt.startsWith(value.optString("id"), "radio", false)) {
                                    tilt = 2131099701;
                                } else if (StringsKt.startsWith(value.optString("id"), "station|", false)) {
                                    tilt = 2131099701;
                                } else if (Intrinsics.areEqual(value.optString("id"), "recent")) {
                                    tilt = 2131099709;
                                } else if (Intrinsics.areEqual(value.optString("id"), "recentrandom")) {
                                    tilt = 2131099744;
                                } else if (Intrinsics.areEqual(value.optString("id"), "nowplaying")) {
                                    tilt = 2131099727;
                                } else if (Intrinsics.areEqual(value.optString("id"), "youtube")
                                        || Intrinsics.areEqual(value.optString("id"), "youtube|paste")) {
                                    tilt = 2131099758;
                                } else if (StringsKt.startsWith(value.optString("id"), "yt|", false)) {
                                    tilt = 2131099758;
                                } else if (Intrinsics.areEqual(value.optString("id"), "docs|pick")) {
                                    tilt = 2131099705;
                                } else if (Intrinsics.areEqual(value.optString("id"), "playlists")
                                        || Intrinsics.areEqual(value.optString("id"), "playlists|new")) {
                                    tilt = 2131099728;
                                } else if (StringsKt.startsWith(value.optString("id"), "playlist/", false)
                                        && value.optBoolean("browsable")) {
                                    tilt = 2131099728;
                                } else if (Intrinsics.areEqual(value.optString("id"), "dropbox|login")
                                        || Intrinsics.areEqual(value.optString("id"), "dropbox|logout")
                                        || Intrinsics.areEqual(value.optString("id"), "dropbox|key")) {
                                    tilt = 2131099702;
                                } else if (StringsKt.startsWith(value.optString("id"), "dropbox|home|", false)) {
                                    tilt = 2131099702;
                                } else if (StringsKt.startsWith(value.optString("id"), "dropbox|keep|", false)) {
                                    tilt = 2131099702;
                                } else if (StringsKt.startsWith(value.optString("id"), "dropbox|unkeep|", false)
                                        || Intrinsics.areEqual(value.optString("id"), "dropbox")) {
                                    tilt = 2131099702;
                                } else if (value.optBoolean("browsable")) {
                                    tilt = 2131099705;
                                } else {
                                    tilt = 2131099701;
                                }
                                String string = value.optString("title");
                                String string2 = value.optString("subtitle");
                                Intrinsics.checkNotNull(art);
                                // Each row carries its source JSONObject next to title and
                                // subtitle; optString yields an empty string for missing keys, so
                                // rows never get null text.
                                items.add(new ListItem(string, string2, tilt, value, null));
                            }
                            // Click and long-click listeners are set on every successful load,
                            // replacing those from the previous listing.
                            list.setAdapter(new ItemAdapter(frame, items));

                            // Scroll-to current track
                            if (Intrinsics.areEqual(requestedId, "nowplaying")) {
                                // For the nowplaying listing, the loop walks json indices until an
                                // object with current set to true turns up; current is left null
                                // when none does.
                                Iterator it = android.support.v4.media.session.b_2.toExclusiveRange(0, json.length()).iterator();
                                Object current;
                                do {
                                    IntProgressionIterator it2 = (IntProgressionIterator) it;
                                    if (!it2.hasNext()) {
                                        current = null;
                                        break;
                                    }
                                    current = it2.next();
                                } while (!json.getJSONObject(((Number) current).intValue()).optBoolean("current"));
                                Number number = (Integer) current;
                                if (number != null) {
                                    int index = number.intValue();
                                    ListView selectList = frame.listView;
                                    if (selectList == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("list");
                                        throw null;
                                    }
                                    // The selection lands one row above the current item, clamped
                                    // at zero: current at index 5 selects 4, at index 0 selects 0;
                                    // the index counts positions in json, not in the filtered
                                    // rows.
                                    index--;
                                    selectList.setSelection(Math.max(0, index));
                                }
                            }

                            ListView listView2 = frame.listView;
                            if (listView2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("list");
                                throw null;
                            }
                            listView2.setOnItemClickListener(new ItemClickHandler(0, frame));
                            listView2 = frame.listView;
                            if (listView2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("list");
                                throw null;
                            }
                            listView2.setOnItemLongClickListener(new ItemLongClickHandler(frame, 0));
                        }
                    }
                    return Unit.INSTANCE;
                }

                case 3: {
                    Iterable iterable = (List) n;
                    Throwable throwable2 = (Throwable) mostSevere;
                    NavActivity navActivity2 = (NavActivity) this.target;
                    // searching is cleared before anything else, whether the search failed or
                    // succeeded.
                    navActivity2.searching = false;
                    if (iterable == null) {
                        String message;
                        if (throwable2 == null || (message = throwable2.getMessage()) == null) {
                            message = navActivity2.getString(2131362248);
                        }
                        // A failed search shows its message as a long toast (duration 1) and still
                        // calls onConnected, as the success path does at its end.
                        Toast.makeText(navActivity2, message, 1).show();
                        navActivity2.onConnected();
                    } else {
                        int capacity = CollectionsKt.collectionSizeOrDefault(iterable, 10);
                        ArrayList items = new ArrayList<>(capacity);
                        for (Place place : (Iterable<Place>) iterable) {
                            LatLng location = place.location;
                            // The subtitle is the formatted distance from the LatLng in extra to
                            // the place, joined to the address by a middle dot; extra must be a
                            // LatLng.
                            String subtitle = AsyncScheduler.formatDistance(
                                    DriveRecorderController.distanceBetween((LatLng) this.extra, location))
                                    + " \u00b7 " + place.address;
                            // The row payload is a JSONObject with name, lat and lon; items is
                            // also passed to both listeners, so clicked positions map to the same
                            // entries.
                            JSONObject put = new JSONObject();
                            String name = place.name;
                            JSONObject put1 = put.put("name", name);
                            LatLng location2 = place.location;
                            JSONObject put2 = put1.put("lat", location2.lat).put("lon", location2.lon);
                            items.add(new ListItem(name, subtitle, 2131099726, put2, null));
                        }
                        // An empty but non-null result still installs an empty adapter, after a
                        // short toast formatted with the query in arg.
                        if (items.isEmpty()) {
                            Toast.makeText(navActivity2, navActivity2.getString(2131362123, (String) this.arg), 0).show();
                        }
                        ListView listView = navActivity2.resultsList;
                        if (listView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("results");
                            throw null;
                        }
                        listView.setAdapter(new ItemAdapter(navActivity2, items));
                        listView = navActivity2.resultsList;
                        if (listView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("results");
                            throw null;
                        }
                        listView.setOnItemClickListener(new NavItemClickListener(navActivity2, items, 1));
                        listView = navActivity2.resultsList;
                        if (listView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("results");
                            throw null;
                        }
                        listView.setOnItemLongClickListener(new NavItemLongClickListener(navActivity2, items, 1));
                        navActivity2.onConnected();
                    }
                    return Unit.INSTANCE;
                }

                case 4: {
                    List places = (List) n;
                    Throwable t = (Throwable) mostSevere;
                    NavActivity navActivity = (NavActivity) this.target;
                    // Unlike kind 3, failure here still rebuilds the list: a null result is
                    // reported by toast, then obj is listed instead, followed by the extra row.
                    navActivity.searching = false;
                    if (places == null) {
                        String message;
                        if (t == null || (message = t.getMessage()) == null) {
                            message = navActivity.getString(2131362248);
                        }
                        Toast.makeText(navActivity, message, 1).show();
                    } else if (places.isEmpty()) {
                        Toast.makeText(navActivity, 2131362119, 0).show();
                    }
                    if (places != null) {
                        obj = places;
                    }
                    int capacity = CollectionsKt.collectionSizeOrDefault(obj, 10);
                    ArrayList items = new ArrayList<>(capacity);
                    for (Place place3 : (List<Place>) obj) {
                        String name = place3.name;
                        JSONObject put3 = new JSONObject().put("name", place3.name);
                        LatLng location = place3.location;
                        JSONObject put4 = put3.put("lat", location.lat).put("lon", location.lon);
                        String address = place3.address;
                        items.add(new ListItem(name, address, 2131099726, put4, null));
                    }
                    String query = (String) this.arg;
                    String title = navActivity.getString(2131362014, new Object[] { query });
                    String subtitle = navActivity.getString(2131362015);
                    String area = (String) this.extra;
                    // The extra row's payload holds the query under the key google: arg Cafe with
                    // extra Berlin gives Cafe, Berlin, and an empty extra gives Cafe alone; extra
                    // must not be null or length() throws.
                    JSONObject put5 = new JSONObject().put("google", (area.length() != 0) ? (query + ", " + area) : query);
                    // rows from CollectionsKt.plus backs the adapter and both listeners, so clicked
                    // positions resolve against the same list.
                    ArrayList rows = (ArrayList) CollectionsKt.plus(items, new ListItem(title, subtitle, 2131099726, put5, null));
                    ListView listView2 = navActivity.resultsList;
                    if (listView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("results");
                        throw null;
                    }
                    listView2.setAdapter(new ItemAdapter(navActivity, rows));
                    ListView listView3 = navActivity.resultsList;
                    if (listView3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("results");
                        throw null;
                    }
                    listView3.setOnItemClickListener(new NavItemClickListener(rows, navActivity));
                    ListView listView4 = navActivity.resultsList;
                    if (listView4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("results");
                        throw null;
                    }
                    listView4.setOnItemLongClickListener(new NavItemLongClickListener(navActivity, rows, 2));
                    navActivity.onConnected();
                    return Unit.INSTANCE;
                }

                case 5: {
                    // Stores the route and the string in the element fields of target and arg
                    // before counting down the latch; in that order, a thread released from await
                    // on that latch sees both values.
                    Route route = (Route) n;
                    String s = (String) mostSevere;
                    ((Ref.ObjectRef) this.target).element = route;
                    ((Ref.ObjectRef) this.arg).element = s;
                    ((CountDownLatch) this.extra).countDown();
                    return Unit.INSTANCE;
                }

                default: {
                    List list2 = (List) n;
                    Throwable throwable3 = (Throwable) mostSevere;
                    GpsTracker gpsTracker = (GpsTracker) this.target;
                    // Only a result for the place that is still requestedRoute is applied,
                    // compared by identity; a result for a place replaced meanwhile changes
                    // nothing and calls nobody.
                    if (gpsTracker.requestedRoute == (Place) this.arg) {
                        // With a null list, routeOptions takes obj and pendingRoute becomes null;
                        // listeners are notified only after both fields are set.
                        gpsTracker.routeOptions = list2 != null ? list2 : obj;
                        gpsTracker.pendingRoute = list2 != null ? (Route) CollectionsKt.firstOrNull(list2) : null;
                        gpsTracker.notifyListeners();
                        Route pendingRoute = gpsTracker.pendingRoute;
                        // The callback in extra receives the route plus null, or null plus the
                        // string from resource 2131362121 when no route was obtained.
                        String s6 = (pendingRoute == null) ? gpsTracker.service.getString(2131362121) : null;
                        ((Function2) this.extra).invoke(pendingRoute, s6);
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public Object invoke(Object o) {
        switch (this.kind) {
            case 0: {
                JSONObject jSONObject = (JSONObject) o;
                // checkNotNull throws when the account object is null, before any preference is
                // written.
                Intrinsics.checkNotNull(jSONObject);

                MainActivity mainActivity = (MainActivity) this.target;
                // The private preferences file account gets name, email and mobile; commit writes
                // synchronously, and keys missing from the JSON are stored as empty strings.
                SharedPreferences prefs = mainActivity.getSharedPreferences("account", 0);
                prefs.edit()
                    .putString("name", jSONObject.optString("name"))
                    .putString("email", jSONObject.optString("email"))
                    .putString("mobile", jSONObject.optString("mobile"))
                    .commit();

                ((Function0) this.arg).invoke();
                ((AlertDialog) this.extra).dismiss();
                MainActivity current = MainActivity.instance;
                mainActivity.updateAccountView();

                String string = mainActivity.getString(2131361810);
                mainActivity.showToast(string);

                return Unit.INSTANCE;
            }
            default: {
                String name = (String) o;

                // createPlaylist reports whether the name was accepted; only then is
                // BackgroundTask run with the session and the ListItem in extra, its result
                // observed on musicActivity by SaveItemAction with the new name.
                boolean created = ((CarSession) this.target).playlistStore.create(name);
                MusicActivity musicActivity = (MusicActivity) this.arg;
                if (created) {
                    ListItem listItem = (ListItem) this.extra;
                    CarSession session = musicActivity.getLinkState();
                    // With no session nothing further happens and no message is shown, even though
                    // the playlist was created.
                    if (session != null) {
                        AsyncScheduler.observe(
                            Io.run(new BackgroundTask(session, listItem, 2)),
                            musicActivity,
                            new SaveItemAction(musicActivity, session, name));
                    }
                } else {
                    // A rejected name gets a short toast instead.
                    Toast.makeText(musicActivity, 2131362215, 0).show();
                }

                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Builds a kind 6 handler, which invoke routes to its default branch for route results for
     * place on tracker; callback is kept in extra.
     */
    public ResultHandler(GpsTracker tracker, Place place, Function2 callback) {
        super(2);
        this.kind = 6;
        this.target = tracker;
        this.arg = place;
        this.extra = callback;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
