/*
 * Checks TripRepository under Robolectric: the filter that decides which fixes a trip keeps,
 * ending a trip after two quiet minutes, merging trips, the CSV parser and importer, and the sync
 * with the history server that AccountTesting.startWeb starts. The static cachedTrips is cleared
 * before and after each test so every repository loads from storage; tearDown also forgets the
 * login. The trip helper builds stored trips with predictable times, distances and names, so the
 * merge and sync results can be worked out exactly.
 */
package app.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.geo.LatLng;
import app.ui.NetworkClient;

import com.obtevan.myandroidauto.account.Account;
import com.obtevan.myandroidauto.account.AccountTesting;
import com.obtevan.myandroidauto.video.YouTubeLinks;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The trip journal: its recording filter, merge and CSV rules, and the sync with the history server. */
@RunWith(RobolectricTestRunner.class)
public class TripRepositoryTest {
    private Application app;
    private TripRepository repo;

    @Before
    public void setUp() throws Exception {
        AccountTesting.startWeb();
        app = RuntimeEnvironment.getApplication();
        // A list cached by another test would otherwise be what loadTrips returns.
        TripRepository.cachedTrips = null;
        repo = new TripRepository(app);
    }

    @After
    public void tearDown() {
        Account.INSTANCE.forget(app);
        TripRepository.cachedTrips = null;
    }

    /** A stored trip of points [lat, lon, ...], one minute apart, starting at start. */
    static Trip trip(long id, long start, String note, String tag, String source, double... latLon) {
        // For n points, times are 0, 60000, …, (n − 1) × 60000, the end is start + (n − 1)
        // minutes, the distance is 1000 m per point, and the names are "From id" and "To id". For
        // three points: times 0, 60000 and 120000, and 3000 m.
        ArrayList<LatLng> points = new ArrayList<>();
        ArrayList<Long> times = new ArrayList<>();
        for (int i = 0; i < latLon.length; i += 2) {
            points.add(new LatLng(latLon[i], latLon[i + 1]));
            times.add(i / 2 * 60_000L);
        }
        long end = start + (points.size() - 1) * 60_000L;
        return new Trip(id, start, end, 1000.0 * points.size(), "From " + id, "To " + id, "", note, tag, points, end,
                source, times, new ArrayList<>());
    }

    @Test
    public void recordingKeepsRealMovesAndEndsAfterTwoQuietMinutes() {
        // A fix while recording is off opens no trip. The first fix while recording opens one and
        // takes the given name as its destination.
        repo.onLocation(new LatLng(21.2405, 81.6350), false, null);
        assertNull("a fix while not recording opens no trip", repo.currentTrip);
        repo.onLocation(new LatLng(21.2405, 81.6350), true, "Civil Lines");
        Trip trip = repo.currentTrip;
        // A move of about 6 m right away is taken as jitter and not added as a point.
        repo.onLocation(new LatLng(21.24055, 81.6350), true, null);       // ~6 m at once: jitter, skipped
        assertEquals(1, trip.points.size());
        repo.onLocation(new LatLng(21.2420, 81.6350), true, null);        // ~167 m: kept and counted
        // A jump of about 1.1 km is kept as a point, but only the 167 m step counts, so distanceM
        // stays within 2 m of 167.
        repo.onLocation(new LatLng(21.2520, 81.6350), true, null);        // ~1.1 km jump: kept, not counted
        assertEquals(3, trip.points.size());
        assertEquals(trip.points.size(), trip.times.size());
        assertEquals(167, trip.distanceM, 2);
        assertEquals("Civil Lines", trip.destination);

        // Inside two minutes the trip stays open. After 121 s of looper time, the same check ends
        // it and saves it.
        repo.checkTripEnd(false);
        assertNotNull("still within two minutes", repo.currentTrip);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        repo.checkTripEnd(false);
        assertNull(repo.currentTrip);
        assertEquals(Arrays.asList(trip), repo.loadTrips());
        // Clearing the cache makes the new repository read the trip back from storage.
        TripRepository.cachedTrips = null;
        assertEquals("saved to trips.json", trip.id, ((Trip) new TripRepository(app).loadTrips().get(0)).id);
    }

    @Test
    public void mergeJoinsPathsPartsTimesAndNotes() {
        Trip a = trip(1, 1_000_000, "fuel", "", "unit", 21.24, 81.63, 21.241, 81.63, 21.242, 81.63);
        Trip b = trip(2, 1_600_000, " fuel ", "work", "", 21.25, 81.64, 21.251, 81.64, 21.252, 81.64, 21.253, 81.64);
        b.parts.add(2);
        Trip c = trip(3, 9_000_000, "later", "", "", 21.26, 81.65, 21.261, 81.65);
        // a runs 1,000,000 to 1,120,000 with 3 points. b starts 600,000 ms later with 4 points and
        // one part boundary at 2.
        repo.saveTrips(new ArrayList<>(Arrays.asList(c, b, a)));

        assertNull("one trip is no merge", repo.mergeTrips(Arrays.asList(1L)));
        Trip m = repo.mergeTrips(Arrays.asList(2L, 1L));
        assertEquals(7, m.points.size());
        // a's three points form the first part. b's boundary at 2, shifted by those 3 points,
        // becomes 5.
        assertEquals(Arrays.asList(3, 5), m.parts);
        // b's times are offset by its 600,000 ms later start: 600000 to 780000. Distances add up:
        // 3000 + 4000 = 7000.
        assertEquals(Arrays.asList(0L, 60_000L, 120_000L, 600_000L, 660_000L, 720_000L, 780_000L), m.times);
        assertEquals(1_000_000, m.startAt);
        assertEquals(b.endAt, m.endAt);
        assertEquals(7000.0, m.distanceM, 0);
        // "fuel" and " fuel " come out as one "fuel". The tag comes from b, the only one with a
        // tag. a's "unit" source and b's empty one give an empty source.
        assertEquals("fuel", m.note);
        assertEquals("work", m.tag);
        assertEquals("", m.source);
        assertEquals("From 1", m.startName);
        assertEquals("To 2", m.endName);
        List<?> trips = repo.loadTrips();
        assertEquals(2, trips.size());
        assertEquals(m, trips.get(0));
        // The merged trip replaces both, so their ids go into the removed map and the journal
        // keeps m and c.
        assertTrue(repo.getRemovedMap().keySet().containsAll(Arrays.asList("1", "2")));

        c.times.clear();
        // Once c has no times, the merge of m and c must have no times.
        assertTrue("times are dropped when one trip lacks them", repo.mergeTrips(Arrays.asList(m.id, 3L)).times.isEmpty());
    }

    @Test
    public void csvImportFollowsTheExportFormat() {
        String cell = "Cafe \"Blue\", 2nd floor\nback door";
        // The byte-order mark is dropped, and the quoted cell keeps its quotes, comma and newline.
        // Both CRLF and LF end rows, and the trailing newline adds no empty row.
        List<?> rows = TripRepository.parseCsv("\ufeffa," + TripRepository.escapeCsv(cell) + "\r\nb,c\n");
        assertEquals(Arrays.asList(Arrays.asList("a", cell), Arrays.asList("b", "c")), rows);

        // Trip 5 starts 20 s before the time written as taken in the third CSV row.
        repo.saveTrips(new ArrayList<>(Arrays.asList(trip(5, 1_700_000_000_000L - 20_000, "", "", "", 21.24, 81.63))));
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US);
        String taken = f.format(new java.util.Date(1_700_000_000_000L));
        String csv = "Start,End,From,To,Destination,Distance km,Duration min,Tag,Note\n"
                + "2024-03-01 08:15,2024-03-01 08:45,Home,Office,,12.5,30,work,\"a, b\"\n"
                + "2024-03-01 08:15,2024-03-01 09:00,Home,Office,,1,45,,\n"
                + taken + "," + taken + ",x,y,,1,0,,\n"
                + "\n"
                + "2024-03-02 10:00,2024-03-02 10:00,Office,Home,,abc,0\n";
        Pair counts = repo.importCsv(csv);
        // The counts fit two rows added and two passed over. The second row has the first's start
        // and places, and the third is expected to match trip 5. The blank line is skipped, and
        // the 7-column row is added.
        assertEquals(new Pair(2, 2), counts);
        Trip first = null;
        for (Object o : repo.loadTrips()) if (((Trip) o).startName.equals("Home")) first = (Trip) o;
        assertEquals(12_500.0, first.distanceM, 0);
        assertEquals("work", first.tag);
        assertEquals("a, b", first.note);
        assertEquals(30 * 60_000L, first.endAt - first.startAt);
        Trip short7 = (Trip) repo.loadTrips().get(repo.loadTrips().size() - 1);
        assertEquals("a 7-column row has no tag or note; unreadable km count 0", "Office||0.0", short7.startName + "|" + short7.tag + short7.note + "|" + short7.distanceM);

        try {
            repo.importCsv("Start,End\n2024-03-01 08:15,2024-03-01 08:45,Home\n");
            fail();
        } catch (IllegalArgumentException e) {
            // A row with the wrong column count fails with its line number and the expected 9.
            assertEquals("Line 2 has 3 columns; a trips file has 9.", e.getMessage());
        }
        try {
            repo.importCsv("Date,Km\n");
            fail();
        } catch (IllegalArgumentException e) {
            // A header that does not look like the export's is refused.
            assertTrue(e.getMessage().startsWith("This is not a trips file"));
        }
        // Both failed imports added nothing: trip 5 and the two added rows remain.
        assertEquals(3, repo.loadTrips().size());

        // An unreadable end time falls back to the start; a failed import leaves the journal as it was.
        assertEquals(new Pair(1, 0), repo.importCsv("Start\n2024-03-03 07:00,,A,B,,2,0,,\n"));
        for (Object o : repo.loadTrips()) if (((Trip) o).startName.equals("A")) assertEquals(((Trip) o).startAt, ((Trip) o).endAt);
        try {
            // The bad last row fails the whole import, so the good C to D row before it is not
            // kept either.
            repo.importCsv("Start\n2024-03-04 07:00,2024-03-04 07:30,C,D,,2,30,,\nbad\n");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(4, repo.loadTrips().size());
        }
    }

    @Test
    public void syncSendsLocalTripsTakesTheServersAndCarriesRemovals() throws Exception {
        JSONObject account = AccountTesting.signUp("trips@example.com", "Tara", "5550101");
        // Sync needs a logged-in account, so the signed-up account's token and user are saved
        // first.
        Account.INSTANCE.saveLogin(app, account.getString("token"), account.getJSONObject("user"));
        String url = YouTubeLinks.historyUrl() + "&list=trips";
        // the account's other phone already sent one trip
        Trip other = trip(900, 1_600_000_000_000L, "other phone", "", "", 21.25, 81.64, 21.26, 81.64);
        // Sends a trip straight to the server, as the account's other phone would, so the sync has
        // something to take down.
        NetworkClient.postForm(url, new JSONObject().put("since", 0).put("trips", new JSONArray().put(TripRepository.tripToJson(other)))
                .put("removed", new JSONObject()).toString(), "application/json", kotlin.collections.MapsKt.emptyMap());

        Trip kept = trip(10, 1_650_000_000_000L, "kept", "", "", 21.24, 81.63, 21.245, 81.631, 21.25, 81.632);
        Trip gone = trip(11, 1_660_000_000_000L, "gone", "", "", 21.24, 81.63, 21.25, 81.63);
        repo.saveTrips(new ArrayList<>(Arrays.asList(kept, gone)));
        // The first sync sends both local trips and takes down the other phone's, making 3.
        repo.syncWithServer();
        assertEquals(3, repo.loadTrips().size());

        repo.loadTrips().remove(gone);
        // Removing a trip from the list and marking it removed makes the next sync send its id as
        // a removal.
        repo.markRemoved(Arrays.asList(11L));
        repo.syncWithServer();

        // Asking with since 0 returns every trip the server holds, along with its removals.
        JSONObject server = new JSONObject(NetworkClient.postForm(url, new JSONObject().put("since", 0).toString(),
                "application/json", kotlin.collections.MapsKt.emptyMap()));
        JSONArray onServer = server.getJSONArray("trips");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < onServer.length(); i++) ids.add(onServer.getJSONObject(i).getLong("id"));
        assertTrue(ids.containsAll(Arrays.asList(900L, 10L)));
        assertFalse("the removal travelled as a tombstone", ids.contains(11L));
        assertTrue(server.getJSONObject("removed").has("11"));
        // The trip sent up must come back from its JSON with the path within 1e-5 degrees and, for
        // the downloaded one, the same times.
        Trip back = TripRepository.tripFromJson(onServer.getJSONObject(ids.indexOf(10L)));
        assertEquals("the path survives the wire", kept.points.get(1).lat, back.points.get(1).lat, 1e-5);
        Trip fromOther = repo.findTrip(900);
        assertEquals("other phone", fromOther.note);
        assertEquals(other.times, fromOther.times);
    }
}
