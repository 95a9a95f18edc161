/*
 * Stand-in for androidx.media3's ExoPlayer: the app's Player, made by its Builder (audio attributes with audio focus
 * handling, pausing when the output becomes noisy, wake mode). The stand-in player hands playback on to
 * android.media.MediaPlayer (ExoPlayerImpl).
 */
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;

public interface ExoPlayer extends Player {

    final class Builder {
        final Context context;
        /**
         * Stays null unless setMediaSourceFactory is called. media3's builder starts with a
         * DefaultMediaSourceFactory.
         */
        MediaSource.Factory mediaSourceFactory;
        AudioAttributes audioAttributes = AudioAttributes.DEFAULT;
        boolean handleAudioFocus;
        boolean handleAudioBecomingNoisy;
        int wakeMode = C.WAKE_MODE_NONE;
        private boolean built;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            checkNotBuilt();
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            checkNotBuilt();
            this.audioAttributes = audioAttributes;
            this.handleAudioFocus = handleAudioFocus;
            return this;
        }

        public Builder setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
            checkNotBuilt();
            this.handleAudioBecomingNoisy = handleAudioBecomingNoisy;
            return this;
        }

        public Builder setWakeMode(int wakeMode) {
            checkNotBuilt();
            this.wakeMode = wakeMode;
            return this;
        }

        public ExoPlayer build() {
            checkNotBuilt();
            built = true;
            return new ExoPlayerImpl(this);
        }

        private void checkNotBuilt() {
            if (built) {
                throw new IllegalStateException("The builder has already built a player");
            }
        }
    }
}
