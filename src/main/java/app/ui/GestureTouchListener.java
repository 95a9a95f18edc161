/*
 * Passes every touch event to a GestureDetector; the two modes differ only in whether the touch is
 * consumed.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class GestureTouchListener implements View.OnTouchListener {
    public final int mode;
    public final GestureDetector detector;

    public GestureTouchListener(GestureDetector detector, int mode) {
        this.mode = mode;
        this.detector = detector;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(this.detector, "$tap");
                this.detector.onTouchEvent(event);
                // Always returns false, so the view still gets its normal touch handling while the
                // detector only observes the events.
                return false;
            default:
                Intrinsics.checkNotNullParameter(this.detector, "$swipe");
                // Returns the detector's own result, so an event the detector handles is consumed
                // and the view does not handle it further.
                return this.detector.onTouchEvent(event);
        }
    }
}
