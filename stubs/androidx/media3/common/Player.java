/*
 * Stand-in for androidx.media3's Player: a playlist player (items, current index, position, play-when-ready,
 * playback state, volume) whose changes are told to its Listeners, and the Commands it offers to controllers.
 * Only the members the app and the session host use.
 */
package androidx.media3.common;

import java.util.List;
import java.util.TreeSet;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
    int PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS = 2;
    int PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY = 3;
    int PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM = 5;

    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    int COMMAND_PLAY_PAUSE = 1;
    int COMMAND_PREPARE = 2;
    int COMMAND_STOP = 3;
    int COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM = 5;
    int COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM = 6;
    int COMMAND_SEEK_TO_PREVIOUS = 7;
    int COMMAND_SEEK_TO_NEXT_MEDIA_ITEM = 8;
    int COMMAND_SEEK_TO_NEXT = 9;

    /** Told of a player's changes; every method has an empty default. */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        }

        /** Older form, told of a change of either play-when-ready or the playback state. */
        @Deprecated
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onMediaItemTransition(MediaItem mediaItem, int reason) {
        }

        default void onPlayerError(PlaybackException error) {
        }
    }

    /** A set of COMMAND_* values. */
    final class Commands {
        public static final Commands EMPTY = new Builder().build();

        private final TreeSet<Integer> commands;

        private Commands(TreeSet<Integer> commands) {
            this.commands = commands;
        }

        public boolean contains(int command) {
            return commands.contains(command);
        }

        public int size() {
            return commands.size();
        }

        public Builder buildUpon() {
            Builder builder = new Builder();
            builder.commands.addAll(commands);
            return builder;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Commands && ((Commands) other).commands.equals(commands);
        }

        @Override
        public int hashCode() {
            return commands.hashCode();
        }

        @Override
        public String toString() {
            return "Commands" + commands;
        }

        public static final class Builder {
            private final TreeSet<Integer> commands = new TreeSet<>();

            public Builder() {
            }

            public Builder add(int command) {
                commands.add(command);
                return this;
            }

            public Builder addAll(Commands commands) {
                this.commands.addAll(commands.commands);
                return this;
            }

            public Builder addAll(int... commands) {
                for (int command : commands) {
                    add(command);
                }
                return this;
            }

            public Builder remove(int command) {
                commands.remove(command);
                return this;
            }

            /**
             * Builds from a copy of the set, so the builder stays usable and later changes to it
             * don't reach the built Commands. media3's builder instead throws
             * IllegalStateException on add, remove or build once build has been called.
             */
            public Commands build() {
                return new Commands(new TreeSet<>(commands));
            }
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);

    void setMediaItem(MediaItem mediaItem, long startPositionMs);

    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);

    int getMediaItemCount();

    MediaItem getMediaItemAt(int index);

    MediaItem getCurrentMediaItem();

    int getCurrentMediaItemIndex();

    void prepare();

    void play();

    void pause();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    boolean isPlaying();

    void seekTo(long positionMs);

    void seekTo(int mediaItemIndex, long positionMs);

    void seekToNext();

    void seekToNextMediaItem();

    void seekToPrevious();

    void seekToPreviousMediaItem();

    long getCurrentPosition();

    long getDuration();

    void setVolume(float volume);

    float getVolume();

    Commands getAvailableCommands();

    boolean isCommandAvailable(int command);

    void stop();

    void release();
}
