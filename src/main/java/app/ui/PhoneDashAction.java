/*
 * A no-argument function object whose mode selects one of fourteen actions or queries on a
 * PhoneDashActivity. Modes 0 to 2 control playback through the link session and then call
 * onConnected, and modes 7 to 11 open other screens. Modes 3, 4, 5 and 12 return values instead of
 * Unit. Mode 6 and the default flip the two flags that modes 5 and 12 read.
 */
package app.ui;

import android.content.Intent;

import com.obtevan.myandroidauto.ClockActivity;
import com.obtevan.myandroidauto.CompassActivity;
import com.obtevan.myandroidauto.MusicActivity;
import com.obtevan.myandroidauto.PhoneDashActivity;
import com.obtevan.myandroidauto.PhotosActivity;
import com.obtevan.myandroidauto.obd.ObdActivity;

import app.carlink.media.CarSession;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PhoneDashAction extends Lambda implements Function0 {
    public final int mode;
    public final PhoneDashActivity activity;

    public PhoneDashAction(PhoneDashActivity activity, int mode) {
        super(0);
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        PhoneDashActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Playback calls are skipped when there is no link session, but onConnected runs
                // either way.
                CarSession state = activity.getLinkState();
                if (state != null) {
                    state.skipPrevious();
                }
                activity.onConnected();
                return unit;
            case 1:
                CarSession state2 = activity.getLinkState();
                if (state2 != null) {
                    // Works as a toggle: it pauses while playing and resumes otherwise.
                    if (state2.isPlaying()) {
                        state2.pause();
                    } else {
                        state2.resume();
                    }
                }
                activity.onConnected();
                return unit;
            case 2:
                CarSession state3 = activity.getLinkState();
                if (state3 != null) {
                    state3.skipNext();
                }
                activity.onConnected();
                return unit;
            case 3:
                // Returns the clock view's playing value. When the clock field was never assigned,
                // it reaches the uninitialised-property helper for "clock" instead of returning
                // null.
                WatchFaceView clockView = activity.clock;
                if (clockView != null) {
                    return clockView.getPlaying();
                }
                Intrinsics.throwUninitializedPropertyAccessException("clock");
                throw null;
            case 4:
                // Returns the display density as a boxed Float, for example 2.75 on a 440 dpi
                // screen, which is 440 divided by the 160 dpi baseline.
                return activity.getResources().getDisplayMetrics().density;
            case 5:
                // Returns the inverse of mapTouched, so it is true while the map has not been
                // touched; mode 6 flips that flag.
                return Boolean.valueOf(!activity.mapTouched);
            case 6:
                activity.mapTouched = !activity.mapTouched;
                return unit;
            case 7:
                activity.openScreen(MusicActivity.class);
                return unit;
            case 8:
                Intent intent = new Intent(activity, PhotosActivity.class);
                int selectedIdx = activity.lastSelectedIndex;
                // A negative index is sent as start 0, so -1 becomes 0 while 3 is sent as 3.
                intent.putExtra("start", selectedIdx >= 0 ? selectedIdx : 0);
                activity.startActivity(intent);
                return unit;
            case 9:
                activity.openScreen(ObdActivity.class);
                return unit;
            case 10:
                activity.openScreen(CompassActivity.class);
                return unit;
            case 11:
                activity.openScreen(ClockActivity.class);
                return unit;
            case 12:
                // Like mode 5, returns the negation of autoCentered; the default branch flips that
                // flag.
                return Boolean.valueOf(!activity.autoCentered);
            default:
                activity.autoCentered = !activity.autoCentered;
                return unit;
        }
    }
}
