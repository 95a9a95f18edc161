/*
 * Stand-in for androidx.car.app's HostValidator: which car hosts may open the app. ALLOW_ALL_HOSTS_VALIDATOR
 * accepts any host; one built from an allowlist accepts the hosts it names (entries "package" or
 * "digest,package"; signatures are not checked here).
 */
package androidx.car.app;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class HostValidator {
    public static final HostValidator ALLOW_ALL_HOSTS_VALIDATOR = new HostValidator(null);

    private final Set<String> allowedHosts;

    private HostValidator(Set<String> allowedHosts) {
        this.allowedHosts = allowedHosts;
    }

    /** Host side: whether a host with this package name may open the app. */
    public boolean isValidHost(String packageName) {
        return this == ALLOW_ALL_HOSTS_VALIDATOR || allowedHosts.contains(packageName);
    }

    public static final class Builder {
        private final Context context;
        private final Set<String> allowedHosts = new HashSet<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addAllowedHosts(int allowListResId) {
            for (String entry : context.getResources().getStringArray(allowListResId)) {
                allowedHosts.add(entry.substring(entry.lastIndexOf(',') + 1).trim());
            }
            return this;
        }

        public HostValidator build() {
            return new HostValidator(allowedHosts);
        }
    }
}
