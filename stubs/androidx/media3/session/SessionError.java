/*
 * Stand-in for androidx.media3's SessionError: the error codes a session's callback answers a controller with.
 */
package androidx.media3.session;

public final class SessionError {
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_INVALID_STATE = -2;
    public static final int ERROR_BAD_VALUE = -3;
    public static final int ERROR_NOT_SUPPORTED = -6;

    private SessionError() {
    }
}
