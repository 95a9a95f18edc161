/*
 * Bridges media-session transport commands from the car to the shared CarSession. Each handler
 * changes the session state first and then calls syncPlayer, so the local player follows that
 * state instead of being driven directly. It also widens the advertised command set beyond what
 * the wrapped player reports.
 */
package app.carlink.media;

import common.CommandSet;
import common.CommandSetBuilder;
import common.MediaPlayer;
import common.PlayerApi;

import engine.PlayerControls;

public final class TransportCallback extends MediaPlayer {
    public final PlaybackController session;

    public TransportCallback(PlayerControls playerControls, PlaybackController playbackController) {
        super(1, playerControls);
        this.session = playbackController;
    }

    @Override
    public final void onPause() {
        PlaybackController session = this.session;
        // Pause and seek do not call noteUserAction; only play and the skip commands record a user
        // action.
        session.state.pause();
        session.syncPlayer();
    }

    @Override
    public final void onPlay() {
        PlaybackController session = this.session;
        session.state.noteUserAction();
        session.state.play();
        session.syncPlayer();
    }

    @Override
    public final void onSeekTo(long pos) {
        PlaybackController session = this.session;
        // The seek is stored in the session state; syncPlayer applies it only if the state changes
        // its epoch.
        session.state.seekTo(pos);
        session.syncPlayer();
    }

    @Override
    public final void onSkipToNext() {
        PlaybackController session = this.session;
        session.state.noteUserAction();
        session.state.skipNext();
        session.syncPlayer();
    }

    @Override
    public final void onSkipToPrevious() {
        PlaybackController session = this.session;
        session.state.noteUserAction();
        session.state.skipPrevious();
        session.syncPlayer();
    }

    @Override
    public final void onSkipForward() {
        // Skip-forward is mapped to the next track, not to a jump within the current track.
        PlaybackController session = this.session;
        session.state.noteUserAction();
        session.state.skipNext();
        session.syncPlayer();
    }

    @Override
    public final void onRewind() {
        // Rewind is mapped to the previous track, the same as skip-to-previous.
        PlaybackController session = this.session;
        session.state.noteUserAction();
        session.state.skipPrevious();
        session.syncPlayer();
    }

    @Override
    public final CommandSet getAvailableCommands() {
        // Starts from the commands the wrapped player reports and always adds 1, 9, 7, 8 and 6, so
        // controllers see them even when the player does not list them.
        CommandSet commands = ((PlayerApi) this.player).getAvailableCommands();
        CommandSetBuilder commandSetBuilder = new CommandSetBuilder();
        commandSetBuilder.addAll(commands.commands);
        for (int i : new int[]{1, 9, 7, 8, 6}) {
            commandSetBuilder.add(i);
        }
        return new CommandSet(commandSetBuilder.build());
    }

    @Override
    public final boolean isCommandAvailable(int command) {
        // Builds a fresh command set on every call instead of caching it.
        return getAvailableCommands().contains(command);
    }
}
