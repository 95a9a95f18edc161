/*
 * What the music tests share: a phone's media, served as the system would (MediaStore's songs and a document
 * tree picked through SAF, each file a short WAV), and a wait that runs the main looper while the app's
 * background work finishes.
 */
package com.obtevan.myandroidauto.music;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class MusicTesting {
    public static final String DOCS = "com.android.externalstorage.documents";
    /** The picked tree: the phone's "Music/Car" folder. */
    public static final Uri TREE = DocumentsContract.buildTreeDocumentUri(DOCS, "primary:Music/Car");

    /** id, title, artist, album, album id: two albums of one artist and a single of another. */
    static final Object[][] SONGS = {
            {11L, "Morning Drive", "The Sunrise Band", "Sunrise", 1L},
            {12L, "Open Road", "The Sunrise Band", "Sunrise", 1L},
            {13L, "Rain Song", "Monsoon Trio", "Monsoon", 2L},
            {14L, "City Lights", "The Sunrise Band", "Night Shift", 3L},
    };

    /** documentId, name, mime: the picked folder's rows (one subfolder, two songs, a text file). */
    static final String[][] DOCUMENTS = {
            {"primary:Music/Car/Old", "Old", DocumentsContract.Document.MIME_TYPE_DIR},
            {"primary:Music/Car/Highway.mp3", "Highway.mp3", "audio/mpeg"},
            {"primary:Music/Car/Tunnel.ogg", "Tunnel.ogg", "application/octet-stream"},
            {"primary:Music/Car/notes.txt", "notes.txt", "text/plain"},
    };

    private MusicTesting() {
    }

    /** Songs in MediaStore and a document tree, readable by the app (permission granted). */
    public static void installMedia() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(PhoneMedia.class, DOCS);
    }

    /** Runs the main looper (the app's background pool works meanwhile) until done holds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 1 s 8 kHz WAV of silence. */
    static File wav() throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.wav");
        if (!f.exists()) {
            byte[] b = new byte[44 + 8000];
            byte[] head = "RIFF....WAVEfmt ".getBytes();
            System.arraycopy(head, 0, b, 0, head.length);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(b);
            }
        }
        return f;
    }

    /** MediaStore's audio table and the documents provider, as far as the app asks them. */
    public static final class PhoneMedia extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.getAuthority().equals(MediaStore.AUTHORITY)) {
                Object[][] songs = SONGS.clone();
                java.util.Arrays.sort(songs, (x, y) -> ((String) x[1]).compareToIgnoreCase((String) y[1]));
                for (Object[] s : songs) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        String col = projection[i];
                        row[i] = col.equals(MediaStore.Audio.Media._ID) ? s[0] : col.equals(MediaStore.Audio.Media.TITLE) ? s[1]
                                : col.equals(MediaStore.Audio.Media.ARTIST) ? s[2] : col.equals(MediaStore.Audio.Media.ALBUM) ? s[3]
                                : col.equals(MediaStore.Audio.Media.ALBUM_ID) ? s[4] : 180_000L;
                    }
                    c.addRow(row);
                }
            } else {
                String parent = DocumentsContract.getDocumentId(uri);
                for (String[] d : DOCUMENTS) {
                    if (d[0].substring(0, d[0].lastIndexOf('/')).equals(parent)) c.addRow(new Object[]{d[0], d[1], d[2]});
                }
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                return ParcelFileDescriptor.open(wav(), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new java.io.FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public String getType(Uri uri) {
            return "audio/wav";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
