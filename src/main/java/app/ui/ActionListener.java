/*
 * Handles a dialog click in one of three ways chosen by mode: 0 passes the EditText's text, after
 * StringsKt.trim, to the callback in data when it is non-empty; 1 copies entry n of the list in
 * data into the EditText; any other mode deletes the Trip in data from the TripDetailActivity's
 * store and closes that screen.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import com.obtevan.myandroidauto.trips.TripDetailActivity;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import app.trips.Trip;
import app.trips.TripIdEquals;
import app.trips.TripRepository;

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
                final EditText editText = (EditText) this.view;
                final Lambda function = (Lambda) this.data;
                String trimmed = StringsKt.trim(editText.getText().toString()).toString();
                // Empty text leaves result null, so the callback is not called at all.
                if (trimmed.length() > 0) {
                    result = trimmed;
                }
                if (result != null) {
                    ((Function1) function).invoke(result);
                }
                return;
            }
            case 1: {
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
                TripRepository tripRecorder = tripDetailActivity.store;
                if (tripRecorder == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("log");
                    throw null;
                }
                long id = trip.id;

                // The lock on tripRecorder keeps loading, the CollectionsKt.removeAll pass with
                // TripIdEquals(id), saving, markRemoved and startBackgroundTask from interleaving
                // with other code synchronized on the same recorder.
                synchronized (tripRecorder) {
                    List logList = tripRecorder.loadTrips();
                    CollectionsKt.removeAll(logList, new TripIdEquals(id));
                    tripRecorder.saveTrips(logList);
                    tripRecorder.markRemoved(android.support.v4.media.session.b_2.singletonListOf(id));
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
    public ActionListener(final EditText editText, final Function1 function) {
        this.mode = 0;
        this.view = editText;
        this.data = (Lambda) function;
    }
}
