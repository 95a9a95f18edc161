/*
 * Exposes one shared ServiceApi descriptor, built once at class load from the
 * "ClientTelemetry.API" name, an AsyncScheduler and a ResultValue. The constructor adds nothing
 * and passes all five arguments straight to ApiClient.
 */
package app.media;

import A0.ServiceApi;

import V0.ResultValue;

import W0.ApiClient;
import W0.ApiSettings;

import android.content.Context;

import com.obtevan.myandroidauto.MainActivity;

/**
 * Api client for the "ClientTelemetry.API" service.
 */
public final class TelemetryApi extends ApiClient {

    public static final ServiceApi telemetryApi =
            new ServiceApi(
                    "ClientTelemetry.API",
                    new AsyncScheduler(0),
                    new ResultValue(18));

    public TelemetryApi(Context context, MainActivity activity, ServiceApi api, W0.ApiOptions settings, ApiSettings globalSettings) {
        super(context, activity, api, settings, globalSettings);
    }
}
