/*
 * Stand-in for androidx.media3's DefaultHttpDataSource: its Factory keeps the HTTP settings (connect and read
 * timeouts, whether redirects may switch between http and https). The player stand-in hands streams to MediaPlayer,
 * which does its own HTTP, so these are kept for reading only.
 */
package androidx.media3.datasource;

public final class DefaultHttpDataSource {
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;

    private DefaultHttpDataSource() {
    }

    public static final class Factory implements DataSource.Factory {
        public int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
        public int readTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        public boolean allowCrossProtocolRedirects;

        public Factory() {
        }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            return this;
        }
    }
}
