/*
 * A callback that applies the bar's current progress to the CarSession it is given: mode 0 seeks
 * to that position, and any other mode sets the volume to it. Progress is read when the callback
 * runs, so the latest slider position is the one sent.
 */
package app.ui;

import android.widget.SeekBar;

import app.carlink.media.CarSession;

public final class SeekBarLambda extends I1.e_2 implements H1.l_2 {
    public final int mode;
    public final SeekBar bar;
    public SeekBarLambda(SeekBar bar, int mode) {
        super();
        this.mode = mode;
        this.bar = bar;
    }

    @Override
    public final Object c(Object object) {
        switch (mode) {
            case 0: {
                CarSession carSession = (CarSession) object;
                I1.d.f(carSession, "it");
                carSession.seek(bar.getProgress());
                return z1.f_2.a;
            }
            default: {
                CarSession carSession = (CarSession) object;
                I1.d.f(carSession, "it");
                carSession.setVolume(bar.getProgress());
                return z1.f_2.a;
            }
        }
    }
}
