/*
 * Handles a dialog click in one of three ways chosen by mode: 0 passes the EditText's text, after
 * Q1.h_2.w0, to the callback in data when it is non-empty; 1 copies entry n of the list in data
 * into the EditText; any other mode deletes the Trip in data from the TripDetailActivity's store
 * and closes that screen.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import com.obtevan.myandroidauto.MusicActivity;
import com.obtevan.myandroidauto.trips.TripDetailActivity;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import app.trips.Trip;
import app.trips.TripIdEquals;
import app.trips.TripRecorder;

public final class ActionListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final KeyEvent.Callback view;
    public final Object data;

    public ActionListener(final KeyEvent.Callback view, final Object data, final int mode) {
        this.mode = mode;
        this.view = view;
        this.data = data;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        String result = null;
        switch (this.mode) {
            case 0: {
                int none = MusicActivity.NONE;
                final EditText editText = (EditText) this.view;
                final I1.e_2 function = (I1.e_2) this.data;
                String trimmed = Q1.h_2.w0(editText.getText().toString()).toString();
                // Empty text leaves result null, so the callback is not called at all.
                if (trimmed.length() > 0) {
                    result = trimmed;
                }
                if (result != null) {
                    ((H1.l_2) function).c(result);
                }
                return;
            }
            case 1: {
                int state = TripDetailActivity.DEFAULT_STATE;
                final List tags = (List) this.data;
                // n is the index of the clicked entry and must lie within tags, or get throws.
                final CharSequence sequence = (CharSequence) tags.get(n);
                ((EditText) this.view).setText(sequence);
                return;
            }
            default: {

                // Delete the trip and close the screen
                TripDetailActivity tripDetailActivity = (TripDetailActivity) this.view;
                Trip trip = (Trip) this.data;
                int state = TripDetailActivity.DEFAULT_STATE;
                TripRecorder tripRecorder = tripDetailActivity.tripStore;
                if (tripRecorder == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("log");
                    throw null;
                }
                long id = trip.id;

                // The lock on tripRecorder keeps loading, the A1.o_2.e0 pass with
                // TripIdEquals(id), saving, markRemoved and startBackgroundTask from interleaving
                // with other code synchronized on the same recorder.
                synchronized (tripRecorder) {
                    List logList = tripRecorder.loadTrips();
                    A1.o_2.e0(logList, new TripIdEquals(id));
                    tripRecorder.saveTrips(logList);
                    tripRecorder.markRemoved(android.support.v4.media.session.b_2.w(id));
                    tripRecorder.startBackgroundTask();
                }

                // finish runs only after the lock is released and the trip list has been saved.
                tripDetailActivity.finish();
                return;
            }
        }
    }

    /**
     * Shorthand for mode 0, with the callback kept as data.
     */
    public ActionListener(final EditText editText, final H1.l_2 function) {
        this.mode = 0;
        this.view = editText;
        this.data = (I1.e_2) function;
    }
}
