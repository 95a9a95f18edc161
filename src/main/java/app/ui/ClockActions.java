/*
 * Maps each control of ClockActivity to a no-argument action chosen by the id given at
 * construction, so one class serves every button. Most branches flip or advance a setting on the
 * activity's ClockTimer, write the new value to the activity's shared preferences under a matching
 * key, and then call refreshButtons so the controls show it. The other branches restart the car
 * session's OBD poller or bind a new session, finish the activity, open the menu, or cycle the
 * stored rotation and reapply the orientation. Every branch returns Unit.INSTANCE, as a Kotlin
 * Function0 must.
 */
package app.ui;

import android.content.SharedPreferences;

import app.carlink.media.CarSession;
import app.obd.ObdPoller;
import com.obtevan.myandroidauto.ClockActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Actions of ClockActivity's controls, selected by id.
public final class ClockActions extends Lambda implements Function0 {
    /**
     * Selects the branch of invoke: ids 0 to 8 have their own cases, and any other value falls to
     * the default branch, which toggles playback.
     */
    public final int id;
    public final ClockActivity activity;

    public ClockActions(ClockActivity clockActivity, int i) {
        // Arity 0 is passed to Lambda because invoke takes no arguments.
        super(0);
        this.id = i;
        this.activity = clockActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.id) {
            case 0:
                ClockActivity clockActivity = this.activity;
                CarSession session = clockActivity.getSession();
                Unit unit = Unit.INSTANCE;
                Unit restarted = null;
                if (session != null) {
                    ObdPoller obdPoller = session.obdPoller;
                    if (obdPoller != null) {
                        // The existing poller is stopped and then started again, so it is reused
                        // rather than replaced; restarted is set only on this path, which is what
                        // keeps the bind below from running.
                        obdPoller.stop();
                        obdPoller.start();
                        restarted = unit;
                    }
                }
                // No running session or poller: bind a new session instead
                if (restarted == null) {
                    clockActivity.bindCarLink(true);
                }
                // updateStatus runs on both paths, after either the restart or the new binding.
                clockActivity.updateStatus();
                return unit;
            case 1:
                this.activity.finish();
                return Unit.INSTANCE;
            case 2:
                ClockActivity clockActivity2 = this.activity;
                // Binds only when no session exists, so this control does nothing while a session
                // is present.
                if (clockActivity2.getSession() == null) {
                    clockActivity2.bindCarLink(true);
                }
                return Unit.INSTANCE;
            case 3:
                this.activity.openMenu();
                return Unit.INSTANCE;
            case 4:
                ClockActivity clockActivity3 = this.activity;
                WatchFaceView clockTimer = clockActivity3.clock;
                if (clockTimer != null) {
                    // The design index is advanced by one with no bound applied here; the value
                    // saved next is read back through getDesign, so whatever setDesign kept is
                    // what gets stored.
                    clockTimer.setDesign(clockTimer.getDesign() + 1);
                    SharedPreferences.Editor edit = clockActivity3.getPrefs().edit();
                    WatchFaceView clockTimer2 = clockActivity3.clock;
                    if (clockTimer2 != null) {
                        edit.putInt("design", clockTimer2.getDesign()).apply();
                        clockActivity3.refreshButtons();
                        return Unit.INSTANCE;
                    }
                }
                // Reached only when clock is null; this is Kotlin's lateinit check and it always
                // throws, so the throw null after it never runs.
                Intrinsics.throwUninitializedPropertyAccessException("clock");
                throw null;
            case 5:
                ClockActivity clockActivity4 = this.activity;
                WatchFaceView clockTimer3 = clockActivity4.clock;
                // scaleX starts at 1 and becomes -1 when HUD is on, mirroring the clock
                // horizontally; turning HUD off restores 1.
                float f = 1.0f;
                if (clockTimer3 != null) {
                    clockTimer3.setHud(!clockTimer3.getHud());
                    WatchFaceView clockTimer4 = clockActivity4.clock;
                    if (clockTimer4 != null) {
                        if (clockTimer4.getHud()) {
                            f = -1.0f;
                        }
                        clockTimer4.setScaleX(f);
                        SharedPreferences.Editor edit2 = clockActivity4.getPrefs().edit();
                        WatchFaceView clockTimer5 = clockActivity4.clock;
                        if (clockTimer5 != null) {
                            edit2.putBoolean("hud", clockTimer5.getHud()).apply();
                            clockActivity4.refreshButtons();
                            return Unit.INSTANCE;
                        }
                    }
                }
                Intrinsics.throwUninitializedPropertyAccessException("clock");
                throw null;
            case 6:
                ClockActivity clockActivity5 = this.activity;
                WatchFaceView clockTimer6 = clockActivity5.clock;
                if (clockTimer6 != null) {
                    // Same toggle, persist and refresh sequence as the HUD branch, but with no
                    // change to the view.
                    clockTimer6.setWhite(!clockTimer6.getWhite());
                    SharedPreferences.Editor edit3 = clockActivity5.getPrefs().edit();
                    WatchFaceView clockTimer7 = clockActivity5.clock;
                    if (clockTimer7 != null) {
                        edit3.putBoolean("white", clockTimer7.getWhite()).apply();
                        clockActivity5.refreshButtons();
                        return Unit.INSTANCE;
                    }
                }
                Intrinsics.throwUninitializedPropertyAccessException("clock");
                throw null;
            case 7:
                ClockActivity clockActivity6 = this.activity;
                WatchFaceView clockTimer8 = clockActivity6.clock;
                if (clockTimer8 != null) {
                    clockTimer8.setSmooth(!clockTimer8.getSmooth());
                    SharedPreferences.Editor edit4 = clockActivity6.getPrefs().edit();
                    WatchFaceView clockTimer9 = clockActivity6.clock;
                    if (clockTimer9 != null) {
                        edit4.putBoolean("smooth", clockTimer9.getSmooth()).apply();
                        clockActivity6.refreshButtons();
                        return Unit.INSTANCE;
                    }
                }
                Intrinsics.throwUninitializedPropertyAccessException("clock");
                throw null;
            case 8:
                ClockActivity clockActivity7 = this.activity;
                // Rotation cycles 0, 1, 2, 0: a stored 2 becomes (2 + 1) % 3 = 0, and a missing
                // key reads as 0, so the first press stores 1. apply updates the in-memory
                // preferences at once, so applyOrientation on the next line reads the new value.
                clockActivity7.getPrefs().edit().putInt("rotation", (clockActivity7.getPrefs().getInt("rotation", 0) + 1) % 3).apply();
                clockActivity7.applyOrientation();
                return Unit.INSTANCE;
            default:
                // Handles every id not listed above and toggles the playing flag, stored under
                // "playing".
                ClockActivity clockActivity8 = this.activity;
                WatchFaceView clockTimer10 = clockActivity8.clock;
                if (clockTimer10 != null) {
                    clockTimer10.setPlaying(!clockTimer10.getPlaying());
                    SharedPreferences.Editor edit5 = clockActivity8.getPrefs().edit();
                    WatchFaceView clockTimer11 = clockActivity8.clock;
                    if (clockTimer11 != null) {
                        edit5.putBoolean("playing", clockTimer11.getPlaying()).apply();
                        clockActivity8.refreshButtons();
                        return Unit.INSTANCE;
                    }
                }
                Intrinsics.throwUninitializedPropertyAccessException("clock");
                throw null;
        }
    }
}
