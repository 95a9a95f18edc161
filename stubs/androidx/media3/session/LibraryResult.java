/*
 * Stand-in for androidx.media3's LibraryResult: a media library's answer to a browser, a result code (RESULT_SUCCESS
 * or a SessionError code), the value (an item or a list of items) and the library params it was asked with.
 */
package androidx.media3.session;

import androidx.media3.common.MediaItem;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class LibraryResult<V> {
    public static final int RESULT_SUCCESS = 0;

    public final int resultCode;
    public final V value;
    public final MediaLibraryService.LibraryParams params;

    private LibraryResult(int resultCode, V value, MediaLibraryService.LibraryParams params) {
        this.resultCode = resultCode;
        this.value = value;
        this.params = params;
    }

    public static LibraryResult<MediaItem> ofItem(MediaItem item, MediaLibraryService.LibraryParams params) {
        return new LibraryResult<>(RESULT_SUCCESS, item, params);
    }

    public static LibraryResult<ImmutableList<MediaItem>> ofItemList(List<MediaItem> items,
            MediaLibraryService.LibraryParams params) {
        return new LibraryResult<>(RESULT_SUCCESS, ImmutableList.copyOf(items), params);
    }

    public static <V> LibraryResult<V> ofError(int errorCode) {
        if (errorCode >= 0) {
            throw new IllegalArgumentException("Error code must be negative: " + errorCode);
        }
        return new LibraryResult<>(errorCode, null, null);
    }

    @Override
    public String toString() {
        return "LibraryResult[" + resultCode + ", " + value + "]";
    }
}
