/*
 * Bundles thirteen small operations into one callable type, chosen by an int kind, so each shared
 * constant can be passed wherever a Function1 is expected. Kind 0 turns a map entry into a query
 * pair and returns it. Every other kind acts on the CarSession passed as the argument and returns
 * Unit.INSTANCE. Some kinds also persist the changed setting to the session's preferences.
 */
package app.ui;

import app.carlink.media.CarSession;
import app.carlink.media.SessionTask;
import app.obd.ObdPoller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PlayerAction extends Lambda
        implements Function1 {

    public static final PlayerAction ENCODE_QUERY_PAIR = new PlayerAction(0);
    public static final PlayerAction TOGGLE_SHUFFLE = new PlayerAction(1);
    public static final PlayerAction TOGGLE_DEVICE = new PlayerAction(2);
    public static final PlayerAction TOGGLE_PLAYBACK = new PlayerAction(3);
    public static final PlayerAction SHOW_PANEL_EIGHT = new PlayerAction(4);
    public static final PlayerAction SHOW_PANEL_TWO = new PlayerAction(5);
    public static final PlayerAction REFRESH_QUEUE = new PlayerAction(6);
    public static final PlayerAction CLEAR_QUEUE = new PlayerAction(7);
    public static final PlayerAction TOGGLE_FLAG = new PlayerAction(8);
    public static final PlayerAction VOLUME_DOWN = new PlayerAction(9);
    public static final PlayerAction VOLUME_UP = new PlayerAction(10);
    public static final PlayerAction CYCLE_REPEAT = new PlayerAction(11);
    public static final PlayerAction RELEASE_PLAYER = new PlayerAction(12);

    /**
     * Chooses the branch in invoke; values from 12 upward, and negative values, all take the
     * default branch.
     */
    public final int kind;

    public PlayerAction(int kind) {
        super(1);
        this.kind = kind;
    }
    @Override
    public Object invoke(Object arg) {
        switch (kind) {
            // Only the value is URL-encoded and the key is used as given; for the entry q to "a
            // b", the value becomes "a+b" before q, "=" and that value are concatenated.
            case 0 -> {
                Map.Entry param0ResolvedNonnull = (Map.Entry) arg;
                String encode;
                String first = (String) param0ResolvedNonnull.getKey();
                String second = (String) param0ResolvedNonnull.getValue();
                try {
                    encode = URLEncoder.encode(second, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this path is not expected to run;
                    // the checked exception is rethrown without being declared.
                    throw sneakyThrow(e);
                }
                return first + "=" + encode;
            }
            case 1 -> {
                CarSession toggleShuffle = (CarSession) arg;
                toggleShuffle.shuffleEnabled = !toggleShuffle.shuffleEnabled;
                // The in-memory flag is flipped first, and apply then writes it to prefs without
                // blocking the caller.
                toggleShuffle.prefs.edit().putBoolean("shuffle",
                    toggleShuffle.shuffleEnabled).apply();
            }
            case 2 -> {
                CarSession toggleDevice = (CarSession) arg;
                // When Intrinsics.areEqual matches "car", the output becomes "phone"; in every other
                // case it becomes "car".
                toggleDevice.setOutput(Intrinsics.areEqual(toggleDevice.audioOutput, "car") ? "phone" : "car");
            }
            case 3 -> {
                CarSession togglePlayback = (CarSession) arg;
                // Inverts obdConnected through setObdConnected rather than by assigning the field
                // directly.
                togglePlayback.setObdConnected(!togglePlayback.obdConnected);
            }
            case 4 -> {
                CarSession showPanelEight = (CarSession) arg;
                // Both panel kinds hand a SessionTask to runOnMainThread and differ only in the
                // number passed, 8 or 2.
                CarSession.runOnMainThread(showPanelEight, new SessionTask(showPanelEight, 8));
            }
            case 5 -> {
                CarSession showPanelTwo = (CarSession) arg;
                CarSession.runOnMainThread(showPanelTwo, new SessionTask(showPanelTwo, 2));
            }
            case 6 -> {
                // Kinds 6 and 7 both call markActivity before skipping, to the previous item and
                // to the next item respectively.
                CarSession refreshQueue = (CarSession) arg;
                ((CarSession) refreshQueue).markActivity();
                ((CarSession) refreshQueue).skipPrevious();
            }
            case 7 -> {
                CarSession clearQueue = (CarSession) arg;
                ((CarSession) clearQueue).markActivity();
                ((CarSession) clearQueue).skipNext();
            }
            case 8 -> {
                CarSession toggleFlag = (CarSession) arg;
                // Changes only the in-memory flag; unlike shuffle and repeat, nothing is written
                // to prefs.
                toggleFlag.muted = !toggleFlag.muted;
            }
            case 9 -> {
                CarSession volumeDown = (CarSession) arg;
                // Requests 10 below the current volume, so 50 becomes a request for 40; the value
                // is passed to setVolume without any check here.
                volumeDown.setVolume(volumeDown.volume - 10);
            }
            case 10 -> {
                CarSession volumeUp = (CarSession) arg;
                volumeUp.setVolume(volumeUp.volume + 10);
            }
            case 11 -> {
                CarSession cycle = (CarSession) arg;
                String str = cycle.repeatMode;
                // Cycles none to all to one and back to none; any other stored value restarts the
                // cycle at none.
                String next = Intrinsics.areEqual(str, "none")
                    ? "all" : Intrinsics.areEqual(str, "all") ? "one" : "none";
                cycle.repeatMode = next;
                cycle.prefs.edit().putString("repeat", next).apply();
            }
            default -> {
                CarSession releasePlayer = (CarSession) arg;
                ObdPoller link = ((CarSession) releasePlayer).obdPoller;
                // Starts the poller only when one exists and is not already active, so repeating
                // this kind does not start it a second time.
                if (link != null && !link.isActive()) {
                link.start();
                }
            }
        }
        // Every kind except 0 reaches this return.
        return Unit.INSTANCE;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
