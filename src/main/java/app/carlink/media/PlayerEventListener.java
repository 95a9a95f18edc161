/*
 * Turns player callbacks into updates of the shared car session: a pause while buffering or ready
 * is published and pushed to the session state, and the first end-of-track report publishes a
 * final position and posts work on the controller's handler.
 */
package app.carlink.media;

import common.ScaleTarget;

import app.runnables.DispatchRunnable;

public final class PlayerEventListener implements ScaleTarget {
    public final PlaybackController session;

    public PlayerEventListener(PlaybackController playbackController) {
        this.session = playbackController;
    }

    @Override
    public final void onPlayerStateChanged(int state, boolean playWhenReady) {
        // Only acts when play-when-ready drops to false in state 2 or 3, so pauses in other states
        // are not published.
        if (!playWhenReady && (state == 2 || state == 3)) {
            PlaybackController controller = this.session;
            controller.playing = false;
            controller.publishPosition(false);
            controller.state.pause();
        }
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        this.session.state.loading = state == 2;
        // trackEnded stops repeated state-4 reports from posting the end task twice; syncPlayer
        // clears it when a new stream or epoch is loaded.
        if (state == 4 && !this.session.trackEnded) {
            this.session.trackEnded = true;
            this.session.publishPosition(true);
            this.session.handler.post(new DispatchRunnable(17, this.session));
        }
    }
}
