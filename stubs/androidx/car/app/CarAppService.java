/*
 * Stand-in for androidx.car.app's CarAppService: the service the car host binds to open the app. The app says which
 * hosts it accepts (createHostValidator) and makes a Session for each connection (onCreateSession). Here the host
 * stand-in calls onCreateSession on the running service and opens the session with Session.create; onBind has no
 * binder for a host in another process.
 */
package androidx.car.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class CarAppService extends Service {
    public abstract HostValidator createHostValidator();

    public abstract Session onCreateSession();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
