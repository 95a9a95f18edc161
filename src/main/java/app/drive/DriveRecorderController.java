/*
 * Static helpers the screens, the trip recorder and the geo code share, kept together in one
 * class: permission checks and the permission disclosure dialog, the phone's local addresses,
 * the OBD monitor choice, the manual drive's start and stop, distances and bearings between coordinates, and the dashboard's gauge
 * test. Several names call the same function (distance/distanceMeters/distanceBetween,
 * bearing/bearingBetween, showDialog/showPermissionDialog). Each hands on to the class of the app
 * that already does the work: Disclosure, WebShare, ObdMonitorPicker, nav.Geo, AnalogDial.
 */
package app.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.geo.LatLng;

import com.obtevan.myandroidauto.AnalogDial;
import com.obtevan.myandroidauto.Disclosure;
import com.obtevan.myandroidauto.WebShare;
import com.obtevan.myandroidauto.nav.Geo;
import com.obtevan.myandroidauto.obd.ObdMonitorPicker;
import com.obtevan.myandroidauto.trips.DriveRecorder;

import kotlin.jvm.functions.Function0;

public final class DriveRecorderController {
    private DriveRecorderController() {
    }

    // --- Permissions -----------------------------------------------------------------------------

    /** 0 (PERMISSION_GRANTED) when granted, -1 otherwise. */
    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * Explains what a permission is for, with title and message resources; go runs when the user
     * continues (or at once when no dialog can be shown).
     */
    @SuppressWarnings("unchecked")
    public static void showDialog(Activity activity, int title, int message, Function0 go) {
        Disclosure.INSTANCE.show(activity, title, message, go);
    }

    public static void showPermissionDialog(Activity activity, int title, int message, Function0 go) {
        showDialog(activity, title, message, go);
    }

    // --- Phone and OBD ---------------------------------------------------------------------------

    /** The phone's IPv4 addresses on interfaces that are up, not loopback and not cellular. */
    public static Iterable<String> getLocalAddresses() {
        return WebShare.Companion.addresses();
    }

    /** Lets the user choose the OBD monitor; onDone runs after a choice. */
    @SuppressWarnings("unchecked")
    public static void runAction(Activity activity, Function0 onDone) {
        ObdMonitorPicker.INSTANCE.show(activity, onDone);
    }

    /** True for the gauge ids drawn as analog dials (speed "SPDA", revs "RPMA"). */
    public static boolean isGauge(String id) {
        return AnalogDial.Companion.isDial(id);
    }

    // --- Coordinates -----------------------------------------------------------------------------

    /** Great-circle (haversine) distance in metres. */
    public static double distanceMeters(LatLng a, LatLng b) {
        return Geo.INSTANCE.distanceM(a, b);
    }

    public static double distance(LatLng a, LatLng b) {
        return distanceMeters(a, b);
    }

    public static double distanceBetween(LatLng a, LatLng b) {
        return distanceMeters(a, b);
    }

    /** Initial bearing from a to b in degrees, 0 = north. */
    public static double bearing(LatLng a, LatLng b) {
        return Geo.INSTANCE.bearing(a, b);
    }

    public static double bearingBetween(LatLng a, LatLng b) {
        return bearing(a, b);
    }

    // --- The manual drive ------------------------------------------------------------------------

    /**
     * The record button: starts a drive the user asked for (DriveRecorder MANUAL_DRIVE, in the
     * foreground), or ends the manual drive that is running (STOP_DRIVE). manualDrive flips at
     * once, so the button shows the new state before the service has answered.
     */
    public static void start(Context context) {
        boolean stop = DriveRecorder.manualDrive;
        DriveRecorder.manualDrive = !stop;
        Intent intent = new Intent(context, DriveRecorder.class).setAction(stop ? "com.obtevan.myandroidauto.trips.STOP_DRIVE" : "com.obtevan.myandroidauto.trips.MANUAL_DRIVE");
        if (stop) {
            context.startService(intent);
        } else {
            ContextCompat.startForegroundService(context, intent);
        }
    }

    public static void startRecording(Activity activity) {
        start(activity);
    }

    // --- Arguments ---------------------------------------------------------------------------

    /** Throws when value is negative, naming the argument: role "a" with -3 gives "a (-3) must be >= 0". */
    public static long log(String role, long value) {
        if (value < 0) {
            throw new IllegalArgumentException(role + " (" + value + ") must be >= 0");
        }
        return value;
    }
}
