/*
 * Backs the trips list with an ArrayList of trips, filling each row with a check box, the date and
 * time range, the route and a stats line. Row ids are trip ids. The check box follows the
 * activity's selectedIds: it is hidden when the set is null and ticked for ids the set contains.
 */
package app.trips;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.AsyncScheduler;
import com.obtevan.myandroidauto.R;
import com.obtevan.myandroidauto.trips.TripsActivity;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import kotlin.text.StringsKt;

public final class TripsAdapter extends BaseAdapter {

    public final TripsActivity activity;

    public final ArrayList<Trip> trips;
    /**
     * Times of day use the device's default locale, unlike the CSV export, which fixes Locale.US.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public TripsAdapter(TripsActivity activity, ArrayList<Trip> trips) {
        super();
        this.activity = activity;
        this.trips = trips;
    }

    @Override
    public final int getCount() {
        return this.trips.size();
    }

    @Override
    public final Object getItem(int i) {
        return this.trips.get(i);
    }

    @Override
    public final long getItemId(int i) {
        return this.trips.get(i).id;
    }

    @Override
    public final View getView(int i, View view, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        TripsActivity tripsActivity = this.activity;
        // A recycled row view is reused, and a new one is inflated only when the list passes null.
        if (view == null) {
            view = tripsActivity.getLayoutInflater().inflate(R.layout.trip_row, parent, false);
        }
        Trip trip = this.trips.get(i);
        Set<Long> set = tripsActivity.selectedIds;

        ImageView imageView = (ImageView) view.findViewById(R.id.TripCheck);
        // 8 is View.GONE and 0 is View.VISIBLE, so the box shows only in selection mode.
        imageView.setVisibility(set == null ? 8 : 0);
        imageView.setImageResource(set != null && set.contains(Long.valueOf(trip.id)) ? R.drawable.ic_box_check_32dp : R.drawable.ic_box_uncheck_32dp);

        ((TextView) view.findViewById(R.id.TripDate)).setText(TripsActivity.formatDate(trip) + " · " + this.timeFormat.format(new Date(trip.startAt)) + "–" + this.timeFormat.format(new Date(trip.endAt)));

        // Destination falls back to endName and then to the no-destination string, so a trip with
        // both empty shows that string after the arrow.
        String destination = trip.destination;
        if (destination.length() == 0) {
            destination = trip.endName;
        }
        if (destination.length() == 0) {
            destination = tripsActivity.getString(R.string.trip_no_destination);
            Intrinsics.checkNotNullExpressionValue(destination, "getString(...)");
        }
        String start = trip.startName;
        // A missing start name reuses the same no-destination string.
        if (start.length() == 0) {
            start = tripsActivity.getString(R.string.trip_no_destination);
            Intrinsics.checkNotNullExpressionValue(start, "getString(...)");
        }
        ((TextView) view.findViewById(R.id.TripRoute)).setText(start + " → " + destination);

        TextView textView = (TextView) view.findViewById(R.id.TripStats);
        String formatDistance = AsyncScheduler.formatDistance(trip.distanceM);
        String formatDuration = AsyncScheduler.formatDuration(trip.durationSeconds());
        String tag = trip.tag;
        // The tag is dropped when it is blank, and otherwise gets a # prefix, so
        // work becomes #work.
        if (StringsKt.isBlank(tag)) {
            tag = null;
        }
        String concat = tag != null ? "#".concat(tag) : null;
        String note = trip.note;
        Iterable parts = CollectionsKt.listOf(new String[]{formatDistance, formatDuration, concat, StringsKt.isBlank(note) ? null : note});
        ArrayList list = new ArrayList();
        // Null parts are skipped so no empty separators appear: distance, duration and a note with
        // no tag give three parts joined by " · ".
        for (Object part : parts) {
            if (part != null) {
                list.add(part);
            }
        }
        textView.setText(CollectionsKt.joinToString(list, " · ", "", "", -1, "...", null));
        return view;
    }
}
