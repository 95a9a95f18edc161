/*
 * Turns horizontal flings on the slides screen into page changes: it accepts every touch-down,
 * then checks each fling's distance and direction before calling goToPage.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.obtevan.myandroidauto.SlidesActivity;

import kotlin.jvm.internal.Intrinsics;

public final class SlideGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final float threshold;
    public final SlidesActivity activity;

    public SlideGestureListener(float f, SlidesActivity slidesActivity) {
        this.threshold = f;
        this.activity = slidesActivity;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
    public final boolean onDown(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "e");
        // Returning true claims the gesture, and without it GestureDetector would never report the
        // fling.
        return true;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
    public final boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
        Intrinsics.checkNotNullParameter(motionEvent2, "e2");
        // A null start event uses the end point instead, which gives a distance of 0 and so
        // rejects the fling.
        float x1 = motionEvent == null ? motionEvent2.getX() : motionEvent.getX();
        float f3 = motionEvent2.getX() - x1;
        // The fling must cover at least 60 × threshold pixels and be faster in x than in y; with
        // threshold 2, a 100 px swipe is too short.
        if (Math.abs(f3) < 60.0f * this.threshold || Math.abs(f) < Math.abs(f2)) {
            return false;
        }
        // A leftward swipe, with negative dx, moves to the next page and a rightward one to the
        // previous page; bounds on the index are left to goToPage.
        this.activity.goToPage(this.activity.index + (f3 < 0.0f ? 1 : -1));
        return true;
    }
}
