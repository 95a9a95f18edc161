/*
 * Stand-in for androidx.car.app's OnRequestPermissionsListener: told which of the requested permissions were
 * granted and which rejected.
 */
package androidx.car.app;

import java.util.List;

public interface OnRequestPermissionsListener {
    void onRequestPermissionsResult(List<String> grantedPermissions, List<String> rejectedPermissions);
}
