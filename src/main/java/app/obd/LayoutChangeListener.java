/*
 * Reacts to layout passes of a view on either the OBD screen (mode 0) or the trip detail screen
 * (any other mode). It posts follow-up work only when the view's width or height changed.
 */
package app.obd;

import app.runnables.DispatchRunnable;
import app.trips.TripDetailTask;

import android.app.Activity;
import android.view.View;

import com.obtevan.myandroidauto.obd.ObdActivity;
import com.obtevan.myandroidauto.trips.TripDetailActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int mode;

    public final Activity activity;

    public LayoutChangeListener(Activity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.mode) {
            case 0: {
                boolean running = ObdActivity.running;
                ObdActivity obdActivity = (ObdActivity) this.activity;
                // Compares sizes, not positions, so a view that only moves triggers nothing.
                // Posting to the grid runs DispatchRunnable 21 after the current layout pass
                // rather than inside it.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    View grid = obdActivity.grid;
                    grid.post(new DispatchRunnable(21, obdActivity));
                }
                return;
            }
            default: {
                // Any mode other than 0 casts the activity to TripDetailActivity, so those modes
                // must be built with that activity.
                TripDetailActivity tripDetailActivity = (TripDetailActivity) this.activity;
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    View findViewById = tripDetailActivity.findViewById(2131165334);
                    // Posted to the view with id 2131165334, so TripDetailTask 2 runs after layout
                    // completes.
                    findViewById.post(new TripDetailTask(tripDetailActivity, 2));
                }
                return;
            }
        }
    }
}
