/*
 * A deferred action on two objects, chosen by kind: the end of a media projection handed to the
 * car link service on its main thread (18), a Bluetooth device or an LE scan result handed to the
 * device picker on its main thread (23, 24), the OBD poller's worker body, which keeps the
 * link to the configured target up (25), and the trip detail map fitted to its trip after layout
 * (27). A kind with no branch does nothing.
 */
package app.background;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.media.projection.MediaProjection;

import app.obd.BluetoothDevicePicker;
import app.obd.ObdPoller;
import app.trips.Trip;

import com.obtevan.myandroidauto.carlink.CarLinkService;
import com.obtevan.myandroidauto.nav.TileMapView;

public final class DeferredAction implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public DeferredAction(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 18:
                // The service drops the projection and stops the mirror and the audio capture
                // that ran on it.
                ((CarLinkService) this.first).projectionStopped((MediaProjection) this.second);
                return;
            case 23:
                // A legacy LE scan report carries no advertised name.
                ((BluetoothDevicePicker) this.first).onDeviceFound((BluetoothDevice) this.second, true, null);
                return;
            case 24: {
                ScanResult result = (ScanResult) this.second;
                ScanRecord record = result.getScanRecord();
                ((BluetoothDevicePicker) this.first).onDeviceFound(result.getDevice(), true, record != null ? record.getDeviceName() : null);
                return;
            }
            case 25:
                ((ObdPoller) this.first).connectLoop((String) this.second);
                return;
            case 27: {
                // The trip detail map, once laid out, shows the whole trip.
                TileMapView mapView = (TileMapView) this.first;
                mapView.renderer.fitToPoints(((Trip) this.second).points);
                mapView.invalidate();
                return;
            }
            default:
        }
    }
}
