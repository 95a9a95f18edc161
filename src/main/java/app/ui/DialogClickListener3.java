/*
 * Handles dialog button clicks by kind. Kinds 0 and 1 invoke a stored no-argument callback. Kind 2
 * is set only by the TripsActivity constructor and clears every recorded trip. It collects all
 * trip ids, marks them removed, saves an empty trip list, starts the recorder's background task
 * and then refreshes the activity's list.
 */
package app.ui;

import android.content.DialogInterface;

import com.obtevan.myandroidauto.trips.TripsActivity;

import app.trips.Trip;
import app.trips.TripRepository;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Holds either the Lambda callback or the TripsActivity, depending on which constructor
     * ran; onClick casts it according to kind.
     */
    public final Object owner;

    public DialogClickListener3(int i, Function0 function0) {
        this.kind = i;
        this.owner = (Lambda) function0;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                ((Function0) ((Lambda) this.owner)).invoke();
                return;
            case 1:
                ((Function0) ((Lambda) this.owner)).invoke();
                return;
            default:
                TripsActivity tripsActivity = (TripsActivity) this.owner;
                TripRepository tripRecorder = tripsActivity.tripLog;
                // An unset trip log throws an uninitialized-property exception named "log" before
                // any trip is touched.
                if (tripRecorder == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("log");
                    throw null;
                }
                // Holding the recorder's lock makes loading, marking and saving one step for any
                // other code that also synchronizes on the same recorder.
                synchronized (tripRecorder) {
                    Iterable<Trip> loadTrips = tripRecorder.loadTrips();
                    ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(loadTrips, 10));
                    for (Trip trip : loadTrips) {
                        arrayList.add(Long.valueOf(trip.id));
                    }
                    // All loaded ids are recorded as removed first, then the stored list is
                    // replaced with an empty one and the background task is started, in that
                    // order.
                    tripRecorder.markRemoved(arrayList);
                    tripRecorder.saveTrips(new ArrayList());
                    tripRecorder.startBackgroundTask();
                }
                // The activity's list is rebuilt after the lock is released, once the recorder
                // holds the empty list.
                tripsActivity.updateList();
                return;
        }
    }

    public DialogClickListener3(TripsActivity tripsActivity) {
        this.kind = 2;
        this.owner = tripsActivity;
    }
}
