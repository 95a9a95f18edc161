/*
 * Reads every music row from the shared MediaStore audio table and turns each row into a
 * RouteSuggestion, using localized unknown-value strings for missing titles, artists and albums.
 * loadLocalTracks needs the audio read permission to be granted already. It never requests the
 * permission, and it returns r_2.g when the permission is missing.
 */
package app.automotive;

import A1.r_2;

import android.Manifest;
import android.app.Service;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

import com.obtevan.myandroidauto.R;

import java.util.ArrayList;
import java.util.List;

/** Reads the device's local music library from MediaStore. */
public abstract class LocalMusicLoader {
    /**
     * From API 33 on, READ_MEDIA_AUDIO is the permission checked; older releases check
     * READ_EXTERNAL_STORAGE.
     */
    public static final String AUDIO_PERMISSION =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO
        : Manifest.permission.READ_EXTERNAL_STORAGE;

    public static List loadLocalTracks(Service service) {
        if (r.a_2.s(service, AUDIO_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            return r_2.g;
        }
        // The cursor reads below use column indexes 0 to 5, so this order must match them exactly.
        String[] projection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
        };
        ArrayList tracks = new ArrayList<>();
        // Only rows flagged as music are returned, sorted by title without regard to case.
        // try-with-resources closes the cursor, and a null cursor yields an empty list.
        try (Cursor c = service.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Audio.Media.IS_MUSIC + " != 0",
                null,
                MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC")) {
            if (c != null) {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    String title = c.getString(1);
                    if (title == null || Q1.p_2.Y(title)) {
                        title = service.getString(R.string.unknown_title);
                    }
                    String artist = c.getString(2);
                    String unknownArtist = service.getString(R.string.unknown_artist);
                    // Artist and album also treat MediaStore.UNKNOWN_STRING as missing; the title
                    // check does not.
                    if (artist == null || Q1.p_2.Y(artist) || artist.equals(MediaStore.UNKNOWN_STRING)) {
                        artist = unknownArtist;
                    }
                    String album = c.getString(3);
                    String unknownAlbum = service.getString(R.string.unknown_album);
                    if (album == null || Q1.p_2.Y(album) || album.equals(MediaStore.UNKNOWN_STRING)) {
                        album = unknownAlbum;
                    }
                    long albumId = c.getLong(4);
                    // The duration stays in milliseconds, as MediaStore stores it.
                    long durationMs = c.getLong(5);
                    tracks.add(new RouteSuggestion(id, title, artist, album, albumId, durationMs));
                }
            }
        }
        return tracks;
    }
}
