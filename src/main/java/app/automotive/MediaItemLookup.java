/*
 * Background task that resolves a media id for MusicService. Kind 0 returns
 * service.songs(mediaId). Any other kind returns the single item with that id, or null. That
 * single-item path checks fixed ids first, then "<list>|<song id>" ids by scanning that list's
 * songs, and last searches the root, albums and artists lists for a matching item id.
 * MusicSessionCallback runs it with kind 1 through BackgroundTasks.runInBackground.
 */
package app.automotive;

import B.P_2;

import com.obtevan.myandroidauto.R;
import com.obtevan.myandroidauto.music.MusicService;

public final class MediaItemLookup extends I1.e_2 implements H1.a_2 {
    public final int kind;
    public final MusicService service;
    public final String mediaId;

    public MediaItemLookup(MusicService musicService, String str, int kind) {
        super();
        this.kind = kind;
        this.service = musicService;
        this.mediaId = str;
    }

    @Override
    public final Object a() {
        String mediaId = this.mediaId;
        switch (kind) {
            case 0:
                return this.service.songs(mediaId);
            default: {
                MusicService service = this.service;
                if (I1.d.b(mediaId, "root")) {
                    String string = service.getString(R.string.auto_root);
                    return MusicService.buildFolderItemDefaults(service, "root", string, null, 0, 28);
                }
                // "radio|live" contains '|', so it must be matched before the split below;
                // otherwise it would be treated as a song id.
                if (I1.d.b(mediaId, "radio|live")) {
                    return service.buildRadioItem(null);
                }
                // Song ids have the form "<list>|<song id>".
                if (Q1.h_2.e0(mediaId, '|')) {
                    String listId = Q1.h_2.u0(mediaId, '|', mediaId);
                    // When songId is null, no candidate can match and the lookup returns null.
                    Long songId = Q1.o_2.X(Q1.h_2.r0(mediaId, '|', mediaId));
                    RouteSuggestion song = null;
                    for (Object object : service.querySongs(listId)) {
                        RouteSuggestion candidate = (RouteSuggestion) object;
                        if (songId != null && candidate.id == songId.longValue()) {
                            song = candidate;
                            break;
                        }
                    }
                    if (song != null) {
                        return MusicService.buildSongItem(listId, song, false);
                    }
                    return null;
                }
                // The fallback search order is root, then albums, then artists. The first item
                // whose id equals mediaId wins, a null list is skipped, and null is returned when
                // nothing matches.
                Iterable rootItems = service.songs("root");
                if (rootItems != null) {
                    for (Object object : rootItems) {
                        if (I1.d.b(((P_2) object).a, mediaId)) {
                            return (P_2) object;
                        }
                    }
                }
                Iterable albums = service.songs("albums");
                if (albums != null) {
                    for (Object object : albums) {
                        if (I1.d.b(((P_2) object).a, mediaId)) {
                            return (P_2) object;
                        }
                    }
                }
                Iterable artists = service.songs("artists");
                if (artists != null) {
                    for (Object object : artists) {
                        if (I1.d.b(((P_2) object).a, mediaId)) {
                            return (P_2) object;
                        }
                    }
                }
                return null;
            }
        }
    }
}
