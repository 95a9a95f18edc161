/*
 * Shows the stored trips as a filterable list with totals, multi-selection, CSV import and a
 * manual record button. Every refresh goes through updateList: it reads the trips from a
 * TripRecorder, keeps those inside the chosen period, narrows them by the search text, restyles
 * the period buttons, writes the totals line, rebuilds the adapter and prunes the selection, and
 * then updateSelectionUi redraws the action bar. selectedIds doubles as the mode switch, with null
 * for normal browsing and a set for selection mode. onCreate must bind the views and the recorder
 * first; onResume then fills the list.
 */
package com.obtevan.myandroidauto.trips;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.b_2;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtevan.myandroidauto.R;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import app.media.AsyncScheduler;

import app.encoding.AppUtils;

import app.trips.Totals;
import app.trips.Trip;
import app.trips.TripRepository;
import app.trips.TripsAdapter;
import app.trips.TripsClickListener;

import app.ui.ActionTextWatcher;
import app.ui.ActivityAction;
import com.obtevan.myandroidauto.Io;
import app.ui.DialogClickListener2;
import app.ui.ItemClickHandler;
import app.ui.ItemLongClickHandler;

import util.ResultCallback;

public final class TripsActivity extends Activity {
    public TripRepository tripLog;
    public EditText searchBox;
    public ListView tripList;
    /**
     * Null outside selection mode; in selection mode it holds trip ids in insertion order.
     */
    public LinkedHashSet<Long> selectedIds;
    public TextView totalsView;
    /**
     * Holds the Map from period key to its Button built in onCreate; the keys are the same strings
     * periodStart compares against.
     */
    public Object periodButtons;
    /**
     * One of "all", "week" or "month"; any other value makes periodStart return 0.
     */
    public String period = "all";

    /**
     * Weekday, day and short month in the default locale, taken from the trip's start time;
     * updateList also searches this text.
     */
    public static String formatDate(Trip trip) {
        return new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(new Date(trip.startAt));
    }

    /**
     * Returns the lower bound in epoch milliseconds for the chosen period, using the default time
     * zone and locale.
     */
    public final long periodStart() {
        String str = this.period;
        if (Intrinsics.areEqual(str, "week")) {
            Calendar calendar = Calendar.getInstance();
            // The time becomes today's midnight.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Steps back by the days since the locale's first weekday. With
            // Monday first (2) on a Wednesday (4), (4 - 2 + 7) % 7 = 2; with Sunday first (1) on a
            // Saturday (7), the result is 6. The +7 keeps the dividend non-negative.
            calendar.add(Calendar.DAY_OF_YEAR, -(((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek()) + 7) % 7));
            return calendar.getTimeInMillis();
        } else if (Intrinsics.areEqual(str, "month")) {
            Calendar calendar2 = Calendar.getInstance();
            // The first day of the current month at midnight.
            calendar2.set(Calendar.DAY_OF_MONTH, 1);
            calendar2.set(Calendar.HOUR_OF_DAY, 0);
            calendar2.set(Calendar.MINUTE, 0);
            calendar2.set(Calendar.SECOND, 0);
            calendar2.set(Calendar.MILLISECOND, 0);
            return calendar2.getTimeInMillis();
        } else {
            // A bound of 0 lets every trip with a non-negative start time through.
            return 0L;
        }
    }

    /**
     * Rebuilds the whole screen from the recorder each time it runs, which includes on resume and
     * after an import.
     */
    public final void updateList() {
        EditText editText = this.searchBox;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("search");
            throw null;
        }
        // Trimming and lowercasing with Locale.ROOT make matching independent of the device
        // language and of stray spaces.
        String query = StringsKt.trim(editText.getText().toString()).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(query, "toLowerCase(...)");
        TripRepository tripRecorder = this.tripLog;
        if (tripRecorder == null) {
            Intrinsics.throwUninitializedPropertyAccessException("log");
            throw null;
        }
        long start = periodStart();
        ArrayList arrayList = new ArrayList();
        for (Object obj : tripRecorder.getTrips()) {
            // The period filter runs first; with period "all" the bound is 0.
            if (((Trip) obj).startAt >= start) {
                arrayList.add(obj);
            }
        }
        ArrayList arrayList2 = new ArrayList();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            Trip trip = (Trip) next;
            boolean z = true;
            // An empty query keeps every trip of the period.
            if (query.length() != 0) {
                // A trip matches when any of these six texts contains the query in lowercase. For
                // example, the query "park" matches a note "Parking".
                List<String> z2 = CollectionsKt.listOf(new String[]{trip.startName, trip.endName, trip.destination, trip.note, trip.tag, formatDate(trip)});
                if (z2.isEmpty()) {
                    continue;
                } else {
                    boolean z3 = false;
                    for (String it2 : z2) {
                        // Each field must be non-null here, because a null throws out of
                        // updateList.
                        Intrinsics.checkNotNull(it2);
                        String lowerCase = it2.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                        if (StringsKt.contains(lowerCase, query, false)) {
                            z3 = true;
                            break;
                        }
                    }
                    if (!z3) {
                        z = false;
                        continue;
                    }
                }
            }
            if (z) {
                arrayList2.add(next);
            }
        }
        Object obj2 = this.periodButtons;
        if (obj2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("periodButtons");
            throw null;
        }
        // Highlights the button whose key equals the current period and gives the others the plain
        // background and text color.
        for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj2).entrySet()) {
            String str = (String) entry.getKey();
            Button button = (Button) entry.getValue();
            button.setBackgroundResource(Intrinsics.areEqual(str, this.period) ? 2131099851 : 2131099853);
            button.setTextColor(getColor(Intrinsics.areEqual(str, this.period) ? 2130968608 : 2130968609));
        }
        TripRepository tripRecorder2 = this.tripLog;
        if (tripRecorder2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("log");
            throw null;
        }
        // Unlike the list totals, these two sums run over all stored trips from the cutoffs b_2
        // returns, independent of the search and the period.
        Totals weekTotals = TripRepository.summarizeSince(b_2.getStartOfWeekMillis(), tripRecorder2.getTrips());
        TripRepository tripRecorder3 = this.tripLog;
        if (tripRecorder3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("log");
            throw null;
        }
        Totals monthTotals = TripRepository.summarizeSince(b_2.getStartOfMonthMillis(), tripRecorder3.getTrips());
        TripRepository tripRecorder4 = this.tripLog;
        if (tripRecorder4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("log");
            throw null;
        }
        // Cutoff 0 sums every trip that survived both filters, so the count, distance and duration
        // match what the list shows.
        Totals totals = TripRepository.summarizeSince(0L, arrayList2);
        TextView textView = this.totalsView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("totals");
            throw null;
        }
        textView.setText(getString(2131362328, Integer.valueOf(totals.trips), AsyncScheduler.formatDistance(totals.distanceM), AsyncScheduler.formatDuration(totals.durationS), AsyncScheduler.formatDistance(weekTotals.distanceM), AsyncScheduler.formatDistance(monthTotals.distanceM)));
        ListView listView = this.tripList;
        if (listView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("list");
            throw null;
        }
        listView.setAdapter((ListAdapter) new TripsAdapter(this, arrayList2));
        // The empty-state view is VISIBLE (0) only when no trip is left and GONE (8) otherwise.
        findViewById(R.id.trip_empty).setVisibility(arrayList2.isEmpty() ? 0 : 8);
        LinkedHashSet linkedHashSet = this.selectedIds;
        if (linkedHashSet != null) {
            TripRepository tripRecorder5 = this.tripLog;
            if (tripRecorder5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("log");
                throw null;
            }
            // Pruning checks against all stored trips, not the filtered ones, so a selected trip
            // hidden by the search stays selected.
            Iterable trips = tripRecorder5.getTrips();
            ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(trips, 10));
            Iterator it3 = trips.iterator();
            while (it3.hasNext()) {
                arrayList3.add(Long.valueOf(((Trip) it3.next()).id));
            }
            // Drop selections whose trips no longer exist.
            linkedHashSet.retainAll(CollectionsKt.toSet(arrayList3));
        }
        // Runs last so the action bar count reflects the pruned set.
        updateSelectionUi();
    }

    /**
     * Shows the action bar only in selection mode and titles it with the selected count, which is
     * 0 when not selecting.
     */
    public final void updateSelectionUi() {
        boolean z;
        LinkedHashSet linkedHashSet = this.selectedIds;
        if (linkedHashSet != null) {
            z = true;
        } else {
            z = false;
        }
        findViewById(R.id.trip_action_bar).setVisibility(z ? 0 : 8);
        ((TextView) findViewById(R.id.trip_action_title)).setText(getString(2131362311, Integer.valueOf(linkedHashSet != null ? linkedHashSet.size() : 0)));
        ListView listView = this.tripList;
        if (listView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("list");
            throw null;
        }
        ListAdapter adapter = listView.getAdapter();
        TripsAdapter tripsAdapter = adapter instanceof TripsAdapter ? (TripsAdapter) adapter : null;
        if (tripsAdapter != null) {
            // Redraws the existing rows for the new selection without replacing the adapter.
            tripsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * str is the title and str2 the body; the body is selectable so text such as an import error
     * can be copied.
     */
    public final void showTextDialog(String str, String str2) {
        TextView textView = new TextView(this);
        textView.setText(str2);
        textView.setTextIsSelectable(true);
        textView.setPadding(48, 24, 48, 0);
        textView.setTextSize(15.0f);
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(str).setView(textView).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Icon, tint and content description all follow DriveRecorder.manualDrive at the moment of the
     * call, so onResume calls this again.
     */
    public final void updateRecordButton() {
        ImageButton imageButton = (ImageButton) findViewById(R.id.record_drive_button);
        boolean z = DriveRecorder.manualDrive;
        imageButton.setImageResource(z ? 2131099734 : 2131099733);
        imageButton.setBackgroundTintList(ColorStateList.valueOf(z ? getColor(2130968600) : -12896944));
        imageButton.setContentDescription(getString(z ? 2131362303 : 2131362302));
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        Uri data = intent != null ? intent.getData() : null;
        // Only request code 51 with RESULT_OK (-1) and a returned Uri is handled; a cancelled pick
        // returns silently.
        if (i != 51 || i2 != -1 || data == null) {
            return;
        }
        try {
            InputStream openInputStream = getContentResolver().openInputStream(data);
            // A null stream is turned into an exception so it reaches the same error dialog as
            // other failures.
            if (openInputStream == null) {
                throw new IllegalStateException("The file could not be opened.");
            }
            String s;
            try {
                // The whole file is read into memory and decoded as UTF-8 before parsing.
                s = new String(ByteStreamsKt.readBytes(openInputStream), Charsets.UTF_8);
            } catch (Throwable th) {
                // Closes the stream and keeps a failure to close as suppressed.
                CloseableKt.closeFinally(openInputStream, th);
                throw th;
            }
            // Closed here on success; the catch above closes it on failure.
            openInputStream.close();
            TripRepository tripRecorder = this.tripLog;
            if (tripRecorder == null) {
                Intrinsics.throwUninitializedPropertyAccessException("log");
                throw null;
            }
            // importCsv returns a pair of counts, and the toast shows first and second with length
            // 1, which is LENGTH_LONG.
            Pair importCsv = tripRecorder.importCsv(s);
            Toast.makeText(this, getString(2131362323, Integer.valueOf(((Number) importCsv.getFirst()).intValue()), Integer.valueOf(((Number) importCsv.getSecond()).intValue())), 1).show();
            // Refreshes so the imported trips appear at once.
            updateList();
        } catch (Exception e) {
            String string = getString(2131362322);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            String message = e.getMessage();
            // Some exceptions carry no message, so toString supplies at least the exception class.
            if (message == null) {
                message = e.toString();
            }
            showTextDialog(string, message);
        }
    }

    @Override
    public final void onBackPressed() {
        // The first back press leaves selection mode; only a press with no selection closes the
        // screen.
        LinkedHashSet linkedHashSet = this.selectedIds;
        if (linkedHashSet != null) {
            this.selectedIds = null;
            updateSelectionUi();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131296261);
        AsyncScheduler.applyWindowStyle(this, true);
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // Bound before any listener can fire, because updateList and the import path read it.
        this.tripLog = new TripRepository(applicationContext);
        View findViewById = findViewById(R.id.trip_list);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.tripList = (ListView) findViewById;
        View findViewById2 = findViewById(R.id.trip_totals);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        this.totalsView = (TextView) findViewById2;
        View findViewById3 = findViewById(R.id.trip_search);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        // Must be assigned before the text watcher is attached below.
        this.searchBox = (EditText) findViewById3;
        findViewById(R.id.trips_back_button).setOnClickListener(new TripsClickListener(this, 0));
        // The keys match the period strings used by periodStart and updateList, and each button's
        // listener carries its own key.
        this.periodButtons = MapsKt.mapOf(new Pair("all", findViewById(R.id.period_all)), new Pair("week", findViewById(R.id.period_week)), new Pair("month", findViewById(R.id.period_month)));
        Iterator it = ((Map) this.periodButtons).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            ((Button) entry.getValue()).setOnClickListener(new DialogClickListener2(this, (String) entry.getKey(), 9));
        }
        EditText editText = this.searchBox;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("search");
            throw null;
        }
        editText.addTextChangedListener(new ActionTextWatcher(3, this));
        findViewById(R.id.trips_reset_button).setOnClickListener(new TripsClickListener(this, 4));
        findViewById(R.id.trips_visual_banner).setOnClickListener(new TripsClickListener(this, 5));
        findViewById(R.id.trips_longest_shortcut).setOnClickListener(new TripsClickListener(this, 6));
        findViewById(R.id.record_drive_button).setOnClickListener(new TripsClickListener(this, 7));
        // Each of these five views takes its tooltip text from whatever content description it
        // has.
        Iterator it2 = CollectionsKt.listOf(new Integer[]{Integer.valueOf(R.id.record_drive_button), Integer.valueOf(R.id.trips_visual_banner), Integer.valueOf(R.id.trips_reset_button), Integer.valueOf(R.id.trips_longest_shortcut), Integer.valueOf(R.id.groups_button)}).iterator();
        while (it2.hasNext()) {
            View findViewById4 = findViewById(((Number) it2.next()).intValue());
            findViewById4.setTooltipText(findViewById4.getContentDescription());
        }
        findViewById(R.id.groups_button).setOnClickListener(new TripsClickListener(this, 8));
        ListView listView = this.tripList;
        if (listView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("list");
            throw null;
        }
        // Short clicks and long clicks on rows get separate handlers.
        listView.setOnItemClickListener(new ItemClickHandler(2, this));
        ListView listView2 = this.tripList;
        if (listView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("list");
            throw null;
        }
        listView2.setOnItemLongClickListener(new ItemLongClickHandler(this, 1));
        findViewById(R.id.trip_action_delete).setOnClickListener(new TripsClickListener(this, 1));
        findViewById(R.id.trip_action_regroup).setOnClickListener(new TripsClickListener(this, 2));
        findViewById(R.id.trip_action_cancel).setOnClickListener(new TripsClickListener(this, 3));
    }

    @Override
    public final void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(i, permissions, grantResults);
        // Only request codes 42 and 43 are handled, and the same code is passed back to
        // AppUtils.requestLocationPermissions.
        if (i != 42 && i != 43) {
            return;
        }
        AppUtils.requestLocationPermissions(this, i);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a drive started or stopped elsewhere and trips
        // recorded meanwhile are shown.
        updateRecordButton();
        // Starts a background task whose result comes back through ResultCallback on this
        // activity; the list below is filled without waiting for it.
        AsyncScheduler.runAsync(Io.run(new ActivityAction(7, this)), this, new ResultCallback(13, this));
        updateList();
    }
}
