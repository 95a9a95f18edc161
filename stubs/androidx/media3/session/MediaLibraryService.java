/*
 * Stand-in for androidx.media3's MediaLibraryService: the service through which a car browses and plays the app's
 * media library. The app returns its MediaLibrarySession from onGetSession; the session's Callback answers the
 * browse requests (root, children, item) and resolves the items to play. The host side here calls onGetSession on
 * the running service with a ControllerInfo, then the session's getCallback() (and setMediaItems to play); onBind
 * has no binder for a controller in another process.
 */
package androidx.media3.session;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public abstract class MediaLibraryService extends Service {
    public abstract MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** What a browser asks the library with: its extras and whether it wants recent, offline or suggested items. */
    public static final class LibraryParams {
        public final Bundle extras;
        public final boolean isRecent;
        public final boolean isOffline;
        public final boolean isSuggested;

        private LibraryParams(Bundle extras, boolean isRecent, boolean isOffline, boolean isSuggested) {
            this.extras = extras;
            this.isRecent = isRecent;
            this.isOffline = isOffline;
            this.isSuggested = isSuggested;
        }

        public static final class Builder {
            private Bundle extras = Bundle.EMPTY;
            private boolean recent;
            private boolean offline;
            private boolean suggested;

            public Builder() {
            }

            public Builder setRecent(boolean recent) {
                this.recent = recent;
                return this;
            }

            public Builder setOffline(boolean offline) {
                this.offline = offline;
                return this;
            }

            public Builder setSuggested(boolean suggested) {
                this.suggested = suggested;
                return this;
            }

            public Builder setExtras(Bundle extras) {
                this.extras = extras;
                return this;
            }

            public LibraryParams build() {
                return new LibraryParams(extras, recent, offline, suggested);
            }
        }
    }

    /** A media session that also serves a browsable library through its Callback. */
    public static final class MediaLibrarySession extends MediaSession {
        private final Callback callback;

        MediaLibrarySession(Context context, String id, Player player, Callback callback,
                PendingIntent sessionActivity) {
            super(context, id, player, callback, sessionActivity);
            this.callback = callback;
        }

        /** Host side: the app's library callback, which browsers' requests reach. */
        @Override
        public Callback getCallback() {
            return callback;
        }

        /** The app's answers to browsers; a request the app does not answer gets ERROR_NOT_SUPPORTED. */
        public interface Callback extends MediaSession.Callback {
            default ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(MediaLibrarySession session,
                    MediaSession.ControllerInfo browser, LibraryParams params) {
                return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_NOT_SUPPORTED));
            }

            default ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                    MediaLibrarySession session, MediaSession.ControllerInfo browser, String parentId, int page,
                    int pageSize, LibraryParams params) {
                return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_NOT_SUPPORTED));
            }

            default ListenableFuture<LibraryResult<MediaItem>> onGetItem(MediaLibrarySession session,
                    MediaSession.ControllerInfo browser, String mediaId) {
                return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_NOT_SUPPORTED));
            }
        }

        public static final class Builder {
            private final Context context;
            private final Player player;
            private final Callback callback;
            private String id = "";
            private PendingIntent sessionActivity;

            public Builder(Context context, Player player, Callback callback) {
                this.context = context;
                this.player = player;
                this.callback = callback;
            }

            public Builder setId(String id) {
                this.id = id;
                return this;
            }

            public Builder setSessionActivity(PendingIntent sessionActivity) {
                this.sessionActivity = sessionActivity;
                return this;
            }

            public MediaLibrarySession build() {
                return new MediaLibrarySession(context, id, player, callback, sessionActivity);
            }
        }
    }
}
