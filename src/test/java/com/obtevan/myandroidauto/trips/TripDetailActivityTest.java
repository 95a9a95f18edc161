/*
 * Checks TripDetailActivity on a trip saved in setUp: its stats line, replay on the fake looper
 * clock, the map turn, sharing, navigation to the end point, note and tag editing, and deleting
 * after a confirmation. setUp saves two trips: trip 100, with four points timed over ten minutes,
 * and an older trip tagged "work", which gives the tag picker a tag in use. Each screen is opened
 * with the "id" extra, and stored() reads trip 100 back through a new repository after the cache
 * is cleared.
 */
package com.obtevan.myandroidauto.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import app.geo.LatLng;
import app.trips.Trip;
import app.trips.TripRepository;

import com.obtevan.myandroidauto.NavActivity;
import com.obtevan.myandroidauto.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: one trip's screen: note and tag, navigation to its end, sharing, replay and deleting. */
@RunWith(RobolectricTestRunner.class)
public class TripDetailActivityTest {
    private Application app;
    /**
     * An hour back, so both trips lie in the past.
     */
    private final long start = System.currentTimeMillis() - 3_600_000;

    @Before
    public void setUp() throws Exception {
        standin.web.WebStandIn.startAndInstall();
        app = RuntimeEnvironment.getApplication();
        TripRepository.cachedTrips = null;
        ArrayList<LatLng> points = new ArrayList<>(Arrays.asList(new LatLng(21.2405, 81.6350), new LatLng(21.2450, 81.6360),
                new LatLng(21.2500, 81.6400), new LatLng(21.2603, 81.6420)));
        // Trip 100 runs for 600000 ms, shown as 10 min, and its 2400 shows as 2.4 km; its four
        // point times spread evenly from 0 to 600 s.
        Trip trip = new Trip(100, start, start + 600_000, 2400, "Gol Bazar", "Civil Lines", "", "", "", points, start,
                "", new ArrayList<>(Arrays.asList(0L, 200_000L, 400_000L, 600_000L)), new ArrayList<Integer>());
        // This trip's "work" tag is the only one in use, so it is the first entry in the tag
        // picker.
        Trip other = new Trip(50, start - 86_400_000, start - 86_000_000, 900, "", "", "", "", "work", new ArrayList<LatLng>(),
                start, "", new ArrayList<Long>(), new ArrayList<Integer>());
        new TripRepository(app).saveTrips(new ArrayList<>(Arrays.asList(other, trip)));
    }

    private TripDetailActivity open() {
        return Robolectric.buildActivity(TripDetailActivity.class, new Intent(app, TripDetailActivity.class).putExtra("id", 100L)).setup().get();
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private Trip stored() {
        return new TripRepository(app).findTrip(100);
    }

    @Test
    public void editsNavigatesSharesReplaysAndDeletes() {
        TripDetailActivity a = open();
        assertTrue(((TextView) a.findViewById(R.id.trip_stats)).getText().toString().startsWith("Gol Bazar → Civil Lines\n2.4 km · 10 min"));

        // replay: 100 trip seconds per second, a seek, the speed steps and the map turn
        a.findViewById(R.id.trip_replay_play).performClick();
        // At 100 trip seconds per second, 2 s plays 200 of 600 s: a third of the bar, within a
        // thirtieth, shown as "3 min".
        idle(Duration.ofSeconds(2));
        SeekBar seek = a.findViewById(R.id.trip_replay_seek);
        assertEquals(seek.getMax() / 3, seek.getProgress(), seek.getMax() / 30);
        assertEquals("3 min", ((TextView) a.findViewById(R.id.trip_replay_time)).getText().toString());
        // Seeking to half the bar moves to 300 s, shown as "5 min".
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, seek.getMax() / 2, true);
        assertEquals("5 min", ((TextView) a.findViewById(R.id.trip_replay_time)).getText().toString());
        // 10 s is enough for the remaining 300 s at 100×, so playback stops at the end of the bar.
        idle(Duration.ofSeconds(10));
        assertEquals("played to the end", seek.getMax(), seek.getProgress());
        Button speed = a.findViewById(R.id.trip_replay_speed);
        // A click doubles the replay speed to 200×, and a long click steps it back to 100×.
        speed.performClick();
        assertEquals("200×", speed.getText().toString());
        speed.performLongClick();
        assertEquals("100×", speed.getText().toString());
        // Each turn adds 90°, saved as a count of turns in the "trips_ui" preferences.
        a.findViewById(R.id.trip_map_turn).performClick();
        idle(Duration.ofMillis(100));
        assertEquals(1, app.getSharedPreferences("trips_ui", 0).getInt("mapTurn", 0));
        assertEquals("Turned 90°", ((Button) a.findViewById(R.id.trip_map_turn)).getText().toString());
        assertEquals(90f, a.findViewById(R.id.trip_map_rotated).getRotation(), 0);

        // share as text
        a.findViewById(R.id.trip_more).performClick();
        // The more button starts a chooser, and the share intent is carried in its EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(": Gol Bazar → Civil Lines, 2.4 km in 10 min"));

        // navigate to the end point
        a.findViewById(R.id.trip_nav).performClick();
        Intent nav = shadowOf(a).getNextStartedActivity();
        assertEquals(NavActivity.class.getName(), nav.getComponent().getClassName());
        assertEquals("Civil Lines", nav.getStringExtra("name"));
        assertEquals(21.2603, nav.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(81.6420, nav.getDoubleExtra("lon", 0), 1e-9);
        // Starting navigation also finishes this screen, so a new one is opened for the next step.
        assertTrue(a.isFinishing());

        // note and tag, the tag picked from the ones in use
        a = open();
        a.findViewById(R.id.trip_label_pick).performClick();
        AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        // Picking the first tag fills the tag field with "work".
        shadowOf(tags).clickOnItem(0);
        ((EditText) a.findViewById(R.id.trip_note_input)).setText("  Dinner with Sam ");
        assertEquals("work", ((EditText) a.findViewById(R.id.trip_label_input)).getText().toString());
        ((EditText) a.findViewById(R.id.trip_label_input)).setText("#family");
        // Saving trims the note, drops the leading # from the tag and finishes the screen.
        a.findViewById(R.id.trip_save_note).performClick();
        assertTrue(a.isFinishing());
        TripRepository.cachedTrips = null;
        assertEquals("Dinner with Sam", stored().note);
        assertEquals("family", stored().tag);

        // delete, after a confirmation
        a = open();
        // The trip_compass view is the delete action here; it asks for confirmation first.
        a.findViewById(R.id.trip_compass).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this trip?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion completes on the main looper, so it is idled before the trip's absence is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertNull(stored());
        // The removed map keeps the deleted trip's id as a string key.
        assertTrue(new TripRepository(app).getRemovedMap().containsKey("100"));
    }
}
