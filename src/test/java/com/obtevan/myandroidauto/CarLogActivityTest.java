/*
 * The car log screen over car-log.txt as the car link writes it (CarLog.append).
 */
package com.obtevan.myandroidauto;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.obtevan.myandroidauto.carlink.CarLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.obtevan.myandroidauto.PhoneDashActivityTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarLogActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Starts each test from an empty log, so the line counts and indexes asserted below see
        // only the lines that test appends.
        CarLog.INSTANCE.clear(app);
    }

    /**
     * Presses share and takes the chooser intent the activity started, then returns the text of
     * the ACTION_SEND intent wrapped in its EXTRA_INTENT; the assertions fail if the share does
     * not go through a chooser.
     */
    private String shared(CarLogActivity a) {
        a.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    // Job 4: the log shows; share sends the tagged lines with the last three heartbeats before a
    // crash; clear empties it; back closes the screen.
    @Test
    public void showsSharesAndClearsTheLog() {
        // Five info lines from the car, "alive, heap 1 MB" to "alive, heap 5 MB"; the report keeps
        // only heaps 3, 4 and 5.
        for (int i = 1; i <= 5; i++) CarLog.INSTANCE.append(app, "car", "info", "alive, heap " + i + " MB");
        CarLog.INSTANCE.append(app, "phone", "info", "car linked: Test car");
        CarLog.INSTANCE.append(app, "car", "warn", "slow frame");
        CarLog.INSTANCE.append(app, "car", "crash", "NullPointerException in the map");
        CarLogActivity a = Robolectric.buildActivity(CarLogActivity.class).setup().get();
        // PhoneDashActivityTest.tick(100) is called before the text view is read; the next
        // assertion expects the log text to be on screen by then.
        tick(100);
        TextView text = a.findViewById(R.id.logText);
        assertTrue(text.getText().toString().contains("car linked: Test car"));

        String report = shared(a);
        assertTrue(report.startsWith("myCarConnect report"));
        String[] lines = report.split("\n");
        // heading, blank line, heap 3-5, the warning, the crash
        assertEquals(7, lines.length);
        // With the heading at index 0 and a blank line at 1, heaps 3 to 5 take indexes 2 to 4, the
        // warning 5 and the crash 6.
        assertTrue(lines[2].endsWith("alive, heap 3 MB") && lines[4].endsWith("alive, heap 5 MB"));
        assertTrue(lines[5].endsWith("slow frame") && lines[6].endsWith("NullPointerException in the map"));
        // The phone's info line sits among the heartbeats in the file but is not in the report.
        assertFalse(report.contains("car linked"));

        a.findViewById(R.id.clear).performClick();
        // Clear removes car-log.txt from the files directory and puts the empty-log text in the
        // view.
        assertFalse(new File(app.getFilesDir(), "car-log.txt").exists());
        assertEquals(a.getString(R.string.carlog_empty), text.getText().toString());
        a.findViewById(R.id.back).performClick();
        // Back finishes the activity.
        assertTrue(a.isFinishing());
    }

    // With no tagged line the report is the last 300 lines of the log.
    @Test
    public void anUntaggedLogSharesItsLast300Lines() {
        // 320 info lines and no warning or crash, so the report falls back to the tail of the log.
        for (int i = 1; i <= 320; i++) CarLog.INSTANCE.append(app, "car", "info", "line " + i);
        CarLogActivity a = Robolectric.buildActivity(CarLogActivity.class).setup().get();
        String[] lines = shared(a).split("\n");
        assertEquals(302, lines.length);
        assertTrue(lines[2].endsWith("line 21") && lines[301].endsWith("line 320"));
    }
}
