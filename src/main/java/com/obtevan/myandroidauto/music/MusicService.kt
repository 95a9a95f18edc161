/*
 * Serves the device's music library and a live radio station to media controllers such as Android
 * Auto. Browse requests reach LibraryCallback, which builds folder and song items through
 * children, itemFor and songsIn. Playback requests pass through onSetMediaItems or
 * onAddMediaItems, which turn media ids into items that carry URIs. While the radio item is
 * current, playerListener and the resync runnable call followStation on the main Handler.
 * followStation keeps the player on the station's current track and position, using the shared
 * fields radioTrackId and lastStationCheck. onCreate builds the player before the session that
 * wraps it, and onDestroy clears every posted runnable before releasing both.
 */
package com.obtevan.myandroidauto.music

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionError
import com.obtevan.myandroidauto.Io
import com.obtevan.myandroidauto.MainActivity
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.onMain
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import kotlin.math.abs

/** Music app exposed to Android Auto through the Media3 media-library service. */
class MusicService : MediaLibraryService() {

    /**
     * Media ids form a tree. Root holds the radio, songs, albums and artists folders, album
     * folders are "album/<albumId>" and artist folders are "artist/<encoded name>". A song id is
     * "<folderId>|<songId>", so "album/7|42" is song 42 as browsed inside album 7.
     */
    companion object {
        private const val TAG = "MusicService"

        /** Song media ids are `folderId|songId`. */
        const val ROOT_ID = "root"
        private const val ALBUMS_ID = "albums"
        private const val ALBUM_PREFIX = "album/"
        private const val ARTISTS_ID = "artists"
        private const val ARTIST_PREFIX = "artist/"
        private const val SONGS_ID = "songs"
        const val RADIO_FOLDER_ID = "radio"
        /**
         * This id itself contains '|', so every parser checks for it before splitting an id at its
         * last '|' as a song id.
         */
        const val RADIO_ID = "radio|live"

        /** Extras key carrying the station's track id on the radio item. */
        private const val EXTRA_TRACK_ID = "stationTrackId"

        /** Resync period, retry delay and the largest drift tolerated from the station position. */
        private const val RESYNC_MS = 20_000L
        /**
         * Also used as the minimum gap between station queries in resync.
         */
        private const val RETRY_MS = 5_000L
        /**
         * Playback is re-seeked only when it differs from the station position by more than this,
         * for example 7 s apart but not 5 s.
         */
        private const val DRIFT_MS = 6_000L

        /** A playable copy of the item [mediaId] names, or null (BackgroundTask kind 6). Blocks. */
        @JvmStatic
        fun findItemById(service: MusicService, mediaId: String): MediaItem? = service.resolve(mediaId)
    }

    private lateinit var player: ExoPlayer
    private lateinit var session: MediaLibrarySession
    private val main = Handler(Looper.getMainLooper())
    /**
     * Time of the last station query on the elapsedRealtime clock. It starts at 0, so the first
     * resync always queries.
     */
    private var lastStationCheck = 0L
    /**
     * Station track id loaded in the player. Null means no known track, which makes the next
     * followStation reload the radio item.
     */
    private var radioTrackId: String? = null

    /**
     * Player events drive the radio-following logic. Each handler acts only while the current item
     * is the radio item, or clears state tied to it.
     */
    private val playerListener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Becomes null for any non-radio item and for a radio item built without a track,
            // because only radioItem(track) sets the extra.
            radioTrackId = mediaItem
                ?.takeIf { it.mediaId == RADIO_ID }?.mediaMetadata?.extras
                ?.getString(EXTRA_TRACK_ID)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // A finished radio track is followed by whatever the station plays next.
            if (playbackState == Player.STATE_ENDED && isRadio()) {
                // Clearing the id makes followStation load whatever track the station reports
                // rather than treat it as already playing.
                radioTrackId = null
                main.postDelayed({ followStation(true) }, 1500)
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Any pending resync is removed first, so at most one resync chain is ever scheduled.
            main.removeCallbacks(resync)
            if (isPlaying && isRadio()) main.post(resync)
        }

        override fun onPlayerError(error: PlaybackException) {
            if (!isRadio()) return
            Log.w(TAG, "Radio playback failed, retrying from the station", error)
            // Cleared so the retry reloads the item even when the station still reports the same
            // track.
            radioTrackId = null
            main.postDelayed({ followStation(true) }, RETRY_MS)
        }
    }

    /**
     * Runs every RESYNC_MS while radio is current and reschedules itself. The station query is
     * skipped when one ran within RETRY_MS. Example: a query 3 s ago skips this round, while one 8
     * s ago triggers followStation(false).
     */
    private val resync = object : Runnable {
        override fun run() {
            if (!isRadio()) return // stop once the radio item is no longer current
            if (SystemClock.elapsedRealtime() - lastStationCheck > RETRY_MS) followStation(false)
            main.postDelayed(this, RESYNC_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Connect and read timeouts are 30 s and 45 s. Cross-protocol redirects let http and https
        // stream URLs redirect to each other.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(30_000)
            .setReadTimeoutMs(45_000)
            .setAllowCrossProtocolRedirects(true)
        // Passing true with the audio attributes makes the player manage audio focus. Noisy
        // handling pauses playback when audio output is unplugged.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(DefaultDataSource.Factory(this, httpFactory))
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        player.addListener(playerListener)
        // The PendingIntent opens MainActivity when a controller shows the session's activity, and
        // it is immutable.
        val launch = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // LibraryCallback is an inner class, so the session's callbacks call this service's tree
        // functions directly.
        session = MediaLibrarySession.Builder(this, player, LibraryCallback())
            .setSessionActivity(launch)
            .build()
    }

    /**
     * Every controller receives the same single session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

    override fun onDestroy() {
        // Removing all posted runnables first keeps resync and the delayed retries from touching
        // the player after release.
        main.removeCallbacksAndMessages(null)
        session.release()
        player.release()
        super.onDestroy()
    }

    // --- Library tree ----------------------------------------------------

    private fun folder(id: String, title: String, subtitle: String? = null,
                       artwork: Uri? = null, type: Int = MediaMetadata.MEDIA_TYPE_FOLDER_MIXED): MediaItem =
        MediaItem.Builder().setMediaId(id).setMediaMetadata(
            MediaMetadata.Builder().setTitle(title).setSubtitle(subtitle).setArtworkUri(artwork)
                .setIsBrowsable(true).setIsPlayable(false).setMediaType(type).build()
        ).build()

    /**
     * Placeholder shown in empty folders. It has a fixed id and is neither browsable nor playable,
     * and itemFor("notice") finds no match and returns null.
     */
    private fun notice(text: String): MediaItem =
        MediaItem.Builder().setMediaId("notice").setMediaMetadata(
            MediaMetadata.Builder().setTitle(text).setIsBrowsable(false).setIsPlayable(false).build()
        ).build()

    /** A track; the URI is only attached when `withUri` is set. */
    internal fun songItem(parent: String, song: Song, withUri: Boolean): MediaItem {
        // The song id keeps its folder, so a later play request can queue that folder. Browse
        // results pass withUri false, and URIs are attached only in resolve and onSetMediaItems.
        val builder = MediaItem.Builder().setMediaId("$parent|${song.id}")
        if (withUri) builder.setUri(song.uri)
        return builder.setMediaMetadata(
            MediaMetadata.Builder().setTitle(song.title).setArtist(song.artist).setAlbumTitle(song.album)
                .setIsBrowsable(false).setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC).build()
        ).build()
    }

    /** The radio entry; without a track it only shows the station. */
    private fun radioItem(track: LiveTrack?): MediaItem =
        MediaItem.Builder().setMediaId(RADIO_ID)
            .setUri(track?.fileUrl)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(track?.title ?: getString(R.string.radio_live))
                    .setArtist(track?.performedBy ?: getString(R.string.radio_station))
                    .setStation(getString(R.string.radio_station))
                    .setSubtitle(if (track == null) getString(R.string.radio_live_subtitle) else null)
                    .setExtras(track?.let { Bundle().apply { putString(EXTRA_TRACK_ID, it.id) } })
                    .setIsBrowsable(false).setIsPlayable(true).setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                    .build()
            ).build()

    /** Songs that make up a folder. */
    internal fun songsIn(parentId: String): List<Song> {
        // Every call reloads the whole library from MusicLibrary and filters it.
        val all = MusicLibrary.songs(this)
        return when {
            parentId == SONGS_ID -> all
            // A malformed album id, for example "album/x", fails toLongOrNull and yields an empty
            // list.
            parentId.startsWith(ALBUM_PREFIX) ->
                parentId.removePrefix(ALBUM_PREFIX).toLongOrNull()
                    ?.let { albumId -> all.filter { it.albumId == albumId } } ?: emptyList()
            parentId.startsWith(ARTIST_PREFIX) -> {
                // Decoding reverses the Uri.encode used when building artist folders, for example
                // "artist/AC%2FDC" becomes "AC/DC".
                val artist = Uri.decode(parentId.removePrefix(ARTIST_PREFIX))
                all.filter { it.artist == artist }
            }
            else -> emptyList()
        }
    }

    /**
     * Returns null only for ids outside the tree, which callers report as ERROR_BAD_VALUE. A known
     * folder with no songs returns a single notice item instead of an empty list.
     */
    internal fun children(parentId: String): List<MediaItem>? = when {
        parentId == ROOT_ID -> listOf(
            folder(RADIO_FOLDER_ID, getString(R.string.radio_folder), getString(R.string.radio_station),
                type = MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS),
            folder(SONGS_ID, getString(R.string.songs)),
            folder(ALBUMS_ID, getString(R.string.albums), type = MediaMetadata.MEDIA_TYPE_FOLDER_ALBUMS),
            folder(ARTISTS_ID, getString(R.string.artists), type = MediaMetadata.MEDIA_TYPE_FOLDER_ARTISTS)
        )
        // The radio folder lists the station without a track, and the live track is fetched only
        // when playback starts.
        parentId == RADIO_FOLDER_ID -> listOf(radioItem(null))
        parentId == SONGS_ID || parentId.startsWith(ALBUM_PREFIX) || parentId.startsWith(ARTIST_PREFIX) ->
            songsIn(parentId).map { songItem(parentId, it, false) }.ifEmpty { listOf(emptyNotice()) }
        // Albums are grouped by albumId, and the first track of each group supplies the title,
        // artist and artwork. Results are sorted by title, ignoring case.
        parentId == ALBUMS_ID -> MusicLibrary.songs(this).groupBy { it.albumId }
            .map { (_, tracks) ->
                folder("$ALBUM_PREFIX${tracks[0].albumId}", tracks[0].album, tracks[0].artist,
                    tracks[0].artworkUri, MediaMetadata.MEDIA_TYPE_ALBUM)
            }
            .sortedBy { it.mediaMetadata.title.toString().lowercase() }
            .ifEmpty { listOf(emptyNotice()) }
        // Artists are grouped by their exact string. Uri.encode escapes '|' and '/', so the last
        // '|' of a song id under an artist folder is always the song separator.
        parentId == ARTISTS_ID -> MusicLibrary.songs(this).groupBy { it.artist }
            .map { (artist, tracks) ->
                folder("$ARTIST_PREFIX${Uri.encode(artist)}", artist,
                    getString(R.string.song_count, tracks.size), type = MediaMetadata.MEDIA_TYPE_ARTIST)
            }
            .sortedBy { it.mediaMetadata.title.toString().lowercase() }
            .ifEmpty { listOf(emptyNotice()) }
        else -> null // not ours
    }

    /**
     * The message tells a missing library apart from missing read permission.
     */
    private fun emptyNotice(): MediaItem = notice(
        getString(if (MusicLibrary.hasPermission(this)) R.string.no_music else R.string.no_music_permission)
    )

    internal fun itemFor(mediaId: String): MediaItem? = when {
        mediaId == ROOT_ID -> folder(ROOT_ID, getString(R.string.app_name))
        mediaId == RADIO_ID -> radioItem(null)
        // The id is split at its last '|'. A non-numeric song part makes songId null, so nothing
        // matches and the result is null.
        mediaId.contains('|') -> {
            val parent = mediaId.substringBeforeLast('|')
            val songId = mediaId.substringAfterLast('|').toLongOrNull()
            songsIn(parent).firstOrNull { songId != null && it.id == songId }?.let { songItem(parent, it, false) }
        }
        else -> children(ROOT_ID)?.firstOrNull { it.mediaId == mediaId }
            ?: children(ALBUMS_ID)?.firstOrNull { it.mediaId == mediaId }
            ?: children(ARTISTS_ID)?.firstOrNull { it.mediaId == mediaId }
    }

    /** Resolves a media id to a playable item. */
    internal fun resolve(mediaId: String): MediaItem? {
        if (mediaId == RADIO_ID) {
            // Returns null when the station reports no current track.
            val track = RadioStation.nowPlaying() ?: return null // no live stream to offer
            return radioItem(track)
        }
        // An id without '|' gets parent "" and keeps the whole id as song part. "albums" fails the
        // number parse, and "123" looks in folder "", which has no songs, so both return null.
        val parent = mediaId.substringBeforeLast('|', missingDelimiterValue = "")
        val songId = mediaId.substringAfterLast('|').toLongOrNull() ?: return null
        val song = songsIn(parent).firstOrNull { it.id == songId } ?: return null
        return songItem(parent, song, withUri = true)
    }

    /**
     * Setting lastStationCheck here keeps the first resync from querying again within RETRY_MS.
     * checkNotNull makes the returned future fail when the station reports no track. The item
     * starts at index 0 at the station's current position.
     */
    private fun liveRadio(): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
        lastStationCheck = SystemClock.elapsedRealtime()
        return Futures.transform(
            Io.run { checkNotNull(RadioStation.nowPlaying()) },
            { track -> MediaSession.MediaItemsWithStartPosition(listOf(radioItem(track)), 0, track.positionMs) },
            MoreExecutors.directExecutor()
        )
    }

    /**
     * Reads the player, so it is called from the main thread: the listener, resync and posted
     * runnables.
     */
    private fun isRadio() = player.currentMediaItem?.mediaId == RADIO_ID

    /** Keeps radio playback in step with the station's current track and position. */
    private fun followStation(retry: Boolean) {
        // Stamped before the query so resync does not start a second query while this one is
        // pending.
        lastStationCheck = SystemClock.elapsedRealtime()
        Io.run { RadioStation.nowPlaying() }.onMain(this) { track, _ ->
            if (!isRadio()) return@onMain
            if (track == null) {
                // Only retrying callers reschedule. Resync passes false because it already runs
                // again after RESYNC_MS.
                if (retry) main.postDelayed({ followStation(true) }, RETRY_MS)
                return@onMain
            }
            // Within the station track's last 2 s, this waits 2.5 s for the next track instead of
            // loading the ending one. Example: durationSec 200 gives a threshold of 198000, so
            // positionMs 198500 waits. A durationSec of 0 skips this check.
            if (track.durationSec > 0 && track.positionMs >= track.durationSec * 1000L - 2_000) {
                main.postDelayed({ followStation(retry) }, 2_500) // wait for the next track
                return@onMain
            }
            // A different track id, including null after an end or error, loads the station's
            // track at its current position.
            if (track.id != radioTrackId) {
                player.setMediaItem(radioItem(track), track.positionMs)
                player.prepare(); player.play()
                return@onMain
            }
            // Seek only when playback has drifted too far from the station's position.
            if (player.isPlaying && abs(player.currentPosition - track.positionMs) > DRIFT_MS) {
                // No seek is made when the target lies within the last 2 s of the loaded item.
                // Example: with a player duration of 180000 and a station position of 179000, it
                // returns without seeking.
                if (player.duration != C.TIME_UNSET && track.positionMs >= player.duration - 2_000) return@onMain
                player.seekTo(track.positionMs)
            }
        }
    }

    private inner class LibraryCallback : MediaLibrarySession.Callback {
        override fun onGetLibraryRoot(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> = Futures.immediateFuture(
            LibraryResult.ofItem(folder(ROOT_ID, getString(R.string.app_name)), params)
        )

        /**
         * Both the page and pageSize values go unused, so the whole child list is returned at
         * once. children runs through Io.run, and a null result becomes ERROR_BAD_VALUE.
         */
        override fun onGetChildren(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo,
            parentId: String, page: Int, pageSize: Int, params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = Futures.transform(
            Io.run { children(parentId) },
            { result -> result?.let { LibraryResult.ofItemList(ImmutableList.copyOf(it), params) }
                ?: LibraryResult.ofError(SessionError.ERROR_BAD_VALUE) },
            MoreExecutors.directExecutor()
        )

        /**
         * A null from itemFor, as for an unknown id or the notice item, becomes ERROR_BAD_VALUE.
         */
        override fun onGetItem(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.transform(
                Io.run { itemFor(mediaId) },
                { item -> item?.let { LibraryResult.ofItem(it, null) }
                    ?: LibraryResult.ofError(SessionError.ERROR_BAD_VALUE) },
                MoreExecutors.directExecutor()
            )

        override fun onSetMediaItems(
            mediaSession: MediaSession, controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // Radio starts at the station's current track and position.
            val asked = mediaItems.singleOrNull()
            // Radio is chosen only when exactly one item is requested and that item is the radio
            // id.
            if (asked?.mediaId == RADIO_ID) return liveRadio()
            return Io.run {
                // A single song queues its whole folder, starting at that song.
                val selected = asked
                if (selected != null && selected.mediaId.contains('|')) {
                    val parentId = selected.mediaId.substringBeforeLast('|')
                    val songId = selected.mediaId.substringAfterLast('|').toLongOrNull()
                    val songs = songsIn(parentId)
                    // indexOfFirst returns -1 when the song is missing, which is clamped to 0, so
                    // the queue then starts at the folder's first song. Example: "album/7|42" with
                    // 42 as the third song starts at index 2. The requested start position is not
                    // used here, and playback starts at 0.
                    val start = songs.indexOfFirst { songId != null && it.id == songId }.coerceAtLeast(0)
                    MediaSession.MediaItemsWithStartPosition(
                        songs.map { songItem(parentId, it, true) }, start, 0
                    )
                } else {
                    // Ids that fail to resolve are dropped. A startIndex of C.INDEX_UNSET (-1) is
                    // clamped to 0.
                    MediaSession.MediaItemsWithStartPosition(
                        mediaItems.mapNotNull { resolve(it.mediaId) }, startIndex.coerceAtLeast(0), startPositionMs
                    )
                }
            }
        }

        /**
         * Each id is resolved to an item with a URI, and ids that fail to resolve are dropped from
         * the added list.
         */
        override fun onAddMediaItems(
            mediaSession: MediaSession, controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> =
            Io.run { mediaItems.mapNotNull { resolve(it.mediaId) }.toMutableList() }
    }
}
