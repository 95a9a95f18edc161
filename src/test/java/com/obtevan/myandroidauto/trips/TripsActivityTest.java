/*
 * Drives the trips screen under Robolectric over three seeded trips. It checks the list, its
 * totals and filters, selection with merge and delete, the recording options and the manual-drive
 * toggle. It then checks the CSV export through a share chooser and the CSV import through a
 * document picker. setUp saves the trips through TripRepository before the activity is built, so
 * the screen opens on them. Every button press goes through click, which drains the main looper so
 * dialogs, toasts and list updates exist before the next assertion; confirm then checks and
 * accepts the newest dialog.
 */
package com.obtevan.myandroidauto.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.trips.Trip;
import app.trips.TripRepository;

import com.obtevan.myandroidauto.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import kotlin.io.ByteStreamsKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: the trips list with its filters, selection and tools, and the CSV export and import. */
@RunWith(RobolectricTestRunner.class)
public class TripsActivityTest {
    private Application app;
    private TripsActivity activity;
    /**
     * One timestamp for the whole test, so the seeded trips sit at fixed offsets from it: 40 days,
     * 10 days and one minute back.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        standin.web.WebStandIn.startAndInstall();
        app = RuntimeEnvironment.getApplication();
        // Static state is reset so a trip cache or a manual drive left by an earlier test cannot
        // leak in; the trips are saved before the activity is built, so it opens on them.
        TripRepository.cachedTrips = null;
        DriveRecorder.manualDrive = false;
        ArrayList<Trip> trips = new ArrayList<>();
        trips.add(trip(now - 40L * 86_400_000, "Home", "Airport", "", ""));
        trips.add(trip(now - 10L * 86_400_000, "Office", "Home", "", "work"));
        // This note holds a comma and double quotes, which the export must quote and escape and
        // which the search on PARKING matches.
        trips.add(trip(now - 60_000, "Home", "Mall", "Parking, level \"B\"", ""));
        new TripRepository(app).saveTrips(trips);
        activity = Robolectric.buildActivity(TripsActivity.class).setup().get();
    }

    /**
     * Each trip lasts 30 minutes (end = start + 1,800,000 ms) and carries 12,340 as its distance,
     * which the totals and the CSV show as 12.34 km.
     */
    private static Trip trip(long start, String from, String to, String note, String tag) {
        return new Trip(start, start, start + 1_800_000, 12_340, from, to, "", note, tag, new ArrayList<>(), start, "",
                new ArrayList<Long>(), new ArrayList<Integer>());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, so a dialog, toast or refreshed
        // list can be checked right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return activity.findViewById(R.id.trip_list);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fails unless the newest dialog shows exactly this message, then accepts it with the positive
     * button and lets the result settle.
     */
    private AlertDialog confirm(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test
    public void listsFiltersSelectsMergesRemovesResetsAndSetsRecording() {
        assertEquals(3, list().getCount());
        // Three trips of 12.34 km make 37.02 km, shown as 37 km, and three 30-minute trips make 1
        // h 30 min.
        assertTrue(text(R.id.trip_totals).startsWith("3 trips · 37 km · 1 h 30 min"));
        click(R.id.period_week);
        // Only the trip from one minute ago falls in the week; the one from 10 days ago is already
        // outside it.
        assertEquals(1, list().getCount());
        click(R.id.period_all);
        ((EditText) activity.findViewById(R.id.trip_search)).setText("PARKING");
        // Upper-case PARKING still finds the Mall trip through its note, so the search ignores
        // case and covers notes.
        assertEquals(1, list().getCount());
        assertEquals("Mall", ((Trip) list().getItemAtPosition(0)).endName);
        ((EditText) activity.findViewById(R.id.trip_search)).setText("");

        // newest first: Mall, Home (10 days ago), Airport
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        // The long click at position 0 starts selection and this plain click adds position 1,
        // selecting the Mall and Office trips.
        list().performItemClick(null, 1, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trip_action_bar).getVisibility());
        assertEquals("2 selected", text(R.id.trip_action_title));
        click(R.id.trip_action_regroup);
        confirm("Merge 2 trips into one?");
        assertEquals("Trips merged", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list().getCount());
        // The merged trip keeps the older trip's start (Office) and the newer one's end (Mall),
        // and as the newest it sits at position 0.
        Trip merged = (Trip) list().getItemAtPosition(0);
        assertEquals("Office", merged.startName);
        assertEquals("Mall", merged.endName);

        // Position 1 is now the Airport trip; the confirm text is built from its own date and its
        // 12.34 km shown as 12.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 1, 0);
        click(R.id.trip_action_cancel);
        confirm("Delete the trip of " + TripsActivity.formatDate((Trip) list().getItemAtPosition(1)) + ", 12 km?");
        assertEquals(1, list().getCount());
        click(R.id.groups_button);
        confirm("Delete all trips?");
        assertEquals(0, list().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trip_empty).getVisibility());
        // Four entries match the four trips that left the list: the two that were merged, the
        // Airport trip and the merged trip.
        assertEquals(4, new TripRepository(app).getRemovedMap().size());

        click(R.id.trips_visual_banner);
        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        ListView options = modes.getListView();
        assertEquals(3, options.getCount());
        // Passing each row's own view and position ticks or unticks that option in the
        // multi-choice list.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);   // recNav off
        options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);   // recNoCar on
        modes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("trips", 0).getBoolean("recNav", true));
        // recCar was not touched and still reads true against a default of false, so it is stored
        // as on.
        assertTrue(app.getSharedPreferences("trips", 0).getBoolean("recCar", false));
        assertTrue(app.getSharedPreferences("trips", 0).getBoolean("recNoCar", false));

        click(R.id.record_drive_button);
        assertTrue(DriveRecorder.manualDrive);
        // Each press toggles the flag and starts a service with the matching action;
        // getNextStartedService hands them back one at a time in order.
        assertEquals("com.obtevan.myandroidauto.trips.MANUAL_DRIVE", shadowOf(app).getNextStartedService().getAction());
        assertEquals("Stop recording", activity.findViewById(R.id.record_drive_button).getContentDescription());
        click(R.id.record_drive_button);
        assertFalse(DriveRecorder.manualDrive);
        assertEquals("com.obtevan.myandroidauto.trips.STOP_DRIVE", shadowOf(app).getNextStartedService().getAction());
    }

    private Uri document(String name, String text) throws Exception {
        // The file goes under the cache's exports folder and its URI uses the same .files
        // authority the export hands out, so the activity can open it through the content
        // resolver.
        File file = new File(new File(app.getCacheDir(), "exports"), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return FileProvider.getUriForFile(app, app.getPackageName() + ".files", file);
    }

    private void pick(Uri uri) {
        // The click must launch ACTION_OPEN_DOCUMENT for a result; the picked URI is then returned
        // to the activity as a RESULT_OK answer.
        click(R.id.trips_longest_shortcut);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportsTheTripsAsCsvAndImportsOne() throws Exception {
        click(R.id.trips_reset_button);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share intent is wrapped in a chooser, so the CSV's type and stream are read from the
        // inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.obtevan.myandroidauto.files", uri.getAuthority());
        String csv = new String(ByteStreamsKt.readBytes(app.getContentResolver().openInputStream(uri)), StandardCharsets.UTF_8);
        String[] lines = csv.split("\n");
        assertEquals("Start,End,From,To,Destination,Distance km,Duration min,Tag,Note", lines[0]);
        // A header plus one row per trip; rows run oldest first, so lines[2] is the Office trip
        // and lines[3] the Mall trip.
        assertEquals(4, lines.length);
        assertTrue(lines[2].endsWith(",\"Office\",\"Home\",\"\",12.34,30,\"work\",\"\""));
        // Text columns are quoted and inner quotes doubled, so the comma in the note does not
        // split the row.
        assertTrue(lines[3].endsWith(",12.34,30,\"\",\"Parking, level \"\"B\"\"\""));

        // The file repeats the Mall row already stored and adds a Lake row, so one trip is
        // imported and one skipped.
        pick(document("in.csv", lines[0] + "\n" + lines[3] + "\n2024-05-01 07:00,2024-05-01 07:40,Home,Lake,,22,40,,\n"));
        assertEquals("Imported 1 trips, skipped 1.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, list().getCount());
        // The Lake trip starts before all three seeded trips, so newest-first puts it last at
        // position 3.
        assertEquals("Lake", ((Trip) list().getItemAtPosition(3)).endName);

        // The data row has only 3 of the 9 columns the header names.
        pick(document("bad.csv", lines[0] + "\n2024-05-02 07:00,2024-05-02 07:40,Home\n"));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Import failed", shadowOf(error).getTitle().toString());
        assertTrue(((TextView) shadowOf(error).getView()).getText().toString().contains("Line 2 has 3 columns; a trips file has 9."));
        // The failed import leaves the list unchanged at four trips.
        assertEquals(4, list().getCount());
    }
}
