/*
 * Drives a navigation screen on top of a car-link binding: the user types an address, pastes a map
 * link or coordinates, or picks a saved or recent place, and the chosen place is handed to the
 * session's navigator, which returns route options. onReady takes the navigator from the car
 * session and registers routeListener; onConnected is the single refresh point that copies the
 * navigator's position, heading, destination and routes into the map renderer and rebuilds status
 * text, buttons and route cards. Saved and recent places are JSON objects kept as JSON arrays in
 * the "nav" preferences, matched by coordinates through isSamePlace. Incoming view or share
 * intents are turned into searches once per intent.
 */
package com.obtevan.myandroidauto;

import app.media.AsyncScheduler;

import app.ui.ActionTextWatcher;
import com.obtevan.myandroidauto.Io;
import app.ui.CarLinkBindingActivity;
import app.ui.ClickHandler;
import app.ui.DraftDialogShowListener;
import app.ui.DraftSaveClickListener;
import app.ui.NavButtonClickListener;
import app.ui.GeocodeTask;
import app.ui.ItemAdapter;
import app.ui.ListItem;
import app.ui.LocationInfo;
import app.ui.MapLinkResolver;
import app.ui.MultiActionClickListener;
import app.ui.MultiClickListener;
import app.ui.NavEditorActionListener;
import app.ui.NavItemClickListener;
import app.ui.NavItemLongClickListener;
import app.ui.NavResultCallback;
import app.ui.NavResultHandler;
import app.ui.NavRunnable;
import app.ui.NavSettingsLambda;
import app.ui.ResultHandler;
import app.ui.RowActionClickListener;

import app.carlink.media.CarSession;

import app.geo.GpsTracker;
import app.geo.LatLng;
import app.geo.MapView;
import app.geo.PlaceSearch;
import app.geo.Place;
import app.geo.PlaceUrlParser;
import app.geo.Route;

import com.obtevan.myandroidauto.nav.Geo;

import kotlin.Triple;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtevan.myandroidauto.carlink.CarLinkService;
import com.obtevan.myandroidauto.nav.TileMapView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Navigation screen:
 * - Search/address input with saved and recent places
 * - Map showing position, destination and route options
 * - Start/Cancel navigation
 * - Day/night map style following the car link
 */
public final class NavActivity extends CarLinkBindingActivity
{
    /**
     * Name of the shared-preferences file; it holds the "area" text restored in onCreate.
     */
    private static final String PREF = "nav";

    public EditText queryInput, areaInput;
    public TextView statusView;
    public ListView resultsList;
    public View actionsView;
    public TileMapView mapView;
    public Button primaryButton, secondaryButton;

    /**
     * Despite its name, this is the navigator from the car session; it is null before onReady and
     * again after onStop, so every use checks it first.
     */
    public GpsTracker navigator;
    /**
     * The route option the map was last fitted to; onConnected compares it by identity so the map
     * is refitted only when the selected route object changes.
     */
    public Route lastSelected;
    /**
     * A place waiting for coordinates; while it is set, the route actions row stays hidden and
     * Back resolves it instead of leaving the screen.
     */
    public LocationInfo pendingPlace;
    /**
     * searching and navigating are local UI phases (a search in flight, a route requested but not
     * yet started); autoFit lets onConnected keep centring on the car until a route has been
     * fitted.
     */
    public boolean searching, navigating, autoFit = true;
    /**
     * intentHandled stops handleIntent from re-running the same intent; handledLatIntent makes the
     * lat/lon extras start navigation at most once per activity instance.
     */
    public boolean intentHandled, handledLatIntent;

    /**
     * Added to the navigator's routeListeners in onReady and removed in onStop, so the navigator
     * does not keep calling into a stopped activity.
     */
    public final NavRunnable routeListener = new NavRunnable(0, this);
    /**
     * Preferences are fetched lazily through prefs.getValue(), which loadList and saveList cast to
     * SharedPreferences.
     */
    public final Lazy prefs = LazyKt.lazy(new NavSettingsLambda(this, 1));
    /**
     * Last list of route options drawn as cards; it starts as an empty list so the first non-empty
     * list always differs and triggers a build.
     */
    public Object cachedStops = CollectionsKt.emptyList();

    /** Creates a styled action button for the edit dialog. */
    public static Button makeActionButton(NavActivity activity, int resId) {
        Button b = new Button(activity);
        b.setText(activity.getString(resId));
        b.setAllCaps(false);
        b.setTextColor(activity.getColor(2130968608));
        b.setBackgroundResource(2131099853);
        // The button fills the width, is 48dp tall and has 8dp above it; at a density of 2.0 that
        // is 96 px tall with a 16 px margin.
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(48));
        lp.topMargin = activity.dpToPx(8);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Only finds views and wires listeners; no navigator exists yet, so route-dependent work waits
     * for onReady and onConnected.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131296259);

        AsyncScheduler.setStatusBarLight(this, true);

        queryInput = findViewById(2131165398);
        areaInput = findViewById(2131165239);
        mapView = findViewById(2131165333);

        // Restore saved area
        SharedPreferences p = getSharedPreferences(PREF, MODE_PRIVATE);
        // Restores the last search area, defaulting to empty; the watcher added next receives the
        // same preferences object.
        areaInput.setText(p.getString("area", ""));
        areaInput.addTextChangedListener(new ActionTextWatcher(2, p));

        findViewById(2131165382).setOnClickListener(new NavButtonClickListener(this, 2));

        // Quick actions row
        LinearLayout quickRow = findViewById(2131165360);
        // The two fixed quick buttons share one style: 14sp text, 16dp by 8dp padding, 40dp height
        // and 8dp end margin so they sit in a horizontal row.
        Button addFavouriteButton = new Button(this);
        addFavouriteButton.setText(getString(2131361985));
        addFavouriteButton.setAllCaps(false); addFavouriteButton.setTextSize(14);
        addFavouriteButton.setTextColor(getColor(2130968608));
        addFavouriteButton.setBackgroundResource(2131099851);
        addFavouriteButton.setMinHeight(0); addFavouriteButton.setMinimumHeight(0);
        addFavouriteButton.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(40));
        dLp.setMarginEnd(dpToPx(8));
        addFavouriteButton.setLayoutParams(dLp);
        addFavouriteButton.setOnClickListener(new NavButtonClickListener(this, 5));
        quickRow.addView(addFavouriteButton);
        Button favouritesButton = new Button(this);
        favouritesButton.setText(getString(2131361987));
        favouritesButton.setAllCaps(false); favouritesButton.setTextSize(14);
        favouritesButton.setTextColor(getColor(2130968608));
        favouritesButton.setBackgroundResource(2131099853);
        favouritesButton.setMinHeight(0); favouritesButton.setMinimumHeight(0);
        favouritesButton.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(40));
        sLp.setMarginEnd(dpToPx(8));
        favouritesButton.setLayoutParams(sLp);
        favouritesButton.setOnClickListener(new NavButtonClickListener(this, 6));
        quickRow.addView(favouritesButton);
        findViewById(2131165392).setOnClickListener(new NavButtonClickListener(this, 7));
        findViewById(2131165394).setOnClickListener(new NavButtonClickListener(this, 8));
        // Place category buttons (from PlaceSearch.categories)
        for (Triple action : (List<Triple>) PlaceSearch.categories) {
            // Each quick action yields one button; its key, value and label go to the click
            // listener, so the button's behaviour comes entirely from that entry.
            String label = (String) action.getFirst(), key = (String) action.getSecond(), value = (String) action.getThird();
            Button btn = new Button(this);
            btn.setText(label);
            btn.setAllCaps(false); btn.setTextSize(14);
            btn.setTextColor(getColor(2130968608));
            btn.setBackgroundResource(2131099853);
            btn.setMinHeight(0); btn.setMinimumHeight(0);
            btn.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
            LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(40));
            bLp.setMarginEnd(dpToPx(8));
            btn.setLayoutParams(bLp);
            btn.setOnClickListener(new MultiActionClickListener(this, key, value, label, 0));
            quickRow.addView(btn);
        }
        // Shown only while navigating (see onConnected)
        findViewById(2131165422).setOnClickListener(new NavButtonClickListener(this, 9));

        statusView = findViewById(2131165427);
        resultsList = findViewById(2131165407);
        actionsView = findViewById(2131165227);

        primaryButton = findViewById(2131165397);
        secondaryButton = findViewById(2131165420);

        findViewById(2131165245).setOnClickListener(new NavButtonClickListener(this, 0));
        findViewById(2131165300).setOnClickListener(new NavButtonClickListener(this, 1));

        queryInput.setOnEditorActionListener(new NavEditorActionListener(this));
        primaryButton.setOnClickListener(new NavButtonClickListener(this, 3));
        secondaryButton.setOnClickListener(new NavButtonClickListener(this, 4));

        queryInput.addTextChangedListener(new ActionTextWatcher(1, this));

        // The map reports user panning through this callback.
        mapView.setOnUserPan(new NavSettingsLambda(this, 0));
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Resetting intentHandled lets the new intent be processed; without a navigator it is left
        // for onReady, which calls handleIntent anyway.
        setIntent(intent); intentHandled = false;
        if (navigator != null) handleIntent();
    }

    @Override public void onReady() {
        // Runs each time the link is ready, including after onStop cleared navigator, so the listener
        // is registered again here.
        CarSession session = getLinkState();
        navigator = session != null ? session.navigator : null;
        if (navigator != null) navigator.routeListeners.add(routeListener);
        // An intent search takes priority; the lat/lon extras come second, and only when neither
        // applies is the saved/recent list shown.
        if (handleIntent()) return;
        // Missing lon falls back to 0 via getDoubleExtra, and a missing name becomes an empty
        // string.
        if (getIntent().hasExtra("lat") && !handledLatIntent) {
            handledLatIntent = true;
            String name = getIntent().getStringExtra("name");
            JSONObject j;
            try {
                j = new JSONObject()
                        .put("name", name != null ? name : "")
                        .put("lat", getIntent().getDoubleExtra("lat", 0))
                        .put("lon", getIntent().getDoubleExtra("lon", 0));
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
            startNavigation(j); return;
        }
        // Leaves the list alone if it is already visible, such as when search results are on
        // screen.
        if (resultsList.getVisibility() != View.VISIBLE)
            refreshResults(false);
    }

    /**
     * Called both by this class after its own state changes and when the navigator reports
     * updates, so it must be cheap to repeat and rebuild views only when their inputs change.
     */
    @Override public void onConnected() {
        GpsTracker nav = navigator;
        MapView map = mapView.getRenderer();

        // Without a navigator, only an unavailable message is shown and the route actions are
        // hidden.
        if (nav == null) {
            statusView.setText(getString(2131361859));
            actionsView.setVisibility(View.GONE); return;
        }

        // The renderer gets the live position, heading and destination on every call; map.route is
        // the selected option's polyline, or null.
        map.carPosition = nav.currentPosition;
        map.heading = nav.bearing;
        map.destination = nav.requestedRoute != null
                ? nav.requestedRoute.location : null;
        map.route = nav.pendingRoute != null ? nav.pendingRoute.points : null;
        final Route rt = nav.pendingRoute;
        // While navigating, only the active route is drawn; otherwise every option's points are
        // passed so alternatives appear on the map.
        if (nav.navigating) {
            map.routeLists = CollectionsKt.emptyList();
        } else {
            ArrayList lists = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(nav.routeOptions, 10));
            for (Route r : (Iterable<Route>) nav.routeOptions) lists.add(r.points);
            map.routeLists = lists;
        }
        final List<Route> routeOptions = nav.routeOptions;

        View rl = findViewById(2131165412);
        // Route cards appear only when choosing between two or more options with no search
        // running.
        if (!nav.navigating && routeOptions.size() >= 2 && !searching) {
            rl.setVisibility(View.VISIBLE);
            List<Route> all = CollectionsKt.plus(routeOptions,
                    android.support.v4.media.session.b_2.singletonListOf(rt));
            // Comparing against cachedStops keeps the card row from being cleared and rebuilt on
            // every position update when the options are the same.
            if (!all.equals(cachedStops)) {
                cachedStops = all;
                LinearLayout r = findViewById(2131165411);
                r.removeAllViews();
                // Compute min duration
                double minD = routeOptions.get(0).durationS;
                for (Route rr : routeOptions) minD = Math.min(minD, rr.durationS);
                float d = getResources().getDisplayMetrics().density;
                int idx = 0;
                for (Route rr : routeOptions) {
                    int label = idx + 1;
                    idx++;
                    boolean sel = rr == rt;
                    // Extra minutes over the fastest option, truncated: with options of 600 s and
                    // 900 s, the second card shows 5 minutes more and the first shows the
                    // fastest-route text.
                    int minF = (int) ((rr.durationS - minD) / 60);
                    TextView card = new TextView(this);
                    String routeText = getString(2131362238, label, AsyncScheduler.formatDuration(rr.durationS), AsyncScheduler.formatDistance(rr.distanceM));
                    if (minF > 0) routeText += "\n" + getString(2131362240, minF);
                    else routeText += "\n" + getString(2131362239);
                    card.setText(routeText);
                    card.setTextColor(getColor(2130968608));
                    card.setTextSize(14);
                    int p = (int)(14*d), pv=(int)(8*d);
                    card.setPadding(p, pv, p, pv);
                    card.setBackgroundResource(sel ? 2131099851 : 2131099853);
                    // idx was already incremented, so idx-1 is this card's zero-based index into
                    // routeOptions.
                    card.setOnClickListener(new ClickHandler(idx-1, 0, nav));
                    LinearLayout.LayoutParams cp =
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                    cp.setMarginEnd(pv);
                    r.addView(card, cp);
                }
            }
        } else { rl.setVisibility(View.GONE); }

        LatLng cur = nav.currentPosition;

        // Center on current location if no route
        if (rt != null && lastSelected != rt) {
            // Clearing autoFit stops the car-centring branch below from undoing the fit on later
            // updates.
            lastSelected = rt;
            autoFit = false;
            map.fitToPoints(rt.points);
        } else if (rt == null && cur != null && autoFit) {
            map.center = cur;
            // Zooms in to 15 only when the current zoom is below 13, so a closer zoom chosen by
            // the user is kept.
            if (map.zoom < 13) map.zoom = 15;
        }

        mapView.invalidate();
        // Start/Cancel actions need a selected route and are hidden during a search or while a
        // place awaits coordinates.
        actionsView.setVisibility(rt != null && !searching && pendingPlace == null
                ? View.VISIBLE : View.GONE);
        findViewById(2131165422)
                .setVisibility(nav.navigating ? View.VISIBLE : View.GONE);

        // Sync day/night mode
        CarSession session = getLinkState();
        // Night mode follows the car session; with no session the map stays in day mode and tiles
        // use the "day" loader mode.
        boolean night = session != null && session.isNightMode();
        map.nightMode = night;
        map.tileLoader.style = night ? "night2" : "day";

        // Status text takes the first matching case in order: search running, route requested,
        // active guidance, route chosen, no permission and no connected car, no position yet,
        // idle.
        if (searching) {
            statusView.setText(getString(2131362251));
        } else if (navigating) {
            statusView.setText(getString(2131362011));
        } else if (nav.navigating) {
            // Arrival time is now plus nav.speedEstimate seconds, the same value shown as the
            // remaining duration.
            String arrival = java.text.DateFormat.getTimeInstance(
                    java.text.DateFormat.SHORT).format(new java.util.Date(
                    System.currentTimeMillis() + (long) (nav.speedEstimate * 1000)));
            Place dest = nav.requestedRoute;
            statusView.setText(getString(2131362108, dest != null ? dest.name : "", AsyncScheduler.formatDistance(nav.totalDistance), AsyncScheduler.formatDuration(nav.speedEstimate), arrival));
            primaryButton.setText(getString(2131362277));
            primaryButton.setBackgroundResource(2131099852);
            secondaryButton.setVisibility(View.GONE);
        } else if (rt != null) {
            Place dest = nav.requestedRoute;
            statusView.setText(getString(2131362110, dest != null ? dest.name : "", AsyncScheduler.formatDistance(rt.distanceM), AsyncScheduler.formatDuration(rt.durationS)));
            primaryButton.setText(getString(2131362268));
            primaryButton.setBackgroundResource(2131099851);
            secondaryButton.setVisibility(View.VISIBLE);
        } else if (!nav.hasLocationPermission() && !(CarLinkService.instance != null
                && CarLinkService.instance.carSession != null
                && CarLinkService.instance.carSession.isCarConnected())) {
            statusView.setText(getString(2131362040));
        } else if (nav.currentPosition == null) {
            statusView.setText(getString(2131362349));
        } else {
            statusView.setText(getString(2131362109));
        }
    }

    /**
     * Returns true only when it started a search, which lets onReady skip its other start paths.
     */
    public boolean handleIntent() {
        if (intentHandled) return false;
        Intent intent = getIntent();
        if (intent == null) return false;
        String text = null;
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case Intent.ACTION_VIEW:
                    String data = intent.getDataString();
                    if (data != null) {
                        // A "google.navigation:q=48.85,2.35&mode=d" link becomes
                        // "geo:0,0?q=48.85,2.35": the part after "q=" up to the first '&' is
                        // wrapped as a geo query.
                        if (StringsKt.startsWith(data, "google.navigation:", false)) {
                            String q = StringsKt.substringAfter(data, "q=", "");
                            q = StringsKt.substringBefore(q, '&', q);
                            text = "geo:0,0?q=" + q;
                        } else {
                            text = data;
                        }
                    }
                    break;
                case Intent.ACTION_SEND:
                    text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    break;
            }
        }
        // Any other action, a missing payload or blank text leaves the intent unmarked, so it is
        // checked again on the next call.
        if (text == null) return false;
        text = StringsKt.trim((CharSequence) text).toString();
        if (text.isEmpty()) return false;
        // Marked before searching so a re-entrant onReady or onNewIntent does not start the same
        // search twice.
        intentHandled = true;
        queryInput.setText(text);
        performSearch();
        return true;
    }

    // ── Search ──────────────────────────────────────────────────────

    public void performSearch() {
        // Blank queries do nothing; the keyboard is hidden only when a search proceeds.
        String q = StringsKt.trim((CharSequence) queryInput.getText().toString()).toString();
        if (q.isEmpty()) return;
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        imm.hideSoftInputFromWindow(queryInput.getWindowToken(), 0);

        // Map links: geo: URIs or Google Maps hosts
        MatchResult um = PlaceUrlParser.urlPattern.find(q, 0);
        String link = um != null ? StringsKt.trimEnd(um.getValue(), new char[]{'.', ',', ')'}) : null;
        // A bare "geo:" query is used whole as the link when the URL pattern finds nothing.
        if (link == null && StringsKt.startsWith(q, "geo:", false)) link = q;
        if (link != null) {
            boolean mapsLink = StringsKt.startsWith(link, "geo:", false);
            if (!mapsLink) {
                String afterScheme = StringsKt.substringAfter(link, "://", link);
                String host = StringsKt.substringBefore(afterScheme, '/', afterScheme).toLowerCase(java.util.Locale.ROOT);
                mapsLink = StringsKt.contains(host, "google.", false)
                        || host.endsWith("goo.gl")
                        || host.equals("g.co");
            }
            if (mapsLink) {
                // Map links are resolved off the UI thread with the current position as context;
                // the result handler receives the original link.
                searching = true; onConnected();
                GpsTracker nav = navigator;
                AsyncScheduler.runAsync(Io.run(
                        new MapLinkResolver(link,
                                nav != null ? nav.currentPosition : null, 1)),
                        this, new NavResultHandler(this, link, 1));
                return;
            }
        }

        // Plain coordinate text skips geocoding and starts navigation at once, named by the
        // coordinates to five decimals.
        LatLng coords = parseCoordinates(q);
        if (coords != null) {
            JSONObject j;
            try {
                j = new JSONObject()
                        .put("name", String.format(java.util.Locale.US, "%.5f, %.5f",
                                coords.lat, coords.lon))
                        .put("lat", coords.lat)
                        .put("lon", coords.lon);
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
            startNavigation(j);
            return;
        }

        // Free text is geocoded together with the area field and the current position; the list is
        // cleared first so old results do not show while the search runs.
        String area = StringsKt.trim((CharSequence) areaInput.getText().toString()).toString();
        GpsTracker nav = navigator;
        // Without a navigator, free-text search does nothing.
        if (nav != null) {
            searching = true;
            resultsList.setVisibility(View.VISIBLE);
            resultsList.setAdapter(new ItemAdapter(this, CollectionsKt.emptyList()));
            onConnected();
            AsyncScheduler.runAsync(Io.run(
                    new GeocodeTask(area, q, nav.currentPosition, 1)),
                    this, new ResultHandler(this, q, area, 4));
        }
    }

    // ── Results ─────────────────────────────────────────────────────

    public void refreshResults(boolean v) {
        // With v true, only saved places are listed and an empty saved list gives a toast; with v
        // false, recent places that are not also saved follow them.
        ArrayList<JSONObject> saved = loadList("saved");
        if (v) {
            InputMethodManager imm = getSystemService(InputMethodManager.class);
            imm.hideSoftInputFromWindow(queryInput.getWindowToken(), 0);
            if (saved.isEmpty()) Toast.makeText(this,
                    2131361998, Toast.LENGTH_SHORT).show();
        }

        // Recent places that are not also saved
        Iterable recent;
        // Recent entries matching any saved entry by isSamePlace are dropped so a place is never
        // listed twice.
        if (v) {
            recent = CollectionsKt.emptyList();
        } else {
            ArrayList<JSONObject> notSaved = new ArrayList<>();
            for (JSONObject r : loadList("recent")) {
                boolean isSaved = false;
                for (JSONObject s : saved) {
                    if (isSamePlace(s, r)) { isSaved = true; break; }
                }
                if (!isSaved) notSaved.add(r);
            }
            recent = notSaved;
        }

        ArrayList<ListItem> savedItems = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(saved, 10));
        for (JSONObject s : saved) {
            String sub = StringsKt.trim((CharSequence) StringsKt.replace(s.optString("long"), '\n', ' ', false)).toString();
            String name = s.optString("name");
            // The long name has line breaks replaced and is trimmed; if that leaves nothing, a
            // fixed subtitle is used instead.
            if (sub.isEmpty()) sub = getString(2131362243);
            savedItems.add(new ListItem(name, sub, 2131099748, s, new NavResultCallback(this, 1)));
        }
        ArrayList<ListItem> recentItems = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(recent, 10));
        for (JSONObject r : (Iterable<JSONObject>) recent) {
            recentItems.add(new ListItem(r.optString("name"), getString(2131362224),
                    2131099709, r, new NavResultCallback(this, 2)));
        }

        final List<ListItem> items = CollectionsKt.plus(savedItems, recentItems);
        // An empty combined list hides the view entirely rather than showing an empty list.
        if (items.isEmpty()) {
            resultsList.setVisibility(View.GONE);
        } else {
            resultsList.setVisibility(View.VISIBLE);
            resultsList.setAdapter(new ItemAdapter(this, items));
            resultsList.setOnItemClickListener(new NavItemClickListener(this, items, 0));
            resultsList.setOnItemLongClickListener(new NavItemLongClickListener(this, (ArrayList) items, 0));
        }
    }

    // ── Navigation ──────────────────────────────────────────────────

    public void startNavigation(JSONObject client) {
        // Without a navigator, nothing is recorded or requested.
        GpsTracker nav = navigator;
        if (nav == null) return;
        ArrayList<JSONObject> recent = loadList("recent");
        ArrayList<JSONObject> others = new ArrayList<>();
        // Removes earlier copies of this place so it appears once, at the front of the recent
        // list.
        for (JSONObject r : recent) {
            if (!isSamePlace(r, client)) others.add(r);
        }
        recent = (ArrayList<JSONObject>) CollectionsKt.toMutableList(others);
        recent.add(0, client);
        // Only the 10 newest recent places are kept; an 11th pushes out the oldest.
        saveList("recent", CollectionsKt.take(recent, 10));
        resultsList.setVisibility(View.GONE);
        // Setting navigating before onConnected shows the route-requested status while the route
        // is computed.
        navigating = true;
        onConnected();
        nav.requestRoute(new Place(
                new LatLng(client.optDouble("lat"), client.optDouble("lon")),
                client.optString("name"), ""), new NavResultCallback(this, 0));
    }

    public int dpToPx(int dp) {
        // Truncates toward zero: 8dp at density 2.75 gives 22 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    // ── Edit dialog ─────────────────────────────────────────────────
    public void showEditDialog(final LocationInfo place) {

        // Builds a scrolling form of short name, long name, optional coordinates and two action
        // buttons.
        int pad = dpToPx(20);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(pad, dpToPx(8), pad, 0);

        // Short name
        EditText shortInput = new EditText(this);
        shortInput.setHint(getString(2131362006));
        shortInput.setText(place.shortName);
        shortInput.setSingleLine(true);
        shortInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // Long name (multi-line)
        EditText longInput = new EditText(this);
        longInput.setHint(getString(2131361993));
        longInput.setText(place.longName);
        longInput.setMinLines(2);
        longInput.setMaxLines(5);
        longInput.setGravity(Gravity.TOP | Gravity.START);
        longInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // Coordinates (optional)
        EditText coordInput = new EditText(this);
        coordInput.setHint(getString(2131361988));
        coordInput.setSingleLine(true);
        coordInput.setInputType(InputType.TYPE_CLASS_TEXT);
        coordInput.setTextSize(15);
        // Prefills the coordinate field so saving an unchanged dialog keeps the same point.
        showCoordinates(coordInput, place);

        Button mapBtn = makeActionButton(this, 2131362009);
        Button copyBtn = makeActionButton(this, 2131362010);

        container.addView(shortInput);
        container.addView(longInput);
        container.addView(coordInput);
        container.addView(mapBtn);
        container.addView(copyBtn);

        ScrollView sv = new ScrollView(this);
        sv.addView(container);
        // The title depends on whether the place already has JSON; the positive button gets no
        // listener here because the show listener receives the inputs once the dialog exists.
        final AlertDialog dialog = new AlertDialog.Builder(
                this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(place.json != null ? 2131361990 : 2131361996)
                .setView(sv)
                .setPositiveButton(2131362003, null) // set listener after show
                .setNegativeButton(2131361845, null)
                .create();

        mapBtn.setOnClickListener(new MultiClickListener(this, place, coordInput, 3));
        copyBtn.setOnClickListener(new DraftSaveClickListener(dialog, this, place, shortInput, longInput, coordInput));

        // Wired before show() so it runs on the first display.
        dialog.setOnShowListener(new DraftDialogShowListener(dialog, this, place, shortInput, longInput, coordInput));
        dialog.show();
    }

    /** Shows the place's coordinates (or empty) in the coord input. */
    public static void showCoordinates(EditText coordInput, LocationInfo place) {
        // Locale.US keeps '.' as the decimal separator, which parseCoordinates needs; six decimals
        // is about 0.1 m of latitude.
        coordInput.setText(place.hasCoordinates()
                ? String.format(java.util.Locale.US, "%.6f, %.6f", place.latitude, place.longitude)
                : "");
    }

    /**
     * Applies the dialog's text inputs to the place. Returns false (without mutating
     * coordinates) if the coordinate field is non-empty but unparseable.
     */
    public static boolean applyPlaceInput(LocationInfo place, EditText shortInput,
                                          EditText longInput, EditText coordInput,
                                          NavActivity activity) {
        // Names are written even when the method later returns false, so a rejected coordinate
        // still updates both names.
        place.shortName = StringsKt.trim((CharSequence) shortInput.getText().toString()).toString();
        place.longName = StringsKt.trim((CharSequence) longInput.getText().toString()).toString();
        String coordText = StringsKt.trim((CharSequence) coordInput.getText().toString()).toString();
        // An empty field clears the coordinates to NaN and counts as success.
        if (coordText.isEmpty()) {
            place.latitude = Double.NaN;
            place.longitude = Double.NaN;
            return true;
        }
        LatLng coords = activity.parseCoordinates(coordText);
        // Unparseable text returns false and leaves the old coordinates untouched.
        if (coords == null) return false;
        place.latitude = coords.lat;
        place.longitude = coords.lon;
        return true;
    }

    public void showItemMenu(final ListItem item) {
        final JSONObject json = item.json;
        // A place already saved gets five options; otherwise three. savedIndex stays -1 when it is
        // not saved.
        ArrayList<JSONObject> saved = loadList("saved");
        JSONObject existing = null;
        for (JSONObject s : saved) if (isSamePlace(s, json)) { existing = s; break; }
        int savedIndex = -1;
        for (int i = 0; i < saved.size(); i++) {
            if (isSamePlace(saved.get(i), json)) { savedIndex = i; break; }
        }
        String[] o; final JSONObject fe = existing;
        if (existing != null)
            o = new String[]{ getString(2131361992), getString(2131361991), getString(2131362002), getString(2131362008), getString(2131361989) };
        else
            o = new String[]{ getString(2131361992), getString(2131362004), getString(2131362012) };
        final String[] option = o;

        // The row listener receives the loaded saved list and index so the chosen action can work
        // on that list.
        AlertDialog.Builder b = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(item.title)
                .setItems(option, new RowActionClickListener(this, fe, item, savedIndex, saved));
        b.show();
    }

    public static boolean isSamePlace(JSONObject a, JSONObject b) {
        // Equal when both axes differ by under 1e-5 degrees, about 1.1 m of latitude. A missing
        // lat or lon gives NaN from optDouble, so such entries never match anything.
        return Math.abs(a.optDouble("lat") - b.optDouble("lat")) < 1e-5
                && Math.abs(a.optDouble("lon") - b.optDouble("lon")) < 1e-5;
    }

    @Override public void onBackPressed() {
        // With a place awaiting coordinates, Back ends that step with no coordinates, still
        // opening the edit dialog, and stays on the screen.
        if (pendingPlace != null) { resolvePendingPlace(null); return; }
        // Leaving the screen also clears the navigator's route.
        if (navigator != null) navigator.clearRoute();
        finish();
    }

    public void resolvePendingPlace(LatLng coords) {
        final LocationInfo place = pendingPlace;
        // Clearing pendingPlace first means a second call, such as Back right after a pick,
        // returns at once.
        if (place == null) return;
        pendingPlace = null;
        findViewById(2131165393).setVisibility(View.GONE);
        findViewById(2131165391).setVisibility(View.GONE);
        statusView.setVisibility(View.VISIBLE);

        // Show resolved coordinates (or fall back to manual entry)
        if (coords != null) {
            // Null coordinates keep whatever the place already had.
            place.latitude = coords.lat;
            place.longitude = coords.lon;
        }
        // Redraws the list and status with pendingPlace cleared, so the actions row may reappear.
        refreshResults(false);
        onConnected();

        // Always show the dialog, so name and coordinates can be filled in manually
        showEditDialog(place);
    }

    @Override public void onStop() {
        // Dropping navigator makes later callbacks see no navigator until onReady sets it again.
        if (navigator != null) navigator.routeListeners.remove(routeListener);
        navigator = null;
        super.onStop();
    }

    // ── LatLng parsing ──────────────────────────────────────────────

    public LatLng parseCoordinates(String input) {
        // Two numbers of up to three integer digits, separated by a comma, semicolon or
        // whitespace, with nothing else around them.
        Pattern m = Pattern.compile("^\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*[,;\\s]\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*$");
        MatchResult r = new Regex(m).find(input, 0);
        if (r != null) {
            double a = Double.parseDouble(r.getGroupValues().get(1));
            double b = Double.parseDouble(r.getGroupValues().get(2));
            // Only inputs where at least one number has a decimal point are accepted; "52, 13"
            // returns null.
            if (StringsKt.contains(r.getGroupValues().get(1), '.', false)
                    || StringsKt.contains(r.getGroupValues().get(2), '.', false)) {
                // Each order is kept only if in range: "-122.4, 37.8" fails as lat/lon because
                // 122.4 exceeds 90, so the result is lat 37.8, lon -122.4.
                LatLng lonLat = Math.abs(b) <= 90 && Math.abs(a) <= 180
                        ? new LatLng(b, a) : null;
                LatLng latLon = Math.abs(a) <= 90 && Math.abs(b) <= 180
                        ? new LatLng(a, b) : null;
                GpsTracker nav = navigator;
                LatLng cur = nav != null ? nav.currentPosition : null;
                // Both orders valid: take the one closer to the current position
                if (latLon != null && lonLat != null && cur != null)
                    return Geo.INSTANCE.distanceM(cur, latLon)
                            < Geo.INSTANCE.distanceM(cur, lonLat)
                            ? latLon : lonLat;
                // With both orders valid and no position, lat/lon order wins: "52.52, 13.40" gives
                // lat 52.52.
                if (latLon != null) return latLon;
                if (lonLat != null) return lonLat;
            }
        }
        return null;
    }

    // ── Prefs ───────────────────────────────────────────────────────
    public ArrayList<JSONObject> loadList(String k) {
        JSONArray a;
        // Missing or corrupt stored text gives an empty list instead of an error.
        try { a = new JSONArray(((SharedPreferences) prefs.getValue()).getString(k, "[]")); }
        catch (Exception ignored) { a = new JSONArray(); }
        IntRange range = android.support.v4.media.session.b_2.toExclusiveRange(0, a.length());
        ArrayList<JSONObject> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
        IntIterator it = range.iterator();
        // An array element that is not an object throws through sneakyThrow as an unchecked error.
        try {
            while (it.hasNext()) list.add(a.getJSONObject(it.nextInt()));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        return (ArrayList<JSONObject>) CollectionsKt.toMutableList(list);
    }

    /**
     * Replaces the whole list under key k; apply() writes asynchronously.
     */
    public void saveList(String k, java.util.List<JSONObject> l) {
        ((SharedPreferences) prefs.getValue())
                .edit().putString(k, new JSONArray(l).toString()).apply();
    }

    public static final int defaultIndex = 0;

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns: T is inferred as an unchecked type at each call, so callers can write
        // "throw sneakyThrow(e)" without declaring the checked exception.
        throw (T) thrown;
    }
}
