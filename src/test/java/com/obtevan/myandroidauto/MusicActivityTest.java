/*
 * The music browser's jobs as a user does them on the phone: browse the media tree (breadcrumbs, back, search),
 * play through the car link's session on the car and on the phone, playlists and dash tiles, radio stations,
 * YouTube links, a picked document folder and Dropbox (app key, sign-in through the browser and the
 * mycarconnect://dropbox redirect, keep, home, sign-out); then the rules those jobs rest on.
 */
package com.obtevan.myandroidauto;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.carlink.media.CarSession;
import app.carlink.media.MediaItem;
import app.ui.ListItem;
import app.ui.ResultHandler;

import com.obtevan.myandroidauto.carlink.CarLinkService;
import com.obtevan.myandroidauto.music.MusicTesting;
import com.obtevan.myandroidauto.video.YouTubeLinks;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static com.obtevan.myandroidauto.music.MusicTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test opens MusicActivity with setup(), waits for the list's progress view to hide, then
 * works rows by their JSON ids through the list's click and long-click listeners. It checks the
 * bound CarLinkService's session, preferences, files and toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CarLinkService> link;
    private CarSession session;
    private MusicActivity activity;

    @Before
    public void setUp() throws Exception {
        standin.web.WebStandIn.startAndInstall();
        MusicTesting.installMedia();
        // Every MediaPlayer source reports a 180000 ms duration with no preparation delay, so
        // playback starts without real decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        // The service is only created here, not started. Its binder is registered so that
        // activities binding to CarLinkService get this instance and its session.
        link = Robolectric.buildService(CarLinkService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarLinkService.class), link.get().onBind(null));
        session = link.get().carSession;
    }

    @After
    public void tearDown() {
        link.destroy();
    }

    private MusicActivity open() {
        activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
        loaded();
        return activity;
    }

    /** Waits until the list shows what was asked for last. */
    private void loaded() {
        // list_progress is visible while a listing loads. waitFor polls until it is hidden, so
        // ids() reads the finished list.
        waitFor(() -> activity.findViewById(R.id.list_progress).getVisibility() != android.view.View.VISIBLE);
    }

    private List<String> ids() {
        List<String> out = new ArrayList<>();
        // Each row's id comes from its json, empty when absent; tap, press and title all locate
        // rows by these ids.
        for (int i = 0; i < activity.listView.getAdapter().getCount(); i++) out.add(item(i).json.optString("id"));
        return out;
    }

    private String title(String id) {
        return item(ids().indexOf(id)).title;
    }

    private ListItem item(int i) {
        return (ListItem) activity.listView.getAdapter().getItem(i);
    }

    private void tap(String id) {
        int i = ids().indexOf(id);
        // A missing row fails with the ids on screen; otherwise the row is clicked by position and
        // the next listing is awaited.
        assertTrue(id + " not in " + ids(), i >= 0);
        activity.listView.performItemClick(null, i, i);
        loaded();
    }

    private void press(String id) {
        int i = ids().indexOf(id);
        assertTrue(id + " not in " + ids(), i >= 0);
        // The long-click listener is called directly and not awaited, since it opens a dialog
        // rather than a listing.
        activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, i, i);
    }

    /** Types into the input dialog on screen and presses OK (or just OK on a question). */
    private void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is cast to EditText, so a text answer works only for dialogs
        // whose view is a single field.
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        loaded();
    }

    private void choose(int row) {
        // Clicks a row of the latest list dialog, then idles and waits for any listing it starts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        loaded();
    }

    @Test
    public void browseTheTreeWithBreadcrumbsBackAndSearch() {
        open();
        // The root lists each media source by its id.
        assertTrue(ids().containsAll(List.of("radio", "songs", "albums", "artists", "playlists", "youtube", "docs", "dropbox")));
        tap("artists");
        assertEquals(List.of("artist/Monsoon%20Trio", "artist/The%20Sunrise%20Band"), ids());
        tap("artist/The%20Sunrise%20Band");
        assertEquals("The Sunrise Band", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // The artist's songs are listed in the order |14, |11, |12.
        assertEquals(List.of("artist/The%20Sunrise%20Band|14", "artist/The%20Sunrise%20Band|11", "artist/The%20Sunrise%20Band|12"), ids());
        // The breadcrumbs outlive the screen; back walks them up to the root.
        activity.finish();
        open();
        assertEquals("artist/The%20Sunrise%20Band|14", ids().get(0));
        activity.onBackPressed();
        loaded();
        // One back from the artist returns to the two-artist list.
        assertEquals(2, ids().size());
        activity.onBackPressed();
        loaded();
        assertTrue(ids().contains("albums"));
        activity.searchBox.setText("sunrise");
        // Typing in the search box starts a search. The title becomes the play-any label and three
        // matches appear, headed by songs|14.
        waitFor(() -> ids().size() == 3);
        assertEquals(activity.getString(R.string.media_play_any), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("songs|14", ids().get(0));
        // Back from the search returns to the root, and back at the root finishes the activity.
        activity.onBackPressed();
        waitFor(() -> ids().contains("albums"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playAnItemOnTheCarAndOnThePhone() throws Exception {
        // A car is linked before the song is tapped.
        session.link("Test car");
        open();
        tap("albums");
        tap("album/1");
        tap("album/1|12");
        // Playing finishes the screen and toasts the title. The queue holds the album's two songs
        // with the tapped one current.
        waitFor(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.played_item, "Open Road"), ShadowToast.getTextOfLatestToast());
        assertEquals("album/1|12", session.current().id);
        assertEquals(2, session.queue.size());
        assertTrue(session.isPlaying());
        // The car plays the stream the session names, from the phone's server.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765" + session.current().streamPath).openConnection();
        try (InputStream in = c.getInputStream()) {
            assertEquals(200, c.getResponseCode());
            // The body starts with RIFF, the header of a WAV file.
            assertEquals("RIFF", new String(in.readNBytes(4)));
        }
        // On the car output the phone's own player stays idle.
        assertFalse(session.phonePlaying);
        // On the phone output the phone's own player takes it.
        session.setOutput("phone");
        open();
        tap("album/1|11");
        waitFor(() -> session.phonePlaying);
        assertEquals("Morning Drive", session.current().title);
    }

    @Test
    public void playlistsAndDashTiles() {
        open();
        tap("playlists");
        // The new-playlist row asks for a name, and Drive is then listed after that row.
        tap("playlists|new");
        answer("Drive");
        assertEquals(List.of("playlists|new", "playlist/Drive"), ids());
        activity.onBackPressed();
        loaded();
        tap("songs");
        // Menu row 0 adds to a playlist, and row 0 of the next list is Drive. With Drive existing,
        // row 1 of that list asks for a new name instead.
        press("songs|11");
        choose(0);
        choose(0);
        waitFor(() -> activity.getString(R.string.added_to_playlist, "Drive").equals(ShadowToast.getTextOfLatestToast()));
        press("songs|13");
        choose(0);
        choose(1);
        answer("Rain");
        waitFor(() -> session.playlistStore.tracks("Rain").size() == 1);
        // Pin to the car's second dash tile.
        press("songs|13");
        // Menu row 2 pins the song to the car's second dash tile. loadTiles pairs hold the song id
        // as their second value.
        choose(2);
        assertEquals("songs|13", session.loadTiles().get(1).getSecond());
        activity.onBackPressed();
        loaded();
        tap("playlists");
        tap("playlist/Drive");
        assertEquals(List.of("playlist/Drive|0"), ids());
        assertEquals("Morning Drive", title("playlist/Drive|0"));
        // A long press and OK removes the track from the playlist; the same on a playlist row
        // deletes it, leaving Rain.
        press("playlist/Drive|0");
        answer(null);
        assertEquals(List.of(), ids());
        activity.onBackPressed();
        loaded();
        press("playlist/Drive");
        answer(null);
        assertEquals(List.of("playlists|new", "playlist/Rain"), ids());
    }

    @Test
    public void radioStations() {
        open();
        tap("radio");
        assertEquals(List.of("radio|live", "radio|add"), ids());
        tap("radio|add");
        // A new station asks first for a name, then a URL. Spaces around the URL are trimmed
        // before it is saved.
        answer("Test FM");
        answer(" https://radio-host.example/station/tracks/t2.wav ");
        assertEquals(List.of("radio|live", "station|0", "radio|add"), ids());
        assertEquals("Test FM", title("station|0"));
        tap("station|0");
        waitFor(() -> activity.isFinishing());
        // A station plays through /stream/ plus its URL-encoded address.
        assertEquals("/stream/" + Uri.encode("https://radio-host.example/station/tracks/t2.wav"), session.current().streamPath);
        open();
        tap("radio|live");
        // The live row resolves its station asynchronously, so the wait covers both the station
        // and the current item.
        waitFor(() -> session.radioStation != null && session.current() != null && session.current().id.equals("radio|live"));
        assertEquals(session.radioStation.getTitle(), session.current().title);
        assertTrue(session.current().streamPath.contains("radio-host.example%2Fstation%2Ftracks%2F"));
    }

    @Test
    public void youtubeLinkGetsItsTitleAndLeavesTheHistory() {
        open();
        tap("youtube");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", "https://youtu.be/dRv3kT9xQ2a?t=4"));
        // The button takes the link from the clipboard, and the confirm starts playback. The item
        // then carries the video's title and "YouTube · " plus the channel as its artist.
        activity.findViewById(R.id.youtube_fab).performClick();
        answer(null);
        waitFor(() -> YouTubeLinks.getHistory(app).size() == 1);
        assertEquals("Highway drive at dawn", session.current().title);
        assertEquals("YouTube · Road Films", session.current().artist);
        open();
        // Reopening shows only the history row, because the youtube folder is the remembered
        // place.
        assertEquals(List.of("yt|dRv3kT9xQ2a"), ids());
        assertEquals("Highway drive at dawn", title("yt|dRv3kT9xQ2a"));
        // Removing a video from the history also records its id in the removed map.
        press("yt|dRv3kT9xQ2a");
        answer(null);
        assertTrue(YouTubeLinks.getHistory(app).isEmpty());
        assertTrue(YouTubeLinks.getRemovedMap(app).containsKey("dRv3kT9xQ2a"));
        // Typed into the search box, a link becomes one playable row.
        activity.searchBox.setText("https://www.youtube.com/watch?v=Lm8pQz1Vb4c");
        waitFor(() -> ids().equals(List.of("yt|Lm8pQz1Vb4c")));
    }

    @Test
    public void pickADocumentFolderAndListItsAudio() {
        open();
        tap("docs");
        assertEquals(List.of("docs|pick"), ids());
        tap("docs|pick");
        // The pick row launches ACTION_OPEN_DOCUMENT_TREE. Returning MusicTesting.TREE saves the
        // folder's name and lists its subfolder before its audio files.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, MusicActivity.RESULT_OK, new Intent().setData(MusicTesting.TREE));
        loaded();
        assertEquals("Car", activity.getSharedPreferences("docfolder", 0).getString("name", null));
        assertEquals(List.of("docs|pick", "docs/primary%3AMusic%2FCar%2FOld",
                "docs|primary%3AMusic%2FCar%2FHighway.mp3", "docs|primary%3AMusic%2FCar%2FTunnel.ogg"), ids());
        // Tapping a file queues the folder's two audio files.
        tap("docs|primary%3AMusic%2FCar%2FTunnel.ogg");
        waitFor(() -> activity.isFinishing());
        assertEquals("Tunnel", session.current().title);
        assertEquals(2, session.queue.size());
    }

    @Test
    public void dropboxKeySignInFolderKeepHomeAndSignOut() throws Exception {
        open();
        tap("dropbox");
        assertEquals(List.of("dropbox|key"), ids());
        tap("dropbox|key");
        // Saving an app key adds the login row above the key row.
        answer("standinkey1");
        assertEquals(List.of("dropbox|login", "dropbox|key"), ids());
        tap("dropbox|login");
        // Login opens the authorize URL in a browser. The test plays the browser by adding allow=1
        // and reading the redirect without following it.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The user allows the app in the browser; Dropbox sends the browser back to the app.
        HttpURLConnection c = (HttpURLConnection) new URL(browser.getData() + "&allow=1").openConnection();
        c.setInstanceFollowRedirects(false);
        Uri back = Uri.parse(c.getHeaderField("Location"));
        assertEquals("mycarconnect", back.getScheme());
        Intent redirect = new Intent(Intent.ACTION_VIEW, back);
        // The manifest must route the mycarconnect redirect to DropboxAuthActivity.
        assertEquals(DropboxAuthActivity.class.getName(), app.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        DropboxAuthActivity auth = Robolectric.buildActivity(DropboxAuthActivity.class, redirect).setup().get();
        waitFor(auth::isFinishing);
        assertEquals(activity.getString(R.string.authorized, "Driver"), ShadowToast.getTextOfLatestToast());
        // reload refreshes the open screen after sign-in. It then lists the account's folders and
        // a logout row.
        MusicActivity.reload(activity);
        loaded();
        assertEquals(List.of("dropbox/%2Fdocuments", "dropbox/%2Fmusic", "dropbox|logout"), ids());
        tap("dropbox/%2Fmusic");
        tap("dropbox/%2Fmusic%2Froad%20trip");
        assertEquals(List.of("dropbox/%2Fmusic%2Froad%20trip|%2Fmusic%2Froad%20trip%2Fmorning%20drive.wav",
                "dropbox/%2Fmusic%2Froad%20trip|%2Fmusic%2Froad%20trip%2Fopen%20road.wav",
                "dropbox|keep|%2Fmusic%2Froad%20trip", "dropbox|home|%2Fmusic%2Froad%20trip"), ids());
        // Keep downloads the folder's two files under filesDir/dropbox at their Dropbox paths, and
        // the row turns into unkeep.
        tap("dropbox|keep|%2Fmusic%2Froad%20trip");
        waitFor(() -> ids().contains("dropbox|unkeep|%2Fmusic%2Froad%20trip"));
        assertEquals(activity.getString(R.string.dropbox_kept, 2), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(app.getFilesDir(), "dropbox/music/road trip/open road.wav").length() > 0);
        // A kept file streams from its local file URI.
        tap("dropbox/%2Fmusic%2Froad%20trip|%2Fmusic%2Froad%20trip%2Fopen%20road.wav");
        waitFor(() -> activity.isFinishing());
        assertEquals("/stream/" + Uri.encode(Uri.fromFile(new File(app.getFilesDir(), "dropbox/music/road trip/open road.wav")).toString()),
                session.current().streamPath);
        open();
        // Home saves the folder as the Dropbox start and makes dropbox the top of the nav stack.
        // Signing out keeps that saved home.
        tap("dropbox|home|%2Fmusic%2Froad%20trip");
        assertEquals("dropbox", activity.getNavStack().get(activity.getNavStack().size() - 1).getFirst());
        assertTrue(ids().contains("dropbox|unkeep|%2Fmusic%2Froad%20trip"));
        tap("dropbox|logout");
        assertEquals(List.of("dropbox|login", "dropbox|key"), ids());
        assertEquals("/music/road trip", app.getSharedPreferences("dropbox", 0).getString("home", ""));
        // A code Dropbox never gave out is refused, and the screen says so.
        tap("dropbox|login");
        Robolectric.buildActivity(DropboxAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mycarconnect://dropbox?code=wrong"))).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("code"));
        // No refresh token is saved after the refused code.
        assertFalse(app.getSharedPreferences("dropbox", 0).contains("refresh"));
    }

    @Test
    public void rules_staleListingsErrorsAndRejectedInput() throws Exception {
        open();
        // A listing for an id the screen has left is dropped.
        new ResultHandler(activity, "songs", activity.findViewById(R.id.list_progress), 2).invoke(new JSONArray(), null);
        // The listing is for songs while the screen shows the root, so the root rows stay.
        assertTrue(ids().contains("radio"));
        // A failed listing shows its error instead of rows.
        activity.lastLoadedId = "albums";
        new ResultHandler(activity, "albums", activity.findViewById(R.id.list_progress), 2).invoke(null, new IllegalStateException("offline"));
        assertEquals("offline", activity.statusView.getText().toString());
        // Nothing can be played from an id no folder lists.
        try {
            // playItem throws IllegalArgumentException with the nothing-to-play message and leaves
            // no current item.
            session.playItem("songs|99");
            throw new AssertionError("played a missing song");
        } catch (IllegalArgumentException e) {
            assertEquals(activity.getString(R.string.music_nothing_to_play), e.getMessage());
        }
        assertNull(session.current());
        // A name already taken, and a text with no video id, are refused with a message.
        session.playlistStore.create("Drive");
        // handleItemClick routes a bare ListItem by its id alone.
        activity.handleItemClick(new ListItem("", "", 0, new org.json.JSONObject().put("id", "playlists|new"), null));
        answer("Drive");
        assertEquals(activity.getString(R.string.playlist_rejected), ShadowToast.getTextOfLatestToast());
        // The link handler refuses a URL that holds no video id.
        new app.ui.YoutubeLinkHandler(activity, 1).invoke("https://example.com/watch");
        assertEquals(activity.getString(R.string.video_link_invalid), ShadowToast.getTextOfLatestToast());
        // A Dropbox redirect that did not come from a started sign-in is refused.
        app.getSharedPreferences("dropbox", 0).edit().putString("appkey", "standinkey1").commit();
        Robolectric.buildActivity(DropboxAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mycarconnect://dropbox?code=abc"))).setup();
        waitFor(() -> "Sign-in was not started".equals(ShadowToast.getTextOfLatestToast()));
    }
}
