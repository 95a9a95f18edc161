/*
 * Stand-in for androidx.media3's MediaItem: one playable or browsable entry, its id, where its media is (the
 * LocalConfiguration's uri; null for a folder or an item still to be resolved) and its metadata.
 */
package androidx.media3.common;

import android.net.Uri;

/**
 * No equals or hashCode here, so two items built from the same values are not equal. media3's
 * MediaItem compares its fields.
 */
public final class MediaItem {
    public static final String DEFAULT_MEDIA_ID = "";

    public final String mediaId;
    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;

    private MediaItem(String mediaId, LocalConfiguration localConfiguration, MediaMetadata mediaMetadata) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
        this.mediaMetadata = mediaMetadata;
    }

    @Override
    public String toString() {
        return "MediaItem[" + mediaId + ", " + (localConfiguration == null ? null : localConfiguration.uri) + ", "
                + mediaMetadata + "]";
    }

    /** Where the item's media is. */
    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    public static final class Builder {
        private String mediaId;
        private Uri uri;
        private MediaMetadata mediaMetadata;

        public Builder() {
        }

        public Builder setMediaId(String mediaId) {
            if (mediaId == null) {
                throw new NullPointerException("mediaId");
            }
            this.mediaId = mediaId;
            return this;
        }

        public Builder setUri(String uri) {
            return setUri(uri == null ? null : Uri.parse(uri));
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(mediaId == null ? DEFAULT_MEDIA_ID : mediaId,
                    uri == null ? null : new LocalConfiguration(uri),
                    mediaMetadata == null ? MediaMetadata.EMPTY : mediaMetadata);
        }
    }
}
