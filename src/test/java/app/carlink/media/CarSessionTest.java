/*
 * The rules the car link's jobs rest on: the link and its heartbeat, the queue (next, previous,
 * repeat, shuffle), players' reports, volume, calls, output, the saved queue, the navigation step's
 * spoken cue, and the server's PIN, link and command errors and streams.
 */
package app.carlink.media;

import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import app.geo.LatLng;
import app.geo.Route;
import app.geo.RouteStep;

import com.obtevan.myandroidauto.VolumeUp;
import com.obtevan.myandroidauto.carlink.CarLinkService;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarSessionTest {
    /**
     * Owns the service's lifecycle: create in startLink, destroy in endLink.
     */
    private ServiceController<CarLinkService> controller;
    /**
     * The session of the service just created; tests read and set its fields directly to put it
     * into each case.
     */
    private CarSession s;

    @Before
    public void startLink() {
        // A link another test left running would still hold the port.
        if (CarLinkService.instance != null && CarLinkService.instance.server != null) {
            // The new service below could not bind the port while the old server holds it, so it
            // is stopped before create.
            CarLinkService.instance.server.stop();
        }
        // create() runs the service's onCreate, which must leave its server alive, as the next
        // assertion checks.
        controller = Robolectric.buildService(CarLinkService.class).create();
        s = controller.get().carSession;
        // Tests of other programs running at the same time may hold the port.
        assertTrue("port 8765 is taken by another process", controller.get().server.isAlive());
    }

    @After
    public void endLink() {
        // Destroying the service after each test lets the next startLink bind the same port again.
        controller.destroy();
    }

    private static MediaItem song(String id) {
        // Every test song lasts 100000 ms and streams from /stream/<id>. The seek test relies on
        // this length: a seek to 999999 lands on 100000.
        return new MediaItem(id, "Song " + id, "Artist", "Album", null, "/stream/" + id, 100000L);
    }

    private static void passMs(long ms) {
        // Moves the paused main looper's clock forward by ms and runs whatever came due in that
        // span. Under Robolectric, SystemClock moves with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int status(String method, String path, String body) throws Exception {
        // Returns only the status code. HttpURLConnection reports 4xx codes here instead of
        // throwing, so the server's refusals can be compared.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            // The body is only written here; the request is sent when getResponseCode is called.
            c.getOutputStream().write(body.getBytes());
        }
        return c.getResponseCode();
    }

    private static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765" + path).openConnection();
        // Asserting 200 first matters because getInputStream would throw on an error status.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aSilentCarIsDroppedAndPlaybackWaitsForItsReturn() {
        s.playQueue(Arrays.asList(song("a"), song("b")), 0);
        assertTrue(s.link("Head unit"));
        // Three missed heartbeats is the limit, so the car must last 3 × HEARTBEAT_MS.
        s.prefs.edit().putInt("heartbeatMisses", 3).apply();
        // 100 ms short of the limit the car still counts as connected; after 200 ms more, 100 ms
        // past it, checkDisconnect drops it.
        passMs(CarSession.HEARTBEAT_MS * 3 - 100);
        s.checkDisconnect();
        assertTrue(s.isCarConnected());
        passMs(200);
        s.checkDisconnect();
        assertFalse(s.isCarConnected());
        assertFalse(s.isPlaying());
        // pausedForCar marks that the drop, not the user, paused playback. That is why the same
        // car's return resumes it below.
        assertTrue(s.pausedForCar);
        assertTrue(s.link("Head unit"));
        assertTrue(s.isPlaying());
        assertFalse(s.pausedForCar);
    }

    @Test
    public void newCarsAreRefusedWhileNotAccepting() {
        s.active = false;
        assertFalse(s.link("Other car"));
        s.active = true;
        assertTrue(s.link("Head unit"));
        s.active = false;
        assertTrue(s.link("Head unit"));
    }

    @Test
    public void nextFollowsRepeatAndShuffle() {
        s.playQueue(Arrays.asList(song("a"), song("b"), song("c")), 2);
        // At the last index with repeat off, skipNext stays on index 2 and stops playback.
        s.repeatMode = "none";
        s.skipNext();
        assertEquals(2, s.queueIndex);
        assertFalse(s.isPlaying());
        s.repeatMode = "all";
        // With repeat all, the same skip wraps from 2 to 0 and plays.
        s.skipNext();
        assertEquals(0, s.queueIndex);
        assertTrue(s.isPlaying());
        s.shuffleEnabled = true;
        // With three songs in shuffle, each of ten skips must land on an index other than the one
        // it left.
        for (int i = 0; i < 10; i++) {
            int before = s.queueIndex;
            s.skipNext();
            assertNotEquals(before, s.queueIndex);
        }
    }

    @Test
    public void previousRestartsAfterThreeSeconds() {
        s.playQueue(Arrays.asList(song("a"), song("b")), 1);
        // Five seconds into song 1, previous restarts it: same index, position 0. One second
        // later, inside three seconds, it goes back to index 0.
        passMs(5000);
        s.skipPrevious();
        assertEquals(1, s.queueIndex);
        assertEquals(0, s.getPositionMs());
        passMs(1000);
        s.skipPrevious();
        assertEquals(0, s.queueIndex);
    }

    @Test
    public void reportsOfAnOlderEpochAreDroppedAndAnEndedItemMovesOn() {
        s.playQueue(Arrays.asList(song("a"), song("b")), 0);
        int epoch = s.epoch;
        // A report tagged with an older epoch (epoch − 1) is ignored, so positionMs stays 0.
        s.applyPlaybackUpdate(42000, true, false, epoch - 1, null, 0);
        assertEquals(0, s.positionMs);
        s.applyPlaybackUpdate(42000, false, false, epoch, null, 0);
        assertEquals(42000, s.getPositionMs());
        assertFalse(s.isPlaying());
        s.repeatMode = "one";
        // With repeat one, an ended report keeps index 0 but moves the epoch on by one, so later
        // reports from the finished play count as stale.
        s.applyPlaybackUpdate(100000, true, true, epoch, null, 100000);
        assertEquals(0, s.queueIndex);
        assertEquals(epoch + 1, s.epoch);
        s.repeatMode = "none";
        // With repeat off, the same ended report, tagged with the new epoch, moves on to index 1.
        s.applyPlaybackUpdate(100000, true, true, s.epoch, null, 100000);
        assertEquals(1, s.queueIndex);
    }

    @Test
    public void volumeStaysWithinZeroToHundredAndIsKept() throws Exception {
        s.setVolume(95);
        // From 95, one VolumeUp must stop at 100, whatever its step.
        VolumeUp.INSTANCE.invoke(s);
        assertEquals(100, s.volume);
        // Negative volumes clamp to 0, and the clamped value is what is stored under "volume".
        s.setVolume(-20);
        assertEquals(0, s.volume);
        assertEquals(0, s.prefs.getInt("volume", -1));
        JSONObject seek = new JSONObject().put("cmd", "seek").put("positionMs", 999999);
        s.playQueue(Collections.singletonList(song("a")), 0);
        // Seeking past the end clamps to the song's 100000 ms. command returns true for a known
        // command and false for an unknown one such as "dance".
        assertTrue(s.command(seek));
        assertEquals(100000, s.positionMs);
        assertFalse(s.command(new JSONObject().put("cmd", "dance")));
    }

    @Test
    public void aCallPausesAndItsEndResumesOnlyWhatItPaused() {
        s.playQueue(Collections.singletonList(song("a")), 0);
        // Ringing pauses playback and records the call state; idle then resumes what the call
        // paused.
        s.onCallState("ringing");
        assertFalse(s.isPlaying());
        assertEquals("ringing", s.callState);
        s.onCallState("idle");
        assertTrue(s.isPlaying());
        // Here the user paused first, so the call paused nothing, and idle must leave playback
        // stopped.
        s.pause();
        s.onCallState("offhook");
        s.onCallState("idle");
        assertFalse(s.isPlaying());
    }

    @Test
    public void changingTheOutputKeepsThePositionAndMovesTheEpoch() {
        s.playQueue(Collections.singletonList(song("a")), 0);
        // At 7000 ms, changing the output keeps the position. It also moves the epoch on, so
        // reports from the old output fall under the stale-epoch rule, and it stores the choice
        // under "output".
        passMs(7000);
        int epoch = s.epoch;
        s.setOutput("phone");
        assertEquals("phone", s.audioOutput);
        assertEquals(epoch + 1, s.epoch);
        assertEquals(7000, s.positionMs);
        assertEquals("phone", s.prefs.getString("output", ""));
    }

    @Test
    public void theQueueIsKeptForTheNextLink() {
        s.playQueue(Arrays.asList(song("a"), song("b")), 1);
        // saveQueue(true) writes the queue. A second CarSession on the same service must read back
        // both songs, index 1, and b as the newest entry in recent.
        s.saveQueue(true);
        CarSession again = new CarSession(controller.get());
        assertEquals(2, again.queue.size());
        assertEquals(1, again.queueIndex);
        assertEquals("Song b", again.current().title);
        assertEquals("/stream/b", again.recent.get(0).streamPath);
    }

    @Test
    public void theCarsFixLeadsTheNavigatorAndTheTripRule() throws Exception {
        // Trips are recorded only while a car is linked, and the "recCar" flag in the "trips"
        // preferences can turn this off.
        assertFalse(s.shouldRecordTrip());
        s.link("Head unit");
        assertTrue(s.shouldRecordTrip());
        s.command(new JSONObject().put("cmd", "location").put("lat", 52.5).put("lon", 13.4).put("speed", 50).put("bearing", 90));
        // The test idles the looper before checking, so the fix is expected to reach the navigator
        // through queued main-thread work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52.5, s.carLocation.lat, 0);
        assertEquals(13.4, s.navigator.currentPosition.lon, 0);
        assertEquals(50f, s.navigator.speed, 0);
        // Nothing advanced the clock after the fix, so its time equals the current
        // elapsedRealtime.
        assertEquals(SystemClock.elapsedRealtime(), s.navigator.lastNetworkFixTime);
        assertEquals(52.5, s.stateJson().getJSONObject("nav").getDouble("lat"), 0);
        s.context.getSharedPreferences("trips", 0).edit().putBoolean("recCar", false).apply();
        assertFalse(s.shouldRecordTrip());
    }

    @Test
    public void theCarIsHandedTheCurrentStepsSpokenCue() throws Exception {
        // The phone's speech engine is ready and writes each file it is given.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The speech engine is reported ready, and every synthesizeToFile call is made to succeed.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        LatLng a = new LatLng(21.25, 81.63), b = new LatLng(21.25, 81.64), c = new LatLng(21.26, 81.64);
        // A three-point route with depart, a left turn onto Hospital Road at b, and arrive at c.
        // The cumulative step distances are 0, 1037 and 2150 m, and 2150 is the total.
        s.navigator.pendingRoute = new Route(new ArrayList<>(Arrays.asList(a, b, c)), new ArrayList<>(Arrays.asList(
                new RouteStep("depart", null, 0, "right", "GE Road", a, 0), new RouteStep("turn", "left", 0, "right", "Hospital Road", b, 1),
                new RouteStep("arrive", null, 0, "right", "", c, 2))), 2150, 300, new double[]{0, 1037, 2150});
        // A fix just past a, before b, makes the left turn the next step.
        s.command(new JSONObject().put("cmd", "location").put("lat", 21.25).put("lon", 81.632));
        shadowOf(Looper.getMainLooper()).idle();
        s.navigator.startNavigation();
        // The car links over HTTP. The state's nav must then carry the turn's cue and a speech
        // path whose file the server serves. Here that file holds the text it was made from.
        assertEquals(200, status("POST", "/car/link", ""));
        JSONObject nav = new JSONObject(get("/car/state")).getJSONObject("nav");
        assertEquals("Turn left onto Hospital Road", nav.getString("cue"));
        assertEquals("Turn left onto Hospital Road", get(nav.getString("speech")).trim());
        // A fix between b and c leaves only the arrival, so both the cue and the spoken file
        // change to it.
        s.command(new JSONObject().put("cmd", "location").put("lat", 21.255).put("lon", 81.64));
        shadowOf(Looper.getMainLooper()).idle();
        nav = new JSONObject(get("/car/state")).getJSONObject("nav");
        assertEquals("Arrive at your destination", nav.getString("cue"));
        assertEquals("Arrive at your destination", get(nav.getString("speech")).trim());
    }

    @Test
    public void otherHostsNeedThePin() {
        s.prefs.edit().putString("pin", "4321").apply();
        assertFalse(CarLinkServer.allowed(s, request("192.168.1.20", Collections.emptyMap(), Collections.emptyMap())));
        assertTrue(CarLinkServer.allowed(s, request("192.168.1.20", Collections.singletonMap("pin", Collections.singletonList("4321")), Collections.emptyMap())));
        assertTrue(CarLinkServer.allowed(s, request("192.168.1.20", Collections.emptyMap(), Collections.singletonMap("x-pin", "4321"))));
        assertTrue(CarLinkServer.allowed(s, request("127.0.0.1", Collections.emptyMap(), Collections.emptyMap())));
    }

    @Test
    public void theServerRefusesWhatItCannotDo() throws Exception {
        // Before any link, state and commands give 409. A refused link gives 403, an unknown
        // command or a body that is not JSON gives 400, and an unknown speech file or path gives
        // 404.
        assertEquals(409, status("GET", "/car/state", null));
        assertEquals(409, status("POST", "/car/command", "{\"cmd\":\"play\"}"));
        s.active = false;
        assertEquals(403, status("POST", "/car/link", ""));
        s.active = true;
        assertEquals(200, status("POST", "/car/link", ""));
        assertEquals(400, status("POST", "/car/command", "{\"cmd\":\"fly\"}"));
        assertEquals(400, status("POST", "/car/command", "not json"));
        assertEquals(404, status("GET", "/speech/nothing.wav", null));
        assertEquals(404, status("GET", "/mirror", null));
    }

    @Test
    public void streamsAreServedFromAnOffsetAndFilesOnlyFromTheKeptCopies() throws Exception {
        // A kept Dropbox copy, whose name the stream path must carry through "#" and spaces.
        File file = new File(s.dropboxStore.dropboxDir, "music/track #1.mp3");
        file.getParentFile().mkdirs();
        // Each byte holds its index mod 256, so a body served from the wrong offset cannot match.
        byte[] bytes = new byte[1000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // The file URI is encoded once more, so the "#" and the space survive as part of one path
        // segment instead of ending the path.
        String path = "/stream/" + android.net.Uri.encode(android.net.Uri.fromFile(file).toString());
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765" + path).openConnection();
        // An open-ended range from 600 must give 206, Content-Range 600-999/1000, and exactly the
        // last 400 bytes.
        c.setRequestProperty("Range", "bytes=600-");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 600-999/1000", c.getHeaderField("Content-Range"));
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(bytes, 600, 1000), in.readAllBytes());
        }
        assertEquals(600, CarLinkServer.rangeStart("bytes=600-"));
        // A range header in another unit falls back to offset 0.
        assertEquals(0, CarLinkServer.rangeStart("items=3"));
        // Files outside the kept copies are not served, however the path is written.
        File own = new File(controller.get().getFilesDir(), "account.json");
        try (FileOutputStream out = new FileOutputStream(own)) {
            out.write(bytes);
        }
        assertEquals(404, status("GET", "/stream/" + android.net.Uri.encode("file://" + own.getPath()), null));
        assertEquals(404, status("GET", "/stream/" + android.net.Uri.encode("file://" + file.getParent() + "/../../account.json"), null));
    }

    /** A request as NanoHTTPD hands it over, from ip with the given query and headers. */
    private static NanoHTTPD.IHTTPSession request(String ip, Map<String, List<String>> query, Map<String, String> headers) {
        // The proxy answers only these three methods; every other method of the session returns
        // null.
        Map<String, String> lower = new HashMap<>(headers);
        return (NanoHTTPD.IHTTPSession) Proxy.newProxyInstance(CarSessionTest.class.getClassLoader(),
                new Class<?>[]{NanoHTTPD.IHTTPSession.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getRemoteIpAddress" -> ip;
                    case "getParameters" -> query;
                    case "getHeaders" -> lower;
                    default -> null;
                });
    }
}
