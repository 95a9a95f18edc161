/*
 * Player listener that keeps MusicService's radio state in step with playback. It records the
 * station track id from the playing item's extras, retries the station after an error or when
 * playback ends, and posts or removes sessionCallback as playback starts and stops. Retries happen
 * only while MusicService.isRadioPlaying reports radio.
 */
package app.automotive;

import B.P_2;
import B.T_2;
import B.a0_2;
import B.f0_2;

import android.os.BaseBundle;
import android.util.Log;

import com.obtevan.myandroidauto.music.MusicService;

public final class RadioPlaybackListener implements f0_2 {
    public final MusicService service;

    public RadioPlaybackListener(MusicService musicService) {
        service = musicService;
    }

    @Override
    public final void R(int reason, P_2 mediaItem) {
        String str = null;
        P_2 item = mediaItem;
        if (item != null) {
            if (!I1.d.b(item.a, "radio|live")) {
                item = null;
            }
            if (item != null) {
                T_2 metadata = item.d;
                if (metadata != null) {
                    BaseBundle extras = metadata.I;
                    if (extras != null) {
                        str = extras.getString("stationTrackId");
                    }
                }
            }
        }
        // Any item other than radio|live, or one without the stationTrackId extra, sets
        // currentMediaId to null.
        service.currentMediaId = str;
    }

    @Override
    public final void D(a0_2 error) {
        MusicService musicService = service;
        if (!MusicService.isRadioPlaying(musicService)) {
            return;
        }
        Log.w("MusicService", "Radio playback failed, retrying from the station", error);
        musicService.currentMediaId = null;
        // The retry runs 5000 ms later through PlaybackResumer level 1.
        musicService.mainHandler.postDelayed(new PlaybackResumer(musicService, 1), 5000L);
    }

    @Override
    public final void T(boolean isPlaying) {
        MusicService musicService = service;
        // Removing first keeps at most one pending sessionCallback, and it is posted again only
        // while radio is playing.
        musicService.mainHandler.removeCallbacks(musicService.sessionCallback);
        if (isPlaying && MusicService.isRadioPlaying(musicService)) {
            musicService.mainHandler.post(musicService.sessionCallback);
        }
    }

    @Override
    public final void e(int state) {
        MusicService musicService;
        // 4 is the ended playback state.
        if (state == 4) {
            musicService = service;
            if (!MusicService.isRadioPlaying(musicService)) {
                return;
            }
            musicService.currentMediaId = null;
            // Ended radio is restarted 1500 ms later through PlaybackResumer level 2.
            musicService.mainHandler.postDelayed(new PlaybackResumer(musicService, 2), 1500L);
        }
    }
}
