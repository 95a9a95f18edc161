/*
 * Stand-in for androidx.car.app's HostValidator: which car hosts may open the app. ALLOW_ALL_HOSTS_VALIDATOR
 * accepts any host.
 */
package androidx.car.app;

public final class HostValidator {
    public static final HostValidator ALLOW_ALL_HOSTS_VALIDATOR = new HostValidator();

    private HostValidator() {
    }

    /** Host side: whether a host with this package name may open the app. */
    public boolean isValidHost(String packageName) {
        return this == ALLOW_ALL_HOSTS_VALIDATOR;
    }
}
