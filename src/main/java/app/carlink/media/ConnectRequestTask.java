/*
 * Carries one route request to the car session's navigator. It keeps the destination name and
 * coordinates, success and error callbacks, and a latch so another thread can wait for completion.
 */
package app.carlink.media;

import app.geo.LatLng;
import app.geo.Place;
import app.ui.ResultHandler;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

public final class ConnectRequestTask implements Runnable {
    public final CarSession owner;
    public final String name;
    public final double latitude;
    public final double longitude;
    public final Ref.ObjectRef successCallback;
    public final Ref.ObjectRef errorCallback;
    public final CountDownLatch done;

    public ConnectRequestTask(CarSession owner, String name, double latitude, double longitude, Ref.ObjectRef successCallback, Ref.ObjectRef errorCallback, CountDownLatch done) {
        this.owner = owner;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
        this.done = done;
    }

    @Override
    public final void run() {
        CarSession carSession = this.owner;
        String str = this.name;
        Ref.ObjectRef success = this.successCallback;
        Ref.ObjectRef error = this.errorCallback;
        CountDownLatch countDownLatch = this.done;
        // The destination becomes a Place with an empty third field. The callbacks and latch go
        // into a ResultHandler, so the latch is counted down from that handler's result path. The
        // navigator must be non-null when this runs.
        carSession.navigator.requestRoute(new Place(new LatLng(latitude, longitude), str, ""), new ResultHandler(success, error, countDownLatch, 5));
    }
}
