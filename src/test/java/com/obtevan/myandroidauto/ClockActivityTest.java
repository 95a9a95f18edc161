/*
 * The full-screen clock: faces change by a swipe and by the face button, and the toggles are kept
 * in the "clock" preferences.
 */
package com.obtevan.myandroidauto;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import android.content.ComponentName;

import com.obtevan.myandroidauto.carlink.CarLinkService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClockActivityTest {
    /**
     * Kept in a field so endLink can destroy the same service after each test.
     */
    private ServiceController<CarLinkService> link;

    /** The clock binds the car link, as the system would hand it over. */
    @Before
    public void startLink() {
        // The service is created and started with flags 0 and start id 1. Its onBind(null) binder
        // is registered for its component name, so a bindService call from the clock receives this
        // instance.
        link = Robolectric.buildService(CarLinkService.class).create().startCommand(0, 1);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CarLinkService.class), link.get().onBind(null));
    }

    @After
    public void endLink() {
        link.destroy();
    }

    /** A quick horizontal swipe across the view. */
    static void fling(View view, float fromX, float toX) {
        // All three events share the down time t and run over 40 ms at y = 400; for 900 to 100 the
        // move lands at x = 500. Idling the main looper afterwards runs whatever the touch
        // handling posted.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 400, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order for the first Button whose text equals text exactly;
     * returns null if no view matches.
     */
    static Button button(View root, String text) {
        if (root instanceof Button && text.contentEquals(((TextView) root).getText())) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void facesChangeAndTogglesSaveToClock() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("clock", 0);
        // Committed before the activity is built, so the clock starts on face 3.
        prefs.edit().putInt("design", 3).commit();
        ClockActivity clock = Robolectric.buildActivity(ClockActivity.class).setup().get();
        View root = clock.findViewById(android.R.id.content);
        assertEquals(3, clock.clock.getDesign());
        // A right-to-left swipe from x 900 to x 100 moves face 3 to face 4 and saves 4 under
        // "design".
        fling(clock.clock, 900, 100);
        assertEquals(4, clock.clock.getDesign());
        assertEquals(4, prefs.getInt("design", 0));
        // The face button's label is clock_next formatted with 5 and 18; pressing it saves face 5.
        button(root, clock.getString(R.string.clock_next, 5, 18)).performClick();
        assertEquals(5, prefs.getInt("design", 0));
        button(root, clock.getString(R.string.clock_hud)).performClick();
        assertTrue(prefs.getBoolean("hud", false));
        // Turning the HUD on mirrors the clock view horizontally, so its scaleX is -1.
        assertEquals(-1.0f, clock.clock.getScaleX(), 0f);
        button(root, clock.getString(R.string.clock_white)).performClick();
        button(root, clock.getString(R.string.clock_smooth)).performClick();
        button(root, clock.getString(R.string.clock_auto)).performClick();
        // Each of the three toggles is saved under its own key: "white", "smooth" and "playing".
        assertTrue(prefs.getBoolean("white", false) && prefs.getBoolean("smooth", false) && prefs.getBoolean("playing", false));
        button(root, clock.getString(R.string.obd_rotate_auto)).performClick();
        assertEquals(1, prefs.getInt("rotation", 0));
        // Rotation setting 1 makes the activity request orientation 6, which is
        // ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
        assertEquals(6, clock.getRequestedOrientation());
        button(root, clock.getString(R.string.obd_rotate_landscape)).performClick();
        // The landscape button stores rotation setting 2.
        assertEquals(2, prefs.getInt("rotation", 0));
        // The buttons hide after a while without a touch and come back with a tap.
        View bar = (View) button(root, clock.getString(R.string.clock_close)).getParent();
        // Five seconds with no touch hide the bar that holds the close button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, bar.getVisibility());
        ((ViewGroup) root).getChildAt(0).performClick();
        // A click on the content's first child brings the bar back.
        assertEquals(View.VISIBLE, bar.getVisibility());
        button(root, clock.getString(R.string.clock_close)).performClick();
        assertTrue(clock.isFinishing());
        // Opened again, the clock shows what was saved.
        ClockActivity again = Robolectric.buildActivity(ClockActivity.class).setup().get();
        // A fresh activity reads the preferences saved above: face 5, with HUD and white on.
        assertEquals(5, again.clock.getDesign());
        assertTrue(again.clock.getHud() && again.clock.getWhite());
        assertFalse(again.isFinishing());
    }
}
