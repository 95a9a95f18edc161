/*
 * Receives the system's stop signal for a screen projection and passes the service and that
 * projection to a DeferredAction. The action is posted on the service's main handler instead of
 * running in the callback.
 */
package app.carlink.media;

import android.media.projection.MediaProjection;
import android.os.Handler;

import app.background.DeferredAction;
import com.obtevan.myandroidauto.carlink.CarLinkService;

public final class ProjectionCallback extends MediaProjection.Callback {
    public final CarLinkService service;
    public final MediaProjection projection;

    public ProjectionCallback(CarLinkService service, MediaProjection projection) {
        super();
        this.service = service;
        this.projection = projection;
    }

    @Override
    public final void onStop() {
        CarLinkService carLinkService = this.service;
        Handler handler = carLinkService.mainHandler;
        MediaProjection mediaProjection = this.projection;
        handler.post(new DeferredAction(carLinkService, mediaProjection, 18));
    }
}
