/*
 * Builds a full-screen phone dashboard of six tiles (audio, photos, map, OBD, compass, clock) in
 * code during onCreate and keeps it in step with the car link state. onConnected is the central
 * refresh. It reads media, navigation, OBD and attitude data from getLinkState(), pushes them into
 * the views, and works out again which tiles and rows are visible; with no link state it only
 * adjusts visibility. updateTiles moves the tile views between the two rows whenever the
 * configured panel key order changes, and setMapFullscreen hides everything except the map tile.
 * Two TileCycleRunnable tasks posted on the inherited handler drive the periodic work, and overlay
 * play/pause buttons fade after inactivity and return to full opacity on any touch.
 */
package com.obtevan.myandroidauto;

import app.carlink.media.AttitudeSensor;
import app.carlink.media.CarSession;
import app.carlink.media.SlideshowImages;

import app.drive.DriveRecorderController;

import app.geo.LatLng;
import app.geo.MapView;
import app.geo.GpsTracker;
import app.geo.Place;
import app.geo.Route;
import app.geo.TileCache;

import app.media.AsyncScheduler;

import app.ui.BackgroundTask;
import app.ui.CarLinkBindingActivity;
import app.ui.CompassGlobeView;
import app.ui.DashClickListener;
import app.ui.GaugeView;
import app.ui.GestureTouchListener;
import app.ui.MultiClickListener;
import app.ui.PhoneDashAction;
import app.ui.PhoneDashClickListener;
import app.ui.SwipeGestureListener;
import app.ui.TileCycleRunnable;
import app.ui.WatchFaceView;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.session.b_2;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevan.myandroidauto.nav.TileMapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen dashboard on the phone: audio, photos, map, OBD, compass and clock tiles
 * arranged in two rows in the order of the configured panel keys.
 */
public final class PhoneDashActivity extends CarLinkBindingActivity {
    public static final int DEFAULT_MODE;
    /**
     * The view fields below are assigned only in onCreate. Almost every read goes through
     * Intrinsics.throwUninitializedPropertyAccessException, so any method that touches them (onConnected, updateTiles,
     * setMapFullscreen, updateObdCard) must not run before onCreate has finished building the
     * layout.
     */
    public FrameLayout compassBox;
    public CompassGlobeView compass;
    public WatchFaceView clock;
    public boolean autoCentered;
    public boolean mapTouched;
    /**
     * Holds the SystemClock.elapsedRealtime() value of the last touch, written by
     * onUserInteraction. onConnected fades the overlay buttons once more than 6000 ms have passed
     * since then. The field starts at 0, so the first refresh fades them as soon as uptime exceeds
     * six seconds.
     */
    public long lastInteraction;
    /**
     * Set after the map has been centered on a position for the first time. From then on the map
     * is re-centered only while the navigator reports that it is navigating, so manual panning is
     * not undone on every refresh.
     */
    public boolean mapCentered;
    /**
     * True while only the map tile is shown. onConnected forces the other tiles GONE while it is
     * set, and onBackPressed clears it through setMapFullscreen(false).
     */
    public boolean mapFullscreen;
    /**
     * The two horizontal rows inside the vertical container. updateTiles puts the first two panel
     * keys in topRow and the rest in bottomRow.
     */
    public LinearLayout topRow;
    public LinearLayout bottomRow;
    public TextView title;
    public TextView artist;
    public ImageButton playButton;
    public TileMapView map;
    public LinearLayout obdCard;
    public TextView obdName;
    public TextView obdValue;
    public TextView obdUnit;
    /**
     * Two ImageViews stacked in the photos tile. Both are created with alpha 0, so neither shows
     * anything until something raises its alpha.
     */
    public ImageView[] photoViews;
    public int photoLayer;
    public boolean tilesBreached;
    /**
     * Selects which entry of the OBD "tiles" array updateObdCard shows. Math.floorMod wraps any
     * int into range, negatives included: with 3 entries, 7 gives entry 1 and -1 gives entry 2.
     */
    public int obdIndex;
    public LinearLayout audioBox;
    public FrameLayout photosBox;
    public FrameLayout mapBox;
    public FrameLayout obdBox;
    public FrameLayout clockBox;
    /**
     * Read only through density(). Every dp size in this class multiplies by that value, so the
     * first dp size is computed when the Lazy is first read, no earlier than the first
     * density() call.
     */
    public final Lazy densityValue;
    /**
     * Maps an OBD tile id to its GaugeView. updateObdCard creates an entry at most once per id and
     * adds the view to obdCard, and at most one gauge is VISIBLE at a time.
     */
    public final HashMap gauges;
    public int lastSelectedIndex;
    /**
     * Pairs of (overlay ImageButton, Function0 returning the playing flag) added by
     * addOverlayButton. onConnected refreshes their icons and fades them, and onUserInteraction
     * restores their alpha.
     */
    public final ArrayList overlayButtons;
    /**
     * The panel key list that updateTiles last laid out. The rows are rebuilt only when a freshly
     * read key list is not equal to this value.
     */
    public Object shownPanelKeys;
    /**
     * refreshTask is first posted 300 ms and cycleTask 4000 ms after onCreate, on the inherited
     * handler. onDestroy removes both.
     */
    public final TileCycleRunnable refreshTask;
    public final TileCycleRunnable cycleTask;

    static {
        DEFAULT_MODE = 0;
    }

    /**
     * Runs before onCreate, so only non-view state is set up here. densityValue receives its
     * action but is not read yet.
     */
    public PhoneDashActivity() {
        PhoneDashAction densityAction = new PhoneDashAction(this, 4);
        densityValue = LazyKt.lazy(densityAction);
        gauges = new HashMap<>();
        lastSelectedIndex = -1;
        overlayButtons = new ArrayList<>();
        shownPanelKeys = CollectionsKt.emptyList();
        refreshTask = new TileCycleRunnable(this, 1);
        cycleTask = new TileCycleRunnable(this, 0);
    }

    @Override
    public final boolean shouldAutoBind() {
        return false;
    }

    @Override
    public final void onConnected() {
        // A null link state means there is nothing to show from a session. This branch only fixes
        // visibility: the OBD tile is hidden, the compass is shown unless the map is fullscreen,
        // and the photos tile depends on the slideshow URL. It then returns before any media, map
        // or OBD update.
        CarSession carSessionState = this.getLinkState();
        if (carSessionState == null) {
            View view = this.obdBox;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("obdBox");
                throw null;
            }
            if (view.getVisibility() != 8) {
                View view2 = this.obdBox;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("obdBox");
                    throw null;
                }
                view2.setVisibility(8);
            }
            // The compass takes the free slot whenever the
            // map is not fullscreen.
            int i2 = !this.mapFullscreen ? View.VISIBLE : View.GONE;
            View view3 = this.compassBox;
            if (view3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("compassBox");
                throw null;
            }
            if (view3.getVisibility() != i2) {
                View view4 = this.compassBox;
                if (view4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("compassBox");
                    throw null;
                }
                view4.setVisibility(i2);
            }
            CompassGlobeView compassView = this.compass;
            if (compassView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("compass");
                throw null;
            }
            // With no session the compass runs on its own sensors with tilt enabled. Sensors are
            // switched on only while the compass tile is visible, so a hidden compass does not
            // keep listening.
            compassView.setSensorTilt(true);
            CompassGlobeView compassView2 = this.compass;
            if (compassView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("compass");
                throw null;
            }
            compassView2.setSensorActive(i2 == 0);
            // The photos tile is shown only when SlideshowImages has a non-empty base URL and the
            // map is not fullscreen. An empty URL hides the tile whatever the panel keys say.
            int i = SlideshowImages.getBaseUrl(this).length() > 0 && !this.mapFullscreen ? View.VISIBLE : View.GONE;
            View view5 = this.photosBox;
            if (view5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("photosBox");
                throw null;
            }
            if (view5.getVisibility() != i) {
                View view6 = this.photosBox;
                if (view6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("photosBox");
                    throw null;
                }
                view6.setVisibility(i);
            }
            // Rows must be filled first, because the row-visibility pass below inspects each row's
            // current children. In fullscreen the pass is skipped so the visibilities set by
            // setMapFullscreen stay untouched.
            this.updateTiles();
            if (!this.mapFullscreen) {
                LinearLayout top = this.topRow;
                if (top == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("topRow");
                    throw null;
                }
                LinearLayout bottom = this.bottomRow;
                if (bottom == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("bottomRow");
                    throw null;
                }
                for (LinearLayout row : (List<LinearLayout>) CollectionsKt.listOf(new LinearLayout[]{top, bottom})) {
                    // A row stays visible while any of its tiles is visible.
                    int rowVisibility = 8;
                    // Walks the row's child indices from 0 to getChildCount(). An empty row keeps
                    // rowVisibility at GONE, so a row whose tiles are all GONE collapses and gives
                    // its height to the other row.
                    Iterable range = b_2.toExclusiveRange(0, row.getChildCount());
                    if (!(range instanceof Collection) || !((Collection) range).isEmpty()) {
                        Iterator iterator = range.iterator();
                        while (iterator.hasNext()) {
                            if (row.getChildAt(((IntIterator) iterator).nextInt()).getVisibility() != 8) {
                                rowVisibility = 0;
                                break;
                            }
                        }
                    }
                    // The visibility is written only when it differs, so this per-refresh pass
                    // does not touch rows that are already correct.
                    if (row.getVisibility() != rowVisibility) {
                        row.setVisibility(rowVisibility);
                    }
                }
            }
            return;
        }
        // Session present: the media "item" may be missing, in which case both title and artist
        // fall back below.
        JSONObject state = carSessionState.getState();
        JSONObject optJSONObject = state.optJSONObject("item");
        TextView textView3 = this.title;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("title");
            throw null;
        }
        // optString returns "" for a missing key, so str is null only when there is no item. Both
        // cases end up showing the audio tile's label instead of a blank title.
        String str = optJSONObject != null ? optJSONObject.optString("title") : null;
        if (str == null) {
            str = "";
        }
        if (str.length() == 0) {
            str = this.getString(R.string.dash_tile_audio);
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
        }
        textView3.setText(str);
        TextView textView4 = this.artist;
        if (textView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("artist");
            throw null;
        }
        String artistName = optJSONObject != null ? optJSONObject.optString("artist") : null;
        textView4.setText(artistName == null ? "" : artistName);
        ImageButton imageButton = this.playButton;
        if (imageButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("playButton");
            throw null;
        }
        // optBoolean yields false when "playing" is absent, so the button then offers play.
        imageButton.setImageResource(state.optBoolean("playing") ? R.drawable.ic_pause : R.drawable.ic_play);
        TileMapView tileMapView = this.map;
        if (tileMapView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("map");
            throw null;
        }
        // Copies navigation state into the map renderer: car position, bearing, route points (null
        // without a pending route), destination location and night mode. Night mode also switches
        // the tile cache mode between "night2" and "day".
        MapView renderer = tileMapView.getRenderer();
        GpsTracker requestedTile = carSessionState.navigator;
        renderer.carPosition = requestedTile.currentPosition;
        renderer.heading = requestedTile.bearing;
        Route pendingRoute = requestedTile.pendingRoute;
        renderer.route = pendingRoute != null ? pendingRoute.points : null;
        Place requestedRoute = requestedTile.requestedRoute;
        renderer.destination = requestedRoute != null ? requestedRoute.location : null;
        boolean nightMode = renderer.nightMode = carSessionState.isNightMode();
        TileCache tileLoader = renderer.tileLoader;
        tileLoader.style = nightMode ? "night2" : "day";
        // Fallback chain for a position to show: the navigator's current position, then
        // requestedTile.currentPosition read again through carSessionState, then carLocation, then
        // the saved lastLat/lastLon preferences, and finally the newest last-known location from
        // the system.
        LatLng latLon = requestedTile.currentPosition;
        if (latLon == null) {
            latLon = carSessionState.navigator.currentPosition;
            if (latLon == null) {
                latLon = carSessionState.carLocation;
                if (latLon == null) {
                    SharedPreferences prefs = carSessionState.prefs;
                    // Dropping prefs when "lastLat" is absent stops getFloat's 0.0 defaults from
                    // producing a point at 0,0. lastLon is not checked separately and falls back
                    // to 0.0 if only lastLat was saved.
                    if (!prefs.contains("lastLat")) {
                        prefs = null;
                    }
                    latLon = prefs != null ? new LatLng(prefs.getFloat("lastLat", 0.0f), prefs.getFloat("lastLon", 0.0f)) : null;
                }
            }
            if (latLon == null) {
                // Fall back to the newest last-known fix of any enabled provider.
                latLon = null;
                // Any exception during the system lookup leaves latLon null. The inner catch skips
                // a provider that raises SecurityException, so one denied provider does not
                // discard fixes from the others.
                try {
                    LocationManager locationManager = this.getSystemService(LocationManager.class);
                    List<String> providers = locationManager.getProviders(true);
                    Intrinsics.checkNotNullExpressionValue(providers, "getProviders(...)");
                    ArrayList providers2 = new ArrayList();
                    for (String name : providers) {
                        Location location = null;
                        try {
                            location = locationManager.getLastKnownLocation(name);
                        } catch (SecurityException unused) {
                        }
                        if (location != null) {
                            providers2.add(location);
                        }
                    }
                    // Keeps the fix with the largest getTime(); on equal times the earlier
                    // provider wins because the comparison is strict. Example: times 1000, 3000,
                    // 2000 select the 3000 fix. No fixes give null.
                    Iterator iterator = providers2.iterator();
                    Object newest;
                    if (!iterator.hasNext()) {
                        newest = null;
                    } else {
                        newest = iterator.next();
                        if (iterator.hasNext()) {
                            long time = ((Location) newest).getTime();
                            do {
                                Object next = iterator.next();
                                long time2 = ((Location) next).getTime();
                                if (time < time2) {
                                    newest = next;
                                    time = time2;
                                }
                            } while (iterator.hasNext());
                        }
                    }
                    Location location2 = (Location) newest;
                    latLon = location2 != null ? new LatLng(location2.getLatitude(), location2.getLongitude()) : null;
                } catch (Exception unused2) {
                }
            }
        }
        // The fallback fills the car marker only when the navigator supplied no position, so a
        // real navigation position is never replaced.
        if (renderer.carPosition == null) {
            renderer.carPosition = latLon;
        }
        // Centers on the first known position, and on every refresh while navigating. A zoom below
        // 13 is raised to 15, while 13 or more is kept: zoom 10 becomes 15, zoom 14 stays 14.
        if (latLon != null && (!this.mapCentered || requestedTile.navigating)) {
            renderer.center = latLon;
            if (renderer.zoom < 13) {
                renderer.zoom = 15;
            }
            this.mapCentered = true;
        }
        View mapView = this.map;
        if (mapView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("map");
            throw null;
        }
        // The renderer fields were changed directly, so the view has to be told to redraw.
        mapView.invalidate();
        this.updateObdCard();
        List tileIds = CarSession.tileIds;
        ArrayList keys = AsyncScheduler.getPanelKeys(this);
        // compassFirst is true when "compass" is among the panel keys and either "obd" is absent
        // or comes later. Example: [map, compass, obd] gives compass index 1 < obd index 2, so the
        // OBD tile stays hidden even with recent data.
        int indexOf = keys.indexOf("compass");
        int obdIndex;
        boolean compassFirst = indexOf >= 0 && ((obdIndex = keys.indexOf("obd")) < 0 || indexOf < obdIndex);
        boolean showObd = carSessionState.hasRecentObd() && !compassFirst;
        // The OBD and compass tiles share one slot. OBD shows only with recent data and no compass
        // priority; the compass visibility below is the exact complement, and both go GONE in
        // fullscreen.
        int obdVisibility = showObd && !this.mapFullscreen ? View.VISIBLE : View.GONE;
        View view7 = this.obdBox;
        if (view7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("obdBox");
            throw null;
        }
        if (view7.getVisibility() != obdVisibility) {
            View view8 = this.obdBox;
            if (view8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("obdBox");
                throw null;
            }
            view8.setVisibility(obdVisibility);
        }
        int i3 = !showObd && !this.mapFullscreen ? View.VISIBLE : View.GONE;
        View view9 = this.compassBox;
        if (view9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("compassBox");
            throw null;
        }
        if (view9.getVisibility() != i3) {
            View view10 = this.compassBox;
            if (view10 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("compassBox");
                throw null;
            }
            view10.setVisibility(i3);
        }
        // Without a connected car the compass uses the phone's sensors with tilt. From a speed of
        // 5 upward the travel course and speed are also passed to it.
        if (!carSessionState.isCarConnected()) {
            CompassGlobeView compassView3 = this.compass;
            if (compassView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("compass");
                throw null;
            }
            compassView3.setSensorTilt(true);
            CompassGlobeView compassView4 = this.compass;
            if (compassView4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("compass");
                throw null;
            }
            compassView4.setSensorActive(i3 == 0);
            float floatValue = requestedTile.speed;
            if (floatValue >= 5.0f) {
                CompassGlobeView compassView5 = this.compass;
                if (compassView5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("compass");
                    throw null;
                }
                compassView5.feedHeading(requestedTile.bearing, floatValue);
            }
        } else {
            // With a connected car the compass's own sensors are off and it is fed from the
            // session's AttitudeSensor. The heading comes from getHeading, falling back to
            // getScreenHeading, and pitch and roll become slope and roll. All of these are null
            // when there is no sensor.
            CompassGlobeView compassView6 = this.compass;
            if (compassView6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("compass");
                throw null;
            }
            compassView6.setSensorTilt(false);
            // Below walking speed or without a bearing the sensor heading is shown instead of the course.
            boolean useHeading = requestedTile.speed < 5.0f || requestedTile.bearing == null;
            AttitudeSensor attitudeSensor = carSessionState.attitudeSensor;
            Number heading;
            if (attitudeSensor == null || (heading = attitudeSensor.getHeading()) == null) {
                AttitudeSensor attitudeSensor2 = carSessionState.attitudeSensor;
                heading = attitudeSensor2 != null ? attitudeSensor2.getScreenHeading() : null;
            }
            CompassGlobeView compassView7 = this.compass;
            if (compassView7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("compass");
                throw null;
            }
            compassView7.setSensorActive(false);
            if (useHeading) {
                // A null heading leaves whatever heading the compass already had.
                if (heading != null) {
                    float floatValue3 = heading.floatValue();
                    CompassGlobeView compassView8 = this.compass;
                    if (compassView8 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("compass");
                        throw null;
                    }
                    compassView8.setHeading(floatValue3);
                }
            } else {
                CompassGlobeView compassView9 = this.compass;
                if (compassView9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("compass");
                    throw null;
                }
                compassView9.feedHeading(requestedTile.bearing, requestedTile.speed);
            }
            CompassGlobeView compassView10 = this.compass;
            if (compassView10 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("compass");
                throw null;
            }
            AttitudeSensor attitudeSensor3 = carSessionState.attitudeSensor;
            compassView10.setSlope(attitudeSensor3 != null ? attitudeSensor3.getPitch() : null);
            CompassGlobeView compassView11 = this.compass;
            if (compassView11 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("compass");
                throw null;
            }
            AttitudeSensor attitudeSensor4 = carSessionState.attitudeSensor;
            compassView11.setRoll(attitudeSensor4 != null ? attitudeSensor4.getRoll() : null);
        }
        // Same photos rule as in the no-session branch. The rows are then rebuilt and collapsed
        // exactly as there.
        int i4 = SlideshowImages.getBaseUrl(this).length() > 0 && !this.mapFullscreen ? View.VISIBLE : View.GONE;
        View view11 = this.photosBox;
        if (view11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("photosBox");
            throw null;
        }
        if (view11.getVisibility() != i4) {
            View view12 = this.photosBox;
            if (view12 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("photosBox");
                throw null;
            }
            view12.setVisibility(i4);
        }
        this.updateTiles();
        if (!this.mapFullscreen) {
            LinearLayout top = this.topRow;
            if (top == null) {
                Intrinsics.throwUninitializedPropertyAccessException("topRow");
                throw null;
            }
            LinearLayout bottom = this.bottomRow;
            if (bottom == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bottomRow");
                throw null;
            }
            for (LinearLayout row : (List<LinearLayout>) CollectionsKt.listOf(new LinearLayout[]{top, bottom})) {
                int rowVisibility = 8;
                Iterable range2 = b_2.toExclusiveRange(0, row.getChildCount());
                if (!(range2 instanceof Collection) || !((Collection) range2).isEmpty()) {
                    Iterator iterator2 = range2.iterator();
                    while (iterator2.hasNext()) {
                        if (row.getChildAt(((IntIterator) iterator2).nextInt()).getVisibility() != 8) {
                            rowVisibility = 0;
                            break;
                        }
                    }
                }
                if (row.getVisibility() != rowVisibility) {
                    row.setVisibility(rowVisibility);
                }
            }
        }
        // Night mode dims the photos and clock tiles to 55% opacity. Day mode restores full
        // opacity, so the value is rewritten on every refresh.
        float f = carSessionState.isNightMode() ? 0.55f : 1.0f;
        View view13 = this.photosBox;
        if (view13 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("photosBox");
            throw null;
        }
        view13.setAlpha(f);
        View view14 = this.clockBox;
        if (view14 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("clockBox");
            throw null;
        }
        view14.setAlpha(f);
        // Scans the OBD tiles and stops at the first one flagged "breached". A missing array or
        // non-object entries count as not breached.
        JSONArray optJSONArray = carSessionState.getObdState().optJSONArray("tiles");
        boolean breached = false;
        if (optJSONArray != null) {
            Iterable range3 = b_2.toExclusiveRange(0, optJSONArray.length());
            if (!(range3 instanceof Collection) || !((Collection) range3).isEmpty()) {
                Iterator iterator3 = range3.iterator();
                while (iterator3.hasNext()) {
                    JSONObject tile = optJSONArray.optJSONObject(((IntIterator) iterator3).nextInt());
                    if (tile != null && tile.optBoolean("breached")) {
                        breached = true;
                        break;
                    }
                }
            }
        }
        View view15 = this.obdBox;
        if (view15 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("obdBox");
            throw null;
        }
        Drawable background = view15.getBackground();
        GradientDrawable gradientDrawable = background instanceof GradientDrawable ? (GradientDrawable) background : null;
        if (gradientDrawable != null) {
            // The OBD tile border becomes 3 dp wide with a different colour while any tile is
            // breached, and returns to the 1 dp border that styleTile draws otherwise. This works
            // only because styleTile gave obdBox a GradientDrawable background.
            float strokeScale = breached ? 3 : 1;
            gradientDrawable.setStroke((int) (density() * strokeScale), breached ? -44462 : -14011072);
        }
        // Overlay buttons fade out after a few seconds without user interaction.
        boolean fadeButtons = SystemClock.elapsedRealtime() - this.lastInteraction > 6000L;
        // Each overlay button's icon is re-read from its provider on every refresh. The 0.21
        // threshold means a button that has already faded to 0.2 does not get its fade animation
        // restarted each time.
        for (Pair pair : (ArrayList<Pair>) this.overlayButtons) {
            ImageButton imageButton2 = (ImageButton) pair.getFirst();
            imageButton2.setImageResource(((Boolean) ((Function0) pair.getSecond()).invoke()).booleanValue() ? R.drawable.ic_pause : R.drawable.ic_play);
            if (fadeButtons && imageButton2.getAlpha() > 0.21f) {
                imageButton2.animate().alpha(0.2f).setDuration(600L).start();
            }
        }
    }

    /**
     * Gives a tile a rounded 18 dp background with a 1 dp border. clipToOutline makes child
     * content such as the map and photos follow the rounded corners. onConnected later changes the
     * stroke of this same drawable on the OBD tile.
     */
    public final void styleTile(ViewGroup viewGroup) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(density() * 18);
        gradientDrawable.setColor(-15394015);
        gradientDrawable.setStroke((int) (density() * 1), -14011072);
        viewGroup.setBackground(gradientDrawable);
        viewGroup.setClipToOutline(true);
    }

    public final LinearLayout.LayoutParams tileParams() {
        // Width 0 with weight 1 makes the tiles in a row share its width equally, for example two
        // top-row tiles get half each. The height of -1 fills the row. A new instance is returned
        // every call because each child needs its own LayoutParams.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        int i = (int) (density() * 5);
        layoutParams.setMargins(i, i, i, i);
        return layoutParams;
    }

    public final float density() {
        // Every dp-based size in this class is this factor times the dp value, for example 18 dp
        // corners become density() * 18 pixels.
        return ((Number) this.densityValue.getValue()).floatValue();
    }

    /**
     * Entering fullscreen keeps only the row that holds mapBox and hides every other tile. Leaving
     * makes both rows and all tiles visible and then calls onConnected, which re-applies the
     * OBD/compass exclusivity, the photos URL rule and the empty-row collapse.
     */
    public final void setMapFullscreen(boolean fullscreen) {
        this.mapFullscreen = fullscreen;
        LinearLayout top = this.topRow;
        if (top == null) {
            Intrinsics.throwUninitializedPropertyAccessException("topRow");
            throw null;
        }
        LinearLayout bottom = this.bottomRow;
        if (bottom == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bottomRow");
            throw null;
        }
        for (LinearLayout row : (List<LinearLayout>) CollectionsKt.listOf(new LinearLayout[]{top, bottom})) {
            int rowVisibility;
            // A row not containing the map gets 8 (GONE), so the map's row takes the whole height.
            if (fullscreen) {
                View mapTile = this.mapBox;
                if (mapTile == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mapBox");
                    throw null;
                }
                rowVisibility = mapTile.getParent() != row ? 8 : 0;
            } else {
                rowVisibility = 0;
            }
            row.setVisibility(rowVisibility);
            int childCount = row.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = row.getChildAt(i);
                FrameLayout mapTile2 = this.mapBox;
                if (mapTile2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mapBox");
                    throw null;
                }
                if (childAt != mapTile2) {
                    childAt.setVisibility(fullscreen ? 8 : 0);
                }
            }
        }
        if (!fullscreen) {
            this.onConnected();
        }
    }

    public final void openScreen(Class cls) {
        // Opens another activity of this app by explicit class; the dashboard stays on the back
        // stack.
        this.startActivity(new Intent(this, cls));
    }

    /**
     * Reads the configured panel keys and rebuilds the rows only when they differ from
     * shownPanelKeys, so calling it on every refresh is cheap.
     */
    public final void updateTiles() {
        List tileIds = CarSession.tileIds;
        ArrayList keys = AsyncScheduler.getPanelKeys(this);
        if (!keys.equals(this.shownPanelKeys)) {
            this.shownPanelKeys = keys;
            LinearLayout audioTile = this.audioBox;
            if (audioTile == null) {
                Intrinsics.throwUninitializedPropertyAccessException("audioBox");
                throw null;
            }
            Pair pair = new Pair("audio", audioTile);
            FrameLayout frameLayout = this.photosBox;
            if (frameLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("photosBox");
                throw null;
            }
            Pair pair2 = new Pair("photos", frameLayout);
            FrameLayout frameLayout2 = this.mapBox;
            if (frameLayout2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mapBox");
                throw null;
            }
            Pair pair3 = new Pair("map", frameLayout2);
            FrameLayout frameLayout3 = this.obdBox;
            if (frameLayout3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("obdBox");
                throw null;
            }
            Pair pair4 = new Pair("obd", frameLayout3);
            FrameLayout frameLayout4 = this.compassBox;
            if (frameLayout4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("compassBox");
                throw null;
            }
            Pair pair5 = new Pair("compass", frameLayout4);
            FrameLayout frameLayout5 = this.clockBox;
            if (frameLayout5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("clockBox");
                throw null;
            }
            Map of = MapsKt.mapOf(pair, pair2, pair3, pair4, pair5, new Pair("clock", frameLayout5));
            // Every tile is first detached from whichever row holds it, because a View that still
            // has a parent cannot be added to another ViewGroup.
            Iterator it = ((Iterable) of.values()).iterator();
            while (it.hasNext()) {
                View view = (View) it.next();
                ViewParent parent = view.getParent();
                LinearLayout parentRow = parent instanceof LinearLayout ? (LinearLayout) parent : null;
                if (parentRow != null) {
                    parentRow.removeView(view);
                }
            }
            // Keys with no matching tile are dropped, and tiles whose key is absent stay detached
            // and so do not appear at all.
            ArrayList arrayList = new ArrayList();
            for (Object obj : keys) {
                if (of.containsKey((String) obj)) {
                    arrayList.add(obj);
                }
            }
            // The first two tiles go to the top row, the rest to the bottom row.
            Iterator it2 = arrayList.iterator();
            // Example: keys [map, obd, clock, audio] put map and obd in the top row and clock and
            // audio in the bottom row, in that order. Each tile gets a new tileParams().
            int i = 0;
            while (it2.hasNext()) {
                int i2 = i + 1;
                String key = (String) it2.next();
                LinearLayout targetRow = i < 2 ? this.topRow : this.bottomRow;
                if (targetRow == null) {
                    Intrinsics.throwUninitializedPropertyAccessException(i < 2 ? "topRow" : "bottomRow");
                    throw null;
                }
                targetRow.addView((View) MapsKt.getValue(of, key), tileParams());
                i = i2;
            }
        }
    }

    /**
     * Adds a 44 dp round play/pause button to a tile's corner with 10 dp margins. Its first icon
     * comes from isPlaying, and clicks go to a MultiClickListener holding toggle, the button and
     * isPlaying. The button is recorded so onConnected can keep its icon current and fade it.
     */
    public final void addOverlayButton(FrameLayout viewGroup, Function0 isPlaying, Function0 toggle) {
        ImageButton imageButton = new ImageButton(this);
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int i = (int) (density() * 10);
        imageButton.setPadding(i, i, i, i);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(1);
        gradientDrawable.setColor(1712987942);
        gradientDrawable.setStroke((int) (density() * 1), 1728053247);
        imageButton.setBackground(gradientDrawable);
        imageButton.setImageResource(((Boolean) isPlaying.invoke()).booleanValue() ? R.drawable.ic_pause : R.drawable.ic_play);
        imageButton.setOnClickListener(new MultiClickListener(toggle, imageButton, isPlaying));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (density() * 44), (int) (density() * 44), 8388693);
        layoutParams.rightMargin = (int) (density() * 10);
        layoutParams.bottomMargin = (int) (density() * 10);
        viewGroup.addView(imageButton, layoutParams);
        this.overlayButtons.add(new Pair(imageButton, isPlaying));
    }

    /**
     * Builds a round transport button. The emphasised one (play/pause) gets 12 dp
     * padding and a different fill colour instead of 10 dp. Clicks run action through a
     * DashClickListener.
     */
    public final ImageButton transportButton(int iconRes, boolean emphasised, Function0 action) {
        ImageButton imageButton = new ImageButton(this);
        imageButton.setImageResource(iconRes);
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int paddingPx = (int) (density() * (emphasised ? 12 : 10));
        imageButton.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(1);
        gradientDrawable.setColor(emphasised ? -14703750 : -14011072);
        imageButton.setBackground(gradientDrawable);
        imageButton.setOnClickListener(new DashClickListener(2, action));
        return imageButton;
    }

    /**
     * Fills the OBD tile from the session's OBD "tiles" array. With no link state, no array or an
     * empty array, all gauges are hidden and the text views show the searching label with blank
     * value and unit.
     */
    public final void updateObdCard() {
        try {
            CarSession carSessionState = this.getLinkState();
            JSONArray tilesState = carSessionState != null ? carSessionState.getObdState().optJSONArray("tiles") : null;
            HashMap hashMap = this.gauges;
            if (tilesState == null || tilesState.length() == 0) {
                for (GaugeView gaugeView : (Collection<GaugeView>) hashMap.values()) {
                    gaugeView.setVisibility(8);
                }
                TextView nameView = this.obdName;
                if (nameView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("obdName");
                    throw null;
                }
                TextView valueView = this.obdValue;
                if (valueView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("obdValue");
                    throw null;
                }
                TextView unitView = this.obdUnit;
                if (unitView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("obdUnit");
                    throw null;
                }
                for (TextView view : (List<TextView>) CollectionsKt.listOf(new TextView[]{nameView, valueView, unitView})) {
                    view.setVisibility(0);
                }
                TextView textView = this.obdName;
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("obdName");
                    throw null;
                }
                textView.setText(this.getString(R.string.obd_searching));
                TextView textView2 = this.obdValue;
                if (textView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("obdValue");
                    throw null;
                }
                textView2.setText("");
                TextView textView3 = this.obdUnit;
                if (textView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("obdUnit");
                    throw null;
                }
                textView3.setText("");
                return;
            }
            // floorMod keeps obdIndex in range however far it has counted. getJSONObject
            // throws if that entry is not an object, and the catch below passes that exception on.
            JSONObject numericValue = tilesState.getJSONObject(Math.floorMod(this.obdIndex, tilesState.length()));
            TextView textView4 = this.obdName;
            if (textView4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("obdName");
                throw null;
            }
            String optString = numericValue.optString("name");
            Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
            Locale locale = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
            // Locale.ROOT keeps the upper-casing independent of the device language.
            String upperName = optString.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperName, "toUpperCase(...)");
            textView4.setText(upperName);
            TextView textView5 = this.obdValue;
            if (textView5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("obdValue");
                throw null;
            }
            String string;
            if (numericValue.has("value")) {
                // With 0 decimals the value is rounded to a whole number: 12.6 shows "13".
                // Otherwise a printf pattern built from the decimals count is used with Locale.US,
                // so the decimal separator is always a point. A missing "value" shows "--".
                int decimals = numericValue.optInt("decimals", 0);
                string = decimals == 0 ? String.valueOf(Math.round(numericValue.optDouble("value")))
                        : String.format(Locale.US, "%." + decimals + "f",
                        Arrays.copyOf(new Object[]{Double.valueOf(numericValue.optDouble("value"))}, 1));
            } else {
                string = "--";
            }
            textView5.setText(string);
            // A colour of 0 or a missing "colour" key falls back to -1, the same colour onCreate
            // gives the value view.
            int optInt = numericValue.optInt("colour", 0);
            Integer valueOf = Integer.valueOf(optInt);
            if (optInt == 0) {
                valueOf = null;
            }
            int intValue = valueOf == null ? -1 : valueOf.intValue();
            TextView textView6 = this.obdValue;
            if (textView6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("obdValue");
                throw null;
            }
            textView6.setTextColor(intValue);
            TextView textView7 = this.obdUnit;
            if (textView7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("obdUnit");
                throw null;
            }
            textView7.setText(numericValue.optString("unit"));
            String optString2 = numericValue.optString("id");
            Intrinsics.checkNotNull(optString2);
            // A gauge view is created once per gauge-capable id and kept in gauges, so cycling
            // back to the same id reuses it. Only the gauge for the current id is made VISIBLE.
            boolean isGauge = DriveRecorderController.isGauge(optString2);
            if (isGauge && !hashMap.containsKey(optString2)) {
                String optString3 = numericValue.optString("name");
                Intrinsics.checkNotNullExpressionValue(optString3, "optString(...)");
                String optString4 = numericValue.optString("unit");
                Intrinsics.checkNotNullExpressionValue(optString4, "optString(...)");
                GaugeView gaugeView2 = new GaugeView(this, optString2, optString3, optString4);
                ViewGroup viewGroup = this.obdCard;
                if (viewGroup == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("obdCard");
                    throw null;
                }
                viewGroup.addView(gaugeView2, new LinearLayout.LayoutParams(-1, -1));
                hashMap.put(optString2, gaugeView2);
            }
            for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                String str = (String) entry.getKey();
                ((GaugeView) entry.getValue()).setVisibility(Intrinsics.areEqual(str, optString2) ? 0 : 8);
            }
            TextView nameView2 = this.obdName;
            if (nameView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("obdName");
                throw null;
            }
            TextView valueView2 = this.obdValue;
            if (valueView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("obdValue");
                throw null;
            }
            TextView unitView2 = this.obdUnit;
            if (unitView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("obdUnit");
                throw null;
            }
            for (TextView view2 : (List<TextView>) CollectionsKt.listOf(new TextView[]{nameView2, valueView2, unitView2})) {
                // Gauge tiles hide the name, value and unit text, because the gauge draws the
                // reading itself. Non-gauge tiles show the text and no gauge.
                view2.setVisibility(isGauge ? 8 : 0);
            }
            if (isGauge) {
                GaugeView gaugeView3 = (GaugeView) hashMap.get(optString2);
                if (gaugeView3 != null) {
                    // The gauge receives null when "value" is absent, together with the resolved
                    // colour, the "limit" (0 when absent) and the "style" string.
                    Double valueOf2 = numericValue.has("value") ? Double.valueOf(numericValue.optDouble("value")) : null;
                    int optInt2 = numericValue.optInt("limit", 0);
                    String optString5 = numericValue.optString("style");
                    Intrinsics.checkNotNullExpressionValue(optString5, "optString(...)");
                    gaugeView3.setReading(valueOf2, intValue, optInt2, optString5);
                }
            }
        } catch (Throwable thrown) {
            // getJSONObject can raise the checked JSONException; rethrow lets it pass without a
            // throws clause on this method.
            throw rethrow(thrown);
        }
    }

    @Override
    public final void onBackPressed() {
        // With the map fullscreen, back only leaves fullscreen. A second press closes the activity
        // normally.
        if (this.mapFullscreen) {
            this.setMapFullscreen(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the whole view tree in code. A root FrameLayout holds a padded vertical container
     * with two equal-height rows and a close button in its top-end corner. Audio and photos start
     * in the first row; map, OBD, compass and clock start in the second. updateTiles later
     * rearranges the tiles by panel key. The method ends by scheduling the periodic tasks.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, so the display stays on while the
        // dashboard is shown.
        this.getWindow().addFlags(128);
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(-16052462);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        int i = (int) (density() * 8);
        linearLayout.setPadding(i, i, i, i);
        layout.addView(linearLayout, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout row1 = new LinearLayout(this);
        row1.setOrientation(0);
        // Height 0 with weight 1 on both rows splits the vertical space equally. When one row is
        // GONE, the other takes all of it.
        linearLayout.addView(row1, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(0);
        linearLayout.addView(row2, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        this.topRow = row1;
        this.bottomRow = row2;
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(1);
        linearLayout2.setGravity(17);
        int i2 = (int) (density() * 14);
        linearLayout2.setPadding(i2, i2, i2, i2);
        TextView textView = new TextView(this);
        textView.setTextColor(-1);
        textView.setTextSize(17.0f);
        textView.setMaxLines(2);
        textView.setGravity(17);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        this.title = textView;
        TextView textView2 = new TextView(this);
        textView2.setTextColor(-6642510);
        textView2.setTextSize(13.0f);
        textView2.setMaxLines(1);
        textView2.setGravity(17);
        this.artist = textView2;
        TextView textView3 = this.title;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("title");
            throw null;
        }
        linearLayout2.addView(textView3);
        TextView textView4 = this.artist;
        if (textView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("artist");
            throw null;
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.topMargin = (int) (4 * this.density());
        linearLayout2.addView(textView4, layoutParams);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(0);
        row.setGravity(17);
        int i3 = (int) (density() * 44);
        // Previous, play/pause and next buttons. Play/pause is 56 dp with 16 dp side margins and
        // the other two are 44 dp. Its reference is kept in playButton so onConnected can swap its
        // icon.
        row.addView(this.transportButton(R.drawable.ic_media_prev, false, new PhoneDashAction(this, 0)), new LinearLayout.LayoutParams(i3, i3));
        ImageButton button = this.playButton = this.transportButton(R.drawable.ic_play, true, new PhoneDashAction(this, 1));
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams((int) (density() * 56), (int) (56 * density()));
        playParams.leftMargin = (int) (density() * 16);
        playParams.rightMargin = (int) (density() * 16);
        row.addView(button, playParams);
        row.addView(this.transportButton(R.drawable.ic_media_next, false, new PhoneDashAction(this, 2)), new LinearLayout.LayoutParams(i3, i3));
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams2.topMargin = (int) (density() * 12);
        linearLayout2.addView(row, layoutParams2);
        this.styleTile(linearLayout2);
        row1.addView(linearLayout2, this.tileParams());
        linearLayout2.setOnClickListener(new DashClickListener(1, new PhoneDashAction(this, 7)));
        this.audioBox = linearLayout2;
        FrameLayout photosLayer = new FrameLayout(this);
        photosLayer.setBackgroundColor(-16777216);
        // Two full-size ImageViews are stacked in the photos tile, both starting fully
        // transparent.
        int i4 = 0;
        ImageView[] views = new ImageView[2];
        while (i4 < 2) {
            int i5 = i4 + 1;
            ImageView v2 = new ImageView(this);
            v2.setScaleType(ImageView.ScaleType.FIT_CENTER);
            v2.setAlpha(0.0f);
            photosLayer.addView(v2, new FrameLayout.LayoutParams(-1, -1));
            views[i4] = v2;
            i4 = i5;
        }
        this.photoViews = views;
        this.addOverlayButton(photosLayer, new PhoneDashAction(this, 12), new PhoneDashAction(this, 13));
        this.styleTile(photosLayer);
        row1.addView(photosLayer, this.tileParams());
        photosLayer.setOnClickListener(new DashClickListener(1, new PhoneDashAction(this, 8)));
        this.photosBox = photosLayer;
        this.map = new TileMapView(this, null);
        FrameLayout layout2 = new FrameLayout(this);
        TileMapView mapView = this.map;
        if (mapView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("map");
            throw null;
        }
        layout2.addView(mapView, new FrameLayout.LayoutParams(-1, -1));
        this.styleTile(layout2);
        row2.addView(layout2, this.tileParams());
        this.mapBox = layout2;
        LinearLayout cardColumn = new LinearLayout(this);
        cardColumn.setOrientation(1);
        cardColumn.setGravity(17);
        this.obdCard = cardColumn;
        TextView nameView = new TextView(this);
        nameView.setTextColor(-6642510);
        nameView.setTextSize(14.0f);
        nameView.setGravity(17);
        this.obdName = nameView;
        TextView valueView = new TextView(this);
        valueView.setTextColor(-1);
        valueView.setTextSize(44.0f);
        valueView.setGravity(17);
        valueView.setSingleLine(true);
        valueView.setTypeface(Typeface.DEFAULT_BOLD);
        this.obdValue = valueView;
        TextView unitView = new TextView(this);
        unitView.setTextColor(-16718432);
        unitView.setTextSize(14.0f);
        unitView.setGravity(17);
        this.obdUnit = unitView;
        ViewGroup viewGroup = this.obdCard;
        if (viewGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("obdCard");
            throw null;
        }
        TextView textView5 = this.obdName;
        if (textView5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("obdName");
            throw null;
        }
        viewGroup.addView(textView5);
        ViewGroup viewGroup2 = this.obdCard;
        if (viewGroup2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("obdCard");
            throw null;
        }
        TextView textView6 = this.obdValue;
        if (textView6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("obdValue");
            throw null;
        }
        viewGroup2.addView(textView6);
        ViewGroup viewGroup3 = this.obdCard;
        if (viewGroup3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("obdCard");
            throw null;
        }
        TextView textView7 = this.obdUnit;
        if (textView7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("obdUnit");
            throw null;
        }
        viewGroup3.addView(textView7);
        FrameLayout obdLayer = new FrameLayout(this);
        LinearLayout viewGroup4 = this.obdCard;
        if (viewGroup4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("obdCard");
            throw null;
        }
        obdLayer.addView(viewGroup4, new FrameLayout.LayoutParams(-1, -1));
        this.addOverlayButton(obdLayer, new PhoneDashAction(this, 5), new PhoneDashAction(this, 6));
        this.styleTile(obdLayer);
        row2.addView(obdLayer, this.tileParams());
        obdLayer.setOnClickListener(new DashClickListener(1, new PhoneDashAction(this, 9)));
        this.obdBox = obdLayer;
        this.compass = new CompassGlobeView(this);
        FrameLayout compassLayer = new FrameLayout(this);
        compassLayer.setBackgroundColor(-16777216);
        CompassGlobeView compassView3 = this.compass;
        if (compassView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("compass");
            throw null;
        }
        compassLayer.addView(compassView3, new FrameLayout.LayoutParams(-1, -1));
        this.styleTile(compassLayer);
        row2.addView(compassLayer, this.tileParams());
        compassLayer.setOnClickListener(new DashClickListener(1, new PhoneDashAction(this, 10)));
        this.compassBox = compassLayer;
        CompassGlobeView compassView4 = this.compass;
        if (compassView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("compass");
            throw null;
        }
        compassView4.setOnClickListener(new PhoneDashClickListener(this, 0));
        // The clock's design, colour, smoothness and playing flag come from the "clock"
        // preferences and are applied before the view is attached.
        SharedPreferences clockPrefs = this.getSharedPreferences("clock", 0);
        // The "clockSeconds" setting (default 5) from the "carsession" preferences passes through
        // b_2.coerceInInt with 2 and 600 and is multiplied by 1000. The result is stored in a static field,
        // so it applies to every WatchFaceView rather than only this one.
        WatchFaceView.animationDuration = b_2.coerceInInt(this.getSharedPreferences("carsession", 0).getInt("clockSeconds", 5), 2, 600) * 1000L;
        WatchFaceView wfv = new WatchFaceView(this);
        wfv.setDesign(clockPrefs.getInt("design", 0));
        wfv.setWhite(clockPrefs.getBoolean("white", false));
        wfv.setSmooth(clockPrefs.getBoolean("smooth", false));
        wfv.setPlaying(clockPrefs.getBoolean("dashPlaying", true));
        this.clock = wfv;
        FrameLayout clockLayer = new FrameLayout(this);
        clockLayer.setBackgroundColor(-16777216);
        WatchFaceView watchFaceView = this.clock;
        if (watchFaceView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("clock");
            throw null;
        }
        clockLayer.addView(watchFaceView, new FrameLayout.LayoutParams(-1, -1));
        // The clock's overlay toggle is a BackgroundTask holding the clock preferences, while the
        // other overlay buttons use PhoneDashAction toggles.
        this.addOverlayButton(clockLayer, new PhoneDashAction(this, 3), new BackgroundTask(this, clockPrefs, 5));
        this.styleTile(clockLayer);
        row2.addView(clockLayer, this.tileParams());
        clockLayer.setOnClickListener(new DashClickListener(1, new PhoneDashAction(this, 11)));
        this.clockBox = clockLayer;
        WatchFaceView watchFaceView2 = this.clock;
        if (watchFaceView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("clock");
            throw null;
        }
        watchFaceView2.setOnClickListener(new PhoneDashClickListener(this, 1));
        WatchFaceView watchFaceView3 = this.clock;
        if (watchFaceView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("clock");
            throw null;
        }
        watchFaceView3.setOnDesignSwiped(design -> { clockPrefs.edit().putInt("design", (Integer) design).apply(); return Unit.INSTANCE; });
        // Touches on the map are routed into a GestureDetector using a SwipeGestureListener bound
        // to this activity.
        GestureDetector detector = new GestureDetector(this, new SwipeGestureListener(this, 1));
        TileMapView tileMapView = this.map;
        if (tileMapView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("map");
            throw null;
        }
        tileMapView.setOnTouchListener(new GestureTouchListener(detector, 0));
        // Round close button with a text glyph. Its content description gives screen readers a
        // label, since the glyph alone has none.
        TextView close = new TextView(this);
        close.setText("✕");
        close.setTextSize(20.0f);
        close.setGravity(17);
        close.setTextColor(-1);
        GradientDrawable background = new GradientDrawable();
        background.setShape(1);
        background.setColor(1293557542);
        background.setStroke((int) (density() * 1), 1308622847);
        close.setBackground(background);
        close.setContentDescription(this.getString(R.string.dash_exit));
        close.setOnClickListener(new PhoneDashClickListener(this, 2));
        FrameLayout.LayoutParams closeP = new FrameLayout.LayoutParams((int) (density() * 40), (int) (density() * 40), 8388661);
        closeP.topMargin = (int) (density() * 18);
        closeP.rightMargin = (int) (density() * 18);
        layout.addView(close, closeP);
        setContentView(layout);
        // The first refresh runs 300 ms after creation and the first cycle step after 4000 ms.
        // Both go through the inherited handler, which is why onDestroy must remove them.
        this.handler.postDelayed(this.refreshTask, 300L);
        this.handler.postDelayed(this.cycleTask, 4000L);
    }

    @Override
    public final void onDestroy() {
        // Removing both callbacks before super.onDestroy stops pending posts from running against
        // a destroyed activity.
        Handler handler = this.handler;
        handler.removeCallbacks(this.refreshTask);
        handler.removeCallbacks(this.cycleTask);
        super.onDestroy();
    }

    @Override
    public final void onStop() {
        // The compass's own sensors are switched off whenever the activity leaves the foreground.
        // The null check covers a stop before onCreate created the compass.
        CompassGlobeView compass = this.compass;
        if (compass != null) {
            if (compass != null) {
                compass.setSensorActive(false);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("compass");
                throw null;
            }
        }
        super.onStop();
    }

    @Override
    public final void onUserInteraction() {
        super.onUserInteraction();
        // Restarts the 6000 ms inactivity window that onConnected checks before fading the overlay
        // buttons.
        this.lastInteraction = SystemClock.elapsedRealtime();
        for (Pair pair : (ArrayList<Pair>) this.overlayButtons) {
            ImageButton button = (ImageButton) pair.getFirst();
            // A running fade animation is cancelled first; otherwise it would keep lowering the
            // alpha after it has been set back to 1.
            button.animate().cancel();
            button.setAlpha(1.0f);
        }
    }

    /** Rethrows a checked exception (such as a JSONException) without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original Throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(...) where the
        // compiler expects control to end.
        throw (T) thrown;
    }
}
