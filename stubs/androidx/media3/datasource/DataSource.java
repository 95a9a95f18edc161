/*
 * Stand-in for androidx.media3's DataSource: only its Factory type, the kind of object the data source factories
 * below are and DefaultDataSource.Factory takes. The player stand-in leaves reading to MediaPlayer.
 */
package androidx.media3.datasource;

public interface DataSource {
    /** Makes the data sources a player reads media through. */
    interface Factory {
    }
}
