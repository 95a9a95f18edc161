/*
 * Gesture listener shared by two screens and chosen by id: id 0 drives a ClockTimer and id 1 a
 * PhoneDashActivity, either passed in as the callback. For id 0, a horizontal fling switches the
 * clock design, a single tap-up performs a click on the view, and onDown returns true. For id 1, a
 * confirmed single tap toggles fullscreen. Any event not handled for the id falls back to
 * SimpleOnGestureListener.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obtevan.myandroidauto.PhoneDashActivity;
import kotlin.jvm.internal.Intrinsics;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final int id;
    public final KeyEvent.Callback callback;

    public SwipeGestureListener(KeyEvent.Callback callback, int i) {
        this.id = i;
        this.callback = callback;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
    public boolean onDown(MotionEvent motionEvent) {
        switch (this.id) {
            case 0:
                Intrinsics.checkNotNullParameter(motionEvent, "e");
                // Consuming the down event is needed because GestureDetector reports flings and
                // taps only for gestures whose down was consumed.
                return true;
            default:
                return super.onDown(motionEvent);
        }
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
        switch (this.id) {
            case 0:
                Intrinsics.checkNotNullParameter(motionEvent2, "e2");
                // Horizontal travel of the fling; when the start event is null the travel is 0,
                // and the distance check below rejects it.
                float x = motionEvent2.getX() - (motionEvent != null ? motionEvent.getX() : motionEvent2.getX());
                WatchFaceView clockTimer = (WatchFaceView) this.callback;
                // The minimum distance is 50 dp converted to pixels, for example 100 px at density
                // 2.
                float f3 = 50;
                // Ignore short or mostly vertical swipes
                if (Math.abs(x) < clockTimer.getResources().getDisplayMetrics().density * f3 || Math.abs(f) < Math.abs(f2)) {
                    return false;
                }
                // Swipe direction, inverted when the clock is mirrored
                int step = (x < 0.0f ? 1 : -1) * (!(clockTimer.getScaleX() < 0.0f) ? 1 : -1);
                // step is +1 or -1; for example, a leftward swipe on an unmirrored clock gives x <
                // 0, step 1 and last argument 4, while a rightward one gives step -1 and 5.
                clockTimer.switchDesign(clockTimer.getDesign() + step, step > 0 ? 4 : 5);
                return true;
            default:
                return super.onFling(motionEvent, motionEvent2, f, f2);
        }
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnDoubleTapListener
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        switch (this.id) {
            case 1:
                Intrinsics.checkNotNullParameter(motionEvent, "e");
                PhoneDashActivity phoneDashActivity = (PhoneDashActivity) this.callback;
                // Using the confirmed single tap means the second tap of a double tap does not
                // toggle fullscreen again.
                phoneDashActivity.setMapFullscreen(!phoneDashActivity.mapFullscreen);
                return true;
            default:
                return super.onSingleTapConfirmed(motionEvent);
        }
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        switch (this.id) {
            case 0:
                Intrinsics.checkNotNullParameter(motionEvent, "e");
                ((WatchFaceView) this.callback).performClick();
                return true;
            default:
                return super.onSingleTapUp(motionEvent);
        }
    }
}
