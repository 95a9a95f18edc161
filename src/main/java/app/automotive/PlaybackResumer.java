/*
 * Runnable that RadioPlaybackListener posts on MusicService.mainHandler to resume radio after an
 * error or after playback ends.
 */
package app.automotive;

import com.obtevan.myandroidauto.music.MusicService;

public final class PlaybackResumer implements Runnable {
    public final int level;
    public final MusicService service;

    public PlaybackResumer(MusicService musicService, int i) {
        level = i;
        service = musicService;
    }

    @Override
    public final void run() {
        MusicService musicService;
        // Every level, including 1 and 2 posted by RadioPlaybackListener, makes the same
        // MusicService.scheduleRefresh(service, true) call, so level does not change behaviour.
        switch (level) {
            case 0:
                musicService = this.service;
                MusicService.scheduleRefresh(musicService, true);
                return;
            case 1:
                musicService = this.service;
                MusicService.scheduleRefresh(musicService, true);
                return;
            default:
                musicService = this.service;
                MusicService.scheduleRefresh(musicService, true);
                return;
        }
    }
}
