/*
 * Orders song lists case-insensitively by the album of each list's first song.
 */
package com.obtevan.myandroidauto.carlink

import com.obtevan.myandroidauto.music.Song
import java.util.Comparator

@Suppress("UNCHECKED_CAST")
internal class AlbumOfFirstSongOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // An empty list throws here, at index 0.
        val aAlbum = ((a as List<Song>)[0].album).lowercase()
        val bAlbum = ((b as List<Song>)[0].album).lowercase()
        return compareValues(aAlbum, bAlbum)
    }
}
