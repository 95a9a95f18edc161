/*
 * Immutable description of one media entry: ids, display text, art and stream locations, and
 * duration. Instances are compared by value over every field.
 */
package app.carlink.media;

import java.util.Objects;

public final class MediaItem {
    public final String id;
    public final String title;
    public final String artist;
    public final String album;
    public final String artPath;
    public final String streamPath;
    public final long durationMs;

    public MediaItem(String id, String title, String artist, String album, String artPath, String streamPath, long durationMs) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.artPath = artPath;
        this.streamPath = streamPath;
        this.durationMs = durationMs;
    }

    /**
     * Bits in mask choose which fields come from item: 1 the id, 2 the title, 4 the artist, 16 the
     * art path. Other fields come from the arguments. Example: mask 3 keeps item's id and title
     * and uses the given artist, and because bit 16 is unset artPath becomes null. Album, stream
     * path and duration are always copied from item.
     */
    public static MediaItem copy(MediaItem item, String id, String title, String artist, int mask) {
        if ((mask & 1) != 0) {
            id = item.id;
        }
        String id2 = id;
        if ((mask & 2) != 0) {
            title = item.title;
        }
        String title2 = title;
        if ((mask & 4) != 0) {
            artist = item.artist;
        }
        String artist2 = artist;
        String album = item.album;
        String artPath = (mask & 16) != 0 ? item.artPath : null;
        String streamPath = item.streamPath;
        long duration = item.durationMs;
        return new MediaItem(id2, title2, artist2, album, artPath, streamPath, duration);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediaItem)) {
            return false;
        }
        MediaItem mediaItem = (MediaItem) obj;
        // Every field takes part, including durationMs, so items that differ only in art path or
        // duration are unequal.
        return Objects.equals(this.id, mediaItem.id) && Objects.equals(this.title, mediaItem.title) && Objects.equals(this.artist, mediaItem.artist) && Objects.equals(this.album, mediaItem.album) && Objects.equals(this.artPath, mediaItem.artPath) && Objects.equals(this.streamPath, mediaItem.streamPath) && this.durationMs == mediaItem.durationMs;
    }

    public final int hashCode() {
        // id is dereferenced directly, so it must be non-null. artPath may be null and then
        // contributes 0, consistent with equals.
        int b = (((((this.id.hashCode() * 31) + this.title.hashCode()) * 31 + this.artist.hashCode()) * 31) + this.album.hashCode()) * 31;
        String str = this.artPath;
        int b2 = (((b + (str == null ? 0 : str.hashCode())) * 31) + this.streamPath.hashCode()) * 31;
        long duration = this.durationMs;
        return Long.hashCode(duration) + b2;
    }

    /**
     * The text begins with "Item(" and lists every field, including null ones as "null".
     */
    public final String toString() {
        String id = this.id;
        String title = this.title;
        String artist = this.artist;
        String album = this.album;
        String artPath = this.artPath;
        return "Item(id=" + id + ", title=" + title + ", artist=" + artist + ", album=" + album + ", artPath=" + artPath + ", streamPath=" + this.streamPath + ", durationMs=" + this.durationMs + ")";
    }
}
