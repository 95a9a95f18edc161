/*
 * Media session callback for MusicService that moves every lookup and queue build off the calling
 * thread with BackgroundTasks.runInBackground. onGetItem resolves one media id with
 * MediaItemLookup kind 1, and onAddMediaItems hands added items to BackgroundTask. onSetMediaItems
 * builds the playback queue, sending a lone radio|live item through a required station fetch
 * instead of QueueLoader.
 */
package app.automotive;

import E0.i0_2;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import app.ui.BackgroundTask;
import app.ui.BackgroundTasks;

import android.os.SystemClock;

import com.obtevan.myandroidauto.music.MusicService;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class MusicSessionCallback implements MediaLibraryService.MediaLibrarySession.Callback {
    public final MusicService service;

    public MusicSessionCallback(MusicService musicService) {
        service = musicService;
    }

    @Override
    public final ListenableFuture onGetItem(MediaLibraryService.MediaLibrarySession session, MediaSession.ControllerInfo browser, String mediaId) {
        return android.support.v4.media.session.b_2.createFutureWithCallback(
            BackgroundTasks.runInBackground(new MediaItemLookup(service, mediaId, 1)), new J.c(22));
    }

    @Override
    public final ListenableFuture onSetMediaItems(MediaSession mediaSession, MediaSession.ControllerInfo controller, List mediaItems, int startIndex, long startPositionMs) {
        // The radio id is checked only when mediaItems.size() is 1. Any other request gets a null
        // item and goes to QueueLoader.
        MediaItem mediaItem = (MediaItem) (mediaItems.size() == 1 ? mediaItems.get(0) : null);
        MusicService musicService = service;
        if (mediaItem != null && Intrinsics.areEqual(mediaItem.mediaId, "radio|live")) {
            // The update time is recorded before the fetch starts. REQUIRED_STATION fails the
            // returned future when the station is off air.
            musicService.lastUpdateTime = SystemClock.elapsedRealtime();
            ListenableFuture stationFuture = BackgroundTasks.runInBackground(RadioStationFetcher.REQUIRED_STATION);
            A1.a_2 action = new A1.a_2(3, musicService);
            return android.support.v4.media.session.b_2.createFutureWithCallback(stationFuture, new i0_2(16, action));
        }
        return BackgroundTasks.runInBackground(
            new QueueLoader(mediaItem, musicService, mediaItems, startIndex, startPositionMs));
    }

    @Override
    public final ListenableFuture onAddMediaItems(MediaSession mediaSession, MediaSession.ControllerInfo controller, List mediaItems) {
        return BackgroundTasks.runInBackground(new BackgroundTask(mediaItems, service, 6));
    }
}
