/*
 * Drives NavActivity under Robolectric against a CarLinkService that the test starts and binds
 * through the shadow application, so the screen's navigator is the service's own. Each test opens
 * the screen with open(), which builds the service once, registers its binder for bindService, and
 * then waits until the navigator has a position. Searches, chip taps and route requests finish on
 * background work. Helpers such as search and waitFor therefore pump the main looper until a flag
 * such as searching or pendingRoute settles. Results are read back through the results adapter,
 * the "nav" shared preferences and the navigator's route fields.
 */
package com.obtevan.myandroidauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import app.geo.GpsTracker;
import app.geo.LatLng;
import app.geo.MapView;
import app.ui.ListItem;

import com.obtevan.myandroidauto.carlink.CarLinkService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The phone navigation screen (issue 7, jobs 1 to 5), bound to the car-link service as the app runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavActivityTest {
    /**
     * The phone fix as "lat,lon", handed to CarHost in setUp; distance checks, such as
     * nearest-first rows and choosing a coordinate order, are judged from it.
     */
    private static final String HERE = "21.2453,81.6300";
    private NavActivity activity;
    /**
     * Created by the first open() of a test and destroyed in stopLink, so a reopened screen in the
     * same test binds to the same service and sees its state, such as guidance already running.
     */
    private ServiceController<CarLinkService> link;

    @Before
    public void setUp() throws Exception {
        standin.web.WebStandIn.startAndInstall();
        // Sets the position from HERE; open() then waits until the navigator reports a current
        // position.
        CarHost.gps(HERE);
    }

    private NavActivity open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Only the first call in a test builds the service; later calls reuse it, so navigation
        // state carries over between reopened screens.
        if (link == null) {
            // The car link runs as the system runs it; the screen binds to it and takes its navigator.
            link = Robolectric.buildService(CarLinkService.class).create().startCommand(0, 1);
            // Registers the service's binder under its component name, so the activity's
            // bindService receives that binder directly.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarLinkService.class), link.get().onBind(new Intent()));
        }
        // setup() runs create, start and resume, but the binding completes on the looper, so
        // navigator may still be null at this point.
        activity = Robolectric.buildActivity(NavActivity.class, intent).setup().get();
        // Both checks are needed: navigator arrives with the connection and currentPosition comes
        // later, and the coordinate and distance checks depend on the fix.
        waitFor(() -> activity.navigator != null && activity.navigator.currentPosition != null);
        return activity;
    }

    @After
    public void stopLink() {
        // Null when open() was never reached.
        if (link != null) link.destroy();
    }

    private NavActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), NavActivity.class));
    }

    /** Runs the main looper (and lets the background pool work) until the condition holds. */
    private static void waitFor(BooleanSupplier done) {
        // A wall-clock deadline of 20 seconds, because idleFor advances only looper time while
        // background threads run in real time.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Advances the main looper 50 ms to run posted and delayed work, then sleeps 20 ms of
            // real time so pool threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // A final idle runs whatever the last state change posted, such as a list refresh after
        // searching turns false.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void search(String text) {
        activity.queryInput.setText(text);
        activity.findViewById(R.id.go).performClick();
        // Waits only for the search to end, not for a route; callers that expect a route wait for
        // pendingRoute themselves.
        waitFor(() -> !activity.searching);
    }

    private String row(int i) {
        // Rows are ListItem objects, and the title is the visible name compared in assertions.
        return ((ListItem) activity.resultsList.getAdapter().getItem(i)).title;
    }

    private GpsTracker nav() {
        return activity.navigator;
    }

    @Test
    public void searchByTextInAreaByCoordinatesAndByLink() {
        open();
        search("petrol");
        ListAdapter rows = activity.resultsList.getAdapter();
        // At least four rows: the last is the maps row checked below, so at least three come from
        // the search.
        assertTrue(rows.getCount() >= 4);
        assertTrue(row(0).contains("Petrol") || row(0).contains("Fuel"));
        // The last row offers the same search in Google Maps.
        assertTrue(((ListItem) rows.getItem(rows.getCount() - 1)).json.has("google"));

        // With an area typed, the top match changes and the area text is stored under "area" in
        // the "nav" preferences.
        activity.areaInput.setText("Civil Lines");
        search("fuel");
        assertEquals("Bharat Petroleum Fuel Station", row(0));
        assertEquals("Civil Lines", activity.getSharedPreferences("nav", 0).getString("area", ""));

        activity.areaInput.setText("");
        // Typed coordinates start a route instead of a list; the route is named after the point at
        // five decimals, so 21.2553 becomes 21.25530.
        search("21.2553, 81.6500");
        waitFor(() -> nav().pendingRoute != null);
        assertEquals("21.25530, 81.65000", nav().requestedRoute.name);

        search("https://www.google.com/maps/place/HP+Petrol+Pump/@21.2553,81.65,17z");
        // The name comes from the /place/ segment with + read as a space; the name check matters
        // because pendingRoute still holds the previous route.
        waitFor(() -> nav().pendingRoute != null && "HP Petrol Pump".equals(nav().requestedRoute.name));
    }

    @Test
    public void searchMessages_emptyPasteUnreadableLinkNothingFound() {
        open();
        // An empty clip makes Paste show a toast rather than fill the query.
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("", ""));
        activity.findViewById(R.id.paste).performClick();
        assertEquals("The clipboard is empty.", ShadowToast.getTextOfLatestToast());

        // search() has already waited for the lookup, so the toast is in place when it is read.
        search("https://maps.app.goo.gl/zzzz");
        assertEquals("That link could not be read.", ShadowToast.getTextOfLatestToast());

        search("qqqqxxyy");
        assertEquals("No places found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coordinateAndLinkRules() {
        open();
        // Typed coordinates need a decimal point; an order that is out of range is read the other way round.
        assertEquals(null, activity.parseCoordinates("52, 13"));
        // 81.6500 cannot be a latitude, so the pair reads as 21.2553, 81.65. In the next check
        // both orders of 81.64 21.25 are valid, and 21.25, 81.64 lies nearer HERE (21.2453,
        // 81.63), so it wins.
        LatLng swapped = activity.parseCoordinates("81.6500; 21.2553");
        assertEquals(21.2553, swapped.lat, 1e-9);
        // Both orders valid: the one nearer the current fix wins.
        assertEquals(21.25, activity.parseCoordinates("81.64 21.25").lat, 1e-9);
        // A geo: link at 0,0 carries only search text; a place link keeps its pin and name.
        app.geo.Target text = app.geo.PlaceUrlParser.parseGoogleUrl("geo:0,0?q=HP+Petrol+Pump");
        // q= supplies only text, so the target has a query but a null location.
        assertEquals(null, text.location);
        app.geo.Target pin = app.geo.PlaceUrlParser.parseGoogleUrl(
                "https://www.google.com/maps/place/HP+Petrol+Pump/data=!3d21.2553!4d81.65");
        assertEquals("HP Petrol Pump", pin.name);
        // In data=, the !4d value 81.65 becomes the longitude, and the name comes from the /place/
        // segment.
        assertEquals(81.65, pin.location.lon, 1e-9);
        // The viewport ranks below the place name, and a data= part is no waypoint name.
        app.geo.Target viewed = app.geo.PlaceUrlParser.parseGoogleUrl(
                "https://www.google.com/maps/place/HP+Petrol+Pump/@21.2553,81.6500,17z");
        assertEquals("HP Petrol Pump", viewed.name);
        // With no pin in the link, the location comes from the @ viewport: 21.2553 from
        // @21.2553,81.6500.
        assertEquals(21.2553, viewed.location.lat, 1e-9);
        // In a /dir/ link the last waypoint before data= is the destination, so the query is the
        // pump and neither Home nor the data part.
        assertEquals("HP Petrol Pump", app.geo.PlaceUrlParser.parseGoogleUrl(
                "https://www.google.com/maps/dir/Home/HP+Petrol+Pump/data=!4m2!4m1").query);
    }

    @Test
    public void nearbyChipListsPlacesAroundThePosition() {
        open();
        // The chip is found by its text in nearbyRow; clickChip idles only once, so the next line
        // waits for the search to end.
        clickChip("Fuel");
        waitFor(() -> !activity.searching);
        ListAdapter rows = activity.resultsList.getAdapter();
        assertTrue(rows.getCount() >= 3);
        // Nearest first: the pump on Hospital Road is a few hundred metres from the fix.
        assertEquals("Indian Oil Petrol Pump", row(0));
        // The subtitle joins its parts with a middle dot.
        assertTrue(((ListItem) rows.getItem(0)).subtitle.contains(" · "));
    }

    @Test
    public void favouritesAndRecentPlacesInNavPrefs() throws Exception {
        open();
        // "+ Favourite" opens the editor; Save stores the typed name and spot.
        addFavourite("Home", "21.2500, 81.6400");
        addFavourite("Work", "21.2600, 81.6450");
        assertEquals(2, saved().length());
        // New favourites go first: Work, saved second, sits at index 0.
        assertEquals("Work", saved().getJSONObject(0).getString("name"));

        // Through the row menu: move "Work" down, rename "Home", remove it.
        activity.showItemMenu((ListItem) activity.resultsList.getAdapter().getItem(0));
        // Row 0 is Work, so moving it down puts Home first.
        pick("Move down");
        assertEquals("Home", saved().getJSONObject(0).getString("name"));
        activity.showItemMenu((ListItem) activity.resultsList.getAdapter().getItem(0));
        pick("Edit");
        // Edit opens the favourite editor as the latest dialog, and its name field is found by
        // hint, as in the add form.
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) byHint(editor.getWindow().getDecorView(), activity.getString(R.string.fav_short_hint))).setText("Home 2");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Home 2", saved().getJSONObject(0).getString("name"));
        // An edit replaces the entry in place; the count stays at 2.
        assertEquals(2, saved().length());
        activity.showItemMenu((ListItem) activity.resultsList.getAdapter().getItem(0));
        pick("Remove");
        assertEquals(1, saved().length());

        // Driving somewhere puts it first in the recent places.
        search("21.2553, 81.6500");
        // Recent places are a JSON array string under "recent", with the newest first.
        JSONArray recent = new JSONArray(activity.getSharedPreferences("nav", 0).getString("recent", "[]"));
        assertEquals("21.25530, 81.65000", recent.getJSONObject(0).getString("name"));
    }

    /**
     * Favourites are kept as a JSON array string under "saved"; "[]" is used when nothing is
     * stored yet.
     */
    private JSONArray saved() throws Exception {
        return new JSONArray(activity.getSharedPreferences("nav", 0).getString("saved", "[]"));
    }

    private void clickChip(String text) {
        LinearLayout chips = activity.findViewById(R.id.nearbyRow);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // contentEquals compares the chip's CharSequence text without converting it to a
            // String.
            if (text.contentEquals(((android.widget.TextView) chips.getChildAt(i)).getText())) {
                chips.getChildAt(i).performClick();
                // The click's work is posted to the looper; an idle lets a dialog or search begin
                // before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing chip fails the test immediately instead of passing without a click.
        throw new AssertionError("no chip " + text);
    }

    /** Fills a new favourite in the editor ("+ Favourite") and saves it. */
    private void addFavourite(String name, String coords) {
        clickChip(activity.getString(R.string.fav_add_chip));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View form = dialog.getWindow().getDecorView();
        ((EditText) byHint(form, activity.getString(R.string.fav_short_hint))).setText(name);
        ((EditText) byHint(form, activity.getString(R.string.fav_coords_hint))).setText(coords);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree for the first EditText whose hint matches; returns null
     * if none matches.
     */
    private static View byHint(View v, String hint) {
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = byHint(g.getChildAt(i), hint);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private void pick(String option) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Options are matched against the string form of the list adapter's items.
            if (option.equals(String.valueOf(items.getItemAtPosition(i)))) {
                // getChildAt(i) treats the position as the child index, which holds only while
                // every option is laid out.
                items.performItemClick(items.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    @Test
    public void routeChoicesStartShareStopAndIntents() {
        open();
        search("21.2553, 81.6500");
        waitFor(() -> nav().pendingRoute != null);
        // The alternatives show as cards over the map; a tap on the second selects it.
        assertTrue(nav().routeOptions.size() >= 2);
        LinearLayout cards = activity.findViewById(R.id.routeChoiceRow);
        assertEquals(nav().routeOptions.size(), cards.getChildCount());
        // Card order follows routeOptions, so card 1 selects routeOptions.get(1).
        cards.getChildAt(1).performClick();
        assertEquals(nav().routeOptions.get(1), nav().pendingRoute);
        // Start begins guidance and leaves the screen; back on it, share ETA and Stop.
        activity.primaryButton.performClick();
        assertTrue(nav().navigating);
        // Start sets navigating in the service and finishes the screen; guidance outlives the
        // activity.
        assertTrue(activity.isFinishing());
        // Reopening binds to the same service, so the new screen sees guidance under way and shows
        // share ETA.
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shareEta).getVisibility());
        activity.findViewById(R.id.shareEta).performClick();
        // The share intent is wrapped in a chooser; the actual text intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("On my way to 21.25530, 81.65000."));
        // While navigating, the primary button stops guidance.
        activity.primaryButton.performClick();
        assertTrue(!nav().navigating);

        // A geo: link from another app, and text shared to the app, each lead to a route.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:21.2553,81.65?q=HP+Petrol+Pump")));
        // A geo: link with coordinates and q= names the route after the query.
        waitFor(() -> nav().pendingRoute != null && "HP Petrol Pump".equals(nav().requestedRoute.name));
        open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "21.2600, 81.6450"));
        // Shared plain text is read like typed coordinates, so the name starts with 21.26000.
        waitFor(() -> nav().pendingRoute != null && nav().requestedRoute.name.startsWith("21.26000"));
    }

    @Test
    public void mapDrawsTilesPositionAndRoutePansAndZooms() {
        open();
        search("21.2553, 81.6500");
        waitFor(() -> nav().pendingRoute != null);
        com.obtevan.myandroidauto.nav.TileMapView map = activity.mapView;
        // Measured and laid out by hand at 800 by 600, because no window lays out the view here.
        map.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 800, 600);
        MapView renderer = map.getRenderer();
        assertNotNull(renderer.route);
        Bitmap frame = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // Tiles load in the background; each frame asks for the missing ones. The web stand-in's tiles (not the
        // plain background) come to cover most of the frame, under the route's inner colour.
        waitFor(() -> {
            map.draw(new Canvas(frame));
            // count samples every other pixel both ways, which gives 400 by 300 samples; more than
            // three quarters, over 90,000, must be neither that background colour nor transparent.
            return count(frame, p -> p != 0xFFE8E4DC && p != 0) > 400 * 300 * 3 / 4;
        });
        // More than 50 sampled pixels in the route colour show the line is drawn over the tiles.
        assertTrue(count(frame, p -> p == 0xFF4A90E2) > 50);

        LatLng before = renderer.center;
        long t = SystemClock.uptimeMillis();
        // Dragging 100 px left from the centre moves the view east, so the centre longitude rises.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 300, 0));
        assertTrue(renderer.center.lon > before.lon);

        // Two fingers spreading from 150 to 450 px apart: the map zooms in.
        int zoom = renderer.zoom;
        t = SystemClock.uptimeMillis();
        // One finger goes down, then pointer index 1 joins at a 150 px span; ten moves widen the
        // span by 30 px each to 450 before pointer 1 lifts.
        map.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 1, 150));
        map.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 150));
        for (int i = 1; i <= 10; i++) map.dispatchTouchEvent(fingers(t, t + 10 + 16 * i, MotionEvent.ACTION_MOVE, 2, 150 + 30 * i));
        map.dispatchTouchEvent(fingers(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 450));
        assertTrue(renderer.zoom > zoom);
    }

    /** A touch event of [count] fingers on a horizontal line through the map's middle, [span] px apart. */
    private static MotionEvent fingers(long down, long time, int action, int count, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits span/2 left of x 400 and pointer 1 span/2 right, so two fingers are
            // span apart; a single finger lies at 400 - span/2.
            coords[i].x = 400 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 300;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // After the coordinates come meta state 0, button state 0, x and y precision 1, then
        // device, edge flags, source and flags all 0.
        return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Counts every other pixel of the frame (both ways) that passes the test. */
    private static int count(Bitmap frame, java.util.function.IntPredicate test) {
        int n = 0;
        // Step 2 in both directions reads a quarter of the pixels, so thresholds are set against
        // 400 by 300 samples on an 800 by 600 frame.
        for (int x = 0; x < frame.getWidth(); x += 2) {
            for (int y = 0; y < frame.getHeight(); y += 2) {
                if (test.test(frame.getPixel(x, y))) n++;
            }
        }
        return n;
    }
}
