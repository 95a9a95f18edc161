/*
 * Stand-in for androidx.car.app's BundlerException: a value could not be sent between the app and the host.
 */
package androidx.car.app.serialization;

public class BundlerException extends Exception {
    public BundlerException(String message) {
        super(message);
    }

    public BundlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
