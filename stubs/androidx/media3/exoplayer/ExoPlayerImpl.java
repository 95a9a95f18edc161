/*
 * Stand-in for androidx.media3's ExoPlayer implementation: a playlist player that plays its current item through
 * android.media.MediaPlayer. prepare() loads the item's uri (BUFFERING until MediaPlayer is prepared, then READY);
 * play-when-ready starts or pauses it; at the end of an item the next one loads (a media item transition) or the
 * player is ENDED; a MediaPlayer error becomes a PlaybackException and the player goes IDLE. With audio focus
 * handling it requests focus to play and pauses (or ducks) when focus is lost; with noisy handling it pauses when
 * the audio output becomes noisy. Every change is told to the listeners, on the thread the player runs on.
 */
package androidx.media3.exoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer {
    /** seekToPrevious goes back to the start of the item, not to the previous one, past this position. */
    private static final long MAX_SEEK_TO_PREVIOUS_POSITION_MS = 3000;

    private final Context context;
    private final android.media.AudioAttributes audioAttributes;
    private final boolean handleAudioFocus;
    private final boolean handleAudioBecomingNoisy;
    private final int wakeMode;
    private final AudioManager audioManager;
    private final Handler handler;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private List<MediaItem> items = new ArrayList<>();
    private int index;
    /** Where to start the current item once it is prepared. */
    private long startPositionMs;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;
    private boolean reportedPlaying;
    private boolean released;

    private MediaPlayer mediaPlayer;
    private boolean mediaPrepared;

    private AudioFocusRequest focusRequest;
    private boolean hasFocus;
    /** Paused for a transient focus loss; resumes when focus returns. */
    private boolean focusSuppressed;
    private float focusVolume = 1f;
    private boolean noisyRegistered;

    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        switch (change) {
            case AudioManager.AUDIOFOCUS_GAIN:
                hasFocus = true;
                focusSuppressed = false;
                focusVolume = 1f;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusVolume = 0.2f;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A transient loss only pauses playback in this stub; the library's ExoPlayer also
                // reports it as a playback suppression reason through
                // onPlaybackSuppressionReasonChanged, which this stub never calls.
                focusSuppressed = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                abandonFocus();
                setPlayWhenReady(false, PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS);
                return;
            default:
                return;
        }
        applyVolume();
        applyPlayback();
    };

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                setPlayWhenReady(false, PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY);
            }
        }
    };

    ExoPlayerImpl(ExoPlayer.Builder builder) {
        this.context = builder.context;
        AudioAttributes attributes = builder.audioAttributes;
        this.audioAttributes = new android.media.AudioAttributes.Builder()
                .setUsage(attributes.usage).setContentType(attributes.contentType).build();
        this.handleAudioFocus = builder.handleAudioFocus;
        this.handleAudioBecomingNoisy = builder.handleAudioBecomingNoisy;
        this.wakeMode = builder.wakeMode;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    // ---- playlist ----

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        setMediaItems(java.util.Collections.singletonList(mediaItem), 0, 0);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        setMediaItems(java.util.Collections.singletonList(mediaItem), 0, startPositionMs);
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        checkNotReleased();
        // A start index out of range gives IndexOutOfBoundsException in this stub, while the
        // library's ExoPlayer throws IllegalSeekPositionException; the library also accepts
        // C.INDEX_UNSET as a start index, which this stub rejects.
        if (!mediaItems.isEmpty() && (startIndex < 0 || startIndex >= mediaItems.size())) {
            throw new IndexOutOfBoundsException("startIndex " + startIndex + " of " + mediaItems.size());
        }
        releaseMediaPlayer();
        items = new ArrayList<>(mediaItems);
        index = items.isEmpty() ? 0 : startIndex;
        this.startPositionMs = Math.max(0, startPositionMs);
        // Listeners get only the media item transition here; the library's ExoPlayer also calls
        // onTimelineChanged when the playlist is set, which this stub never does.
        for (Listener listener : listeners) {
            listener.onMediaItemTransition(getCurrentMediaItem(), MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
        }
        if (state != STATE_IDLE) {
            loadCurrent();
        }
    }

    @Override
    public int getMediaItemCount() {
        return items.size();
    }

    @Override
    public MediaItem getMediaItemAt(int index) {
        return items.get(index);
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return items.isEmpty() ? null : items.get(index);
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return index;
    }

    // ---- playback ----

    @Override
    public void prepare() {
        checkNotReleased();
        if (state == STATE_IDLE) {
            loadCurrent();
        }
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public boolean isPlaying() {
        return state == STATE_READY && mayRun();
    }

    @Override
    public void seekTo(long positionMs) {
        long position = Math.max(0, positionMs);
        if (mediaPlayer != null && mediaPrepared) {
            mediaPlayer.seekTo((int) Math.min(Integer.MAX_VALUE, position));
            if (state == STATE_ENDED) {
                setState(STATE_READY);
                applyPlayback();
            }
        } else {
            startPositionMs = position;
        }
    }

    @Override
    public void seekTo(int mediaItemIndex, long positionMs) {
        if (mediaItemIndex < 0 || mediaItemIndex >= items.size()) {
            return;
        }
        if (mediaItemIndex == index) {
            seekTo(positionMs);
            return;
        }
        moveTo(mediaItemIndex, positionMs, MEDIA_ITEM_TRANSITION_REASON_SEEK);
    }

    @Override
    public void seekToNext() {
        seekToNextMediaItem();
    }

    @Override
    public void seekToNextMediaItem() {
        if (index + 1 < items.size()) {
            moveTo(index + 1, 0, MEDIA_ITEM_TRANSITION_REASON_SEEK);
        }
    }

    @Override
    public void seekToPrevious() {
        if (index > 0 && getCurrentPosition() <= MAX_SEEK_TO_PREVIOUS_POSITION_MS) {
            moveTo(index - 1, 0, MEDIA_ITEM_TRANSITION_REASON_SEEK);
        } else {
            seekTo(0);
        }
    }

    @Override
    public void seekToPreviousMediaItem() {
        if (index > 0) {
            moveTo(index - 1, 0, MEDIA_ITEM_TRANSITION_REASON_SEEK);
        }
    }

    @Override
    public long getCurrentPosition() {
        if (mediaPlayer != null && mediaPrepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return startPositionMs;
    }

    @Override
    public long getDuration() {
        if (mediaPlayer != null && mediaPrepared) {
            int duration = mediaPlayer.getDuration();
            if (duration > 0) {
                return duration;
            }
        }
        return C.TIME_UNSET;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
        applyVolume();
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public Commands getAvailableCommands() {
        // This stub builds a fixed subset of commands and never calls onAvailableCommandsChanged;
        // the library's ExoPlayer reports many more commands, such as volume and timeline ones,
        // and tells listeners when the set changes.
        Commands.Builder commands = new Commands.Builder()
                .addAll(COMMAND_PLAY_PAUSE, COMMAND_PREPARE, COMMAND_STOP, COMMAND_SEEK_TO_PREVIOUS);
        if (!items.isEmpty()) {
            commands.add(COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM);
        }
        if (index > 0) {
            commands.add(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM);
        }
        if (index + 1 < items.size()) {
            commands.addAll(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, COMMAND_SEEK_TO_NEXT);
        }
        return commands.build();
    }

    @Override
    public boolean isCommandAvailable(int command) {
        return getAvailableCommands().contains(command);
    }

    @Override
    public void stop() {
        releaseMediaPlayer();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        releaseMediaPlayer();
        abandonFocus();
        setNoisyReceiver(false);
        state = STATE_IDLE;
        released = true;
        listeners.clear();
    }

    // ---- inside ----

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("Player is released");
        }
    }

    private void setPlayWhenReady(boolean playWhenReady, int reason) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        for (Listener listener : listeners) {
            listener.onPlayWhenReadyChanged(playWhenReady, reason);
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        applyPlayback();
    }

    private void setState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        for (Listener listener : listeners) {
            listener.onPlaybackStateChanged(state);
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        updateIsPlaying();
    }

    private void updateIsPlaying() {
        boolean playing = isPlaying();
        if (playing != reportedPlaying) {
            reportedPlaying = playing;
            for (Listener listener : listeners) {
                listener.onIsPlayingChanged(playing);
            }
        }
    }

    /**
     * Neither this move nor an in-item seek sends onPositionDiscontinuity in this stub, unlike the
     * library's ExoPlayer, which reports each seek and automatic transition with its discontinuity
     * reason.
     */
    private void moveTo(int newIndex, long positionMs, int reason) {
        releaseMediaPlayer();
        index = newIndex;
        startPositionMs = Math.max(0, positionMs);
        for (Listener listener : listeners) {
            listener.onMediaItemTransition(getCurrentMediaItem(), reason);
        }
        if (state != STATE_IDLE) {
            loadCurrent();
        }
    }

    /** Hands the current item's uri to a new MediaPlayer and prepares it. */
    private void loadCurrent() {
        releaseMediaPlayer();
        MediaItem item = getCurrentMediaItem();
        if (item == null) {
            setState(STATE_ENDED);
            return;
        }
        if (item.localConfiguration == null) {
            fail(new PlaybackException("Media item " + item.mediaId + " has no uri", null,
                    PlaybackException.ERROR_CODE_UNSPECIFIED));
            return;
        }
        Uri uri = item.localConfiguration.uri;
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioAttributes(audioAttributes);
        // Any wake mode other than none takes only a partial wake lock here; the library's
        // ExoPlayer also holds a Wi-Fi lock for WAKE_MODE_NETWORK.
        if (wakeMode != C.WAKE_MODE_NONE) {
            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        }
        player.setOnPreparedListener(mp -> {
            if (mp != mediaPlayer) {
                return;
            }
            mediaPrepared = true;
            if (startPositionMs > 0) {
                mp.seekTo((int) Math.min(Integer.MAX_VALUE, startPositionMs));
            }
            startPositionMs = 0;
            applyVolume();
            setState(STATE_READY);
            applyPlayback();
        });
        player.setOnCompletionListener(mp -> {
            if (mp != mediaPlayer) {
                return;
            }
            if (index + 1 < items.size()) {
                moveTo(index + 1, 0, MEDIA_ITEM_TRANSITION_REASON_AUTO);
            } else {
                setState(STATE_ENDED);
                setNoisyReceiver(false);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == mediaPlayer) {
                fail(new PlaybackException("MediaPlayer error " + what + " (" + extra + ")", null,
                        PlaybackException.ERROR_CODE_UNSPECIFIED));
            }
            return true;
        });
        try {
            player.setDataSource(context, uri);
            setState(STATE_BUFFERING);
            player.prepareAsync();
        } catch (Exception e) {
            fail(new PlaybackException("Cannot open " + uri, e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
        }
    }

    private void fail(PlaybackException error) {
        releaseMediaPlayer();
        setState(STATE_IDLE);
        // Only onPlayerError is called here, and no field keeps the error; the library's ExoPlayer
        // also calls onPlayerErrorChanged and returns the error from getPlayerError.
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    /** Starts or pauses the MediaPlayer to match play-when-ready, focus and state. */
    private void applyPlayback() {
        if (playWhenReady && state != STATE_IDLE && state != STATE_ENDED) {
            requestFocus();
            setNoisyReceiver(true);
        } else if (!playWhenReady) {
            setNoisyReceiver(false);
        }
        if (mediaPlayer != null && mediaPrepared && state == STATE_READY) {
            boolean run = mayRun();
            if (run && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            } else if (!run && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        updateIsPlaying();
    }

    /** Whether the user wants playback and audio focus allows it. */
    private boolean mayRun() {
        return playWhenReady && !focusSuppressed && (hasFocus || !handleAudioFocus);
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            float level = volume * focusVolume;
            mediaPlayer.setVolume(level, level);
        }
    }

    private void requestFocus() {
        if (!handleAudioFocus || hasFocus) {
            return;
        }
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setOnAudioFocusChangeListener(focusListener, handler)
                    .build();
        }
        hasFocus = audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonFocus() {
        if (focusRequest != null && hasFocus) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
        hasFocus = false;
        focusSuppressed = false;
        focusVolume = 1f;
    }

    private void setNoisyReceiver(boolean on) {
        if (!handleAudioBecomingNoisy || on == noisyRegistered) {
            return;
        }
        if (on) {
            context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                    Context.RECEIVER_EXPORTED);
        } else {
            context.unregisterReceiver(noisyReceiver);
        }
        noisyRegistered = on;
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            MediaPlayer old = mediaPlayer;
            mediaPlayer = null;
            mediaPrepared = false;
            old.release();
        }
    }
}
