/*
 * Carries out a trips-screen merge or removal after the user confirms, using the selection set
 * captured when the dialog was built. Action 0 merges and reports any error in a dialog, while any
 * other action removes the selected trips under the recorder's lock. Both clear selectedIds and
 * reload the list when they succeed.
 */
package app.trips;

import android.content.DialogInterface;
import android.widget.Toast;

import com.obtevan.myandroidauto.R;
import com.obtevan.myandroidauto.trips.TripsActivity;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Set;

public final class TripsDialogListener implements DialogInterface.OnClickListener {

    public final int action;
    public final TripsActivity activity;
    public final Set selection;

    public TripsDialogListener(TripsActivity activity, Set set, int action) {
        this.action = action;
        this.activity = activity;
        this.selection = set;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0: {
                TripsActivity tripsActivity = this.activity;
                Set set = this.selection;
                try {
                    TripRepository tripRecorder = tripsActivity.tripLog;
                    if (tripRecorder == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("log");
                        throw null;
                    }
                    // A null result from mergeTrips counts as a failure and is reported with the
                    // same need-two-trips message that the click listener uses.
                    if (tripRecorder.mergeTrips(set) == null) {
                        throw new IllegalStateException(tripsActivity.getString(R.string.trips_merge_need2));
                    }
                    tripsActivity.selectedIds = null;
                    tripsActivity.updateList();
                    Toast.makeText(tripsActivity, R.string.trips_merged, 0).show();
                    return;
                } catch (Exception e) {
                    String string = tripsActivity.getString(R.string.trips_merge);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    String message = e.getMessage();
                    tripsActivity.showTextDialog(string, message == null ? e.toString() : message);
                    return;
                }
            }
            default: {
                TripsActivity tripsActivity = this.activity;
                Set set = this.selection;
                TripRepository tripRecorder = tripsActivity.tripLog;
                if (tripRecorder == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("log");
                    throw null;
                }
                // Holding the recorder's monitor makes the load, filter and save one step with
                // respect to other code synchronized on the same recorder, and the removal is
                // marked before the background task starts.
                synchronized (tripRecorder) {
                    List trips = tripRecorder.loadTrips();
                    // The loaded list is passed to CollectionsKt.removeAll with TripIdInFilter(1, set), and that
                    // same list is then saved.
                    CollectionsKt.removeAll(trips, new TripIdInFilter(1, set));
                    tripRecorder.saveTrips(trips);
                    tripRecorder.markRemoved(CollectionsKt.toList(set));
                    tripRecorder.startBackgroundTask();
                }
                // Failures in this branch are not caught, so an exception leaves the selection in
                // place.
                tripsActivity.selectedIds = null;
                tripsActivity.updateList();
                return;
            }
        }
    }
}
