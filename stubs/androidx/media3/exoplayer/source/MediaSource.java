/*
 * Stand-in for androidx.media3's MediaSource: only its Factory type, what ExoPlayer.Builder.setMediaSourceFactory
 * takes.
 */
package androidx.media3.exoplayer.source;

public interface MediaSource {
    /** Turns media items into media sources for the player. */
    interface Factory {
    }
}
