/*
 * Stand-in for androidx.media3's MediaSession: a player offered to controllers (the car, the system's media
 * controls) under an id, with the activity to open and the app's Callback that turns requested media items into
 * playable ones. The host side here: getCallback() is what a controller's requests reach, and setMediaItems() does
 * what the session does when a controller asks to play items (the callback resolves them, then the player gets them,
 * prepares and plays).
 */
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public class MediaSession {
    private final Context context;
    private final String id;
    private final Player player;
    private final Callback callback;
    private final PendingIntent sessionActivity;
    private boolean released;

    MediaSession(Context context, String id, Player player, Callback callback, PendingIntent sessionActivity) {
        this.context = context;
        this.id = id;
        this.player = player;
        this.callback = callback;
        this.sessionActivity = sessionActivity;
    }

    public final Player getPlayer() {
        return player;
    }

    public final String getId() {
        return id;
    }

    public final PendingIntent getSessionActivity() {
        return sessionActivity;
    }

    public final boolean isReleased() {
        return released;
    }

    /** Releases the session; the player stays the app's to release. */
    public final void release() {
        released = true;
    }

    /** Host side: the app's callback, which controllers' requests reach. */
    public Callback getCallback() {
        return callback;
    }

    /**
     * Host side: a controller asks to play these items from startIndex at startPositionMs. The callback resolves
     * them; the resolved items are then set on the player, which prepares and plays, on the main thread.
     */
    public final ListenableFuture<MediaItemsWithStartPosition> setMediaItems(ControllerInfo controller,
            List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        ListenableFuture<MediaItemsWithStartPosition> future =
                callback.onSetMediaItems(this, controller, mediaItems, startIndex, startPositionMs);
        return Futures.transform(future, resolved -> {
            player.setMediaItems(resolved.mediaItems, Math.max(0, resolved.startIndex), resolved.startPositionMs);
            player.prepare();
            player.play();
            return resolved;
        }, new Handler(Looper.getMainLooper())::post);
    }

    /** Who a controller is (its package). */
    public static final class ControllerInfo {
        private final String packageName;

        /** Host side: the controller of the given package. */
        public ControllerInfo(String packageName) {
            this.packageName = packageName;
        }

        public String getPackageName() {
            return packageName;
        }

        @Override
        public String toString() {
            return "ControllerInfo[" + packageName + "]";
        }
    }

    /** Items to play, with the index and position to start at. */
    public static final class MediaItemsWithStartPosition {
        public final ImmutableList<MediaItem> mediaItems;
        public final int startIndex;
        public final long startPositionMs;

        public MediaItemsWithStartPosition(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
            this.mediaItems = ImmutableList.copyOf(mediaItems);
            this.startIndex = startIndex;
            this.startPositionMs = startPositionMs;
        }
    }

    /**
     * The app's answers to controllers. By default added items are taken as they are, and setting items adds them
     * and keeps the asked start index and position.
     */
    public interface Callback {
        default ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession mediaSession,
                ControllerInfo controller, List<MediaItem> mediaItems) {
            return Futures.immediateFuture(mediaItems);
        }

        default ListenableFuture<MediaItemsWithStartPosition> onSetMediaItems(MediaSession mediaSession,
                ControllerInfo controller, List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
            return Futures.transform(onAddMediaItems(mediaSession, controller, mediaItems),
                    added -> new MediaItemsWithStartPosition(added, startIndex, startPositionMs),
                    com.google.common.util.concurrent.MoreExecutors.directExecutor());
        }
    }

    public static final class Builder {
        private final Context context;
        private final Player player;
        private String id = "";

        public Builder(Context context, Player player) {
            this.context = context;
            this.player = player;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public MediaSession build() {
            return new MediaSession(context, id, player, new Callback() {
            }, null);
        }
    }
}
