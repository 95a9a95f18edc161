/*
 * Tests the video history of YouTubeLinks across phones of one account: entries remembered on one
 * phone appear on another after sync, newest first, and a removal travels as a tombstone in the
 * removed map. It also checks that a guest's history never syncs and that playing a removed video
 * again cancels its tombstone. A second phone is imitated by clearing the video preferences and
 * syncing again.
 */
package com.obtevan.myandroidauto.video;

import android.content.Context;

import com.obtevan.myandroidauto.account.Account;
import com.obtevan.myandroidauto.account.AccountTesting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class YouTubeLinksTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        AccountTesting.startWeb();
        app = RuntimeEnvironment.getApplication();
    }

    private void signIn(String email) throws Exception {
        JSONObject login = AccountTesting.signUp(email, "Ida", "0699999999");
        // The token and user returned by sign-up are saved as this phone's login, so later syncs
        // run as this account.
        Account.INSTANCE.saveLogin(app, login.getString("token"), login.getJSONObject("user"));
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        // Keeps the order getHistory returns, which the tests expect newest first.
        for (JSONObject entry : YouTubeLinks.getHistory(app)) ids.add(entry.optString("id"));
        return ids;
    }

    /** Another phone of the same account: its own history starts empty, then syncs. */
    private void syncOnAnotherPhone() {
        app.getSharedPreferences("video", Context.MODE_PRIVATE).edit().clear().commit();
        YouTubeLinks.INSTANCE.sync(app);
    }

    // ---- the video history is fetched and an entry removed ----

    @Test
    public void historyIsFetchedAndAnEntryRemoved() throws Exception {
        signIn("ida@example.com");
        YouTubeLinks.INSTANCE.remember(app, "vidA1", "https://youtu.be/vidA1", "First song");
        // The pause gives the two entries different times, so vidB2 is strictly newer and comes
        // first.
        Thread.sleep(5);
        YouTubeLinks.INSTANCE.remember(app, "vidB2", "https://youtu.be/vidB2", "Second song");
        YouTubeLinks.INSTANCE.sync(app);

        syncOnAnotherPhone();
        // After the other phone syncs, both entries are there, newest first.
        assertEquals(List.of("vidB2", "vidA1"), ids());
        assertEquals("First song", YouTubeLinks.getHistory(app).get(1).optString("title"));

        // the music list's "remove" (BackgroundTask 3): trim the history, keep a tombstone, sync
        List<JSONObject> kept = new ArrayList<>(YouTubeLinks.getHistory(app));
        kept.removeIf(e -> e.optString("id").equals("vidA1"));
        YouTubeLinks.saveHistory(app, kept);
        Map<String, Long> removed = new LinkedHashMap<>(YouTubeLinks.getRemovedMap(app));
        // The tombstone is stamped with the removal time; sync carries it so the other phone drops
        // vidA1 too.
        removed.put("vidA1", System.currentTimeMillis());
        YouTubeLinks.saveRemoved(app, removed);
        YouTubeLinks.INSTANCE.sync(app);

        syncOnAnotherPhone();
        assertEquals(List.of("vidB2"), ids());
    }

    // ---- the rules the history rests on ----

    @Test
    public void aGuestsHistoryStaysOnThePhone() {
        Account.INSTANCE.forget(app);
        // With no login the history URL is empty, so sync leaves the guest's entry only on this
        // phone and since stays 0.
        assertEquals("", YouTubeLinks.historyUrl());
        YouTubeLinks.INSTANCE.remember(app, "vidG", "https://youtu.be/vidG", "Guest song");
        YouTubeLinks.INSTANCE.sync(app);
        assertEquals(List.of("vidG"), ids());
        assertTrue(app.getSharedPreferences("video", Context.MODE_PRIVATE).getLong("since", 0) == 0);
    }

    @Test
    public void playingAgainTakesBackARemovalAndTheLaterEditWins() throws Exception {
        signIn("jon@example.com");
        YouTubeLinks.INSTANCE.remember(app, "vidJ", "https://youtu.be/vidJ", "Old title");
        YouTubeLinks.INSTANCE.sync(app);
        Map<String, Long> removed = new LinkedHashMap<>();
        removed.put("vidJ", System.currentTimeMillis());
        YouTubeLinks.saveHistory(app, new ArrayList<>());
        YouTubeLinks.saveRemoved(app, removed);
        YouTubeLinks.INSTANCE.sync(app);
        // The pause makes the next play strictly later than the tombstone, so the play wins over
        // the removal.
        Thread.sleep(5);
        // played again (and renamed) after the removal: it comes back everywhere, once
        YouTubeLinks.INSTANCE.remember(app, "vidJ", "https://youtu.be/vidJ", "New title");
        YouTubeLinks.INSTANCE.remember(app, "vidJ", "https://youtu.be/vidJ", "New title");
        // Remembering a video deletes its tombstone, and remembering it twice still leaves a
        // single entry.
        assertTrue(YouTubeLinks.getRemovedMap(app).isEmpty());
        YouTubeLinks.INSTANCE.sync(app);
        syncOnAnotherPhone();
        assertEquals(List.of("vidJ"), ids());
        // The later title replaces the old one on the other phone.
        assertEquals("New title", YouTubeLinks.getHistory(app).get(0).optString("title"));
    }
}
