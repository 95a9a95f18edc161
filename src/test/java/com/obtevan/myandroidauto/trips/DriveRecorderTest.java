/*
 * Runs the DriveRecorder service under Robolectric on simulated GPS fixes and the fake main-looper
 * clock, and checks the activity-recognition receiver that starts and stops it. setUp starts and
 * installs WebStandIn, clears the static trip cache and manual-drive flag, grants fine location
 * and enables the GPS provider. fix() delivers one fix through the location manager's shadow and
 * then advances the looper, so the recorder handles it before the next step. Recorded trips are
 * read back through a fresh TripRepository once the cache is cleared.
 */
package com.obtevan.myandroidauto.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.encoding.AppUtils;
import app.trips.Trip;
import app.trips.TripRepository;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.obtevan.myandroidauto.AppQuit;
import com.obtevan.myandroidauto.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 1: the drive recorder, fed GPS fixes, and the vehicle-detection receiver that starts and stops it. */
@RunWith(RobolectricTestRunner.class)
public class DriveRecorderTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        standin.web.WebStandIn.startAndInstall();
        app = RuntimeEnvironment.getApplication();
        // These statics outlive a single test in the same JVM, so each test starts from cleared
        // values.
        TripRepository.cachedTrips = null;
        DriveRecorder.manualDrive = false;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Stamps the fix with current wall and elapsed time, delivers it, then advances the looper 2
     * s, so four calls span 8 s of fake time.
     */
    private void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Test
    public void recordsADriveFromFixesAndStopsWhenIdleUnlessManual() throws Exception {
        // A start with no action begins an automatic drive, which stops itself after idling.
        ServiceController<DriveRecorder> c = Robolectric.buildService(DriveRecorder.class).create().startCommand(0, 1);
        DriveRecorder recorder = c.get();
        Notification n = shadowOf(recorder).getLastForegroundNotification();
        assertEquals(app.getString(R.string.drive_notif_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.drive_quit), n.actions[0].title.toString());
        assertEquals(AppQuit.class.getName(), shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());

        for (int i = 0; i < 4; i++) fix(21.2405 + i * 0.001, 81.6350);   // ~111 m apart, northwards
        // The trip object is kept so its place names can still be checked after the service is
        // destroyed.
        Trip trip = recorder.trips.currentTrip;
        assertEquals(4, trip.points.size());
        // 4 min without a move stays under the five-minute limit; the further 1 min 10 s passes
        // it.
        idle(Duration.ofMinutes(4));
        assertFalse(shadowOf(recorder).isStoppedBySelf());
        idle(Duration.ofMinutes(1).plusSeconds(10));
        assertTrue("five minutes without a move end the drive", shadowOf(recorder).isStoppedBySelf());
        c.destroy();

        // Clearing the cache makes loadTrips read from storage, so the trip must really have been
        // saved.
        TripRepository.cachedTrips = null;
        List<?> saved = new TripRepository(app).loadTrips();
        assertEquals(1, saved.size());
        // Three steps of 0.001° latitude at about 111 m each give about 333 m, allowed to be off
        // by 3 m.
        assertEquals(333, ((Trip) saved.get(0)).distanceM, 3);
        // Place names arrive later from reverse geocoding, so the test waits up to 10 s of real
        // time for the end name.
        long end = System.currentTimeMillis() + 10_000;
        while (trip.endName.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue("place names from reverse geocoding: " + trip.startName + " / " + trip.endName,
                !trip.startName.isEmpty() && !trip.endName.isEmpty());

        // The MANUAL_DRIVE action starts a drive that skips the idle stop, checked here over 10
        // idle minutes.
        ServiceController<DriveRecorder> manual = Robolectric.buildService(DriveRecorder.class,
                new Intent(app, DriveRecorder.class).setAction("com.obtevan.myandroidauto.trips.MANUAL_DRIVE")).create().startCommand(0, 1);
        fix(21.30, 81.64);
        idle(Duration.ofMinutes(10));
        assertFalse("a manual drive has no idle stop", shadowOf(manual.get()).isStoppedBySelf());
        // Only the STOP_DRIVE action ends the manual drive.
        manual.withIntent(new Intent(app, DriveRecorder.class).setAction("com.obtevan.myandroidauto.trips.STOP_DRIVE")).startCommand(0, 2);
        assertTrue(shadowOf(manual.get()).isStoppedBySelf());
    }

    @Test
    public void withoutPermissionOrLocationTheRecorderGivesUp() {
        // Without fine location the recorder stops at once and posts notification 8 asking for
        // location.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DriveRecorder denied = Robolectric.buildService(DriveRecorder.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(denied).isStoppedBySelf());
        assertEquals(app.getString(R.string.location_needed), shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(8).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission but location off, the recorder waits for a fix: still running at 7 s and
        // stopped by 9 s.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        DriveRecorder off = Robolectric.buildService(DriveRecorder.class).create().startCommand(0, 1).get();
        idle(Duration.ofSeconds(7));
        assertFalse(shadowOf(off).isStoppedBySelf());
        idle(Duration.ofSeconds(2));
        assertTrue("no fix by 8 s with location off", shadowOf(off).isStoppedBySelf());
    }

    /**
     * Sends a transition result whose last event has type 0 and the given transition, idles the
     * looper so the receiver runs, and returns the next started service, or null when none was
     * started.
     */
    private Intent deliver(int transition) {
        ActivityRecognitionClient.deliverTransitionResult(app, new ActivityTransitionResult(Arrays.asList(
                new ActivityTransitionEvent(7, 0, 1), new ActivityTransitionEvent(0, transition, 2))));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void vehicleDetectionStartsAndStopsTheRecorderWhenThatModeIsOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // recNoCar is the preference that turns the vehicle-detection mode on; commit writes it
        // before the receiver reads it.
        app.getSharedPreferences("trips", 0).edit().putBoolean("recNoCar", true).commit();
        AppUtils.startVehicleDetection(app);

        Intent start = deliver(0);                               // IN_VEHICLE enter
        assertEquals(DriveRecorder.class.getName(), start.getComponent().getClassName());
        // The start intent carries no action, like a plain automatic start.
        assertNull(start.getAction());
        assertEquals("com.obtevan.myandroidauto.trips.STOP_DRIVE", deliver(1).getAction());   // exit

        app.getSharedPreferences("trips", 0).edit().putBoolean("recNoCar", false).commit();
        // With the mode off the receiver starts nothing, so no service is queued.
        assertNull("the receiver ignores transitions when the mode is off", deliver(0));
        AppUtils.startVehicleDetection(app);
        // Calling startVehicleDetection with the mode off leaves no requests registered.
        assertTrue(ActivityRecognitionClient.getRegisteredRequests(app).isEmpty());
    }
}
