/*
 * Lazy providers and actions for the service, each selected by kind. Kinds 0 and 1 build system
 * objects: the AudioManager, and a Wi-Fi lock for phone audio. The action kinds post ServiceTask
 * or LinkStateTask work to the main handler and return Unit, or for kind 3 a message or null, to
 * satisfy Function0.
 */
package app.carlink.media;

import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.obtevan.myandroidauto.carlink.CarLinkService;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ServiceProvider extends Lambda implements Function0 {
    public final int kind;
    public final CarLinkService service;

    public ServiceProvider(CarLinkService carLinkService, int kind) {
        super(0);
        this.kind = kind;
        this.service = carLinkService;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return (AudioManager) this.service.getSystemService(AudioManager.class);
            case 1:
                // Lock mode 3 is WIFI_MODE_FULL_HIGH_PERF, and on API 29 and later 4 is
                // WIFI_MODE_FULL_LOW_LATENCY.
                int lockMode = 3;
                if (Build.VERSION.SDK_INT >= 29) {
                    lockMode = 4;
                }
                WifiManager.WifiLock createWifiLock = this.service.getApplicationContext().getSystemService(WifiManager.class).createWifiLock(lockMode, "mycarconnect:phone-audio");
                // Without reference counting, one release frees the lock however many times it was
                // acquired.
                createWifiLock.setReferenceCounted(false);
                return createWifiLock;
            case 2:
                CarLinkService carLinkService = this.service;
                carLinkService.mainHandler.post(new ServiceTask(carLinkService, 3));
                return Unit.INSTANCE;
            case 3:
                CarLinkService carLinkService2 = this.service;
                CarSession carSession = carLinkService2.carSession;
                if (carSession != null) {
                    // An existing mirror session only needs the layout switched, and a held
                    // projection can start mirroring at once. Otherwise the user is prompted and a
                    // string resource is returned as the message. null means nothing to report,
                    // including when there is no session.
                    if (carSession.mirrorSession != null) {
                        carLinkService2.mainHandler.post(new LinkStateTask(carSession, 0));
                        return null;
                    }
                    if (carLinkService2.mediaProjection != null) {
                        carLinkService2.mainHandler.post(new ServiceTask(carLinkService2, 0));
                        return null;
                    }
                    carLinkService2.mainHandler.post(new ServiceTask(carLinkService2, 1));
                    return carLinkService2.getString(2131362084);
                }
                return null;
            default:
                CarLinkService carLinkService3 = this.service;
                carLinkService3.mainHandler.post(new ServiceTask(carLinkService3, 4));
                return Unit.INSTANCE;
        }
    }
}
