/*
 * The car's media library (MusicService) as the Android Auto host uses it: the root and its folders, a folder's
 * children, an item looked up, and items played through the session (a song queues its folder; the radio plays
 * the station's current track at the station's position); then the errors a browser can get.
 */
package com.obtevan.myandroidauto.music;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService.MediaLibrarySession;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionError;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static com.obtevan.myandroidauto.music.MusicTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each test builds a fresh MusicService over the fake phone media. It reads the library as the car
 * host would, through the session's callback rather than a connected controller.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    /**
     * Every browse and play call below is made as this caller, identified by the car host's
     * package name.
     */
    private static final MediaSession.ControllerInfo AUTO = new MediaSession.ControllerInfo("com.google.android.projection.gearhead");
    private ServiceController<MusicService> controller;
    private MediaLibrarySession session;
    private MediaLibrarySession.Callback library;

    @Before
    public void setUp() throws Exception {
        standin.web.WebStandIn.startAndInstall();
        MusicTesting.installMedia();
        // Every media source reports a 180000 ms duration and no preparation delay, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        controller = Robolectric.buildService(MusicService.class).create();
        session = controller.get().onGetSession(AUTO);
        library = session.getCallback();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Waits by running the main looper until the future finishes, then unwraps it. A failed or
     * interrupted future becomes an AssertionError carrying the cause.
     */
    private static <T> T get(ListenableFuture<T> future) {
        waitFor(future::isDone);
        try {
            return future.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<String> children(String parent) {
        // Asks for page 0 with up to 100 entries, which covers the whole fixture, and keeps only
        // the media ids in order.
        LibraryResult<ImmutableList<MediaItem>> result = get(library.onGetChildren(session, AUTO, parent, 0, 100, null));
        List<String> ids = new ArrayList<>();
        for (MediaItem item : result.value) ids.add(item.mediaId);
        return ids;
    }

    @Test
    public void theCarBrowsesTheLibraryAndPlaysAnItem() {
        MediaItem root = get(library.onGetLibraryRoot(session, AUTO, null)).value;
        assertEquals(List.of("radio", "songs", "albums", "artists"), children(root.mediaId));
        // Albums are listed by name: Monsoon (2), Night Shift (3), Sunrise (1).
        assertEquals(List.of("album/2", "album/3", "album/1"), children("albums"));
        // Each album folder shows its cover.
        assertEquals("content://media/external/audio/albumart/2", get(library.onGetChildren(session, AUTO, "albums", 0, 100, null))
                .value.get(0).mediaMetadata.artworkUri.toString());
        // Album 1 holds songs 11 and 12, with each id formed as the album id, "|" and the song id.
        assertEquals(List.of("album/1|11", "album/1|12"), children("album/1"));
        assertEquals("Open Road", get(library.onGetItem(session, AUTO, "album/1|12")).value.mediaMetadata.title.toString());
        // A song queues its whole album, starting at that song.
        get(session.setMediaItems(AUTO, List.of(new MediaItem.Builder().setMediaId("album/1|12").build()), 0, 0));
        Player player = session.getPlayer();
        // Playback setup completes asynchronously, so the checks wait until an item is current and
        // play is requested.
        waitFor(() -> player.getCurrentMediaItem() != null && player.getPlayWhenReady());
        assertEquals(2, player.getMediaItemCount());
        assertEquals("album/1|12", player.getCurrentMediaItem().mediaId);
        assertEquals("content://media/external/audio/media/12", player.getCurrentMediaItem().localConfiguration.uri.toString());
        // The radio plays what the station has on air now.
        get(session.setMediaItems(AUTO, List.of(new MediaItem.Builder().setMediaId("radio|live").build()), 0, 0));
        waitFor(() -> "radio|live".equals(player.getCurrentMediaItem().mediaId));
        // The radio item's URI points at a track on the station host, and its title matches
        // RadioStation's current track.
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().startsWith("https://radio-host.example/station/tracks/"));
        assertEquals(RadioStation.INSTANCE.nowPlaying().getTitle(), player.getCurrentMediaItem().mediaMetadata.title.toString());
    }

    @Test
    public void rules_unknownIdsAndMissingPermission() {
        // An unknown folder id and an unknown song id both return ERROR_BAD_VALUE rather than
        // empty results.
        assertEquals(SessionError.ERROR_BAD_VALUE, get(library.onGetChildren(session, AUTO, "playlists", 0, 100, null)).resultCode);
        assertEquals(SessionError.ERROR_BAD_VALUE, get(library.onGetItem(session, AUTO, "album/9|99")).resultCode);
        // Unknown songs are left out of what is played.
        assertEquals(List.of(), get(library.onAddMediaItems(session, AUTO,
                List.of(new MediaItem.Builder().setMediaId("songs|99").build()))));
        // With audio read permission denied, the songs folder holds a single "notice" entry
        // instead of songs.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .denyPermissions(android.Manifest.permission.READ_MEDIA_AUDIO);
        List<String> songs = children("songs");
        assertEquals(List.of("notice"), songs);
    }
}
