package com.obtevan.myandroidauto.music

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

/** One MediaStore song, as MusicLibrary reads it. Fields are plain Java fields for the Java callers. */
data class Song(
    @JvmField val id: Long,
    @JvmField val title: String,
    @JvmField val artist: String,
    @JvmField val album: String,
    @JvmField val albumId: Long,
    @JvmField val durationMs: Long,
) {
    /** The song's content URI, which players and the car link's stream open. */
    val uri: Uri get() = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)

    /** MediaStore's picture for the song's album. */
    val artworkUri: Uri get() = ContentUris.withAppendedId(ALBUM_ART, albumId)

    companion object {
        private val ALBUM_ART: Uri = Uri.parse("content://media/external/audio/albumart")
    }
}
