/*
 * Static helpers the screens and services share, kept together in one class. Several names call
 * the same function: every execute/whenDone/observe/addCallback/launch/runAsync/C delivers a
 * background result on the main thread, and every attachHeader/setupWindow/setStatusBarLight/
 * applyWindowStyle/applyTo puts the app header on a screen. Where a function already exists
 * elsewhere in the app (IoKt.onMain, AppHeader.attach, the nav Instructions texts) it is called
 * rather than written again. loadTiles/getPanelKeys and saveList/saveTileOrder keep the order of
 * the phone dashboard's tiles in the "carsession" preferences, with CarSession.tileIds as the
 * order until one is saved. schedule starts the drive recorder for the car link.
 */
package app.media;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import app.carlink.media.CarSession;

import com.google.common.util.concurrent.ListenableFuture;
import com.obtevan.myandroidauto.AppHeader;
import com.obtevan.myandroidauto.IoKt;
import com.obtevan.myandroidauto.R;
import com.obtevan.myandroidauto.carlink.CarLinkService;
import com.obtevan.myandroidauto.nav.Instructions;
import com.obtevan.myandroidauto.trips.DriveRecorder;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function2;

import org.json.JSONArray;

public final class AsyncScheduler {
    /** Key of the saved tile order in the "carsession" preferences, a JSON array of tile keys. */
    public static final String TILE_ORDER = "tileOrder";

    private AsyncScheduler() {
    }

    // --- Background results, delivered on the main thread --------------------------------------

    /**
     * Hands future's outcome to callback on context's main thread: (result, null) on success,
     * (null, error) on failure.
     */
    @SuppressWarnings("unchecked")
    public static void execute(ListenableFuture future, Context context, Function2 callback) {
        IoKt.onMain(future, context, callback);
    }

    public static void whenDone(ListenableFuture future, Context context, Function2 callback) {
        execute(future, context, callback);
    }

    public static void observe(ListenableFuture future, Context context, Function2 callback) {
        execute(future, context, callback);
    }

    public static void addCallback(ListenableFuture future, Context context, Function2 callback) {
        execute(future, context, callback);
    }

    public static void launch(ListenableFuture future, Context context, Function2 callback) {
        execute(future, context, callback);
    }

    public static void runAsync(ListenableFuture future, Context context, Function2 callback) {
        execute(future, context, callback);
    }

    public static void C(ListenableFuture future, Context context, Function2 callback) {
        execute(future, context, callback);
    }

    // --- Screen header ---------------------------------------------------------------------------

    /** Puts the app header above the screen's layout; must run after setContentView. */
    public static void attachHeader(Activity activity, boolean showAccount) {
        AppHeader.INSTANCE.attach(activity, showAccount);
    }

    public static void setupWindow(Activity activity, boolean showAccount) {
        attachHeader(activity, showAccount);
    }

    public static void setStatusBarLight(Activity activity, boolean showAccount) {
        attachHeader(activity, showAccount);
    }

    public static void applyWindowStyle(Activity activity, boolean showAccount) {
        attachHeader(activity, showAccount);
    }

    public static void applyTo(Activity activity, boolean showAccount) {
        attachHeader(activity, showAccount);
    }

    // --- Distance and duration texts ------------------------------------------------------------

    /** For example 347 gives "350 m" and 2345 gives "2.3 km". */
    public static String formatDistance(double meters) {
        return Instructions.INSTANCE.distanceText(meters);
    }

    /** For example 600 gives "10 min" and 4800 gives "1 h 20 min". */
    public static String formatDuration(double seconds) {
        return Instructions.INSTANCE.durationText(seconds);
    }

    // --- Order of the phone dashboard's tiles ---------------------------------------------------

    /** The saved tile keys in order, or CarSession.tileIds while none are saved or they can't be read. */
    public static ArrayList<String> loadTiles(Context context) {
        ArrayList<String> keys = new ArrayList<>();
        String saved = context.getSharedPreferences("carsession", 0).getString(TILE_ORDER, null);
        if (saved != null) {
            try {
                JSONArray array = new JSONArray(saved);
                for (int i = 0; i < array.length(); i++) {
                    keys.add(array.getString(i));
                }
                return keys;
            } catch (Exception ignored) {
                keys.clear();
            }
        }
        for (Object key : CarSession.tileIds) {
            keys.add((String) key);
        }
        return keys;
    }

    public static ArrayList<String> getPanelKeys(Context context) {
        return loadTiles(context);
    }

    public static void saveList(Context context, List keys) {
        context.getSharedPreferences("carsession", 0).edit().putString(TILE_ORDER, new JSONArray(keys).toString()).apply();
    }

    public static void saveTileOrder(Context context, List keys) {
        saveList(context, keys);
    }

    // --- Trips -----------------------------------------------------------------------------------

    /**
     * The car link's trip work (ServiceTask kind 2, while its session wants the drive recorded):
     * the drive recorder runs in the foreground and records the drive.
     */
    public static void schedule(CarLinkService service) {
        ContextCompat.startForegroundService(service, new Intent(service, DriveRecorder.class));
    }

    // --- Location --------------------------------------------------------------------------------

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        return manager != null && manager.isLocationEnabled();
    }

    /**
     * Tells the user, on the "drives" channel, that a drive can't be recorded without the location
     * permission; tapping it opens the app, where the permission can be granted.
     */
    public static void notifyPermissionNeeded(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("drives", context.getString(R.string.drive_channel), NotificationManager.IMPORTANCE_LOW));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification.Builder builder = new Notification.Builder(context, "drives")
                .setSmallIcon(R.drawable.ic_car)
                .setContentTitle(context.getString(R.string.drive_notif_title))
                .setContentText(context.getString(R.string.location_needed))
                .setAutoCancel(true);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        // Id 8: the drive recorder's own foreground notification uses 7.
        manager.notify(8, builder.build());
    }
}
