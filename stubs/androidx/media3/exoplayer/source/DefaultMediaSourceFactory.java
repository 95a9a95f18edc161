/*
 * Stand-in for androidx.media3's DefaultMediaSourceFactory: the media source factory that reads each item's uri
 * through the given data source factory. Kept as data: the player stand-in hands uris to MediaPlayer.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DataSource;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    public final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }
}
