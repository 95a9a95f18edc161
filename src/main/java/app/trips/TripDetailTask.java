/*
 * Runnable that asks a TripDetailActivity to redraw. Every mode value, including 0 and 1, takes
 * the same redraw() path, so mode has no effect on what runs.
 */
package app.trips;

import com.obtevan.myandroidauto.trips.TripDetailActivity;

public final class TripDetailTask implements Runnable {
    public final TripDetailActivity activity;
    public final int mode;

    public TripDetailTask(TripDetailActivity tripDetailActivity, int i) {
        this.mode = i;
        this.activity = tripDetailActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.applyMapTurn();
                return;
            case 1:
                this.activity.applyMapTurn();
                return;
            default:
                this.activity.applyMapTurn();
                return;
        }
    }
}
