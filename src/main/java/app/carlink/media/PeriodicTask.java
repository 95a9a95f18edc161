/*
 * Runs two self-repeating jobs on the service's main handler. Kind 0 beeps every 3 s on low
 * mileage while no car is connected. The other kind is a 2 s housekeeping tick over the car
 * session. It keeps location and trip recording current, arms or cancels the projection timeout,
 * resets stale OBD state, and falls back from an idle OBD layout. It also stops a silent mirror
 * session, requests audio focus, and re-posts the notification only when its inputs change.
 */
package app.carlink.media;

import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.Objects;

import kotlin.collections.MapsKt;

import app.geo.GpsTracker;
import app.obd.Beeper;
import app.obd.ObdPoller;
import app.obd.ObdPrefs;
import com.obtevan.myandroidauto.carlink.CarLinkService;
import com.obtevan.myandroidauto.carlink.PhonePlayer;
import com.obtevan.myandroidauto.obd.ObdActivity;

public final class PeriodicTask implements Runnable {
    public final int kind;
    public final CarLinkService service;

    public PeriodicTask(CarLinkService carLinkService, int kind) {
        this.kind = kind;
        this.service = carLinkService;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CarSession carSession = this.service.carSession;
                if (carSession != null) {
                    int alertThreshold = ObdPrefs.getMinMileage(this.service);
                    int mileage = carSession.getMileage();
                    if (!carSession.isCarConnected()) {
                        boolean obdScreenActive = ObdActivity.running;
                        // A threshold of 0 disables the alert, and mileage 0 never beeps. Example:
                        // threshold 50 and mileage 30 pass 1 <= 30 < 50, so the alert sounds. It
                        // is also skipped while the OBD screen is open.
                        if (!obdScreenActive && alertThreshold > 0 && 1 <= mileage && mileage < alertThreshold) {
                            Beeper.play((short[]) Beeper.alertSound.getValue());
                        }
                    }
                }
                // Re-posting itself keeps the loop running until the runnable is removed from the
                // handler.
                this.service.mainHandler.postDelayed(this, 3000L);
                return;
            default:
                CarLinkService carLinkService = this.service;
                CarSession carSession2 = carLinkService.carSession;
                if (carSession2 != null) {
                    GpsTracker gpsTracker = carSession2.navigator;
                    if (gpsTracker != null) {
                        gpsTracker.startLocationUpdates();
                    }
                }
                CarSession carSession3 = carLinkService.carSession;
                if (carSession3 != null) {
                    // Recording follows shouldRecordTrip on every tick, so it turns on and off
                    // with that state.
                    carSession3.tripState.setRecording(carSession3.shouldRecordTrip());
                }
                CarLinkService carLinkService2 = this.service;
                CarSession carSession4 = carLinkService2.carSession;
                if (carSession4 != null) {
                    boolean shouldRecordTrip = carSession4.shouldRecordTrip();
                    // wasRecordingTrip holds the previous tick's value, so the timeout is posted
                    // once when recording turns on. It is cancelled when recording turns off.
                    if (shouldRecordTrip && !carLinkService2.wasRecordingTrip) {
                        carLinkService2.mainHandler.postDelayed(carLinkService2.tripStartTask, 8000L);
                    }
                    if (!shouldRecordTrip) {
                        carLinkService2.mainHandler.removeCallbacks(carLinkService2.tripStartTask);
                    }
                    carLinkService2.wasRecordingTrip = shouldRecordTrip;
                }
                CarLinkService carLinkService3 = this.service;
                CarSession carSession5 = carLinkService3.carSession;
                if (carSession5 != null) {
                    carSession5.checkDisconnect();
                }
                CarSession carSession6 = carLinkService3.carSession;
                if (carSession6 != null) {
                    ObdPoller obdPoller = carSession6.obdPoller;
                    // lastDetectTime 0 marks the poller as already reset, so a lost signal clears
                    // its data only once.
                    if (obdPoller != null && obdPoller.lastDetectTime != 0 && !obdPoller.hasRecentSignal()) {
                        obdPoller.lastDetectTime = 0L;
                        obdPoller.consumption = null;
                        obdPoller.latestData = MapsKt.emptyMap();
                        obdPoller.setState("");
                        // A pending start is retried once after the reset and is then cleared.
                        if (obdPoller.pendingStart) {
                            obdPoller.pendingStart = false;
                            obdPoller.log("head unit's adapter stopped: this adapter again");
                            obdPoller.start();
                        }
                    }
                    // obdStaleSinceMs 0 means the idle timer is not running. It restarts whenever the
                    // layout is not "obd" or fresh OBD data arrives.
                    if (!Objects.equals(carSession6.layout, "obd") || carSession6.hasRecentObd()) {
                        carSession6.obdStaleSinceMs = 0L;
                    } else {
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        if (carSession6.obdStaleSinceMs == 0) {
                            carSession6.obdStaleSinceMs = elapsedRealtime;
                        }
                        // Example: the first stale tick at 100000 ms starts the timer. A tick at
                        // 132000 ms is 32000 ms past it, so the layout falls back.
                        if (elapsedRealtime - carSession6.obdStaleSinceMs > 30000) {
                            carSession6.obdStaleSinceMs = 0L;
                            String str = carSession6.lastLayout;
                            // The fallback never returns to "obd" or "mirror". Those values, or no
                            // previous layout, give "both".
                            if (Objects.equals(str, "obd") || Objects.equals(str, "mirror")) {
                                str = null;
                            }
                            carSession6.setLayout(str == null ? "both" : str);
                        }
                    }
                }
                CarLinkService carLinkService4 = this.service;
                CarSession carSession7 = carLinkService4.carSession;
                if (carSession7 != null) {
                    long elapsedRealtime2 = SystemClock.elapsedRealtime();
                    // Mirroring stops only when heartbeats and all other events have both been
                    // silent for over 30 s.
                    if (carSession7.mirrorSession != null && elapsedRealtime2 - carSession7.lastHeartbeatMs > 30000 && elapsedRealtime2 - carSession7.lastEventMs > 30000) {
                        carLinkService4.stopMirror();
                    }
                }
                CarLinkService carLinkService5 = this.service;
                CarSession carSession8 = carLinkService5.carSession;
                // Focus is requested at most while no request is held, which AudioFocusListener
                // clears on a permanent loss.
                if (carSession8 != null && carSession8.phoneAudioSession != null && carSession8.isPlaying() && carSession8.isCarConnected() && carLinkService5.audioFocusRequest == null
                        && Build.VERSION.SDK_INT >= 26) {
                    AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                            .setOnAudioFocusChangeListener(new AudioFocusListener(carLinkService5), carLinkService5.mainHandler).build();
                    // The request is kept only if granted. A refused request is tried again on the next tick.
                    if (carLinkService5.audioManagerHolder.getValue().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        carLinkService5.audioFocusRequest = request;
                    }
                }
                CarSession carSession9 = this.service.carSession;
                boolean carConnected = carSession9 != null && carSession9.isCarConnected();
                CarLinkService carLinkService6 = this.service;
                PhonePlayer playbackController = carLinkService6.phonePlayer;
                boolean dashStarted = playbackController != null && playbackController.getActive();
                CarSession carSession10 = carLinkService6.carSession;
                // Output counts as busy when output is pending or playback is paused for the car.
                // The second read of carSession only runs if the first test fails.
                boolean outputBusy = (carSession10 != null && carSession10.outputPending) || ((carSession10 = this.service.carSession) != null && carSession10.pausedForCar);
                // The three values last shown are cached on the service, and the notification is
                // rebuilt only when one differs. A null shownCarConnected never equals, so it forces a
                // post.
                if (!Boolean.valueOf(carConnected).equals(this.service.shownCarConnected) || dashStarted != this.service.shownPhonePlayerActive || outputBusy != this.service.shownOutputBusy) {
                    this.service.shownCarConnected = Boolean.valueOf(carConnected);
                    CarLinkService carLinkService7 = this.service;
                    carLinkService7.shownPhonePlayerActive = dashStarted;
                    carLinkService7.shownOutputBusy = outputBusy;
                    carLinkService7.getSystemService(NotificationManager.class).notify(CarLinkService.NOTIFICATION_ID, this.service.buildNotification(carConnected));
                }
                // The next tick is scheduled 2 s later.
                this.service.mainHandler.postDelayed(this, 2000L);
                return;
        }
    }
}
