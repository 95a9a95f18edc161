/*
 * The crash report: PhoneApp installs it at start; an uncaught exception opens it with the trace.
 */
package com.obtevan.myandroidauto;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashActivityTest {

    // Job 5: an uncaught exception opens the crash screen with the trace; copy and save work.
    @Test
    public void anUncaughtExceptionOpensTheReportWhichCopiesAndSaves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The test application is PhoneApp, so its start-up work has already run before the test
        // body.
        assertTrue(app instanceof PhoneApp);
        // The worker dies of an uncaught exception. join() waits for it, so the uncaught-exception
        // handler has finished before the checks below.
        Thread worker = new Thread(() -> { throw new IllegalStateException("tile broke"); }, "tile-worker");
        worker.start();
        worker.join();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), opened.getComponent().getClassName());
        // The handler kills its own process. ShadowProcess records the kill, so the test can
        // assert it and go on.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The intent the handler started is handed to CrashActivity, so the screen is built from
        // what the crash produced.
        CrashActivity a = Robolectric.buildActivity(CrashActivity.class, opened).setup().get();
        // Inside the content view, the first child holds a row of buttons at index 0 and a
        // ScrollView with the report text at index 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup buttons = (ViewGroup) root.getChildAt(0);
        String report = ((TextView) ((ScrollView) root.getChildAt(1)).getChildAt(0)).getText().toString();
        assertTrue(report, report.contains("crash in tile-worker:") && report.contains("IllegalStateException: tile broke"));

        ((Button) buttons.getChildAt(0)).performClick();
        // The first button puts the whole report text on the clipboard as the primary clip.
        assertEquals(report, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        ((Button) buttons.getChildAt(1)).performClick();
        // The second button saves the report and announces the saved path in a toast.
        String saved = ShadowToast.getTextOfLatestToast();
        assertEquals("Saved: Download/myCarConnect-phone-unit-crash.txt", saved);
        // The save is one MediaStore insert. Its values name the file and place it under the
        // Downloads relative path.
        ContentValues entry = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("myCarConnect-phone-unit-crash.txt", entry.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, entry.getAsString(MediaStore.Downloads.RELATIVE_PATH));
    }
}
