/*
 * The phone dashboard, through the program's own classes: the car link's session (bound as the
 * screen binds it), the ELM327 stand-in for the OBD card, and the web stand-in for the slideshow
 * folder and the map tiles.
 */
package com.obtevan.myandroidauto;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import app.carlink.media.CarSession;
import app.carlink.media.MediaItem;
import app.geo.LatLng;
import app.geo.Place;
import app.media.AsyncScheduler;
import app.ui.DashClickListener;
import app.ui.GaugeView;
import app.ui.PhoneDashAction;

import com.obtevan.myandroidauto.carlink.CarLinkService;
import com.obtevan.myandroidauto.obd.ObdActivity;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.obd.Elm327StandIn;
import standin.web.WebStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * setUp only creates the service; tests reach the session, navigator and OBD poller through
 * service.get().carSession, the object the dashboard binds to.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneDashActivityTest {
    private Application app;
    private Elm327StandIn elm;
    private ServiceController<CarLinkService> service;

    @Before
    public void setUp() throws Exception {
        WebStandIn.startAndInstall();
        app = RuntimeEnvironment.getApplication();
        elm = Elm327StandIn.start(0);
        // The ELM327 target is stored in the "obd" preferences, and the two monitored keys, SPDA
        // and RPMA, become the card's gauges.
        app.getSharedPreferences("obd", 0).edit().putString("target", elm.target()).putString("monitor", "SPDA,RPMA").apply();
        // A two-second photo interval and clock cycle keep slide and face changes within the
        // tests' waits.
        app.getSharedPreferences("photos", 0).edit().putInt("interval", 2).apply();
        app.getSharedPreferences("carsession", 0).edit().putInt("clockSeconds", 2).apply();
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Permission, an enabled provider and a simulated fix give the dashboard map a last fix at
        // 52.37, 4.89.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix(52.37, 4.89));
        service = Robolectric.buildService(CarLinkService.class).create();
        // Registers the service's binder so the dashboard's bindService receives it directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarLinkService.class),
                service.get().onBind(new Intent(app, CarLinkService.class)));
    }

    @After
    public void tearDown() {
        // The poller is stopped before the ELM327 connection it reads from is closed.
        session().obdPoller.stop();
        elm.close();
        service.destroy();
    }

    private CarSession session() { return service.get().carSession; }

    static Location fix(double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        // Stamped with the current time so the fix counts as recent.
        here.setTime(System.currentTimeMillis());
        return here;
    }

    static void tick(long ms) {
        // Advances looper time in 50 ms steps with a 20 ms real sleep each, so tick(400) runs
        // eight steps and lets background threads post results.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void until(String what, long ms, BooleanSupplier done) {
        // Checks before each 100 ms tick, so ms bounds looper time rather than wall time; the
        // assert checks once more after the loop.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) tick(100);
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** The view whose click runs PhoneDashAction `mode` (tiles and transport buttons). */
    static View action(View v, int mode) {
        // Depth-first search for a view whose DashClickListener targets a PhoneDashAction with
        // this mode; in the audio tile, mode 2 moved to Song B, mode 0 back to Song A and mode 1
        // paused.
        if (v.hasOnClickListeners() && shadowOf(v).getOnClickListener() instanceof DashClickListener) {
            Object target = ((DashClickListener) shadowOf(v).getOnClickListener()).target;
            if (target instanceof PhoneDashAction && ((PhoneDashAction) target).mode == mode) return v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = action(((ViewGroup) v).getChildAt(i), mode);
            if (hit != null) return hit;
        }
        return null;
    }

    static ImageButton overlay(ViewGroup tile) {
        // The overlay pause button is taken to be the tile's last child.
        return (ImageButton) tile.getChildAt(tile.getChildCount() - 1);
    }

    private static String opened(PhoneDashActivity dash, View tile) {
        tile.performClick();
        // Each call takes one intent off the shadow's started-activity queue.
        return shadowOf(dash).getNextStartedActivity().getComponent().getClassName();
    }

    private static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        // A raw down and up at (10,10) goes through the view's own touch handling instead of
        // performClick; then 400 ms of ticks run what the touch posted.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        tick(400);
    }

    // Job 1: the tiles show and act (audio, map with position and route, photos, OBD card, compass,
    // clock); the overlay buttons pause their tile; tiles open their screens; a map tap toggles full
    // screen.
    @Test
    public void tilesShowOpenTheirScreensAndPause() {
        // The queue is set on the session before the activity exists, so once bound the dashboard
        // shows item 0.
        session().playQueue(Arrays.asList(
                new MediaItem("a", "Song A", "Artist A", "", null, "/stream/a", 1000L),
                new MediaItem("b", "Song B", "Artist B", "", null, "/stream/b", 1000L)), 0);
        ActivityController<PhoneDashActivity> c = Robolectric.buildActivity(PhoneDashActivity.class).setup();
        PhoneDashActivity dash = c.get();
        // Gives binding and the first refresh time to finish.
        tick(1500);
        // No OBD data yet: the compass holds the OBD card's slot.
        assertEquals(View.GONE, dash.obdBox.getVisibility());
        assertEquals(View.VISIBLE, dash.compassBox.getVisibility());
        assertEquals("Song A", dash.title.getText().toString());
        assertEquals("Artist A", dash.artist.getText().toString());
        action(dash.audioBox, 2).performClick();
        assertEquals("Song B", dash.title.getText().toString());
        action(dash.audioBox, 0).performClick();
        assertEquals("Song A", dash.title.getText().toString());
        action(dash.audioBox, 1).performClick();
        assertFalse(session().isPlaying());
        assertEquals(R.drawable.ic_play, shadowOf(dash.playButton.getDrawable()).getCreatedFromResId());

        // The map shows the phone's last fix; the photo tile fades slides in from the web folder.
        assertNotNull(dash.map.getRenderer().carPosition);
        assertEquals(52.37, dash.map.getRenderer().center.lat, 0.01);
        until("the first photo", 20000, () -> dash.lastSelectedIndex >= 0 && !dash.tilesBreached);
        assertNotNull(dash.photoViews[1].getDrawable());
        until("the next photo", 20000, () -> dash.lastSelectedIndex >= 1);
        // Its pause button holds the slideshow.
        overlay(dash.photosBox).performClick();
        assertTrue(dash.autoCentered);
        until("a load under way to end", 20000, () -> !dash.tilesBreached);
        int held = dash.lastSelectedIndex;
        // Five seconds covers more than two 2-second intervals, so a running slideshow would have
        // moved on.
        tick(5000);
        assertEquals(held, dash.lastSelectedIndex);

        // A route asked for from the phone's position shows on the map.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(52.37, 4.89));
        until("the phone's position", 5000, () -> session().navigator.currentPosition != null);
        session().navigator.requestRoute(new Place(new LatLng(52.36, 4.91), "Museum", ""), (route, error) -> Unit.INSTANCE);
        until("the route on the map", 20000, () -> dash.map.getRenderer().route != null);
        assertEquals(52.36, dash.map.getRenderer().destination.lat, 0.01);

        // OBD data arrives: the card takes the compass's slot and cycles its gauges.
        session().obdPoller.start();
        until("speed readings", 20000, () -> session().hasRecentObd() && session().obdPoller.latestData.containsKey("0D"));
        until("the OBD card", 3000, () -> dash.obdBox.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dash.compassBox.getVisibility());
        // obdIndex mod 2 picks the showing gauge from the two keys; floorMod keeps a negative
        // index in 0..1.
        String now = Math.floorMod(dash.obdIndex, 2) == 0 ? "SPDA" : "RPMA", next = now.equals("SPDA") ? "RPMA" : "SPDA";
        assertEquals(View.VISIBLE, ((GaugeView) dash.gauges.get(now)).getVisibility());
        until("the card to cycle", 6000, () -> dash.gauges.containsKey(next) && ((View) dash.gauges.get(next)).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ((GaugeView) dash.gauges.get(now)).getVisibility());
        overlay(dash.obdBox).performClick();
        assertTrue(dash.mapTouched);
        int index = dash.obdIndex;
        // 8.5 seconds with no change in obdIndex shows that the card's pause held the cycle.
        tick(8500);
        assertEquals(index, dash.obdIndex);
        // The clock moves through its faces every clockSeconds; its button stops that and is saved.
        int face = dash.clock.getDesign();
        // With clockSeconds at 2, a new face should appear well within 8 seconds.
        until("the next face", 8000, () -> dash.clock.getDesign() != face);
        overlay(dash.clockBox).performClick();
        assertFalse(dash.clock.getPlaying());
        // Stopping is saved as dashPlaying false in the "clock" preferences; the default true
        // makes a missing value fail.
        assertFalse(app.getSharedPreferences("clock", 0).getBoolean("dashPlaying", true));
        int stopped = dash.clock.getDesign();
        tick(3000);
        assertEquals(stopped, dash.clock.getDesign());

        // Tiles open their screens.
        assertEquals(MusicActivity.class.getName(), opened(dash, dash.audioBox));
        dash.photosBox.performClick();
        Intent photos = shadowOf(dash).getNextStartedActivity();
        assertEquals(PhotosActivity.class.getName(), photos.getComponent().getClassName());
        // The photos screen starts at the slide held by the pause.
        assertEquals(held, photos.getIntExtra("start", -1));
        assertEquals(ObdActivity.class.getName(), opened(dash, dash.obdBox));
        assertEquals(ClockActivity.class.getName(), opened(dash, dash.clockBox));
        tap(dash.clock);
        assertEquals(ClockActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(CompassActivity.class.getName(), opened(dash, dash.compass));

        // A tap on the map toggles full screen; back leaves it first.
        tap(dash.map);
        assertTrue(dash.mapFullscreen);
        assertEquals(View.GONE, dash.audioBox.getVisibility());
        tap(dash.map);
        assertFalse(dash.mapFullscreen);
        assertEquals(View.VISIBLE, dash.audioBox.getVisibility());
        tap(dash.map);
        // Back while in full screen leaves full screen and keeps the activity open.
        dash.onBackPressed();
        assertFalse(dash.mapFullscreen);
        assertFalse(dash.isFinishing());
        // Takes the activity through pause, stop and destroy.
        c.pause().stop().destroy();
    }

    // The tile order comes from the saved keys: the first two keys make the top row; a compass put
    // before the OBD card keeps the card hidden even with fresh data, as does having no session.
    @Test
    public void savedTileOrderSetsTheRowsAndTheCompassRule() {
        // The first two saved keys fill topRow and the next two bottomRow; audio is not listed, so
        // its tile has no parent.
        AsyncScheduler.saveList(app, Arrays.asList("map", "compass", "obd", "clock"));
        PhoneDashActivity dash = Robolectric.buildActivity(PhoneDashActivity.class).setup().get();
        tick(1500);
        assertTrue(dash.mapBox.getParent() == dash.topRow && dash.compassBox.getParent() == dash.topRow);
        assertTrue(dash.obdBox.getParent() == dash.bottomRow && dash.clockBox.getParent() == dash.bottomRow);
        assertEquals(null, dash.audioBox.getParent());
        session().obdPoller.start();
        until("OBD data", 20000, session()::hasRecentObd);
        // Extra time for the card rule to act; with the compass saved ahead of obd, the card stays
        // hidden.
        tick(1500);
        assertEquals(View.GONE, dash.obdBox.getVisibility());
        assertEquals(View.VISIBLE, dash.compassBox.getVisibility());

        // With no service reference, onConnected also keeps the card hidden and the compass shown.
        dash.carLinkService = null;
        dash.onConnected();
        assertEquals(View.GONE, dash.obdBox.getVisibility());
        assertEquals(View.VISIBLE, dash.compassBox.getVisibility());
    }
}
