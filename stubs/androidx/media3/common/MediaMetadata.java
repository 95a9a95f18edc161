/*
 * Stand-in for androidx.media3's MediaMetadata: what the car shows for an item (title, artist, album, station,
 * subtitle, artwork), whether it can be browsed or played, its media type, and the app's extras.
 */
package androidx.media3.common;

import android.net.Uri;
import android.os.Bundle;

/**
 * No equals or hashCode here, so metadata are equal only to themselves. media3's MediaMetadata
 * compares its fields.
 */
public final class MediaMetadata {
    public static final int MEDIA_TYPE_MIXED = 0;
    public static final int MEDIA_TYPE_MUSIC = 1;
    public static final int MEDIA_TYPE_RADIO_STATION = 4;
    public static final int MEDIA_TYPE_ALBUM = 10;
    public static final int MEDIA_TYPE_ARTIST = 11;
    public static final int MEDIA_TYPE_FOLDER_MIXED = 20;
    public static final int MEDIA_TYPE_FOLDER_ALBUMS = 21;
    public static final int MEDIA_TYPE_FOLDER_ARTISTS = 22;
    public static final int MEDIA_TYPE_FOLDER_RADIO_STATIONS = 31;

    public static final MediaMetadata EMPTY = new Builder().build();

    public final CharSequence title;
    public final CharSequence artist;
    public final CharSequence albumTitle;
    public final CharSequence subtitle;
    public final CharSequence station;
    public final Uri artworkUri;
    public final Boolean isBrowsable;
    public final Boolean isPlayable;
    public final Integer mediaType;
    public final Bundle extras;

    private MediaMetadata(Builder builder) {
        this.title = builder.title;
        this.artist = builder.artist;
        this.albumTitle = builder.albumTitle;
        this.subtitle = builder.subtitle;
        this.station = builder.station;
        this.artworkUri = builder.artworkUri;
        this.isBrowsable = builder.isBrowsable;
        this.isPlayable = builder.isPlayable;
        this.mediaType = builder.mediaType;
        this.extras = builder.extras;
    }

    @Override
    public String toString() {
        return "[title: " + title + ", artist: " + artist + ", album: " + albumTitle + "]";
    }

    public static final class Builder {
        private CharSequence title;
        private CharSequence artist;
        private CharSequence albumTitle;
        private CharSequence subtitle;
        private CharSequence station;
        private Uri artworkUri;
        private Boolean isBrowsable;
        private Boolean isPlayable;
        private Integer mediaType;
        private Bundle extras;

        public Builder() {
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(CharSequence artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbumTitle(CharSequence albumTitle) {
            this.albumTitle = albumTitle;
            return this;
        }

        public Builder setSubtitle(CharSequence subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setStation(CharSequence station) {
            this.station = station;
            return this;
        }

        public Builder setArtworkUri(Uri artworkUri) {
            this.artworkUri = artworkUri;
            return this;
        }

        public Builder setIsBrowsable(Boolean isBrowsable) {
            this.isBrowsable = isBrowsable;
            return this;
        }

        public Builder setIsPlayable(Boolean isPlayable) {
            this.isPlayable = isPlayable;
            return this;
        }

        public Builder setMediaType(Integer mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(this);
        }
    }
}
