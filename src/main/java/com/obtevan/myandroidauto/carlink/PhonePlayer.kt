package com.obtevan.myandroidauto.carlink

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession

import kotlin.math.pow

import app.carlink.media.CarSession

import org.json.JSONObject

/**
 * Plays the car's music on the phone (ExoPlayer), and reports progress back so
 * the car's timeline and play/pause keep moving.
 *
 * The session supplies an item and its position; the bytes are fetched from the
 * local [CarLinkService] server.
 */
class PhonePlayer(
    private val context: Context,
    private val session: CarSession,
    /** Called when the player starts or stops controlling playback. */
    private val onActiveChanged: () -> Unit,
) {
    /**
     * True from create() until release(); onActiveChanged fires on each change.
     */
    var active = false
        private set
    var mediaSession: MediaSession? = null
        private set

    private var player: ExoPlayer? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * -1 matches no session epoch until an item is loaded.
     */
    private var appliedEpoch = -1
    private var currentStream: String? = null
    private var lastWant = false
    /**
     * The last phoneStartAt acted on; only a larger value counts as a new start request.
     */
    private var handledStart = 0L
    /**
     * 0 means playback here is not allowed; otherwise it holds the time it was allowed.
     */
    private var allowedSince = 0L
    /** Whether the end of the current item was already reported. */
    private var endedReported = false
    private var lastReportAt = 0L

    private val tick = object : Runnable {
        override fun run() {
            sync()
            main.postDelayed(this, TICK_MS)
        }
    }

    fun start() {
        main.post(tick)
    }

    fun stop() {
        // Callbacks are removed first so a pending tick cannot recreate the player after release.
        main.removeCallbacks(tick)
        release()
    }

    /** Runs on main. Keeps the player in step with the session. */
    private fun sync() {
        // Playback here is allowed once this output is selected; when the car
        // has taken output back, the player lets go.
        session.phonePlaying = active && lastWant
        if (session.isCarConnected && session.audioOutput == "car") {
            if (active) { report(false); release() }
            allowedSince = 0L
            // Absorbs start requests made while the car has output, so they don't start playback
            // once output is given back.
            handledStart = session.lastActivityMs
            return
        }
        // Only the first tick after output turns to phone records the time.
        if (session.isCarConnected && session.audioOutput == "phone" && allowedSince == 0L) {
            allowedSince = SystemClock.elapsedRealtime()
            handledStart = session.lastActivityMs
        }
        val startAt = session.lastActivityMs
        if (startAt > handledStart) {
            handledStart = startAt
            // A new phone start allows playback even without a connected car.
            allowedSince = startAt
        }
        if (allowedSince == 0L) {
            if (active) release() // not allowed to play here
            return
        }

        apply(session.state)

        // Report only while actually playing (ready), not during a buffering stall.
        val p = player
        // With TICK_MS 300 and REPORT_MS 1000, this reports on about every fourth tick (1200 ms).
        if (p != null && lastWant && p.playbackState == Player.STATE_READY &&
            SystemClock.elapsedRealtime() - lastReportAt > REPORT_MS
        ) report(false)
    }

    private fun apply(music: JSONObject) {
        val item = music.optJSONObject("item")
        val want = music.optBoolean("playing")

        if (item == null) {
            release()
            return
        }
        // No player is built just to sit paused.
        if (player == null && !want) return // keep idle until the car wants this player

        val p = player ?: create()

        // Volume and mute follow the session.
        p.volume = if (music.optBoolean("muted")) 0f else gain(music.optInt("volume", 100))

        // A changed epoch means the session's position must be applied; an equal epoch leaves the
        // player's own position alone.
        val epoch = music.optInt("epoch")
        val url = LOCAL_BASE + item.optString("stream")
        val pos = music.optLong("positionMs")

        // A new stream loads at the session's position and resets the epoch and the end flag.
        if (url != currentStream) {
            val meta = MediaMetadata.Builder()
                .setTitle(item.optString("title"))
                .setArtist(item.optString("artist"))
                .setAlbumTitle(item.optString("album"))
                .build()
            p.setMediaItem(MediaItem.Builder().setUri(url).setMediaMetadata(meta).build(), pos)
            p.prepare()
            currentStream = url
            appliedEpoch = epoch
            endedReported = false
            p.playWhenReady = want
            lastWant = want
            return
        }

        if (epoch != appliedEpoch) {
            p.seekTo(pos)
            appliedEpoch = epoch
            endedReported = false
            p.playWhenReady = want
            lastWant = want
            return
        }

        // Same item and same epoch: only play/pause can change.
        if (want != lastWant) {
            p.playWhenReady = want
            lastWant = want
        }
    }

    private fun create(): ExoPlayer {
        val p = ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(
                        context,
                        DefaultHttpDataSource.Factory()
                            .setConnectTimeoutMs(30_000)
                            .setReadTimeoutMs(45_000)
                            .setAllowCrossProtocolRedirects(true),
                    )
                )
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(), true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK) // keep playing with the screen off
            .build()

        // A pause caused by audio focus loss or noisy output must reach the car,
        // which owns the queue.
        p.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (playWhenReady) return
                // Only pauses the player made on its own are sent back; pauses the session asked
                // for already arrive through apply.
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS ||
                    reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY
                ) {
                    // Cleared before reporting so the car is told playback stopped.
                    lastWant = false
                    report(false)
                    session.pause()
                }
            }

            /** Keeps the session's buffering flag current. */
            override fun onPlaybackStateChanged(state: Int) {
                session.phoneBuffering = state == Player.STATE_BUFFERING
                // Guards against reporting the same end twice.
                if (state == Player.STATE_ENDED && !endedReported) {
                    endedReported = true
                    // Tell the car the item finished, so it advances the queue.
                    report(true)
                    // Posted so the next item is applied after this callback returns.
                    main.post { sync() }
                }
            }
        })

        player = p

        // The media session's transport commands are forwarded to the car,
        // which owns the queue.
        val controls = object : ForwardingPlayer(p) {
            // Each control acts on the session, not the player; command() then syncs.
            override fun play() = command { session.play() }
            override fun pause() = command { session.pause() }
            override fun seekToNext() = command { session.skipNext() }
            override fun seekToNextMediaItem() = command { session.skipNext() }
            override fun seekToPrevious() = command { session.skipPrevious() }
            override fun seekToPreviousMediaItem() = command { session.skipPrevious() }
            override fun seekTo(positionMs: Long) = command { session.seekTo(positionMs) }

            // Play/pause and next/previous are always advertised, because the car's queue decides
            // them, not this one-item player.
            override fun getAvailableCommands(): Player.Commands =
                super.getAvailableCommands().buildUpon()
                    .addAll(Player.COMMAND_PLAY_PAUSE, Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    .build()

            // Kept consistent with getAvailableCommands so the added commands show as usable.
            override fun isCommandAvailable(command: Int): Boolean = availableCommands.contains(command)
        }

        mediaSession = MediaSession.Builder(context, controls).setId("phone-player").build()

        active = true
        onActiveChanged()
        return p
    }

    private fun command(block: () -> Unit) {
        block()
        // Applies the session's new state now instead of up to 300 ms later.
        sync() // apply the result right away
    }

    private fun report(ended: Boolean) {
        val p = player ?: return
        lastReportAt = SystemClock.elapsedRealtime()
        // An unknown duration is negative and is sent as 0.
        session.applyPlaybackUpdate(p.currentPosition, lastWant, ended, appliedEpoch, null, p.duration.takeIf { it > 0 } ?: 0L)
    }

    private fun release() {
        session.phoneBuffering = false
        val p = player ?: return
        // Cleared before releasing so a nested call returns early.
        player = null
        mediaSession?.release(); mediaSession = null
        p.release()
        // Reset so the next create() reloads the item instead of matching the old URL.
        currentStream = null; appliedEpoch = -1
        lastWant = false
        if (active) {
            active = false
            onActiveChanged()
        }
    }

    private fun gain(percent: Int): Float {
        // Zero or less is fully silent rather than -40 dB; 50% gives 10^-1 = 0.1 and 100% gives
        // 1.0.
        if (percent <= 0) return 0f
        // Maps 0–100% onto a 40 dB logarithmic range.
        return 10.0.pow(-2.0 * (1 - percent / 100.0)).toFloat()
    }

    private companion object {
        val LOCAL_BASE = "http://127.0.0.1:${CarLinkService.PORT}"
        const val TICK_MS = 300L
        const val REPORT_MS = 1000L
    }
}
