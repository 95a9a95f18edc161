/*
 * Binder returned to local clients so they can reach the CarLinkService instance directly.
 */
package app.carlink.media;

import android.os.Binder;

import com.obtevan.myandroidauto.carlink.CarLinkService;

public final class ServiceBinder extends Binder {
    public final CarLinkService service;

    public ServiceBinder(CarLinkService service) {
        super();
        this.service = service;
    }
}
