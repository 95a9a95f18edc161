/*
 * Background task that builds the starting playback queue for MusicSessionCallback, as a
 * MediaItemsWithStartPosition of items, a start index and a start position. A single
 * "<list>|<song id>" item is expanded to every song in that list, starting at the chosen song. Any
 * other request resolves each item again by id through MusicService.findItemById.
 */
package app.automotive;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaSession;
import com.obtevan.myandroidauto.music.MusicService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class QueueLoader extends Lambda implements Function0 {
    public final MediaItem mediaItem;
    public final MusicService service;
    public final List mediaItems;
    public final int startIndex;
    public final long startPositionMs;

    public QueueLoader(MediaItem mediaItem, MusicService musicService, List mediaItems, int startIndex, long startPositionMs) {
        super(0);
        this.mediaItem = mediaItem;
        this.service = musicService;
        this.mediaItems = mediaItems;
        this.startIndex = startIndex;
        this.startPositionMs = startPositionMs;
    }

    @Override
    public final Object invoke() {
        MusicService service = this.service;
        // Stays 0 unless the song is found in its list.
        int index = 0;
        MediaItem mediaItem = this.mediaItem;
        if (mediaItem != null) {
            String mediaId = mediaItem.mediaId;
            // A single song starts a queue with its whole list.
            if (StringsKt.contains(mediaId, '|', false)) {
                String listId = StringsKt.substringBeforeLast(mediaId, '|', mediaId);
                Long songId = StringsKt.toLongOrNull(StringsKt.substringAfterLast(mediaId, '|', mediaId));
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
                return new MediaSession.MediaItemsWithStartPosition(queue, index, 0L);
            }
        }
        ArrayList items = new ArrayList<>();
        ListIterator listIterator = this.mediaItems.listIterator(0);
        while (listIterator.hasNext()) {
            String itemId = ((MediaItem) listIterator.next()).mediaId;
            // Items that no longer resolve are dropped, so the result can be shorter than
            // mediaItems.
            MediaItem item = MusicService.findItemById(service, itemId);
            if (item != null) {
                items.add(item);
            }
        }
        // A negative startIndex falls back to index, which is always 0 on this path.
        int start = startIndex >= 0 ? startIndex : index;
        return new MediaSession.MediaItemsWithStartPosition(items, start, startPositionMs);
    }
}
