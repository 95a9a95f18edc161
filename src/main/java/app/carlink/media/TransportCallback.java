/*
 * Bridges media-session transport commands from the car to the shared CarSession. Each handler
 * changes the session state first and then calls syncPlayer, so the local player follows that
 * state instead of being driven directly. It also widens the advertised command set beyond what
 * the wrapped player reports.
 */
package app.carlink.media;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public final class TransportCallback extends ForwardingPlayer {
    public final PlaybackController session;

    public TransportCallback(ExoPlayer playerControls, PlaybackController playbackController) {
        super(playerControls);
        this.session = playbackController;
    }

    @Override
    public final void pause() {
        PlaybackController session = this.session;
        // Pause and seek do not call noteUserAction; only play and the skip commands record a user
        // action.
        session.state.pause();
        session.syncPlayer();
    }

    @Override
    public final void play() {
        PlaybackController session = this.session;
        session.state.noteUserAction();
        session.state.play();
        session.syncPlayer();
    }

    @Override
    public final void seekTo(long pos) {
        PlaybackController session = this.session;
        // The seek is stored in the session state; syncPlayer applies it only if the state changes
        // its epoch.
        session.state.seekTo(pos);
        session.syncPlayer();
    }

    @Override
    public final void seekToNext() {
        PlaybackController session = this.session;
        session.state.noteUserAction();
        session.state.skipNext();
        session.syncPlayer();
    }

    @Override
    public final void seekToPrevious() {
        PlaybackController session = this.session;
        session.state.noteUserAction();
        session.state.skipPrevious();
        session.syncPlayer();
    }

    @Override
    public final void seekToNextMediaItem() {
        // Next media item is mapped to the next track, the same as skip-to-next.
        PlaybackController session = this.session;
        session.state.noteUserAction();
        session.state.skipNext();
        session.syncPlayer();
    }

    @Override
    public final void seekToPreviousMediaItem() {
        // Previous media item is mapped to the previous track, the same as skip-to-previous.
        PlaybackController session = this.session;
        session.state.noteUserAction();
        session.state.skipPrevious();
        session.syncPlayer();
    }

    @Override
    public final Player.Commands getAvailableCommands() {
        // Starts from the commands the wrapped player reports and always adds 1, 9, 7, 8 and 6, so
        // controllers see them even when the player does not list them.
        Player.Commands commands = getWrappedPlayer().getAvailableCommands();
        Player.Commands.Builder commandSetBuilder = new Player.Commands.Builder();
        commandSetBuilder.addAll(commands);
        for (int i : new int[]{1, 9, 7, 8, 6}) {
            commandSetBuilder.add(i);
        }
        return commandSetBuilder.build();
    }

    @Override
    public final boolean isCommandAvailable(int command) {
        // Builds a fresh command set on every call instead of caching it.
        return getAvailableCommands().contains(command);
    }
}
