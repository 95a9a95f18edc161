/*
 * Plays the car session's current track on the phone when audio output is the phone, and tears the
 * player down when output moves to the car or nothing is queued. syncPlayer is the single entry
 * point: it reads a JSON snapshot from CarSession, builds the player and media session lazily, and
 * then applies volume, stream, seek epoch and play state in that order. Player callbacks and
 * transport commands loop back through publishPosition and syncPlayer, all on the main-looper
 * handler's thread. phoneStartMs, lastCarTimestamp and lastEpoch hold the state that decides when
 * to start, seek or stop.
 */
package app.carlink.media;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.background.Assertions;

import app.runnables.PlayerSession;

import common.ClipSettings;
import common.ClipSettingsBuilder;
import common.DrmConfig;
import common.DrmConfigBuilder;
import common.LiveSettings;
import common.LiveSettingsBuilder;
import common.LoadControlConfig;
import common.MediaEntry;
import common.MediaMetadata;
import common.MetadataBuilder;
import common.PlaybackProperties;
import common.RequestMetadata;

import tasks.ExpandRunnable;

import http.ContextHolder;
import http.HttpOptions;

import datasource.HttpDataSourceFactory;

import engine.MediaSourceSupplier;
import engine.PlayerBuilder;
import engine.PlayerControls;

import runtime.Intrinsics;

import source.SourceWrapper;

import session.ResultValue;

import collect.SeekPoint;
import collect.SeekPoints;
import collect.StartSeekPoints;

import com.obtevan.myandroidauto.carlink.CarLinkService;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class PlaybackController {
    public final CarLinkService service;
    public PlayerControls player;
    /**
     * Only set while player is set; both are created together in syncPlayer and cleared together
     * in stopPlayback.
     */
    public PlayerSession mediaSession;
    public final CarSession state;
    public final ServiceProvider notifier;
    public boolean started;
    public boolean playing;
    public String lastStreamUrl;
    /**
     * -1 means no stream is loaded, so any epoch from the snapshot differs from it.
     */
    public int lastEpoch;
    /**
     * Zero means phone playback is not armed; any non-zero value lets syncPlayer go on to build or
     * drive the player.
     */
    public long phoneStartMs;
    /**
     * The last lastActivityMs already seen, so only newer car activity re-arms phone playback.
     */
    public long lastCarTimestamp;
    public long lastSyncMs;
    public final Handler handler;
    public final ExpandRunnable stopTask;
    public boolean trackEnded;
    public static final String streamBaseUrl;

    public PlaybackController(CarLinkService context, CarSession state, ServiceProvider notifier) {
        this.service = context;
        this.state = state;
        this.notifier = notifier;
        this.handler = new Handler(Looper.getMainLooper());
        this.lastEpoch = -1;
        this.stopTask = new ExpandRunnable(6, this);
    }

    static {
        // reading the shared instance makes sure CarLinkService is initialized first
        CarLinkService carLinkService = CarLinkService.instance;
        // Every track's stream path from the snapshot is appended to this loopback base.
        streamBaseUrl = "http://127.0.0.1:8765";
    }

    public final void stopPlayback() {
        this.state.loading = false;
        PlayerControls local = this.player;
        if (local == null) return;

        // player is cleared before release, so a publishPosition call made during teardown sees no
        // player and returns.
        this.player = null;
        PlayerSession session = this.mediaSession;
        if (session != null) {
            session.release();
        }
        this.mediaSession = null;
        local.release();
        this.lastStreamUrl = null;
        this.lastEpoch = -1;
        this.playing = false;

        // The notifier only fires on a real started-to-stopped change, matching the single call
        // made when the player is built.
        if (this.started) {
            this.started = false;
            this.notifier.provide();
        }
    }

    public final void publishPosition(boolean ended) {
        PlayerControls pl = this.player;
        if (pl == null) return;

        // Records the time for the one-second publish throttle at the end of syncPlayer.
        this.lastSyncMs = SystemClock.elapsedRealtime();
        long position = pl.getCurrentPositionMs();
        boolean isPlaying = this.playing;
        int epoch = this.lastEpoch;
        long duration = pl.getDurationMs();
        Long knownDuration = duration;
        // A duration that is zero or negative is sent as 0, so an unknown length is never reported
        // as a real value.
        if (duration <= 0L) {
            knownDuration = null;
        }
        long l = knownDuration != null ? knownDuration.longValue() : 0L;
        List items = CarSession.ITEMS;

        this.state.applyPlaybackUpdate(position, isPlaying, ended, epoch, null, l);
    }

    public final void syncPlayer() {
        // Set on every sync, before any early return, from whether local playback is both started
        // and playing.
        this.state.unusedFlag = this.started && this.playing;

        // With the car as output, the phone publishes its last position and stops, so the car can
        // resume from it; phoneStartMs is reset to disarm phone playback.
        if (this.state.isCarConnected() && Intrinsics.areEqual(this.state.audioOutput, "car")) {
            if (this.started) {
                publishPosition(false);
                stopPlayback();
            }
            this.phoneStartMs = 0L;
            // Remembering the current activity time keeps the check below from treating old
            // activity as new once output switches back.
            this.lastCarTimestamp = this.state.lastActivityMs;
            return;
        }
        // The first sync that sees phone output while connected arms playback once; later syncs
        // keep the original start time.
        if (this.state.isCarConnected() && Intrinsics.areEqual(this.state.audioOutput, "phone") && this.phoneStartMs == 0L) {
            this.phoneStartMs = SystemClock.elapsedRealtime();
            this.lastCarTimestamp = this.state.lastActivityMs;
        }
        long lastActivity = this.state.lastActivityMs;
        // Newer car activity re-arms phone playback even when no car is connected, using the
        // activity time as the start.
        if (lastActivity > this.lastCarTimestamp) {
            this.lastCarTimestamp = lastActivity;
            this.phoneStartMs = lastActivity;
        }
        // Nothing armed phone playback, so any running player is stopped.
        if (this.phoneStartMs == 0L) {
            if (this.started) {
                stopPlayback();
            }
            return;
        }
        JSONObject snapshot = this.state.getState();
        JSONObject item = snapshot.optJSONObject("item");
        boolean playing = snapshot.optBoolean("playing");
        if (item == null) {
            stopPlayback();
        } else {
            PlayerControls p = this.player;
            // An existing player is always updated, but a new one is only built when the snapshot
            // asks to play.
            if (p != null || playing) {
                if (p == null) {
                    CarLinkService context = this.service;
                    PlayerBuilder builder = new PlayerBuilder(context);
                    HttpOptions httpOptions = new HttpOptions();
                    // Allows 30 s to connect and 45 s to read a stream, and lets redirects cross
                    // between http and https.
                    httpOptions.connectTimeoutMs = 30000;
                    httpOptions.readTimeoutMs = 45000;
                    httpOptions.allowCrossProtocol = true;
                    HttpDataSourceFactory dataSourceFactory = new HttpDataSourceFactory(context, httpOptions);
                    SourceWrapper sourceWrapper = new SourceWrapper(dataSourceFactory);

                    // Each builder setter is preceded by a check that the builder has not been
                    // built, and built is set last.
                    Assertions.checkState(!builder.built);
                    builder.mediaSourceSupplier = new MediaSourceSupplier(0, sourceWrapper);

                    LoadControlConfig loadControlConfig = new LoadControlConfig(2, 0, 1, 1, 0);

                    Assertions.checkState(!builder.built);
                    builder.loadControl = loadControlConfig;
                    builder.pauseAtEnd = true;
                    Assertions.checkState(!builder.built);
                    builder.wakeLock = true;
                    Assertions.checkState(!builder.built);
                    builder.retryCount = 2;
                    Assertions.checkState(!builder.built);
                    builder.built = true;
                    p = new PlayerControls(builder);
                    // The listener is attached before the player is stored, so its callbacks reach
                    // this controller from the start.
                    p.listeners.add(new PlayerEventListener(this));

                    this.player = p;
                    TransportCallback transportCallback = new TransportCallback(p, this);
                    ResultValue callback = new ResultValue(2);
                    Assertions.checkNotNull(p.getAudioSession());
                    Bundle bundle = Bundle.EMPTY;
                    SeekPoint seekPoint = SeekPoints.DEFAULT;
                    StartSeekPoints startSeekPoints = StartSeekPoints.DEFAULT;
                    ContextHolder contextHolder = new ContextHolder(context);
                    HttpDataSourceFactory futureCallback = new HttpDataSourceFactory(3, contextHolder);

                    this.mediaSession = new PlayerSession(context, "phone-player", transportCallback, null, startSeekPoints, callback, futureCallback, 0);

                    this.started = true;
                    // notifier fires once per build; stopPlayback fires it again only if started
                    // is still set.
                    this.notifier.provide();
                }

                boolean muted = snapshot.optBoolean("muted");
                float attenuation = 0f;
                if (!muted) {
                    int volume = snapshot.optInt("volume", 100);
                    // maps a 0..100 volume onto a logarithmic gain spanning 40 dB
                    if (volume > 0) {
                        // Worked example: volume 100 gives 10^0 = 1.0, volume 50 gives 10^-1 =
                        // 0.1, and volume 1 gives about 0.0105; volume 0 or muted stays at 0.
                        attenuation = (float) Math.pow(10.0, (1 - volume / 100.0) * -2.0);
                    }
                }
                p.setVolume(attenuation);
                int n9 = snapshot.optInt("epoch");
                String optString = item.optString("stream");
                // The concatenation is never null, so the later Uri.parse branch is always taken.
                String streamUrl = streamBaseUrl + optString;

                long seekPos = snapshot.optLong("positionMs");
                // A new stream URL loads a fresh media item that starts at the snapshot position
                // and carries title, artist and album from the item.
                if (!Intrinsics.areEqual(streamUrl, this.lastStreamUrl)) {
                    MetadataBuilder bd = new MetadataBuilder();
                    bd.title = item.optString("title");
                    bd.artist = item.optString("artist");
                    bd.album = item.optString("album");
                    MediaMetadata metadata = new MediaMetadata(bd);
                    ClipSettingsBuilder clipSettingsBuilder = new ClipSettingsBuilder();
                    DrmConfigBuilder drmConfigBuilder = new DrmConfigBuilder();
                    List emptyList = Collections.EMPTY_LIST;
                    StartSeekPoints noSeekPoints = StartSeekPoints.DEFAULT;
                    LiveSettingsBuilder liveSettingsBuilder = new LiveSettingsBuilder();
                    RequestMetadata requestMetadata = RequestMetadata.EMPTY;
                    Uri uri;
                    if (streamUrl == null) {
                        uri = null;
                    } else {
                        uri = Uri.parse(streamUrl);
                    }
                    Assertions.checkState(drmConfigBuilder.licenseUri == null || drmConfigBuilder.scheme != null);
                    PlaybackProperties properties = uri != null
                            ? new PlaybackProperties(uri, null, drmConfigBuilder.scheme != null ? new DrmConfig(drmConfigBuilder) : null, null, emptyList, null, noSeekPoints,
                            -9223372036854775807L) : null;
                    p.setMediaItem(new MediaEntry("", new ClipSettings(clipSettingsBuilder), properties, new LiveSettings(liveSettingsBuilder), metadata, requestMetadata), seekPos);
                    p.prepare();

                    // Stream, epoch and trackEnded are reset together so later syncs compare
                    // against this load.
                    this.lastStreamUrl = streamUrl;
                    this.lastEpoch = n9;
                    this.trackEnded = false;
                    p.setPlayWhenReady(playing);
                    this.playing = playing;
                } else if (n9 != this.lastEpoch) {
                    p.seekTo(p.getCurrentWindowIndex(), seekPos, false);
                    this.lastEpoch = n9;
                    this.trackEnded = false;
                    p.setPlayWhenReady(playing);
                    this.playing = playing;
                } else if (playing != this.playing) {
                    p.setPlayWhenReady(playing);
                    this.playing = playing;
                }
            }
        }
        PlayerControls playerControls3 = this.player;
        // While playing in state 3, the position is republished at most once per second, since
        // lastSyncMs is refreshed on each publish.
        if (playerControls3 != null && this.playing && playerControls3.getPlaybackState() == 3 && SystemClock.elapsedRealtime() - this.lastSyncMs > 1000L) {
            publishPosition(false);
        }
    }
}
