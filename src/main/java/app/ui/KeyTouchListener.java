/*
 * Touch listener with two modes. Mode 0 restarts a five-second countdown on MainActivity's handler
 * at every touch and lets the view handle the touch as usual. Any other mode records on a
 * SplashView the time the finger was first lifted.
 */
package app.ui;

import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.obtevan.myandroidauto.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class KeyTouchListener implements View.OnTouchListener {
    public final int mode;
    public final KeyEvent.Callback target;

    public KeyTouchListener(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (this.mode) {
            case 0:
                MainActivity hub = (MainActivity) this.target;
                Handler handler = hub.handler;
                MainTask updateRunnable = hub.updateRunnable;
                // Removing before posting keeps only one pending update. Each touch moves it to
                // five seconds after the latest touch, so it runs once five seconds pass with no
                // further touch.
                handler.removeCallbacks(updateRunnable);
                handler.postDelayed(updateRunnable, 5000);
                return false;
            default:
                SplashView splashView = (SplashView) this.target;
                Intrinsics.checkNotNullParameter(splashView, "this$0");
                // Action 1 is MotionEvent.ACTION_UP. The endTime check keeps only the first lift,
                // and uptimeMillis is used because it does not jump when the wall clock is
                // changed.
                if (event.getAction() == 1 && splashView.endTime == 0) {
                    splashView.endTime = SystemClock.uptimeMillis();
                }
                // Consumes every event, including the down event, which the view must claim in
                // order to receive the later up.
                return true;
        }
    }
}
