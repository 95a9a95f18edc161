/*
 * The photo slideshow, reading its folder from the web stand-in (photos.example).
 */
package com.obtevan.myandroidauto;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.carlink.media.SlideshowImages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.web.WebStandIn;

import static com.obtevan.myandroidauto.PhoneDashActivityTest.tick;
import static com.obtevan.myandroidauto.PhoneDashActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhotosActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        WebStandIn.startAndInstall();
        app = RuntimeEnvironment.getApplication();
    }

    /** The splash, the two stacked photo views, the message and the close button, as onCreate adds them. */
    private static View child(PhotosActivity a, int i) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0) instanceof ViewGroup
                ? ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i) : null;
    }

    private static int shown(PhotosActivity a) {
        int n = 0;
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof ImageView && ((ImageView) v).getScaleType() == ImageView.ScaleType.FIT_CENTER
                    && v.getAlpha() == 1f && ((ImageView) v).getDrawable() != null) n++;
        }
        return n;
    }

    // Job 3: the folder is listed and its images follow each other at the saved interval; the close
    // button fades after 4 s, comes back on a tap, and closes the screen.
    @Test
    public void showsTheFoldersImagesInTurn() {
        app.getSharedPreferences("photos", 0).edit().putInt("interval", 3).apply();
        PhotosActivity a = Robolectric.buildActivity(PhotosActivity.class, new Intent(app, PhotosActivity.class).putExtra("start", 2)).setup().get();
        View close = child(a, 4);
        assertTrue(close instanceof TextView);
        until("the first image", 20000, () -> shown(a) == 1);
        ViewGroup root = (ViewGroup) close.getParent();
        ImageView front = (ImageView) root.getChildAt(root.getChildCount() - 2);
        Object firstImage = front.getDrawable();
        tick(1500);
        assertEquals(firstImage, front.getDrawable());
        until("the next image", 20000, () -> ((ImageView) root.getChildAt(root.getChildCount() - 2)).getDrawable() != firstImage);
        assertEquals(1, shown(a));

        tick(1000);
        assertEquals(0f, close.getAlpha(), 0.01f);
        root.performClick();
        assertEquals(1f, close.getAlpha(), 0.01f);
        close.performClick();
        assertTrue(a.isFinishing());
    }

    // A folder that cannot be read: nothing shows, and after the first few tries the screen says so.
    @Test
    public void anUnreadableFolderGivesTheMessage() {
        // A readable folder without sets first, so no pictures are left from an earlier listing.
        app.getSharedPreferences("photos", 0).edit().putString("url", "https://photos.example/myapps/images4slideshow/City/").apply();
        SlideshowImages.INSTANCE.refresh(app);
        app.getSharedPreferences("photos", 0).edit().putString("url", "https://photos.example/myapps/no-such-folder/").apply();
        PhotosActivity a = Robolectric.buildActivity(PhotosActivity.class).setup().get();
        TextView message = (TextView) child(a, 3);
        until("the message", 30000, () -> message.getText().length() > 0);
        assertEquals(a.getString(R.string.photos_none), message.getText().toString());
        assertEquals(0, shown(a));
        assertTrue(SlideshowImages.INSTANCE.getLastError().startsWith("Could not read https://photos.example/myapps/no-such-folder/"));
    }
}
