/*
 * Runs as a started foreground service that records one drive from GPS fixes into a TripRecorder.
 * onStartCommand does setup only while startTime is 0: it posts the notification, subscribes to
 * GPS and schedules three handler runnables on the main looper. recordLocation passes each fix to
 * the recorder, and onDestroy tears everything down and finishes any open trip. The static
 * manualDrive flag is shared with other components such as TripsActivity; a STOP_DRIVE intent ends
 * the service and a MANUAL_DRIVE intent marks the drive as started by the user.
 */
package com.obtevan.myandroidauto.trips;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.obtevan.myandroidauto.AppQuit;
import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.carlink.CarLinkService;

import app.geo.LatLng;
import app.geo.LocationRouter;

import app.drive.DriveRecorderController;

import kotlin.jvm.internal.Intrinsics;

import app.carlink.media.CarSession;

import app.media.AsyncScheduler;


import app.runnables.DispatchRunnable;

import app.trips.RecorderTick;
import app.trips.Trip;
import app.trips.TripRepository;

import androidx.core.app.NotificationCompat;

public final class DriveRecorder extends Service {
    /**
     * Volatile because it is written here and read by other components, such as the trips screen's
     * record button; it is cleared when setup is refused and on destroy.
     */
    public static volatile boolean manualDrive = false;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public TripRepository trips;
    public final LocationRouter locationListener = new LocationRouter(1, this);
    public final RecorderTick watchdogRunnable = new RecorderTick(this, 0);
    public final DispatchRunnable timeoutRunnable = new DispatchRunnable(23, this);
    public final RecorderTick sampleRunnable = new RecorderTick(this, 1);
    /**
     * Zero until setup gets past the foreground start; afterwards it holds the elapsedRealtime of
     * that start or of the last fix that moved more than 30 units, and any nonzero value makes
     * later start commands skip setup.
     */
    public long startTime = 0;
    public long pendingTime = 0;
    public LatLng lastLocation = null;

    /**
     * Example: with lastLocation set, a fix 20 units away keeps both lastLocation and startTime,
     * while one 45 units away replaces them. The flag passed to onLocation is true unless the
     * drive is not manual and CarLinkService has a connected session.
     */
    public static final void recordLocation(DriveRecorder driveRecorder, LatLng latLng) {
        LatLng latLng2 = driveRecorder.lastLocation;
        // Only a move of more than 30 units counts as new movement.
        if (latLng2 == null || DriveRecorderController.distance(latLng2, latLng) > 30.0d) {
            driveRecorder.lastLocation = latLng;
            driveRecorder.startTime = SystemClock.elapsedRealtime();
        }
        TripRepository tripRecorder = driveRecorder.trips;
        if (tripRecorder == null) {
            Intrinsics.throwUninitializedPropertyAccessException("trips");
            throw null;
        }
        boolean z = true;
        boolean z2 = manualDrive;
        if (!z2) {
            CarLinkService carLinkService = CarLinkService.instance;
            if (carLinkService != null) {
                CarSession session = carLinkService.carSession;
                if (session != null && session.isCarConnected()) {
                    z = false;
                }
            }
        }
        tripRecorder.onLocation(latLng, z, null);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The recorder gets the application context rather than the service itself.
        this.trips = new TripRepository(applicationContext);
    }

    @Override
    public final void onDestroy() {
        // All three runnables are removed first so none of them runs during or after teardown.
        this.handler.removeCallbacks(this.sampleRunnable);
        this.handler.removeCallbacks(this.watchdogRunnable);
        this.handler.removeCallbacks(this.timeoutRunnable);
        try {
            // Errors from removeUpdates are swallowed so teardown always reaches finishTrip.
            getSystemService(LocationManager.class).removeUpdates(this.locationListener);
        } catch (Exception unused) {
        }
        TripRepository tripRecorder = this.trips;
        if (tripRecorder == null) {
            Intrinsics.throwUninitializedPropertyAccessException("trips");
            throw null;
        }
        // Holding the recorder's lock keeps currentTrip from changing between the null check and
        // finishTrip for other code that synchronizes on the same recorder.
        synchronized (tripRecorder) {
            Trip trip = tripRecorder.currentTrip;
            if (trip != null) {
                tripRecorder.finishTrip(trip);
            }
        }
        manualDrive = false;
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int i, int i2) {
        Notification b;
        // A stop request ends the service without any setup; 2 is START_NOT_STICKY, so the system
        // does not recreate the service after killing it.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.obtevan.myandroidauto.trips.STOP_DRIVE")) {
            stopSelf();
            return 2;
        }
        // Set before the setup check, so a manual request also marks an already running drive as
        // manual.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.obtevan.myandroidauto.trips.MANUAL_DRIVE")) {
            manualDrive = true;
        }
        if (this.startTime == 0) {
            if (!AsyncScheduler.hasLocationPermission(this)) {
                // Clearing manualDrive here keeps the record button from showing a drive that
                // never started.
                AsyncScheduler.notifyPermissionNeeded(this);
                manualDrive = false;
                stopSelf();
                return 2;
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(NotificationManager.class);
            int i3 = Build.VERSION.SDK_INT;
            // Notification channels exist only from API 26.
            if (i3 >= 26) {
                notificationManager.createNotificationChannel(new NotificationChannel("drives", getString(2131361927), NotificationManager.IMPORTANCE_LOW));
            }
            // 67108864 is FLAG_IMMUTABLE; the quit action below uses FLAG_IMMUTABLE together with
            // FLAG_UPDATE_CURRENT.
            PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, (Class<?>) MainActivity.class), 67108864);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "drives");
            builder.setSmallIcon(2131099740);
            builder.setContentTitle(getString(2131361928));
            builder.setContentText(getString(2131361929));
            builder.setContentIntent(activity);
            builder.setOngoing(true);
            String string = getString(2131361869);
            PendingIntent broadcast = PendingIntent.getBroadcast(this, 99, new Intent(this, (Class<?>) AppQuit.class), 201326592);
            Intrinsics.checkNotNullExpressionValue(broadcast, "getBroadcast(...)");
            builder.addAction(0, string, broadcast);
            b = builder.build();
            Intrinsics.checkNotNullExpressionValue(b, "build(...)");
            try {
                // From API 29 the foreground start names the location service type; older releases
                // call startForeground with notification id 7.
                if (i3 >= 29) {
                    startForeground(7, b, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else {
                    startForeground(7, b);
                }
                // Set only once the foreground start has returned without throwing.
                this.startTime = SystemClock.elapsedRealtime();
                if (AsyncScheduler.hasLocationPermission(this)) {
                    // Permission is checked again; fixes come every 2000 ms with no minimum
                    // distance, on the main looper, the same thread the handler runnables use.
                    getSystemService(LocationManager.class).requestLocationUpdates("gps", 2000L, 0.0f, this.locationListener, Looper.getMainLooper());
                }
                // Resulting order: watchdog after 2 s, sample after 5 s, timeout after 8 s.
                this.handler.postDelayed(this.sampleRunnable, 5000L);
                this.handler.postDelayed(this.watchdogRunnable, 2000L);
                this.handler.postDelayed(this.timeoutRunnable, 8000L);
            } catch (Exception e) {
                Log.w("DriveRecorder", "Cannot record this drive", e);
                // Any setup failure stops the service, and onDestroy then removes whatever
                // callbacks and updates were registered.
                stopSelf();
            }
        }
        return 2;
    }
}
