/*
 * The car link's jobs, through the program's own classes: the service starts in the foreground with
 * its notification, its server answers on 8765 with the session's state, a car's commands change
 * the session, STOP and the quit broadcast end it, and a posted notification is stored and shown.
 * The car's head unit is played by plain HTTP requests, as curl would.
 */
package com.obtevan.myandroidauto.carlink;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import app.carlink.media.CarSession;
import app.carlink.media.MediaItem;

import com.obtevan.myandroidauto.AppQuit;
import com.obtevan.myandroidauto.Http;
import com.obtevan.myandroidauto.account.Account;
import com.obtevan.myandroidauto.account.AccountTesting;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs against a live CarLinkService whose HTTP server listens on a real local port.
 * CarLinkService.instance is static, so a link left running by one test would block the next.
 * setUp and tearDown start and end one link per test.
 */
@RunWith(RobolectricTestRunner.class)
public class CarLinkServiceTest {
    /**
     * Drives the service's lifecycle. Tests that send a second intent reuse it with
     * startCommand(0, 2), since startId 1 went to setUp.
     */
    private ServiceController<CarLinkService> controller;
    /**
     * The started service, which is also reachable through CarLinkService.instance while it lives.
     */
    private CarLinkService service;

    @Before
    public void startLink() {
        // A link another test left running would still hold the port.
        if (CarLinkService.instance != null && CarLinkService.instance.server != null) {
            // Stopping the old server before building a new service frees the port; otherwise the
            // new server could not take it and the isAlive check below would fail.
            CarLinkService.instance.server.stop();
        }
        // create() followed by startCommand(flags 0, startId 1) runs onStartCommand once; the
        // tests expect that run to show the foreground notification and start the server.
        controller = Robolectric.buildService(CarLinkService.class).create().startCommand(0, 1);
        service = controller.get();
        // Tests of other programs running at the same time may hold the port.
        assertTrue("port 8765 is taken by another process", controller.get().server.isAlive());
    }

    @After
    public void endLink() {
        // Destroys only while an instance exists. stopActionEndsTheService destroys the service
        // itself and expects instance to be null afterwards, so a second destroy is skipped.
        if (CarLinkService.instance != null) {
            controller.destroy();
        }
    }

    /** A request as the car's head unit (or curl) sends it; returns {status, body}. */
    static String[] http(String method, String path, String body) throws IOException {
        // Opens a plain connection to the loopback address on PORT; the path may carry a query,
        // e.g. "/car/link?name=Head%20unit".
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + CarLinkService.PORT + path).openConnection();
        c.setRequestMethod(method);
        // The 3 s connect and 5 s read limits make a dead or hung server fail the test instead of
        // stalling it. A closed port surfaces as the ConnectException that
        // stopActionEndsTheService expects.
        c.setConnectTimeout(3000);
        c.setReadTimeout(5000);
        // A null body sends nothing. An empty string still turns on output and sends a zero-length
        // JSON body, as the /car/link call does.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // For status 400 and above HttpURLConnection throws from getInputStream, so the body comes
        // from the error stream instead. That stream may be null when no body was sent, and the
        // null check then leaves the result empty.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
        }
        // The status is returned as text, e.g. "200", so callers compare it with
        // assertEquals("200", ...).
        return new String[]{String.valueOf(status), bytes.toString(StandardCharsets.UTF_8)};
    }

    /**
     * Builds a queue item whose artist and stream path both embed the id; for id "2" the path ends
     * in "2.mp3". The phone-player check compares a URI against the server base plus this path.
     */
    static MediaItem song(String id, String title) {
        return new MediaItem(id, title, "Artist " + id, "Album", null, "/stream/file%3A%2F%2F%2Fsongs%2F" + id + ".mp3", 180000L);
    }

    @Test
    public void startsInTheForegroundWithItsNotification() {
        assertSame(service, CarLinkService.instance);
        assertNotNull(service.carSession);
        // Robolectric keeps the last notification passed to startForeground. This checks what the
        // service showed when it went foreground: id, channel, texts and two actions.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown);
        assertEquals(2001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("carlink", shown.getChannelId());
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("carlink"));
        assertEquals("Car link", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Waiting for the car on port 8765", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, shown.actions.length);
        // The service records that the link is on; the boot test's package-update case relies on
        // this flag being true.
        assertTrue(service.getSharedPreferences("carsession", 0).getBoolean("linkOn", false));
        // The 2 s tick shows a linked car on the notification.
        service.carSession.link("Head unit");
        // Advancing the main looper by 2000 ms lets the periodic tick run after link(). It
        // rewrites notification 2001, which is then read back from the manager.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Notification linked = shadowOf(manager).getNotification(2001);
        assertEquals("Car connected", linked.extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * With autolink unset, boot starts the service; with autolink false, boot starts nothing. A
     * package update still starts it because setUp left linkOn true.
     */
    @Test
    public void bootStartsTheLinkUnlessAutoLinkIsOff() {
        Application app = RuntimeEnvironment.getApplication();
        new LinkBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(CarLinkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        app.getSharedPreferences("carsession", 0).edit().putBoolean("autolink", false).apply();
        new LinkBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // getNextStartedService removes what it returns, so null here means the second boot
        // started no service at all.
        assertNull(shadowOf(app).getNextStartedService());
        // After an update the link comes back only if it was on.
        new LinkBootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(CarLinkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serverAnswersWithTheSessionsState() throws Exception {
        // Volume is set on the session directly, so the HTTP answer must reflect the session's
        // live state. No car has linked, so connected is false and output is the default "car".
        service.carSession.setVolume(55);
        String[] state = http("GET", "/state", null);
        assertEquals("200", state[0]);
        JSONObject json = new JSONObject(state[1]);
        assertFalse(json.getBoolean("connected"));
        assertEquals(55, json.getJSONObject("music").getInt("volume"));
        assertEquals("car", json.getString("output"));
        // /dash renders the same state as an HTML table, with the volume row showing 55.
        String[] dash = http("GET", "/dash", null);
        assertEquals("200", dash[0]);
        assertTrue(dash[1].contains("<h1>Car link</h1>"));
        assertTrue(dash[1].contains("<th>Volume</th><td>55</td>"));
    }

    @Test
    public void theCarsCommandsChangeTheSessionAndItsState() throws Exception {
        CarSession session = service.carSession;
        // Two songs are queued at index 0 and then paused, so the "play" command has a visible
        // effect.
        session.playQueue(Arrays.asList(song("1", "One"), song("2", "Two")), 0);
        session.pause();
        // A POST with an empty body and the car's name in the query links the car.
        assertEquals("200", http("POST", "/car/link?name=Head%20unit", "")[0]);
        assertTrue(session.isCarConnected());

        // Each command's response is the session state after that command, so the checks read the
        // response first and then the session fields.
        JSONObject played = new JSONObject(http("POST", "/car/command", "{\"cmd\":\"play\"}")[1]);
        assertTrue(played.getJSONObject("music").getBoolean("playing"));
        JSONObject next = new JSONObject(http("POST", "/car/command", "{\"cmd\":\"next\"}")[1]);
        assertEquals("Two", next.getJSONObject("music").getJSONObject("item").getString("title"));
        // "next" from index 0 moves to index 1, the song "Two".
        assertEquals(1, session.queueIndex);
        JSONObject louder = new JSONObject(http("POST", "/car/command", "{\"cmd\":\"volume\",\"value\":40}")[1]);
        assertEquals(40, louder.getJSONObject("music").getInt("volume"));
        assertEquals(40, session.volume);
        JSONObject moved = new JSONObject(http("POST", "/car/command", "{\"cmd\":\"output\",\"value\":\"phone\"}")[1]);
        assertEquals("phone", moved.getString("output"));
        assertEquals("phone", session.audioOutput);

        // /car/state, polled as the car would poll it, returns the same state the commands left
        // behind.
        JSONObject polled = new JSONObject(http("GET", "/car/state", null)[1]);
        assertTrue(polled.getBoolean("connected"));
        assertEquals(40, polled.getJSONObject("music").getInt("volume"));

        // With the phone as output, the phone player plays the item from this server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // After 400 ms of looper time the phone player is active. Its current item's URI is the
        // server's base address plus the item's streamPath, so the phone streams from this same
        // server.
        assertTrue(service.phonePlayer.getActive());
        androidx.media3.common.MediaItem playing = service.phonePlayer.getMediaSession().getPlayer().getCurrentMediaItem();
        assertEquals("http://127.0.0.1:8765" + song("2", "Two").streamPath, playing.localConfiguration.uri.toString());
        assertEquals("Two", String.valueOf(playing.mediaMetadata.title));
    }

    @Test
    public void mirroringWithoutAProjectionAsksTheUserForOne() {
        // Sends ACTION_PROJECTION with no screen projection granted; startId 2 follows setUp's 1.
        controller.withIntent(new Intent(service, CarLinkService.class).setAction(CarLinkService.ACTION_PROJECTION)).startCommand(0, 2);
        // Runs work the service posted to the main looper before checking what it started.
        shadowOf(Looper.getMainLooper()).idle();
        // The started activity carries startMirror=true, notification 2002 is posted, and
        // mirrorSession stays null.
        Intent asked = shadowOf(service).getNextStartedActivity();
        assertTrue(asked.getBooleanExtra("startMirror", false));
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(manager).getNotification(2002));
        assertNull(service.carSession.mirrorSession);
    }

    @Test
    public void theLiveDashPushesTheStateAndRunsAViewersCommand() throws Exception {
        AccountTesting.startWeb();
        JSONObject account = AccountTesting.signUp("driver@example.com", "Driver", "0123456");
        String token = account.getString("token");
        Account.INSTANCE.saveLogin(service, token, account.getJSONObject("user"));
        String dash = "https://carapp.example/api/livedash.php";
        // A viewer opens the live dash and sends a command; the phone picks it up on its next ping.
        Http.INSTANCE.post(dash, new JSONObject().put("token", token).put("action", "watch").toString(), "application/json", java.util.Collections.emptyMap());
        Http.INSTANCE.post(dash, new JSONObject().put("token", token).put("action", "cmd")
                .put("cmd", new JSONObject().put("cmd", "volume").put("value", 20)).toString(), "application/json", java.util.Collections.emptyMap());
        // Polls, running the main looper, until the phone's next ping has applied the volume
        // command to the session.
        AccountTesting.waitFor(() -> service.carSession.volume == 20);
        // Then polls as the viewer until the pushed state shows volume 20 and has no "notice" key,
        // since this test posts no notification.
        AccountTesting.waitFor(() -> {
            JSONObject seen = new JSONObject(Http.INSTANCE.post(dash, new JSONObject().put("token", token).put("action", "watch").toString(), "application/json", java.util.Collections.emptyMap()));
            JSONObject state = seen.optJSONObject("state");
            return state != null && state.getJSONObject("music").getInt("volume") == 20 && !state.has("notice");
        });
    }

    @Test
    public void stopActionEndsTheService() throws Exception {
        // ACTION_STOP with startId 2 makes the service stop itself and clear linkOn.
        controller.withIntent(new Intent(service, CarLinkService.class).setAction(CarLinkService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Reading with a default of true means only a stored false passes; a missing key would
        // fail the check.
        assertFalse(service.getSharedPreferences("carsession", 0).getBoolean("linkOn", true));
        // Destroying clears instance and closes the server; endLink then sees a null instance and
        // skips its own destroy.
        controller.destroy();
        assertNull(CarLinkService.instance);
        // A ConnectException is the only passing outcome. Any answer reaches fail, and other
        // IOExceptions propagate and fail the test.
        try {
            http("GET", "/state", null);
            fail("the server still answers");
        } catch (ConnectException expected) {
            // nothing listens on 8765 any more
        }
    }

    @Test
    public void quitStopsTheServicesAndEndsTheProcess() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears kills recorded by earlier tests, so wasKilled below reflects only this quit.
        ShadowProcess.clearKilledProcesses();
        new AppQuit().onReceive(app, new Intent(app, AppQuit.class));
        boolean carLinkStopped = false;
        // Drains every stopped-service intent, since quitting may stop more than the car link; the
        // flag becomes true if any one of them names CarLinkService.
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            carLinkStopped |= CarLinkService.class.getName().equals(stopped.getComponent().getClassName());
        }
        assertTrue(carLinkStopped);
        // The kill is checked only after 1500 ms of looper time has passed, and it must target
        // this process's own pid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aPostedNotificationIsStoredAndReachesTheCar() throws Exception {
        // A message-category notification as a chat app would post it; its title and text are what
        // the watcher is expected to store.
        Notification message = new Notification.Builder(service, "chat").setContentTitle("Ann")
                .setContentText("On my way").setCategory(Notification.CATEGORY_MESSAGE).build();
        // Wrapped as if posted by another package, but with this process's uid and user.
        StatusBarNotification posted = new StatusBarNotification("com.example.chat", "com.example.chat", 1, null,
                Process.myUid(), 0, message, Process.myUserHandle(), null, System.currentTimeMillis());
        // A separate watcher is created and handed the notification directly, in place of a system
        // callback.
        Robolectric.buildService(NotificationWatcher.class).create().get().onNotificationPosted(posted);
        // The default "{}" makes a missing entry fail on getString("title") with a JSONException
        // rather than a null-pointer error.
        JSONObject stored = new JSONObject(service.getSharedPreferences("notices", 0).getString("latest", "{}"));
        assertEquals("Ann", stored.getString("title"));
        assertEquals("On my way", stored.getString("text"));
        // The running link includes the stored notice in its /state answer.
        JSONObject notice = new JSONObject(http("GET", "/state", null)[1]).getJSONObject("notice");
        assertEquals("On my way", notice.getString("text"));
    }
}
