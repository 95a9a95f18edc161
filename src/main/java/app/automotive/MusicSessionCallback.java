/*
 * Media session callback for MusicService that moves every lookup and queue build off the calling
 * thread with BackgroundTasks.runInBackground. a resolves one media id with MediaItemLookup kind
 * 1, and o hands added items to BackgroundTask. j builds the playback queue, sending a lone
 * radio|live item through a required station fetch instead of QueueLoader.
 */
package app.automotive;

import B.P_2;

import E0.E0_2;
import E0.H0_2;
import E0.J0;
import E0.i0_2;
import E0.n0_2;

import app.ui.BackgroundTask;
import app.ui.BackgroundTasks;

import android.os.SystemClock;

import com.obtevan.myandroidauto.music.MusicService;
import com.google.common.util.concurrent.B_2;
import com.google.common.util.concurrent.H_2;
import com.google.common.util.concurrent.q_2;

import o1.g0_2;

public final class MusicSessionCallback implements E0_2 {
    public final MusicService service;

    public MusicSessionCallback(MusicService musicService) {
        service = musicService;
    }

    public final q_2 a(n0_2 session, H0_2 browser, String mediaId) {
        return android.support.v4.media.session.b_2.Q(
            BackgroundTasks.runInBackground(new MediaItemLookup(service, mediaId, 1)), new J.c(22));
    }

    @Override
    public final B_2 j(J0 mediaSession, H0_2 controller, g0_2 mediaItems, int startIndex, long startPositionMs) {
        // The radio id is checked only when mediaItems.j is 1. Any other request gets a null item
        // and goes to QueueLoader.
        P_2 mediaItem = (P_2) (mediaItems.j == 1 ? mediaItems.get(0) : null);
        MusicService musicService = service;
        if (mediaItem != null && I1.d.b(mediaItem.a, "radio|live")) {
            // The update time is recorded before the fetch starts. REQUIRED_STATION fails the
            // returned future when the station is off air.
            musicService.lastUpdateTime = SystemClock.elapsedRealtime();
            H_2 stationFuture = BackgroundTasks.runInBackground(RadioStationFetcher.REQUIRED_STATION);
            A1.a_2 action = new A1.a_2(3, musicService);
            return android.support.v4.media.session.b_2.Q(stationFuture, new i0_2(16, action));
        }
        return BackgroundTasks.runInBackground(
            new QueueLoader(mediaItem, musicService, mediaItems, startIndex, startPositionMs));
    }

    @Override
    public final B_2 o(J0 mediaSession, H0_2 controller, g0_2 mediaItems) {
        return BackgroundTasks.runInBackground(new BackgroundTask(mediaItems, service, 6));
    }
}
