/*
 * Stand-in for androidx.car.app's Bundleable: a value sent between the app and the host. Host and app share one
 * process here, so it carries the object itself.
 */
package androidx.car.app.serialization;

public final class Bundleable {
    private final Object value;

    private Bundleable(Object value) {
        this.value = value;
    }

    public static Bundleable create(Object value) throws BundlerException {
        if (value == null) {
            throw new BundlerException("Cannot bundle a null value");
        }
        return new Bundleable(value);
    }

    public Object get() throws BundlerException {
        return value;
    }
}
