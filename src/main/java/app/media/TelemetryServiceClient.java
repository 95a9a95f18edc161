/*
 * Supplies the fixed values the base binding class needs to reach the client telemetry service: an
 * interface descriptor string, a start action string, a feature list and a binder-wrapping step.
 * The constructor passes the context, looper, callbacks and both listeners to the base class and
 * keeps the TelemetryOptions. n turns a raw IBinder into a GaugeConfig, reusing an in-process
 * object when the binder hands one back.
 */
package app.media;

import X0.ConnectionListener;

import Y0.TelemetryOptions;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

/**
 * Binds to the client telemetry service.
 */
public final class TelemetryServiceClient extends com.google.android.gms.common.internal.a_2 {

    /**
     * Held only so that p can null-check it; nothing is read from it.
     */
    public final TelemetryOptions clientSettings;

    public TelemetryServiceClient(Context context, Looper looper, J.ClientConfig connectionCallbacks,
                                  TelemetryOptions clientSettings, ConnectionListener connectedListener,
                                  ConnectionListener failedListener) {
        super(context, looper, 270, connectionCallbacks, connectedListener, failedListener);
        this.clientSettings = clientSettings;
    }

    @Override
    public final int m() {
        return 203400000;
    }

    @Override
    public final IInterface n(IBinder iBinder) {
        // A null binder yields null rather than a wrapper.
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder
                .queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // queryLocalInterface returns an object only when the binder lives in this process; if
        // that object is already a GaugeConfig it is reused, otherwise the binder is wrapped with
        // the same descriptor.
        if (queryLocalInterface instanceof GaugeConfig) {
            return (GaugeConfig) queryLocalInterface;
        }
        return new GaugeConfig(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    @Override
    public final V0.Feature[] o() {
        return f1.TelemetryFeatures.ALL;
    }

    @Override
    public final Bundle p() {
        // getClass only forces a NullPointerException when clientSettings is null; the returned
        // Bundle is always empty.
        this.clientSettings.getClass();
        return new Bundle();
    }

    @Override
    public final String r() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String s() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean t() {
        return true;
    }
}
