/*
 * Runs one of two unrelated button actions chosen by mode, with its inputs held in four untyped
 * slots. In mode 0 the slots hold a NavActivity, a search word, a category tag and a label, and
 * the click starts a nearby search around the current GPS fix. In any other mode they hold a Trip,
 * the note field, the tag field and a TripDetailActivity, and the click saves the edited trip and
 * closes the screen. Filling the slots in the wrong order fails with a ClassCastException on
 * click.
 */
package app.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import app.geo.GpsTracker;
import app.geo.LatLng;
import app.media.AsyncScheduler;
import app.trips.Trip;
import app.trips.TripRepository;
import com.obtevan.myandroidauto.NavActivity;
import com.obtevan.myandroidauto.trips.TripDetailActivity;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import com.obtevan.myandroidauto.Io;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int mode;

    public final Object first;

    public final Object second;

    public final Object third;

    public final Object fourth;

    public MultiActionClickListener(Object first, Object second, Object third, Object fourth, int i) {
        this.mode = i;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                int i = NavActivity.defaultIndex;
                NavActivity navActivity = (NavActivity) this.first;
                String word = (String) this.second;
                Intrinsics.checkNotNullParameter(word, "$word");
                String category = (String) this.third;
                Intrinsics.checkNotNullParameter(category, "$tag");
                String displayName = (String) this.fourth;
                Intrinsics.checkNotNullParameter(displayName, "$label");
                GpsTracker gpsTracker = navActivity.navigator;
                // Without a tracker, the click does nothing. A tracker that has no fix yet shows a
                // message instead of searching.
                if (gpsTracker != null) {
                    LatLng latLng = gpsTracker.currentPosition;
                    if (latLng == null) {
                        Toast.makeText(navActivity, 2131362349, 0).show();
                        break;
                    } else {
                        ((InputMethodManager) navActivity.getSystemService(InputMethodManager.class)).hideSoftInputFromWindow(navActivity.queryInput.getWindowToken(), 0);
                        // The flag is set and the list is shown with an empty adapter before the
                        // search starts, so old results do not stay visible while waiting.
                        navActivity.searching = true;
                        navActivity.resultsList.setVisibility(0);
                        navActivity.resultsList.setAdapter(new ItemAdapter(navActivity, EmptyList.INSTANCE));
                        navActivity.onConnected();
                        // The same position is given both to the GeocodeTask query and to
                        // ResultHandler along with the label.
                        AsyncScheduler.execute(Io.run(new GeocodeTask(word, category, latLng, 0)), navActivity, new ResultHandler(navActivity, displayName, latLng, 3));
                        break;
                    }
                }
                break;
            default:
                Trip trip = (Trip) this.first;
                EditText noteEdit = (EditText) this.second;
                EditText tagEdit = (EditText) this.third;
                TripDetailActivity this$0 = (TripDetailActivity) this.fourth;
                // Only surrounding whitespace is removed from the note. The tag is also trimmed,
                // then passed to removePrefix with "#".
                String strTrim = StringsKt.trim(noteEdit.getText().toString()).toString();
                Intrinsics.checkNotNullParameter(strTrim, "<set-?>");
                trip.note = strTrim;
                trip.tag = StringsKt.removePrefix(StringsKt.trim(tagEdit.getText().toString()).toString(), "#");
                TripRepository tripRecorder = this$0.store;
                if (tripRecorder == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("log");
                    throw null;
                }
                // The timestamp, load, replace and save all run while holding the recorder's
                // monitor. Other code synchronized on the same recorder therefore cannot
                // interleave and lose this update.
                synchronized (tripRecorder) {
                    trip.updatedAt = System.currentTimeMillis();
                    List<Trip> trips = tripRecorder.loadTrips();
                    Iterator it = trips.iterator();
                    int position = 0;
                    // This is a linear search by id. position ends as the index of the first
                    // match, or -1 when no stored trip has this id.
                    while (true) {
                        if (!it.hasNext()) {
                            position = -1;
                            break;
                        } else if (((Trip) it.next()).id == trip.id) {
                            break;
                        } else {
                            position++;
                        }
                    }
                    Integer index = Integer.valueOf(position);
                    if (position < 0) {
                        index = null;
                    }
                    // A trip that is missing from the stored list is not added and nothing is
                    // saved. startBackgroundTask still runs either way.
                    if (index != null) {
                        trips.set(index.intValue(), trip);
                        tripRecorder.saveTrips(trips);
                    }
                    tripRecorder.startBackgroundTask();
                }
                // The detail screen closes after the save, whether or not the trip was found.
                this$0.finish();
                return;
        }
    }
}
