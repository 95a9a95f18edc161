/*
 * Stand-in for androidx.media3's AudioAttributes: what kind of sound a player makes (usage, content type; the
 * framework's values, which the player hands on to MediaPlayer and its audio focus request).
 */
package androidx.media3.common;

public final class AudioAttributes {
    public static final AudioAttributes DEFAULT = new Builder().build();

    public final int usage;
    public final int contentType;

    private AudioAttributes(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    public static final class Builder {
        private int usage = C.USAGE_MEDIA;
        private int contentType = android.media.AudioAttributes.CONTENT_TYPE_UNKNOWN;

        public Builder() {
        }

        public Builder setUsage(int usage) {
            this.usage = usage;
            return this;
        }

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(usage, contentType);
        }
    }
}
