/*
 * Stand-in for androidx.car.app's CarContext: the context a car session and its screens run in. It wraps the phone
 * context the host attaches (attachBaseContext), so getString and the other Context calls work, and hands out the
 * session's car services (AppManager, ScreenManager, NavigationManager, ConstraintManager), one of each per context.
 * Permission requests are answered from the phone's current grants.
 */
package androidx.car.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.navigation.NavigationManager;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarContext extends ContextWrapper {
    private final Lifecycle lifecycle;
    private final Map<Class<?>, Object> services = new HashMap<>();

    CarContext(Lifecycle lifecycle) {
        super(null);
        this.lifecycle = lifecycle;
    }

    /** Host side: attaches the phone context this car context wraps. */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /** Returns this context's car service of the given class. */
    public <T> T getCarService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        if (service == null) {
            if (serviceClass == AppManager.class) {
                service = new AppManager(this);
            } else if (serviceClass == ScreenManager.class) {
                service = new ScreenManager(this, lifecycle);
            } else if (serviceClass == NavigationManager.class) {
                service = new NavigationManager(this);
            } else if (serviceClass == ConstraintManager.class) {
                service = new ConstraintManager(this);
            } else {
                throw new IllegalArgumentException("The class does not correspond to a car service: " + serviceClass);
            }
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Splits the permissions into granted and rejected by the phone's current grants and reports them on the main
     * thread, as the host does once the user has answered.
     */
    public void requestPermissions(List<String> permissions, OnRequestPermissionsListener listener) {
        List<String> granted = new ArrayList<>();
        List<String> rejected = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                rejected.add(permission);
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onRequestPermissionsResult(granted, rejected));
    }
}
