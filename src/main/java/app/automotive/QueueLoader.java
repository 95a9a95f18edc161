/*
 * Background task that builds the starting playback queue for MusicSessionCallback, as an I0_2 of
 * items, a start index and a start position. A single "<list>|<song id>" item is expanded to every
 * song in that list, starting at the chosen song. Any other request resolves each item again by id
 * through MusicService.findItemById.
 */
package app.automotive;

import B.P_2;

import E0.I0_2;

import com.obtevan.myandroidauto.music.MusicService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import o1.M_2;
import o1.g0_2;

public final class QueueLoader extends I1.e_2 implements H1.a_2 {
    public final P_2 mediaItem;
    public final MusicService service;
    public final g0_2 mediaItems;
    public final int startIndex;
    public final long startPositionMs;

    public QueueLoader(P_2 mediaItem, MusicService musicService, g0_2 mediaItems, int startIndex, long startPositionMs) {
        this.mediaItem = mediaItem;
        this.service = musicService;
        this.mediaItems = mediaItems;
        this.startIndex = startIndex;
        this.startPositionMs = startPositionMs;
    }

    @Override
    public final Object a() {
        MusicService service = this.service;
        // Stays 0 unless the song is found in its list.
        int index = 0;
        P_2 mediaItem = this.mediaItem;
        if (mediaItem != null) {
            String mediaId = mediaItem.a;
            // A single song starts a queue with its whole list.
            if (Q1.h_2.e0(mediaId, '|')) {
                String listId = Q1.h_2.u0(mediaId, '|', mediaId);
                Long songId = Q1.o_2.X(Q1.h_2.r0(mediaId, '|', mediaId));
                List songs = service.querySongs(listId);
                Iterator iterator = songs.iterator();
                int position = 0;
                while (true) {
                    if (!iterator.hasNext()) {
                        // -1 marks a song id that is absent or null, which leaves the queue
                        // starting at index 0. Example: if song 42 is third in the list, position
                        // ends at 2.
                        position = -1;
                        break;
                    }
                    long id = ((RouteSuggestion) iterator.next()).id;
                    if (songId != null && id == songId.longValue()) {
                        break;
                    }
                    position++;
                }
                if (position >= 0) {
                    index = position;
                }
                ArrayList queue = new ArrayList<>(songs.size());
                Iterator songIterator = songs.iterator();
                while (songIterator.hasNext()) {
                    queue.add(MusicService.buildSongItem(listId, (RouteSuggestion) songIterator.next(), true));
                }
                // This branch ignores startIndex and startPositionMs and always starts at 0 ms.
                return new I0_2(queue, index, 0L);
            }
        }
        ArrayList items = new ArrayList<>();
        M_2 listIterator = this.mediaItems.listIterator(0);
        while (listIterator.hasNext()) {
            String itemId = ((P_2) listIterator.next()).a;
            // Items that no longer resolve are dropped, so the result can be shorter than
            // mediaItems.
            P_2 item = MusicService.findItemById(service, itemId);
            if (item != null) {
                items.add(item);
            }
        }
        // A negative startIndex falls back to index, which is always 0 on this path.
        int start = startIndex >= 0 ? startIndex : index;
        return new I0_2(items, start, startPositionMs);
    }
}
