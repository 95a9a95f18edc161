/*
 * Seek bar listener for trip replay. When the user drags, it converts the bar's progress into
 * seconds from trip start, stores that in the activity's replayPosition and asks the activity to
 * show that moment. Both mode values behave identically, and the touch start and stop callbacks
 * only pass the bar to I1.d.f.
 */
package app.trips;

import android.widget.SeekBar;

import com.obtevan.myandroidauto.trips.TripDetailActivity;

public final class ReplaySeekListener implements SeekBar.OnSeekBarChangeListener {
    public final TripDetailActivity activity;
    public final int mode;
    public final Trip trip;

    public ReplaySeekListener(TripDetailActivity tripDetailActivity, Trip trip, int i) {
        this.mode = i;
        this.activity = tripDetailActivity;
        this.trip = trip;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.mode) {
            case 0:
                I1.d.f(seekBar, "bar");
                // Changes with fromUser false are ignored, so progress set from code never
                // rewrites replayPosition.
                if (fromUser) {
                    // Scaling is linear over the bar's range: a 600 s trip with progress 250 of
                    // max 1000 gives 150.0 s. The multiply happens in double before the division
                    // by the max.
                    double position = this.trip.durationSeconds() * progress / seekBar.getMax();
                    TripDetailActivity tripDetailActivity = this.activity;
                    tripDetailActivity.replayPosition = position;
                    TripDetailActivity.showReplayPosition(tripDetailActivity);
                }
                return;
            default:
                I1.d.f(seekBar, "bar");
                if (fromUser) {
                    double position = this.trip.durationSeconds() * progress / seekBar.getMax();
                    TripDetailActivity tripDetailActivity = this.activity;
                    tripDetailActivity.replayPosition = position;
                    TripDetailActivity.showReplayPosition(tripDetailActivity);
                }
                return;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.mode) {
            case 0:
                I1.d.f(seekBar, "bar");
                return;
            default:
                I1.d.f(seekBar, "bar");
                return;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.mode) {
            case 0:
                I1.d.f(seekBar, "bar");
                return;
            default:
                I1.d.f(seekBar, "bar");
                return;
        }
    }
}
