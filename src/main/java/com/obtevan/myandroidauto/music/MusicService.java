/*
 * Serves a browse tree of local audio tracks and one live radio entry to a media session, and
 * plays items through a player built in onCreate. Media ids encode the path: the root children are
 * "radio", "songs", "albums" and "artists"; folders are "album/<id>" and "artist/<encoded name>";
 * songs are "<parent>|<track id>"; and the radio stream is "radio|live". loadChildren lists
 * folders whose songs carry no URI, and findItemById resolves one id back to a playable item with
 * a content URI by re-querying the same folder. onCreate creates the player and then the session,
 * and onDestroy releases them in reverse order.
 */
package com.obtevan.myandroidauto.music;

import app.collections.ArrayUtils;
import app.collections.CollectionUtils;
import app.collections.CollectionUtils2;
import app.collections.EmptyList;

import app.items.AccountDialogListener;
import app.items.AccountInfo;
import app.items.ActivityBase;
import app.items.BrowsableItem;
import app.items.BufferConfig;
import app.items.ItemExtras;
import app.items.ItemHolder;
import app.items.ItemMeta;
import app.items.ItemType;
import app.items.MediaPlayer;
import app.items.MetaBuilder;
import app.items.StringFormat;
import app.items.UriRequest;
import app.items.UrlResolver;

import app.background.Assertions;
import app.background.SdkInfo;

import app.runnables.ActivityFlags;
import app.runnables.SessionBinder;
import app.runnables.SessionController;
import app.runnables.SessionWrapper;
import app.runnables.TouchState;

import app.tasks.ExpandRunnable;

import app.player.FactorySupplier;
import app.player.PlayerBuilder;
import app.player.PlayerControls;

import app.lang.Intrinsics;

import app.ui.BackgroundTasks;

import app.login.SyncCallbacks;

import app.automotive.BleGattStream;
import app.automotive.CardFactory;
import app.automotive.LiveTrack;
import app.automotive.LocalMusicLoader;
import app.automotive.MusicSessionCallback;
import app.automotive.RadioPlaybackListener;
import app.automotive.RadioStationFetcher;
import app.automotive.RouteSuggestion;

import app.text.NumberParser2;
import app.text.StringExt;
import app.text.StringUtils;

import app.media.AsyncScheduler;

import app.net.HttpSourceFactory;
import app.net.ServiceCallbacks;

import app.datasource.SourceProvider;

import app.mediasource.MediaSourceFactory;

import app.collect.FixedList;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.session.b_2;

import com.obtevan.myandroidauto.MainActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.compat.DriveRecorderController;

/**
 * Media library service that lets the car browse local music (songs, albums,
 * artists) and play the live radio stream.
 */
public final class MusicService extends TouchState {
    private static final String L_ALBUMS = "albums";
    private static final String L_ARTISTS = "artists";
    private static final String L_NOTICE = "notice";
    private static final String L_RADIO = "radio";
    private static final String L_ROOT = "root";
    private static final String L_SONGS = "songs";
    /**
     * Folder id prefixes; querySongs strips them to get the album id or the encoded artist name.
     */
    private static final String P_ALBUM = "album/";
    private static final String P_ARTIST = "artist/";
    /**
     * Contains '|', so findItemById must test for it before splitting ids into parent and track
     * parts.
     */
    private static final String RADIO_ID = "radio|live";
    public static final int DEFAULT_VALUE = 0;
    /**
     * Set only in onCreate; the static helpers and onDestroy throw an uninitialized-property error
     * if it is still null.
     */
    public PlayerControls player;
    public SessionWrapper session;
    /**
     * Elapsed-realtime stamp of the last station refresh, written by scheduleRefresh.
     */
    public long lastUpdateTime;
    public String currentMediaId;
    /**
     * Bound to the main looper; onDestroy clears all its pending callbacks.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final RadioPlaybackListener playerListener = new RadioPlaybackListener(this);
    public final ExpandRunnable sessionCallback = new ExpandRunnable(7, this);

    public static final void scheduleRefresh(MusicService musicService, boolean force) {
        // The timestamp is taken before the fetch is queued, so it marks when a refresh was
        // requested, not when it finished.
        musicService.lastUpdateTime = SystemClock.elapsedRealtime();
        // The station fetch runs through BackgroundTasks.runInBackground, and its result goes to a
        // SyncCallbacks holding this service and the force flag.
        AsyncScheduler.schedule(BackgroundTasks.runInBackground(RadioStationFetcher.OPTIONAL_STATION), musicService, new SyncCallbacks(musicService, force));
    }

    /**
     * Compares the player's current item id with RADIO_ID; a player with no current item gives
     * false.
     */
    public static final boolean isRadioPlaying(MusicService musicService) {
        MediaPlayer mediaPlayer = musicService.player;
        String currentId = null;
        if (mediaPlayer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("player");
            throw null;
        }
        BrowsableItem currentItem = mediaPlayer.getCurrentItem();
        if (currentItem != null) {
            currentId = currentItem.id;
        }
        return Intrinsics.areEqual(currentId, RADIO_ID);
    }

    public static final BrowsableItem findItemById(MusicService musicService, String mediaId) {
        // The radio id is answered from the current live track, or with null when no track is
        // known yet.
        if (Intrinsics.areEqual(mediaId, RADIO_ID)) {
            LiveTrack liveTrack = CardFactory.currentTrack();
            if (liveTrack != null) {
                return musicService.buildRadioItem(liveTrack);
            }
            return null;
        }
        // Song ids have the form "<parent>|<track id>".
        String parentId = StringExt.substringBefore(mediaId, '|', "");
        Long trackId = NumberParser2.parseLongOrNull(StringExt.substringAfter(mediaId, '|', mediaId));
        if (trackId != null) {
            long id = trackId.longValue();
            RouteSuggestion found = null;
            // Re-reads the folder's tracks and takes the first one with a matching id, so the
            // track must still be in that folder for the id to resolve.
            Iterator<RouteSuggestion> it = musicService.querySongs(parentId).iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                RouteSuggestion candidate = it.next();
                if (candidate.id == id) {
                    found = candidate;
                    break;
                }
            }
            if (found == null) {
                return null;
            }
            // Unlike list entries, the resolved item carries a MediaStore content URI, so the
            // player has something to load.
            return buildSongItem(parentId, found, true);
        }
        return null;
    }

    /**
     * Folder items are browsable but not playable and have no request, so only their children can
     * be opened.
     */
    public static BrowsableItem buildFolderItem(String mediaId, String title, String subtitle, int mediaType) {
        MetaBuilder metaBuilder = new MetaBuilder();
        metaBuilder.title = title;
        metaBuilder.subtitle = subtitle;
        metaBuilder.isBrowsable = Boolean.TRUE;
        metaBuilder.isPlayable = Boolean.FALSE;
        metaBuilder.mediaType = mediaType;
        ItemMeta itemMeta = new ItemMeta(metaBuilder);
        return new BrowsableItem(mediaId, new ItemHolder(new AccountInfo()), null, new ItemExtras(new AccountDialogListener()), itemMeta, ItemType.DEFAULT);
    }

    // Bits in defaultsMask select the default subtitle (4) and media type (16).
    public static BrowsableItem buildFolderItemDefaults(MusicService musicService, String mediaId, String title, String subtitle, int mediaType, int defaultsMask) {
        // Traced from loadChildren: mask 8 keeps both given values; 12 clears the subtitle; 28
        // clears the subtitle and forces media type 20, so the songs folder's 0 is replaced.
        if ((defaultsMask & 4) != 0) {
            subtitle = null;
        }
        if ((defaultsMask & 16) != 0) {
            mediaType = 20;
        }
        return buildFolderItem(mediaId, title, subtitle, mediaType);
    }

    public final BrowsableItem buildNoticeItem() {
        String message;
        // A result of 0 is Android's granted result for the audio permission; each case picks its
        // own string resource as the message.
        if (DriveRecorderController.checkPermission(this, LocalMusicLoader.AUDIO_PERMISSION) == 0) {
            message = getString(2131362116);
        } else {
            message = getString(2131362117);
        }
        MetaBuilder metaBuilder = new MetaBuilder();
        metaBuilder.title = message;
        // Neither browsable nor playable, so the item can be neither opened nor played; its id
        // "notice" has no '|', and findItemById resolves it to null.
        metaBuilder.isPlayable = metaBuilder.isBrowsable = Boolean.FALSE;
        ItemMeta itemMeta = new ItemMeta(metaBuilder);
        return new BrowsableItem(L_NOTICE, new ItemHolder(new AccountInfo()), null, new ItemExtras(new AccountDialogListener()), itemMeta, ItemType.DEFAULT);
    }

    public final List<BrowsableItem> loadChildren(String parentId) {
        // The root lists four fixed folders in this order: radio, songs, albums, artists.
        if (Intrinsics.areEqual(parentId, L_ROOT)) {
            String radioTitle = getString(2131362219);
            String radioSubtitle = getString(2131362223);
            String songsTitle = getString(2131362264);
            String albumsTitle = getString(2131361815);
            String artistsTitle = getString(2131361834);
            return ArrayUtils.asList(new BrowsableItem[]{
                    buildFolderItemDefaults(this, L_RADIO, radioTitle, radioSubtitle, 31, 8),
                    buildFolderItemDefaults(this, L_SONGS, songsTitle, null, 0, 28),
                    buildFolderItemDefaults(this, L_ALBUMS, albumsTitle, null, 21, 12),
                    buildFolderItemDefaults(this, L_ARTISTS, artistsTitle, null, 22, 12)});
        }
        if (Intrinsics.areEqual(parentId, L_RADIO)) {
            // The radio folder always holds one item; passing null builds the placeholder without
            // a stream URI.
            return b_2.w(buildRadioItem(null));
        }
        // Songs, album and artist folders skip this block and fall through to the song listing at
        // the end; only "albums", "artists" and unknown ids are handled here, and unknown ids
        // return null.
        if (!Intrinsics.areEqual(parentId, L_SONGS) && !StringUtils.startsWith(parentId, P_ALBUM) && !StringUtils.startsWith(parentId, P_ARTIST)) {
            if (parentId.equals(L_ALBUMS)) {
                List<RouteSuggestion> tracks = LocalMusicLoader.loadLocalTracks(this);
                // The LinkedHashMap keeps albums in first-seen track order before sorting; every
                // group holds at least one track, so get(0) below always finds one.
                LinkedHashMap byAlbum = new LinkedHashMap();
                for (Object obj : tracks) {
                    Long albumId = ((RouteSuggestion) obj).albumId;
                    Object albumTracks = byAlbum.get(albumId);
                    if (albumTracks == null) {
                        albumTracks = new ArrayList();
                        byAlbum.put(albumId, albumTracks);
                    }
                    ((List) albumTracks).add(obj);
                }
                Collection values = byAlbum.values();
                ArrayList albumItems = new ArrayList(CollectionUtils.collectionSizeOrDefault(values));
                Iterator it = values.iterator();
                while (it.hasNext()) {
                    List list = (List) it.next();
                    // The album's id, name and artist come from its first track, so an album whose
                    // tracks have different artists shows only the first one.
                    String albumMediaId = P_ALBUM + ((RouteSuggestion) list.get(0)).albumId;
                    String album = ((RouteSuggestion) list.get(0)).album;
                    String artist = ((RouteSuggestion) list.get(0)).artist;
                    RouteSuggestion first = (RouteSuggestion) list.get(0);
                    // Album art URI; built but not attached to the item.
                    ContentUris.withAppendedId(RouteSuggestion.CONTENT_URI, first.albumId);
                    albumItems.add(buildFolderItem(albumMediaId, album, artist, 10));
                }
                // The order comes from the BleGattStream(1) comparator; with no tracks the folder
                // shows the notice item instead of an empty list.
                List sortedAlbums = CollectionUtils2.sortedWith(albumItems, new BleGattStream(1));
                return sortedAlbums.isEmpty() ? b_2.w(buildNoticeItem()) : sortedAlbums;
            }
            if (parentId.equals(L_ARTISTS)) {
                List<RouteSuggestion> tracks = LocalMusicLoader.loadLocalTracks(this);
                // Grouping uses the exact artist string, so names that differ in case or spacing
                // become separate folders.
                LinkedHashMap byArtist = new LinkedHashMap();
                for (Object obj : tracks) {
                    String artist = ((RouteSuggestion) obj).artist;
                    Object artistTracks = byArtist.get(artist);
                    if (artistTracks == null) {
                        artistTracks = new ArrayList();
                        byArtist.put(artist, artistTracks);
                    }
                    ((List) artistTracks).add(obj);
                }
                Set<Map.Entry> entries = byArtist.entrySet();
                ArrayList artistItems = new ArrayList(CollectionUtils.collectionSizeOrDefault(entries));
                for (Map.Entry entry : entries) {
                    String artist = (String) entry.getKey();
                    List artistTracks = (List) entry.getValue();
                    int size = artistTracks.size();
                    // Uri.encode escapes '/' and '|' in the name, which keeps the artist id from
                    // splitting at the song separator. The subtitle formats the group's track
                    // count, and mask 8 leaves the subtitle and media type 11 as given.
                    artistItems.add(buildFolderItemDefaults(this, StringFormat.concat(P_ARTIST, Uri.encode(artist)), artist, getString(2131362263, Integer.valueOf(size)), 11, 8));
                }
                List sortedArtists = CollectionUtils2.sortedWith(artistItems, new BleGattStream(2));
                return sortedArtists.isEmpty() ? b_2.w(buildNoticeItem()) : sortedArtists;
            }
            return null;
        }
        // Song lists get items without a URI; the playable URI is added only when findItemById
        // resolves the id.
        List<RouteSuggestion> songs = querySongs(parentId);
        ArrayList songItems = new ArrayList(CollectionUtils.collectionSizeOrDefault(songs));
        for (RouteSuggestion song : songs) {
            songItems.add(buildSongItem(parentId, song, false));
        }
        if (songItems.isEmpty()) {
            return b_2.w(buildNoticeItem());
        }
        return songItems;
    }

    public final BrowsableItem buildRadioItem(LiveTrack liveTrack) {
        String fileUrl;
        if (liveTrack != null) {
            fileUrl = liveTrack.fileUrl;
        } else {
            fileUrl = null;
        }
        // Without a live track there is no URI and thus no request, so the placeholder item has
        // nothing to play.
        Uri uri = fileUrl == null ? null : Uri.parse(fileUrl);
        MetaBuilder metaBuilder = new MetaBuilder();
        // With a track, the title and artist come from it and the subtitle is cleared; without
        // one, all three come from string resources.
        metaBuilder.title = liveTrack != null ? liveTrack.title : getString(2131362220);
        metaBuilder.artist = liveTrack != null ? liveTrack.performedBy : getString(2131362223);
        metaBuilder.description = getString(2131362223);
        metaBuilder.subtitle = liveTrack == null ? getString(2131362221) : null;
        Bundle extras;
        if (liveTrack != null) {
            extras = new Bundle();
            // The station's track id travels in the item extras under "stationTrackId".
            extras.putString("stationTrackId", liveTrack.trackId);
        } else {
            extras = null;
        }
        metaBuilder.extras = extras;
        metaBuilder.isBrowsable = Boolean.FALSE;
        metaBuilder.isPlayable = Boolean.TRUE;
        metaBuilder.mediaType = 4;
        ItemMeta itemMeta = new ItemMeta(metaBuilder);
        ActivityBase artworkConfig = new ActivityBase();
        Assertions.checkState(artworkConfig.artworkUri == null || artworkConfig.artwork != null);
        // The request is built only when a URI exists, and a UrlResolver is attached only if the
        // config has artwork.
        UriRequest request = uri != null
                ? new UriRequest(uri, null, artworkConfig.artwork != null ? new UrlResolver(artworkConfig) : null, null, Collections.EMPTY_LIST, null, FixedList.EMPTY, -9223372036854775807L)
                : null;
        return new BrowsableItem(RADIO_ID, new ItemHolder(new AccountInfo()), request, new ItemExtras(new AccountDialogListener()), itemMeta, ItemType.DEFAULT);
    }

    public static BrowsableItem buildSongItem(String parentId, RouteSuggestion routeSuggestion, boolean withUri) {
        // For parent "songs" and track 1001 the id is "songs|1001", which findItemById splits back
        // at the first '|'.
        String mediaId = parentId + "|" + routeSuggestion.id;
        Uri uri;
        if (withUri) {
            // The track id is appended to MediaStore's external audio URI, giving the content URI
            // the player reads.
            uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, routeSuggestion.id);
        } else {
            uri = null;
        }
        MetaBuilder metaBuilder = new MetaBuilder();
        metaBuilder.title = routeSuggestion.title;
        metaBuilder.artist = routeSuggestion.artist;
        metaBuilder.album = routeSuggestion.album;
        metaBuilder.isBrowsable = Boolean.FALSE;
        metaBuilder.isPlayable = Boolean.TRUE;
        metaBuilder.mediaType = 1;
        ItemMeta itemMeta = new ItemMeta(metaBuilder);
        ActivityBase artworkConfig = new ActivityBase();
        Assertions.checkState(artworkConfig.artworkUri == null || artworkConfig.artwork != null);
        UriRequest request = uri != null
                ? new UriRequest(uri, null, artworkConfig.artwork != null ? new UrlResolver(artworkConfig) : null, null, Collections.EMPTY_LIST, null, FixedList.EMPTY, -9223372036854775807L)
                : null;
        return new BrowsableItem(mediaId, new ItemHolder(new AccountInfo()), request, new ItemExtras(new AccountDialogListener()), itemMeta, ItemType.DEFAULT);
    }

    public final List<RouteSuggestion> querySongs(String parentId) {
        // Every call reloads the whole local library through LocalMusicLoader and filters it in
        // memory.
        List<RouteSuggestion> tracks = LocalMusicLoader.loadLocalTracks(this);
        if (Intrinsics.areEqual(parentId, L_SONGS)) {
            return tracks;
        }
        if (StringUtils.startsWith(parentId, P_ALBUM)) {
            // A non-numeric suffix such as "album/x" parses to null, which makes every track fail
            // the test below and yields an empty list.
            Long albumId = NumberParser2.parseLongOrNull(StringExt.removePrefix(parentId, P_ALBUM));
            ArrayList albumTracks = new ArrayList();
            for (Object obj : tracks) {
                if (albumId == null || ((RouteSuggestion) obj).albumId != albumId.longValue()) {
                    obj = null;
                }
                if (obj != null) {
                    albumTracks.add(obj);
                }
            }
            return albumTracks;
        }
        if (StringUtils.startsWith(parentId, P_ARTIST)) {
            // Decoding undoes the Uri.encode used when the artist folder id was built; matching is
            // exact.
            String artist = Uri.decode(StringExt.removePrefix(parentId, P_ARTIST));
            ArrayList artistTracks = new ArrayList();
            Iterator it = tracks.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                if (Intrinsics.areEqual(((RouteSuggestion) next).artist, artist)) {
                    artistTracks.add(next);
                }
            }
            return artistTracks;
        }
        // Any other parent, including "" from an id without '|', yields an empty list.
        return EmptyList.INSTANCE;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        if (intent == null) {
            return null;
        }
        // Media library binds get the session binder under the shared lock, and checkStateNotNull
        // throws if it has not been set. Other actions go to the superclass.
        if ("androidx.media3.session.MediaLibraryService".equals(intent.getAction())) {
            synchronized (this.lock) {
                SessionBinder sessionBinder = this.binder;
                Assertions.checkStateNotNull(sessionBinder);
                return sessionBinder;
            }
        }
        return super.onBind(intent);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        PlayerBuilder playerBuilder = new PlayerBuilder(this);
        HttpSourceFactory httpSourceFactory = new HttpSourceFactory();
        // Sets HTTP timeouts of 30 s to connect and 45 s to read; cross-protocol redirects let a
        // stream URL move between http and https.
        httpSourceFactory.connectTimeoutMs = 30000;
        httpSourceFactory.readTimeoutMs = 45000;
        httpSourceFactory.allowCrossProtocolRedirects = true;
        SourceProvider dataSourceFactory = new SourceProvider(this, httpSourceFactory);
        MediaSourceFactory mediaSourceFactory = new MediaSourceFactory(dataSourceFactory);
        // Each setter is guarded by checkState(!built) because the builder may only be configured
        // before it is marked built; setting built earlier would make the later checks throw.
        Assertions.checkState(!playerBuilder.built);
        playerBuilder.mediaSourceFactorySupplier = new FactorySupplier(0, mediaSourceFactory);
        BufferConfig audioAttributes = new BufferConfig(2, 0, 1, 1, 0);
        Assertions.checkState(!playerBuilder.built);
        playerBuilder.audioAttributes = audioAttributes;
        playerBuilder.handleAudioFocus = true;
        Assertions.checkState(!playerBuilder.built);
        playerBuilder.handleAudioBecomingNoisy = true;
        Assertions.checkState(!playerBuilder.built);
        // Marked built just before PlayerControls takes the builder, so any later builder change
        // fails its check.
        playerBuilder.built = true;
        PlayerControls playerControls = new PlayerControls(playerBuilder);
        this.player = playerControls;
        // The listener is attached before the session exists, so player events from the start
        // reach playerListener.
        playerControls.addListener(playerListener);
        // Tapping the session opens MainActivity; on SDK 31 and newer the check below rejects a
        // PendingIntent that does not target an activity.
        PendingIntent pendingIntentActivity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 201326592);
        PlayerControls currentPlayer = this.player;
        if (currentPlayer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("player");
            throw null;
        }
        MusicSessionCallback musicSessionCallback = new MusicSessionCallback(this);
        if (SdkInfo.SDK_INT >= 31) {
            Assertions.checkArgument(ActivityFlags.isActivity(pendingIntentActivity));
        }
        ServiceCallbacks serviceCallbacks = new ServiceCallbacks(this);
        SourceProvider bitmapSource = new SourceProvider(3, serviceCallbacks);
        // The session is given the player built above and the MusicSessionCallback, so it must be
        // created after both.
        this.session = new SessionWrapper(this, "", currentPlayer, pendingIntentActivity, FixedList.EMPTY, musicSessionCallback, bitmapSource, 1);
    }

    @Override
    public final void onDestroy() {
        // Pending main-thread callbacks are dropped first, so none of them run against the
        // released session or player.
        this.mainHandler.removeCallbacksAndMessages(null);
        SessionController sessionController = this.session;
        if (sessionController != null) {
            // The session is released before the player it wraps. If onCreate never set either
            // field, the matching uninitialized-property error is thrown instead and
            // super.onDestroy() is not reached.
            sessionController.release();
            PlayerControls playerControls = this.player;
            if (playerControls != null) {
                playerControls.release();
                super.onDestroy();
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("player");
                throw null;
            }
        }
        Intrinsics.throwUninitializedPropertyAccessException("session");
        throw null;
    }
}
