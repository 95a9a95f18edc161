/*
 * Stand-in for androidx.media3's DefaultDataSource: its Factory, which reads local uris (file, content, asset)
 * itself and network ones through the given upstream factory. Kept as data: the player stand-in hands every uri to
 * MediaPlayer.
 */
package androidx.media3.datasource;

import android.content.Context;

public final class DefaultDataSource {
    private DefaultDataSource() {
    }

    public static final class Factory implements DataSource.Factory {
        public final Context context;
        public final DataSource.Factory baseDataSourceFactory;

        public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
            this.context = context.getApplicationContext();
            this.baseDataSourceFactory = baseDataSourceFactory;
        }
    }
}
