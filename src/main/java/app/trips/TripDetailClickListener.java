/*
 * Click handler for the trip detail screen whose mode picks the action: map orientation, play or
 * pause, replay speed steps, starting replay, closing, or toggling the replay panel. Each branch
 * edits state on the activity and then calls the activity method that applies it, such as redraw()
 * or applySpeed().
 */
package app.trips;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.obtevan.myandroidauto.trips.TripDetailActivity;

public final class TripDetailClickListener implements View.OnClickListener {
    public final TripDetailActivity activity;
    public final int mode;

    public TripDetailClickListener(TripDetailActivity tripDetailActivity, int i) {
        this.mode = i;
        this.activity = tripDetailActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int minSpeed = 10;
        int maxSpeed = 100;
        TripDetailActivity tripDetailActivity = this.activity;
        switch (this.mode) {
            case 0: {
                // Cycles the map orientation through three modes
                z1.c prefs = tripDetailActivity.prefs;
                ((SharedPreferences) prefs.a()).edit()
                        .putInt("mapTurn", (((SharedPreferences) prefs.a()).getInt("mapTurn", 0) + 1) % 3).apply();
                tripDetailActivity.redraw();
                return;
            }
            case 1: {
                boolean paused = tripDetailActivity.replayPaused;
                tripDetailActivity.replayPaused = !paused;
                ImageView replayPlay = tripDetailActivity.replayPlay;
                if (replayPlay == null) {
                    I1.d.h("replayPlay");
                    throw null;
                }
                // The icon is chosen from the state before the toggle. The tick is posted only
                // when replay has just resumed, after lastTickMs is reset to the current elapsed
                // time.
                replayPlay.setImageResource(!paused ? 2131099727 : 2131099723);
                if (!tripDetailActivity.replayPaused) {
                    tripDetailActivity.lastTickMs = SystemClock.elapsedRealtime();
                    tripDetailActivity.handler.post(tripDetailActivity.replayTick);
                }
                return;
            }
            case 2: {
                // Steps the speed up by ten and wraps back to the minimum
                int speed = tripDetailActivity.replaySpeed;
                // Example: 35 becomes 40, 90 becomes 100, and 100 wraps to 10.
                tripDetailActivity.replaySpeed = speed < 100 ? 10 * (speed / 10 + 1) : minSpeed;
                tripDetailActivity.applySpeed();
                return;
            }
            case 3: {
                int speed = tripDetailActivity.replaySpeed;
                // Same step as above but it saturates: 95 becomes 100 and 100 stays 100.
                tripDetailActivity.replaySpeed = speed < 100 ? (speed / 10 + 1) * 10 : maxSpeed;
                tripDetailActivity.applySpeed();
                return;
            }
            case 4: {
                int speed = tripDetailActivity.replaySpeed;
                // Steps down to the previous multiple of ten, never below 10: 40 becomes 30, 35
                // becomes 30, and 10 or less becomes 10.
                if (speed > 10) {
                    speed--;
                    minSpeed = 10 * (speed / 10);
                }
                tripDetailActivity.replaySpeed = minSpeed;
                tripDetailActivity.applySpeed();
                return;
            }
            case 5: {
                View target;
                // Before replay has started, the click is forwarded to the view with id
                // 2131165401; afterwards it goes to replayPlay. updateReplayButtons() runs after
                // the forwarded click.
                if (!tripDetailActivity.replayStarted) {
                    target = tripDetailActivity.findViewById(2131165401);
                } else {
                    target = tripDetailActivity.replayPlay;
                    if (target == null) {
                        I1.d.h("replayPlay");
                        throw null;
                    }
                }
                target.performClick();
                tripDetailActivity.updateReplayButtons();
                return;
            }
            case 6:
                tripDetailActivity.finish();
                return;
            default:
                I1.d.f(tripDetailActivity, "this$0");
                tripDetailActivity.setReplayVisible(!tripDetailActivity.replayVisible);
                return;
        }
    }
}
