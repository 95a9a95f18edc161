/*
 * Lists the device's audio files marked as music from MediaStore, sorted by title ignoring case,
 * and turns each row into a Song with localized placeholders for missing text. The permission name
 * depends on the API level. songs() checks that permission first and returns an empty list when it
 * is not granted or when the query gives no cursor.
 */
package com.obtevan.myandroidauto.music

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.obtevan.myandroidauto.core.R

/** MediaStore audio reader. Needs [permission] to return any songs. */
object MusicLibrary {

    /**
     * From API 33 the audio-specific media permission is required; older versions use the broader
     * storage read permission.
     */
    val permission: String =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    fun hasPermission(context: Context) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun songs(context: Context): List<Song> {
        if (!hasPermission(context)) return emptyList()
        val proj = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
        )
        val out = mutableListOf<Song>()
        val cur = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj,
            "${MediaStore.Audio.Media.IS_MUSIC} != 0", null,
            "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE ASC"
        ) ?: return out
        cur.use {
            // Columns are read by their position in the projection.
            while (it.moveToNext()) {
                // The title only falls back when blank, while artist and album also treat
                // MediaStore's literal "<unknown>" value as missing.
                out += Song(
                    id = it.getLong(0),
                    title = it.getString(1).orEmpty().ifBlank { context.getString(R.string.unknown_title) },
                    artist = it.getString(2).orUnknown(context.getString(R.string.unknown_artist)),
                    album = it.getString(3).orUnknown(context.getString(R.string.unknown_album)),
                    albumId = it.getLong(4),
                    durationMs = it.getLong(5),
                )
            }
        }
        return out
    }

    /**
     * The isNullOrBlank check has already ruled out null, so the !! cannot throw here.
     */
    private fun String?.orUnknown(fallback: String) =
        if (this.isNullOrBlank() || this == "<unknown>") fallback else this!!
}
