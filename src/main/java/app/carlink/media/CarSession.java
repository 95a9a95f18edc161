/*
 * One car link: what the phone holds for the car's head unit and what the car commands. The
 * CarLinkService owns one session. Members are grouped by area; each area starts with a comment
 * line. Fields are public because the screens, handlers and ticks read and set them directly.
 * Times named "...Ms" are SystemClock.elapsedRealtime() values unless the comment says otherwise.
 */
package app.carlink.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.geo.GpsTracker;
import app.geo.LatLng;
import app.geo.Route;
import app.geo.RouteStep;
import app.obd.ObdParam;
import app.obd.ObdParams;
import app.obd.ObdPoller;
import app.obd.ObdPrefs;

import com.obtevan.myandroidauto.AnalogDial;
import com.obtevan.myandroidauto.carlink.CarLinkService;
import com.obtevan.myandroidauto.carlink.CarLog;
import com.obtevan.myandroidauto.carlink.PhoneAudioCapture;
import com.obtevan.myandroidauto.carlink.PhoneMedia;
import com.obtevan.myandroidauto.carlink.PhoneStatus;
import com.obtevan.myandroidauto.carlink.ScreenMirror;
import com.obtevan.myandroidauto.carlink.SpeechFiles;
import app.automotive.DropboxClient;
import app.media.AsyncScheduler;
import app.ui.NetworkFetchTask;
import com.obtevan.myandroidauto.Io;
import com.obtevan.myandroidauto.R;
import com.obtevan.myandroidauto.carlink.YoutubeDetailsCallback;
import com.obtevan.myandroidauto.music.DocFolder;
import com.obtevan.myandroidauto.music.Dropbox;
import com.obtevan.myandroidauto.music.LiveTrack;
import com.obtevan.myandroidauto.music.MusicLibrary;
import com.obtevan.myandroidauto.music.Playlists;
import com.obtevan.myandroidauto.music.Song;
import com.obtevan.myandroidauto.video.YouTubeLinks;
import com.obtevan.myandroidauto.music.RadioStation;
import com.obtevan.myandroidauto.nav.Instructions;
import com.obtevan.myandroidauto.nav.Sun;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CarSession {
    private static final String TAG = "CarSession";

    // ---- statics: dash cards, main-thread helper ----

    /** The phone dashboard's tiles in their default order (PhoneDashActivity's two rows; the help dialog's reset). */
    public static final List<String> tileIds = Collections.unmodifiableList(Arrays.asList("audio", "photos", "map", "obd", "compass", "clock"));

    /** The car counts as gone after this many heartbeat periods without a request. */
    public static final long HEARTBEAT_MS = 2000L;

    /** Runs task on the session's main thread: at once when already there, else posted. */
    public static void runOnMainThread(CarSession session, Runnable task) {
        if (Looper.myLooper() == session.main.getLooper()) {
            task.run();
        } else {
            session.main.post(task);
        }
    }

    // ---- owner, context and settings ----

    public final CarLinkService service;
    public final Context context;
    /** The "carsession" preferences: pin, layout, output, volume, shuffle, repeat, even, engineCar, tiles, ... */
    public final SharedPreferences prefs;
    public final Handler main = new Handler(Looper.getMainLooper());

    public CarSession(CarLinkService service) {
        this.service = service;
        this.context = service;
        this.prefs = service.getSharedPreferences("carsession", 0);
        this.layout = prefs.getString("layout", "both");
        this.audioOutput = prefs.getString("output", "car");
        this.volume = Math.max(0, Math.min(100, prefs.getInt("volume", 70)));
        this.shuffleEnabled = prefs.getBoolean("shuffle", false);
        this.repeatMode = prefs.getString("repeat", "none");
        this.evenMode = prefs.getBoolean("even", false);
        this.obdConnected = prefs.getBoolean("engineSound", false);
        this.navigator = new GpsTracker(service);
        this.obdPoller = new ObdPoller(service);
        this.attitudeSensor = new AttitudeSensor(service);
        this.playlistStore = new Playlists(service);
        this.dropboxStore = new DropboxClient(service);
        loadQueue();
    }

    /** The PIN the car must send to link ("" = none set; then any car may link). */
    public final String getPin() {
        return prefs.getString("pin", "");
    }

    /** Starts the session's listeners; the service calls it once after creating the session. */
    public final void start() {
        SensorManager sensors = context.getSystemService(SensorManager.class);
        Sensor rotation = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
        if (rotation != null) {
            sensors.registerListener(attitudeSensor, rotation, SensorManager.SENSOR_DELAY_UI);
        }
        PhoneStatus.INSTANCE.start(context, this);
    }

    /** Stops what start() and the session started. */
    public final void stop() {
        SensorManager sensors = context.getSystemService(SensorManager.class);
        if (sensors != null) {
            sensors.unregisterListener(attitudeSensor);
        }
        PhoneStatus.INSTANCE.stop(context);
        if (obdPoller != null) {
            obdPoller.stop();
        }
        navigator.stopNavigation();
        saveQueue(false);
    }

    // ---- the car: link, heartbeat, location, layout ----

    /** Whether new cars may link (the "accept cars" switch). */
    public volatile boolean active = true;
    private volatile boolean connected;
    public volatile String carName = "";
    public volatile long lastHeartbeatMs;
    /** Last request of any kind from the car. */
    public volatile long lastEventMs;
    public volatile LatLng carLocation;
    public volatile long carLocationMs;
    /** The car's screen layout: dash, cycle, both, map, music, obd, clock, photos, compass or mirror. */
    public String layout;
    public String lastLayout;
    /** When the "obd" layout started showing no fresh data (0 = not counting). */
    public long obdStaleSinceMs;
    /** The running screen mirror and phone-audio capture, null when off. */
    public ScreenMirror mirrorSession;
    public PhoneAudioCapture phoneAudioSession;

    public final boolean isCarConnected() {
        return connected;
    }

    /**
     * A car asks to link (the server has checked its PIN). Refused (false) when new cars are not
     * accepted and no car is linked.
     */
    public final synchronized boolean link(String name) {
        if (!active && !connected) {
            return false;
        }
        heartbeat();
        carName = name == null ? "" : name;
        if (!connected) {
            connected = true;
            CarLog.INSTANCE.append(context, "phone", "info", "car linked: " + carName);
            // Playback that stopped when the car went away comes back with it.
            if (pausedForCar && resumeOnCarConnect) {
                pausedForCar = false;
                resumeOnCarConnect = false;
                resume();
            }
            // Music already playing on the phone: the phone asks whether to move it to the car.
            if (playing && "phone".equals(audioOutput)) {
                outputPending = true;
            }
        }
        return true;
    }

    /** Any request from a linked car keeps the link alive. */
    public final void heartbeat() {
        long now = SystemClock.elapsedRealtime();
        lastHeartbeatMs = now;
        lastEventMs = now;
    }

    /** Drops the link once the car has missed "heartbeatMisses" periods (default 3, at least 1). */
    public final synchronized void checkDisconnect() {
        if (!connected) {
            return;
        }
        int misses = Math.max(1, prefs.getInt("heartbeatMisses", 3));
        if (SystemClock.elapsedRealtime() - lastHeartbeatMs > HEARTBEAT_MS * misses) {
            unlink();
        }
    }

    /** The car went away or asked to unlink: car playback pauses until it comes back. */
    public final synchronized void unlink() {
        if (!connected) {
            return;
        }
        connected = false;
        CarLog.INSTANCE.append(context, "phone", "info", "car gone: " + carName);
        if (playing && "car".equals(audioOutput)) {
            pause();
            pausedForCar = true;
            resumeOnCarConnect = true;
        }
    }

    /**
     * A fix from the car's GPS (speed in km/h, bearing in degrees or null). The navigator takes it
     * as its position; its own fixes are then ignored for 5 s (lastNetworkFixTime).
     */
    public final void setCarLocation(double lat, double lon, float speedKmh, Float bearing) {
        LatLng fix = new LatLng(lat, lon);
        carLocation = fix;
        carLocationMs = SystemClock.elapsedRealtime();
        runOnMainThread(this, () -> {
            long now = SystemClock.elapsedRealtime();
            navigator.lastNetworkFixTime = now;
            navigator.lastFixTime = now;
            navigator.currentPosition = fix;
            navigator.speed = speedKmh;
            if (bearing != null) {
                navigator.bearing = bearing;
            }
            if (navigator.navigating) {
                navigator.updateNavigation();
            }
            navigator.notifyListeners();
        });
    }

    /** Shows layout on the car and keeps it for the next link; the previous one is kept in lastLayout. */
    public final synchronized void setLayout(String value) {
        if (value == null || value.equals(layout)) {
            return;
        }
        lastLayout = layout;
        layout = value;
        prefs.edit().putString("layout", value).apply();
    }

    /** Night when the sun is 4 degrees below the horizon where the car (or else the phone) is. */
    public final boolean isNightMode() {
        LatLng where = carLocation;
        if (where == null && navigator != null) {
            where = navigator.currentPosition;
        }
        return where != null && Sun.INSTANCE.isNight(where.lat, where.lon, System.currentTimeMillis());
    }

    // ---- phone: calls ----

    /** "idle", "ringing" or "offhook". */
    public volatile String callState = "idle";
    /** Set when a call paused playback, so playback resumes when the call ends. */
    public boolean pendingConnect;

    public final void onCallState(String state) {
        callState = state;
        synchronized (this) {
            if (!state.equals("idle") && playing) {
                pause();
                pendingConnect = true;
            } else if (state.equals("idle") && pendingConnect) {
                pendingConnect = false;
                if (queueIndex >= 0) {
                    resume();
                }
            }
        }
    }

    // ---- media: queue, playback, volume, output ----

    public final List<MediaItem> queue = new ArrayList<>();
    public final List<MediaItem> recent = new ArrayList<>();
    public int queueIndex = -1;
    public boolean playing;
    /** Position at positionAtMs; it runs on from there while playing. */
    public long positionMs;
    public long positionAtMs;
    public long durationMs;
    /** Raised when players must jump to positionMs (new item, seek, output change). */
    public int epoch;
    public int volume;
    public boolean muted;
    public boolean shuffleEnabled;
    /** "none", "all" or "one". */
    public String repeatMode;
    /** "car" or "phone". */
    public String audioOutput;
    /** Even volume: the car levels loud and quiet tracks. */
    public boolean evenMode;
    /** The phone asks whether to move playing music to a car that just linked. */
    public boolean outputPending;
    /** Paused because the car went away; resumeOnCarConnect resumes it when the car is back. */
    public boolean pausedForCar;
    public boolean resumeOnCarConnect;
    /** Another app holds audio focus for a short sound. */
    public boolean ducked;
    /** The phone player is preparing the stream. */
    public boolean loading;
    /** Last user action on the phone; a newer value lets the phone player start. */
    public volatile long lastActivityMs;
    /** Set by the phone player: playing here, and buffering. */
    public volatile boolean phonePlaying;
    public volatile boolean phoneBuffering;

    public final synchronized MediaItem current() {
        return queueIndex >= 0 && queueIndex < queue.size() ? queue.get(queueIndex) : null;
    }

    public final synchronized boolean isPlaying() {
        return playing && current() != null;
    }

    /** Replaces the queue and plays items[index] from the start. */
    public final synchronized void playQueue(List<MediaItem> items, int index) {
        queue.clear();
        queue.addAll(items);
        queueIndex = queue.isEmpty() ? -1 : Math.max(0, Math.min(index, queue.size() - 1));
        startItem(0L);
        MediaItem item = current();
        if (item != null) {
            recordRecent(item);
        }
        saveQueue(false);
    }

    public final synchronized void play() {
        if (current() == null && !queue.isEmpty()) {
            queueIndex = 0;
            startItem(0L);
            return;
        }
        resume();
    }

    public final synchronized void pause() {
        if (!playing) {
            return;
        }
        positionMs = getPositionMs();
        positionAtMs = SystemClock.elapsedRealtime();
        playing = false;
    }

    public final synchronized void resume() {
        if (playing || current() == null) {
            return;
        }
        positionAtMs = SystemClock.elapsedRealtime();
        playing = true;
    }

    public final synchronized void seek(int positionMs) {
        seekTo(positionMs);
    }

    public final synchronized void seekTo(long pos) {
        if (current() == null) {
            return;
        }
        positionMs = Math.max(0L, durationMs > 0 ? Math.min(pos, durationMs) : pos);
        positionAtMs = SystemClock.elapsedRealtime();
        epoch++;
    }

    public final synchronized void skipNext() {
        if (queue.isEmpty()) {
            return;
        }
        int next;
        if (shuffleEnabled && queue.size() > 1) {
            do {
                next = random.nextInt(queue.size());
            } while (next == queueIndex);
        } else {
            next = queueIndex + 1;
            if (next >= queue.size()) {
                // Past the end: "all" wraps to the first item, otherwise playback stops at the end.
                if (!"all".equals(repeatMode)) {
                    pause();
                    return;
                }
                next = 0;
            }
        }
        queueIndex = next;
        startItem(0L);
    }

    /** Restarts the item when more than 3 s in, else goes to the item before. */
    public final synchronized void skipPrevious() {
        if (queue.isEmpty()) {
            return;
        }
        if (getPositionMs() <= 3000L && queueIndex > 0) {
            queueIndex--;
        }
        startItem(0L);
    }

    /** A user action on the phone: the phone player may start (see lastActivityMs). */
    public final void markActivity() {
        lastActivityMs = SystemClock.elapsedRealtime();
    }

    /** 0..100. */
    public final synchronized void setVolume(int value) {
        volume = Math.max(0, Math.min(100, value));
        prefs.edit().putInt("volume", volume).apply();
    }

    /** "car" or "phone"; the new player starts where the old one was. */
    public final synchronized void setOutput(String output) {
        positionMs = getPositionMs();
        positionAtMs = SystemClock.elapsedRealtime();
        audioOutput = output;
        outputPending = false;
        epoch++;
        prefs.edit().putString("output", output).apply();
    }

    /** Keeps music on the phone (answer to the output question when a car links). */
    public final void routeToPhone() {
        setOutput("phone");
        markActivity();
    }

    /** Engine sound on the car (the "engine sound" switch); the sound is chosen by getEngineIndex. */
    public boolean obdConnected;

    public final void setObdConnected(boolean on) {
        obdConnected = on;
        prefs.edit().putBoolean("engineSound", on).apply();
    }

    /** The chosen engine sound (prefs "engineCar"). */
    public final int getEngineIndex() {
        return prefs.getInt("engineCar", 0);
    }

    /** Estimated position now: the stored one plus the time played since. */
    public final synchronized long getPositionMs() {
        long pos = positionMs;
        if (playing) {
            pos += SystemClock.elapsedRealtime() - positionAtMs;
        }
        return durationMs > 0 ? Math.min(pos, durationMs) : pos;
    }

    /** What the players play: item{stream,title,artist,album,art} or null, playing, muted, volume, epoch, positionMs. */
    public final synchronized JSONObject getState() {
        try {
            MediaItem item = current();
            JSONObject json = new JSONObject();
            json.put("item", item == null ? JSONObject.NULL : itemJson(item));
            json.put("playing", isPlaying());
            json.put("muted", muted);
            json.put("volume", volume);
            json.put("epoch", epoch);
            json.put("positionMs", getPositionMs());
            json.put("durationMs", durationMs);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A player's report for epoch: its position, whether it plays, and whether the item ended.
     * Reports for an older epoch are stale and dropped. unused is always null.
     */
    public final synchronized void applyPlaybackUpdate(long posMs, boolean isPlaying, boolean ended, int reportEpoch, Object unused, long duration) {
        if (reportEpoch != epoch || current() == null) {
            return;
        }
        lastEventMs = SystemClock.elapsedRealtime();
        if (duration > 0) {
            durationMs = duration;
        }
        positionMs = posMs;
        positionAtMs = SystemClock.elapsedRealtime();
        if (ended) {
            MediaItem item = current();
            if (item != null && "radio|live".equals(item.id)) {
                main.post(new LinkStateTask(this, 1));
            } else if ("one".equals(repeatMode)) {
                startItem(0L);
            } else {
                skipNext();
            }
            return;
        }
        playing = isPlaying;
    }

    private final Random random = new Random();

    private void startItem(long pos) {
        MediaItem item = current();
        positionMs = pos;
        positionAtMs = SystemClock.elapsedRealtime();
        durationMs = item != null ? item.durationMs : 0L;
        playing = item != null;
        epoch++;
    }

    public static JSONObject itemJson(MediaItem item) throws JSONException {
        return new JSONObject().put("id", item.id).put("stream", item.streamPath).put("title", item.title)
                .put("artist", item.artist).put("album", item.album).put("art", item.artPath == null ? "" : item.artPath)
                .put("durationMs", item.durationMs);
    }

    public static MediaItem itemFromJson(JSONObject j) {
        String art = j.optString("art");
        return new MediaItem(j.optString("id"), j.optString("title"), j.optString("artist"), j.optString("album"),
                art.isEmpty() ? null : art, j.optString("stream"), j.optLong("durationMs"));
    }

    /** Keeps the queue and position in prefs "queue"; withPosition false keeps the position as 0. */
    public final synchronized void saveQueue(boolean withPosition) {
        try {
            JSONArray items = new JSONArray();
            for (MediaItem item : queue) {
                items.put(itemJson(item));
            }
            prefs.edit().putString("queue", new JSONObject().put("items", items).put("index", queueIndex)
                    .put("positionMs", withPosition ? getPositionMs() : 0L).toString()).apply();
        } catch (JSONException e) {
            Log.w(TAG, "queue not saved", e);
        }
    }

    private void loadQueue() {
        try {
            JSONObject saved = new JSONObject(prefs.getString("queue", "{}"));
            JSONArray items = saved.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                queue.add(itemFromJson(items.getJSONObject(i)));
            }
            queueIndex = queue.isEmpty() ? -1 : Math.max(0, Math.min(saved.optInt("index"), queue.size() - 1));
            positionMs = saved.optLong("positionMs");
            MediaItem item = current();
            durationMs = item != null ? item.durationMs : 0L;
            JSONArray last = new JSONArray(prefs.getString("recent", "[]"));
            for (int i = 0; i < last.length(); i++) {
                recent.add(itemFromJson(last.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.w(TAG, "saved queue unreadable", e);
        }
    }

    /** Puts item first in the recent list (prefs "recent", at most 30, no stream twice). */
    public final synchronized void recordRecent(MediaItem item) {
        for (int i = recent.size() - 1; i >= 0; i--) {
            if (recent.get(i).streamPath.equals(item.streamPath)) {
                recent.remove(i);
            }
        }
        recent.add(0, item);
        while (recent.size() > 30) {
            recent.remove(recent.size() - 1);
        }
        JSONArray json = new JSONArray();
        try {
            for (MediaItem each : recent) {
                json.put(itemJson(each));
            }
        } catch (JSONException e) {
            return;
        }
        prefs.edit().putString("recent", json.toString()).apply();
    }

    // ---- media: radio and pinned tiles ----

    /** The radio track playing now, null when the radio is not playing. */
    public LiveTrack radioStation;
    public boolean radioReloading;

    /** Plays the radio's current track at the station's position (network, on a worker thread). */
    public final void reloadRadio() {
        new Thread(() -> {
            LiveTrack track = null;
            try {
                track = RadioStation.INSTANCE.nowPlaying();
            } catch (Exception e) {
                Log.w(TAG, "radio: " + e.getMessage());
            }
            synchronized (this) {
                radioReloading = false;
                if (track == null) {
                    radioStation = null;
                    pause();
                    return;
                }
                radioStation = track;
                MediaItem item = new MediaItem("radio|live", track.getTitle(), track.getPerformedBy(), "",
                        track.getThumbUrl(), "/stream/" + Uri.encode(track.getFileUrl()), track.getDurationSec() * 1000L);
                queue.clear();
                queue.add(item);
                queueIndex = 0;
                startItem(track.getPositionMs());
            }
        }, "radio").start();
    }

    /** Saved radio stations (prefs "stations": [{name, url}]) as (name, url). */
    public final List<Pair<String, String>> loadStations() {
        return loadPairs("stations", "name", "url");
    }

    /** Music pinned to the car's quick tiles (prefs "tiles": [{title, id}]) as (title, id). */
    public final List<Pair<String, String>> loadTiles() {
        return loadPairs("tiles", "title", "id");
    }

    private List<Pair<String, String>> loadPairs(String key, String first, String second) {
        List<Pair<String, String>> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new Pair<>(o.optString(first), o.optString(second)));
            }
        } catch (JSONException e) {
            Log.w(TAG, key + " unreadable", e);
        }
        return out;
    }

    // ---- music: the phone's browse tree, playlists, documents, Dropbox (music part) ----

    /** Named playlists (prefs "playlists"). */
    public final Playlists playlistStore;
    /** The Dropbox account the music browser lists (prefs "dropbox"; kept files under filesDir/dropbox). */
    public final DropboxClient dropboxStore;

    /**
     * The rows of a browse id, each {id, title, subtitle, browsable, playable} ("current" marks the
     * playing row of "nowplaying"). Folders: root, nowplaying, recent, radio, songs, albums,
     * album/ID, artists, artist/NAME, playlists, playlist/NAME, youtube, docs, docs/DOCID,
     * dropbox, dropbox/PATH, search/QUERY (names and paths Uri-encoded). A playable id is
     * SOURCE|KEY (SOURCE the folder that lists it, e.g. "album/7|42", "playlist/Mix|3") except
     * radio|live, recentrandom, station|N and yt|VIDEO; the rest are actions the browser handles
     * (radio|add, playlists|new, docs|pick, dropbox|key, |login, |logout, |keep|, |unkeep|, |home|).
     * Reads MediaStore, documents and the network: call it off the main thread.
     */
    public final JSONArray browse(String path) throws Exception {
        JSONArray rows = new JSONArray();
        String source = path.contains("|") ? path.substring(0, path.indexOf('|')) : path;
        if (path.equals("root")) {
            MediaItem now = current();
            if (now != null) {
                rows.put(row("nowplaying", text(R.string.music_now_playing), now.title, true));
            }
            if (!recent.isEmpty()) {
                rows.put(row("recent", text(R.string.music_recent), "", true));
                rows.put(row("recentrandom", text(R.string.music_recent_shuffle), "", false));
            }
            rows.put(row("radio", text(R.string.radio_folder), text(R.string.radio_station), true));
            rows.put(row("songs", text(R.string.songs), "", true));
            rows.put(row("albums", text(R.string.albums), "", true));
            rows.put(row("artists", text(R.string.artists), "", true));
            rows.put(row("playlists", text(R.string.music_playlists), "", true));
            rows.put(row("youtube", text(R.string.music_youtube), "", true));
            String docs = DocFolder.INSTANCE.name(context);
            rows.put(row("docs", docs != null ? docs : text(R.string.music_docs), "", true));
            rows.put(row("dropbox", text(R.string.dropbox), "", true));
        } else if (path.equals("nowplaying") || path.equals("recent")) {
            List<MediaItem> items;
            int playingIndex;
            synchronized (this) {
                items = new ArrayList<>(path.equals("recent") ? recent : queue);
                playingIndex = path.equals("recent") ? -1 : queueIndex;
            }
            for (int i = 0; i < items.size(); i++) {
                MediaItem item = items.get(i);
                rows.put(row(path + "|" + i, item.title, item.artist, false).put("current", i == playingIndex));
            }
        } else if (path.equals("radio")) {
            LiveTrack track = radioStation;
            rows.put(row("radio|live", text(R.string.radio_live), track != null ? track.getTitle() : text(R.string.radio_live_subtitle), false));
            List<Pair<String, String>> stations = loadStations();
            for (int i = 0; i < stations.size(); i++) {
                rows.put(row("station|" + i, stations.get(i).getFirst(), stations.get(i).getSecond(), false));
            }
            rows.put(row("radio|add", text(R.string.radio_add), "", false).put("playable", false));
        } else if (path.equals("albums") || path.equals("artists")) {
            Map<String, List<Song>> groups = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Map<String, String> ids = new java.util.HashMap<>();
            for (Song song : MusicLibrary.INSTANCE.songs(context)) {
                String name = path.equals("albums") ? song.album + "\u0000" + song.albumId : song.artist;
                if (!groups.containsKey(name)) {
                    groups.put(name, new ArrayList<>());
                    ids.put(name, path.equals("albums") ? "album/" + song.albumId : "artist/" + Uri.encode(song.artist));
                }
                groups.get(name).add(song);
            }
            for (Map.Entry<String, List<Song>> group : groups.entrySet()) {
                Song first = group.getValue().get(0);
                rows.put(row(ids.get(group.getKey()), path.equals("albums") ? first.album : first.artist,
                        path.equals("albums") ? first.artist : context.getString(R.string.song_count, group.getValue().size()), true));
            }
            if (groups.isEmpty()) {
                rows.put(noMusic());
            }
        } else if (path.equals("songs") || path.startsWith("album/") || path.startsWith("artist/") || path.startsWith("search/")) {
            for (Song song : listSongs(path)) {
                rows.put(row((path.startsWith("search/") ? "songs" : path) + "|" + song.id, song.title, song.artist, false));
            }
            if (path.startsWith("search/")) {
                String query = Uri.decode(path.substring(7));
                for (JSONObject video : YouTubeLinks.getHistory(context)) {
                    if (video.optString("title").toLowerCase().contains(query.toLowerCase())) {
                        rows.put(row("yt|" + video.optString("id"), video.optString("title"), text(R.string.music_youtube), false));
                    }
                }
            } else if (rows.length() == 0) {
                rows.put(noMusic());
            }
        } else if (path.equals("playlists")) {
            rows.put(row("playlists|new", text(R.string.playlist_new), "", false).put("playable", false));
            for (String name : playlistStore.names()) {
                rows.put(row("playlist/" + Uri.encode(name), name,
                        context.getString(R.string.song_count, playlistStore.tracks(name).size()), true));
            }
        } else if (path.startsWith("playlist/")) {
            List<MediaItem> tracks = playlistStore.tracks(Uri.decode(path.substring(9)));
            for (int i = 0; i < tracks.size(); i++) {
                rows.put(row(path + "|" + i, tracks.get(i).title, tracks.get(i).artist, false));
            }
        } else if (path.equals("youtube")) {
            for (JSONObject video : YouTubeLinks.getHistory(context)) {
                rows.put(row("yt|" + video.optString("id"), video.optString("title"), video.optString("link"), false));
            }
            if (rows.length() == 0) {
                rows.put(row("notice", text(R.string.music_youtube_empty), "", false).put("playable", false));
            }
        } else if (source.equals("docs") || source.startsWith("docs/")) {
            Uri tree = DocFolder.INSTANCE.tree(context);
            rows.put(row("docs|pick", text(tree == null ? R.string.docs_pick : R.string.docs_change), "", false).put("playable", false));
            if (tree != null) {
                String docId = source.equals("docs") ? null : Uri.decode(source.substring(5));
                for (DocFolder.Entry entry : DocFolder.INSTANCE.list(context, tree, docId)) {
                    if (entry.isDir()) {
                        rows.put(row("docs/" + Uri.encode(entry.getDocId()), entry.getName(), "", true));
                    }
                }
                for (MediaItem item : listDocuments(source)) {
                    rows.put(row(item.id, item.title, item.artist, false));
                }
            }
        } else if (source.equals("dropbox") || source.startsWith("dropbox/")) {
            if (dropboxStore.getAppKey().equals("YOUR_DROPBOX_APP_KEY") || !dropboxStore.prefs.contains("refresh")) {
                if (!dropboxStore.getAppKey().equals("YOUR_DROPBOX_APP_KEY")) {
                    rows.put(row("dropbox|login", text(R.string.dropbox_sign_in), "", false).put("playable", false));
                }
                rows.put(row("dropbox|key", text(R.string.dropbox_key_needed), dropboxStore.prefs.getString("appkey", ""), false).put("playable", false));
                return rows;
            }
            String home = dropboxStore.prefs.getString("home", "");
            String folder = source.equals("dropbox") ? home : Uri.decode(source.substring(8));
            int files = 0;
            for (Dropbox.Entry entry : dropboxStore.listFolder(folder)) {
                if (entry.isDir()) {
                    rows.put(row("dropbox/" + Uri.encode(entry.getPath()), entry.getName(), "", true));
                } else {
                    rows.put(row(source + "|" + Uri.encode(entry.getPath()), Dropbox.Companion.title(entry.getName()), "", false));
                    files++;
                }
            }
            File[] kept = dropboxStore.getLocalFile(folder).listFiles(File::isFile);
            if (kept != null && kept.length > 0) {
                rows.put(row("dropbox|unkeep|" + Uri.encode(folder), context.getString(R.string.dropbox_unkeep, kept.length), "", false).put("playable", false));
            } else if (files > 0) {
                rows.put(row("dropbox|keep|" + Uri.encode(folder), text(R.string.dropbox_keep), "", false).put("playable", false));
            }
            if (!folder.equals(home)) {
                rows.put(row("dropbox|home|" + Uri.encode(folder), text(R.string.dropbox_set_home), "", false).put("playable", false));
            }
            if (source.equals("dropbox")) {
                rows.put(row("dropbox|logout", text(R.string.dropbox_sign_out), dropboxStore.prefs.getString("account", ""), false).put("playable", false));
            }
        } else {
            throw new IllegalArgumentException(text(R.string.music_nothing_to_play));
        }
        return rows;
    }

    /** The MediaStore songs of a songs source: songs, album/ID, artist/NAME or search/QUERY. */
    public final List<Song> listSongs(String source) {
        List<Song> out = new ArrayList<>();
        String key = Uri.decode(source.substring(source.indexOf('/') + 1));
        for (Song song : MusicLibrary.INSTANCE.songs(context)) {
            if (source.equals("songs") || (source.startsWith("album/") && key.equals(String.valueOf(song.albumId)))
                    || (source.startsWith("artist/") && key.equals(song.artist))
                    || (source.startsWith("search/") && (song.title + "\n" + song.artist + "\n" + song.album).toLowerCase().contains(key.toLowerCase()))) {
                out.add(song);
            }
        }
        return out;
    }

    /** A song listed in source as an item: id SOURCE|SONGID, streamed from its content URI. */
    public static MediaItem songItem(String source, Song song) {
        return new MediaItem(source + "|" + song.id, song.title, song.artist, song.album, null,
                "/stream/" + Uri.encode(song.getUri().toString()), song.durationMs);
    }

    /** The audio files of a document folder (docs = the picked tree's top, docs/DOCID below it). */
    public final List<MediaItem> listDocuments(String source) {
        List<MediaItem> out = new ArrayList<>();
        Uri tree = DocFolder.INSTANCE.tree(context);
        if (tree == null) {
            return out;
        }
        String docId = source.equals("docs") ? null : Uri.decode(source.substring(5));
        for (DocFolder.Entry entry : DocFolder.INSTANCE.list(context, tree, docId)) {
            if (!entry.isDir()) {
                out.add(new MediaItem(source + "|" + Uri.encode(entry.getDocId()), DocFolder.INSTANCE.title(entry.getName()),
                        String.valueOf(DocFolder.INSTANCE.name(context)), "", null, "/stream/" + Uri.encode(entry.getUri().toString()), 0L));
            }
        }
        return out;
    }

    /** The audio files of a Dropbox folder (dropbox = the home folder), kept copies streamed from the phone. */
    public final List<MediaItem> listDropbox(String source) throws Exception {
        List<MediaItem> out = new ArrayList<>();
        String folder = source.equals("dropbox") ? dropboxStore.prefs.getString("home", "") : Uri.decode(source.substring(8));
        for (Dropbox.Entry entry : dropboxStore.listFolder(folder)) {
            if (!entry.isDir()) {
                File kept = dropboxStore.getLocalFile(entry.getPath());
                String uri = kept.length() > 0 ? Uri.fromFile(kept).toString() : dropboxStore.getTemporaryLink(entry.getPath());
                out.add(new MediaItem(source + "|" + Uri.encode(entry.getPath()), Dropbox.Companion.title(entry.getName()),
                        text(R.string.dropbox), "", null, "/stream/" + Uri.encode(uri), 0L));
            }
        }
        return out;
    }

    /**
     * Plays the item a browse row names, with the rest of its folder queued around it (a song
     * queues its album, a playlist track its playlist). A YouTube video gets its title from
     * YouTube afterwards and goes into the video history. Blocks: call it off the main thread.
     */
    public final void playItem(String id) throws Exception {
        if (id.equals("radio|live")) {
            radioReloading = true;
            reloadRadio();
            return;
        }
        List<MediaItem> items = new ArrayList<>();
        String source = id.contains("|") ? id.substring(0, id.indexOf('|')) : id;
        String key = id.substring(id.indexOf('|') + 1);
        if (id.equals("recentrandom")) {
            synchronized (this) {
                items.addAll(recent);
            }
            Collections.shuffle(items, random);
            key = "0";
        } else if (source.equals("nowplaying") || source.equals("recent")) {
            synchronized (this) {
                items.addAll(source.equals("recent") ? recent : queue);
            }
        } else if (source.equals("station")) {
            Pair<String, String> station = loadStations().get(Integer.parseInt(key));
            items.add(new MediaItem(id, station.getFirst(), text(R.string.radio_station), "", null,
                    "/stream/" + Uri.encode(station.getSecond()), 0L));
            key = "0";
        } else if (source.equals("yt")) {
            String link = "https://www.youtube.com/watch?v=" + key;
            MediaItem video = new MediaItem(id, text(R.string.music_youtube), text(R.string.music_youtube), "", null,
                    "/stream/" + Uri.encode(link), 0L);
            playQueue(Collections.singletonList(video), 0);
            AsyncScheduler.launch(Io.run(new NetworkFetchTask(link, 2)), context, new YoutubeDetailsCallback(video, this, key, link));
            return;
        } else if (source.startsWith("playlist/")) {
            List<MediaItem> tracks = playlistStore.tracks(Uri.decode(source.substring(9)));
            for (int i = 0; i < tracks.size(); i++) {
                items.add(MediaItem.copy(tracks.get(i), source + "|" + i, null, null, 2 | 4 | 16));
            }
        } else if (source.equals("docs") || source.startsWith("docs/")) {
            items = listDocuments(source);
        } else if (source.equals("dropbox") || source.startsWith("dropbox/")) {
            items = listDropbox(source);
        } else {
            for (Song song : listSongs(source)) {
                items.add(songItem(source, song));
            }
        }
        // Rows of the queue, the recent list and the stations name a position; the others name an item.
        boolean byPosition = source.equals("station") || source.equals("nowplaying") || source.equals("recent") || id.equals("recentrandom");
        int index = byPosition && key.matches("\\d+") ? Integer.parseInt(key) : -1;
        for (int i = 0; i < items.size() && !byPosition; i++) {
            if (items.get(i).id.equals(id)) {
                index = i;
            }
        }
        if (index < 0 || index >= items.size()) {
            throw new IllegalArgumentException(text(R.string.music_nothing_to_play));
        }
        playQueue(items, index);
    }

    private String text(int id) {
        return context.getString(id);
    }

    private static JSONObject row(String id, String title, String subtitle, boolean browsable) throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("subtitle", subtitle)
                .put("browsable", browsable).put("playable", !browsable);
    }

    private JSONObject noMusic() throws JSONException {
        return row("notice", text(MusicLibrary.INSTANCE.hasPermission(context) ? R.string.no_music : R.string.no_music_permission), "", false)
                .put("playable", false);
    }

    // ---- OBD ----

    public final ObdPoller obdPoller;

    /** OBD data arrived within the last 10 s (from the adapter or the head unit). */
    public final boolean hasRecentObd() {
        ObdPoller o = obdPoller;
        return o != null && (o.hasRecentSignal() || (o.getLastUpdateTime() > 0 && SystemClock.elapsedRealtime() - o.getLastUpdateTime() < 10000L));
    }

    /** Current consumption reading rounded (0 = none). */
    public final int getMileage() {
        ObdPoller o = obdPoller;
        Double value = o != null ? o.consumption : null;
        return value != null ? (int) Math.round(value) : 0;
    }

    /**
     * OBD state for the screens and the car, in the shape of K ObdLink.json: adapter, status, label,
     * live (readings under 6 s old), beep, and one tile per monitored reading {id, name, unit,
     * decimals, limit (speed dial), style (dials), value, colour, breached}; plus mileage when known.
     */
    public final JSONObject getObdState() {
        JSONObject json = new JSONObject();
        ObdPoller o = obdPoller;
        boolean fresh = o != null && o.getLastMapTime() > 0 && SystemClock.elapsedRealtime() - o.getLastMapTime() < 6000L;
        Map<String, Double> readings = fresh ? o.latestData : Collections.emptyMap();
        try {
            JSONArray tiles = new JSONArray();
            for (String id : ObdPrefs.getMonitoredParams(service)) {
                ObdParam p = ObdParams.findById(id);
                if (p == null) {
                    continue;
                }
                JSONObject tile = new JSONObject().put("id", p.id).put("name", p.name).put("unit", p.unit).put("decimals", p.decimals);
                int limit = ObdPrefs.getMaxSpeed(service);
                if (p.id.equals("SPDA")) {
                    tile.put("limit", limit);
                }
                if (AnalogDial.Companion.isDial(p.id)) {
                    tile.put("style", ObdPrefs.getDialStyle(context));
                }
                Double v = readings.get(p.id);
                if (v != null) {
                    tile.put("value", v);
                    int rounded = (int) Math.round(v);
                    if (ObdParams.mileageIds.contains(p.id)) {
                        int colour = ObdPrefs.getMileageColour(service, rounded);
                        if (colour != 0) {
                            tile.put("colour", colour).put("breached", rounded < ObdPrefs.getMinMileage(context));
                        }
                    }
                    if ((p.id.equals("0D") || p.id.equals("SPDA")) && limit > 0) {
                        boolean over = rounded > limit;
                        tile.put("breached", over).put("colour", over ? ObdPrefs.getSpeedBadColour(context) : ObdPrefs.getSpeedOkColour(context));
                    }
                }
                tiles.put(tile);
            }
            json.put("adapter", ObdPrefs.getTarget(context).length() > 0);
            json.put("status", o != null ? o.getStateText() : "");
            json.put("label", ObdPrefs.getLabel(context));
            json.put("live", fresh);
            json.put("beep", ObdPrefs.isBeepEnabled(service));
            json.put("tiles", tiles);
            // The compass reads speed and mileage with their colours.
            Double speed = readings.get("0D");
            if (speed != null) {
                int kmh = (int) Math.round(speed);
                int max = ObdPrefs.getMaxSpeed(service);
                json.put("speed", kmh);
                if (max > 0) {
                    json.put("speedColour", kmh > max ? ObdPrefs.getSpeedBadColour(context) : ObdPrefs.getSpeedOkColour(context));
                }
            }
            int mileage = getMileage();
            if (mileage > 0) {
                json.put("mileage", mileage).put("mileageColour", ObdPrefs.getMileageColour(service, mileage));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    // ---- navigation and trips ----

    public final GpsTracker navigator;
    /** Whether the session records the drive (set by the service's tick from shouldRecordTrip). */
    public final TripState tripState = new TripState();
    /** The compass and dash read the phone's attitude through this. */
    public final AttitudeSensor attitudeSensor;
    /** The text-to-speech cache served as /speech/*.wav; set by the service. */
    public SpeechFiles speech;

    private Route shownRoute;
    private int routeVersion;

    /** Records while a car is linked ("trips" recCar) or while navigating ("trips" recNav); both default on. */
    public final boolean shouldRecordTrip() {
        SharedPreferences trips = context.getSharedPreferences("trips", 0);
        if (connected && trips.getBoolean("recCar", true)) {
            return true;
        }
        return navigator != null && navigator.navigating && trips.getBoolean("recNav", true);
    }

    public final void stopNavigation() {
        navigator.stopNavigation();
    }

    /** Asks for a fresh route from where the phone is now. */
    public final void reroute() {
        LatLng here = navigator.currentPosition;
        if (here != null) {
            navigator.reroute(here, true);
        }
    }

    /** Counts route changes, so the live dash sends a route only when it changed. */
    private synchronized int routeVersion() {
        Route route = navigator.pendingRoute;
        if (route != shownRoute) {
            shownRoute = route;
            routeVersion++;
        }
        return routeVersion;
    }

    /** The route shown on the car: {version, points: [[lat, lon], ...]} (no points without a route). */
    public final JSONObject routeJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("version", routeVersion());
            JSONArray points = new JSONArray();
            Route route = navigator.pendingRoute;
            if (route != null) {
                for (LatLng p : route.points) {
                    points.put(new JSONArray().put(p.lat).put(p.lon));
                }
            }
            json.put("points", points);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Whether the drive is being recorded, as the car shows it. The service's tick sets it; the trip
     * work itself is the service's tripStartTask (ServiceTask kind 2).
     */
    public static final class TripState {
        public volatile boolean recording;

        public final void setRecording(boolean on) {
            recording = on;
        }
    }

    // ---- the car's view: state and commands ----

    /** Everything the car shows: link, layout, music, settings, OBD, navigation, phone, what other apps play, and the latest notice. */
    public final JSONObject stateJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("connected", connected);
            json.put("accepting", active);
            json.put("layout", layout);
            json.put("night", isNightMode());
            json.put("music", getState());
            json.put("output", audioOutput);
            json.put("shuffle", shuffleEnabled);
            json.put("repeat", repeatMode);
            json.put("even", evenMode);
            json.put("engineSound", obdConnected);
            json.put("engine", getEngineIndex());
            json.put("obd", getObdState());
            LatLng here = navigator.currentPosition;
            int version = routeVersion();
            JSONObject nav = new JSONObject().put("navigating", navigator.navigating).put("routeVersion", version);
            if (here != null) {
                nav.put("lat", here.lat).put("lon", here.lon);
            }
            RouteStep step = navigator.navigating ? navigator.currentStep : null;
            Route route = navigator.pendingRoute;
            if (step != null && route != null) {
                // The matched step's spoken cue, one speech file per route step; the car plays it from its path.
                String cue = Instructions.INSTANCE.cue(new com.obtevan.myandroidauto.nav.RouteStep(step.type, step.modifier, step.exit,
                        step.drivingSide, step.road, step.location, step.pointIndex));
                String id = "nav" + version + "-" + route.steps.indexOf(step);
                nav.put("cue", cue);
                if (speech != null) {
                    speech.prepare(id, cue);
                    nav.putOpt("speech", speech.path(id));
                }
            }
            json.put("nav", nav);
            json.put("recording", tripState.recording);
            json.put("call", callState);
            json.put("phone", new JSONObject().put("battery", PhoneStatus.INSTANCE.battery(context))
                    .put("charging", PhoneStatus.INSTANCE.charging(context)).put("network", PhoneStatus.INSTANCE.network(context))
                    .put("signal", PhoneStatus.INSTANCE.getSignalLevel()));
            JSONObject phoneMedia = PhoneMedia.INSTANCE.nowPlaying(context);
            if (phoneMedia != null) {
                json.put("phoneMedia", phoneMedia);
            }
            String notice = context.getSharedPreferences("notices", 0).getString("latest", null);
            if (notice != null) {
                json.put("notice", new JSONObject(notice));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * One command from the car or the live dash: {"cmd": play | pause | toggle | next | previous |
     * seek (positionMs) | volume (value) | mute | shuffle | repeat | output (value) | even (value) |
     * layout (value) | location (lat, lon, speed km/h, bearing) | report (positionMs, playing, ended, epoch, durationMs) |
     * engineSound (value) | stopNavigation | reroute | unlink | playItem (id, from browse) | queue
     * (items [{id, title, artist, album, art, stream, durationMs}], index)}. Returns false for an
     * unknown command or an item that cannot be played.
     */
    public final boolean command(JSONObject cmd) {
        lastEventMs = SystemClock.elapsedRealtime();
        String name = cmd.optString("cmd");
        switch (name) {
            case "play" -> play();
            case "pause" -> pause();
            case "toggle" -> {
                if (isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
            case "next" -> skipNext();
            case "previous" -> skipPrevious();
            case "seek" -> seekTo(cmd.optLong("positionMs"));
            case "volume" -> setVolume(cmd.has("value") ? cmd.optInt("value") : volume + cmd.optInt("step"));
            case "mute" -> muted = cmd.has("value") ? cmd.optBoolean("value") : !muted;
            case "shuffle" -> {
                shuffleEnabled = cmd.has("value") ? cmd.optBoolean("value") : !shuffleEnabled;
                prefs.edit().putBoolean("shuffle", shuffleEnabled).apply();
            }
            case "repeat" -> {
                repeatMode = cmd.optString("value", "none");
                prefs.edit().putString("repeat", repeatMode).apply();
            }
            case "output" -> setOutput(cmd.optString("value", "car"));
            case "even" -> {
                evenMode = cmd.optBoolean("value");
                prefs.edit().putBoolean("even", evenMode).apply();
            }
            case "layout" -> setLayout(cmd.optString("value"));
            case "location" -> setCarLocation(cmd.optDouble("lat"), cmd.optDouble("lon"), (float) cmd.optDouble("speed", 0.0),
                    cmd.has("bearing") ? Float.valueOf((float) cmd.optDouble("bearing")) : null);
            case "report" -> applyPlaybackUpdate(cmd.optLong("positionMs"), cmd.optBoolean("playing"), cmd.optBoolean("ended"),
                    cmd.optInt("epoch"), null, cmd.optLong("durationMs"));
            case "engineSound" -> setObdConnected(cmd.optBoolean("value"));
            case "stopNavigation" -> runOnMainThread(this, new SessionTask(this, 8));
            case "reroute" -> runOnMainThread(this, new SessionTask(this, 2));
            case "unlink" -> unlink();
            case "playItem" -> {
                try {
                    playItem(cmd.optString("id"));
                } catch (Exception e) {
                    Log.w(TAG, "cannot play " + cmd.optString("id") + ": " + e.getMessage());
                    return false;
                }
            }
            case "queue" -> {
                JSONArray items = cmd.optJSONArray("items");
                List<MediaItem> list = new ArrayList<>();
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        list.add(itemFromJson(item));
                    }
                }
                playQueue(list, cmd.optInt("index"));
            }
            default -> {
                return false;
            }
        }
        return true;
    }
}
