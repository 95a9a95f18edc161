/*
 * Keeps the shared CarSession in step with phone calls and signal strength. A ringing or active
 * call pauses session playback and marks it for resumption, and returning to idle resumes it only
 * if that mark is set and a queue entry is selected.
 */
package app.carlink.media;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import app.signal.MiscUtils;

import kotlin.jvm.internal.Intrinsics;

public final class PhoneStateMonitor extends PhoneStateListener {
    public final CarSession state;

    public PhoneStateMonitor(CarSession state) {
        this.state = state;
    }

    @Override
    public final void onCallStateChanged(int callState, String incomingNumber) {
        String s;
        CarSession session = this.state;
        // Codes 1 and 2 map to ringing and offhook; every other code, including unknown ones, is
        // treated as idle.
        switch (callState) {
            case 1:
                s = "ringing";
                break;
            case 2:
                s = "offhook";
                break;
            default:
                s = "idle";
                break;
        }
        // callState is written before and outside the synchronized block; only the playing and
        // pendingConnect changes are guarded.
        session.callState = s;
        synchronized (session) {
            // pendingConnect is set only when a call actually interrupted playback, so a call
            // during a pause does not start playback later.
            if (!s.equals("idle") && session.playing) {
                session.playing = false;
                session.pendingConnect = true;
            } else if (s.equals("idle") && session.pendingConnect) {
                session.pendingConnect = false;
                if (session.queueIndex >= 0) {
                    session.playing = true;
                }
            }
        }
    }

    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
        Intrinsics.checkNotNullParameter(signalStrength, "signalStrength");
        // Stores the signal bar level from SignalStrength.getLevel in the shared MiscUtils.state
        // field.
        MiscUtils.state = signalStrength.getLevel();
    }
}
