/*
 * Runs one of two self-rescheduling loops on the recorder's handler, chosen by mode. Mode 0
 * samples the car session's location every 2 s and passes fresh fixes to
 * DriveRecorder.recordLocation. Any other mode asks the TripRecorder every 5 s whether the trip
 * may end, and stops the service after five minutes unless a manual drive is active. Both read
 * CarLinkService.instance and its carSession, and either may be null at any tick.
 */
package app.trips;

import app.carlink.media.CarSession;

import android.os.SystemClock;

import app.geo.LatLng;

import com.obtevan.myandroidauto.carlink.CarLinkService;
import com.obtevan.myandroidauto.trips.DriveRecorder;
import kotlin.jvm.internal.Intrinsics;

public final class RecorderTick implements Runnable {
    public final int mode;
    public final DriveRecorder recorder;

    public RecorderTick(DriveRecorder driveRecorder, int i) {
        this.mode = i;
        this.recorder = driveRecorder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LatLng location = null;
        switch (this.mode) {
            case 0:
                // Sampling waits until more than 5000 ms have passed since recorder.pendingTime.
                // The loop is reposted below whether or not anything was recorded.
                if (SystemClock.elapsedRealtime() - this.recorder.pendingTime > 5000) {
                    CarLinkService carLinkService = CarLinkService.instance;
                    if (carLinkService != null) {
                        CarSession carSession = carLinkService.carSession;
                        if (carSession != null) {
                            LatLng carLocation = carSession.carLocation;
                            // Only use the car's position while it is connected and the fix is recent
                            if (carLocation != null && carSession.isCarConnected() && SystemClock.elapsedRealtime() - carSession.carLocationMs < 5000L) {
                                location = carLocation;
                            }
                            if (location != null) {
                                DriveRecorder.recordLocation(this.recorder, location);
                            }
                        }
                    }
                }
                this.recorder.handler.postDelayed(this, 2000L);
                return;
            default:
                DriveRecorder driveRecorder = this.recorder;
                TripRepository tripRecorder = driveRecorder.trips;
                if (tripRecorder == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("trips");
                    throw null;
                }
                // mayEnd becomes false only when no manual drive is running and the car session
                // reports connected, so a connected car holds the trip open.
                boolean mayEnd = true;
                if (!DriveRecorder.manualDrive) {
                    CarLinkService carLinkService2 = CarLinkService.instance;
                    if (carLinkService2 != null) {
                        CarSession carSession2 = carLinkService2.carSession;
                        if (carSession2 != null && carSession2.isCarConnected()) {
                            mayEnd = false;
                        }
                    }
                }
                tripRecorder.checkTripEnd(mayEnd);
                // Example: with manualDrive false and 300001 ms since startTime, the service stops
                // and nothing is reposted, which ends this loop. Otherwise the check runs again in
                // 5 s.
                if (!DriveRecorder.manualDrive && SystemClock.elapsedRealtime() - driveRecorder.startTime > 300000) {
                    driveRecorder.stopSelf();
                    return;
                } else {
                    this.recorder.handler.postDelayed(this, 5000L);
                    return;
                }
        }
    }
}
