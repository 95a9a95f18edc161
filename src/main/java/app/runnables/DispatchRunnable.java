/*
 * One small deferred action per kind, each working on the single object it was built with: a
 * scroll view brought to its end (8), the status bar's blink-and-fold tick (10), a map redrawn
 * once a tile has loaded (19), a warning beep's AudioTrack released after it played (20), the OBD
 * grid relaid after a size change (21), the end of the Bluetooth picker's LE scan (22), the drive
 * recorder's start check (23) and the trip journal's sync with the server (24).
 * Posted to a handler or a view, or run as a thread's body. A kind with no branch does nothing.
 */
package app.runnables;

import android.bluetooth.le.BluetoothLeScanner;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import app.media.AsyncScheduler;
import app.obd.BluetoothDevicePicker;
import app.trips.TripRepository;
import app.ui.ConnectionStatusBar;

import com.obtevan.myandroidauto.MusicActivity;
import com.obtevan.myandroidauto.obd.ObdActivity;
import com.obtevan.myandroidauto.trips.DriveRecorder;

import kotlin.jvm.functions.Function0;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    /** What run() acts on; its type depends on kind. */
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 8:
                ((ScrollView) this.target).fullScroll(View.FOCUS_DOWN);
                return;
            case 9:
                // The music search box settled (ActionTextWatcher 0): list what it now asks for.
                ((MusicActivity) this.target).refreshContent();
                return;
            case 10: {
                ConnectionStatusBar bar = (ConnectionStatusBar) this.target;
                // Flips every 500 ms, so a lost button blinks once a second.
                bar.setBrightPhase(!bar.getBrightPhase());
                bar.applyBtnColor(bar.getFirstActionButton(), bar.getCarColor(), bar.getCarDisconnected());
                bar.applyBtnColor(bar.getSecondActionButton(), bar.getObdColor(), bar.getObdLost());
                // An open bar folds 3 s after the last activity, checked on each tick.
                if (bar.getStatusBar().getVisibility() == View.VISIBLE && SystemClock.elapsedRealtime() - bar.getLastActivityTime() > 3000L) {
                    bar.getHideRunnable().run();
                }
                bar.getHandler().postDelayed(this, 500L);
                return;
            }
            case 19:
                // The tile is in the memory cache by now; the source draws the map again.
                ((Function0) this.target).invoke();
                return;
            case 20:
                try {
                    ((AudioTrack) this.target).release();
                } catch (Exception ignored) {
                }
                return;
            case 21:
                // onConnected rebuilds the grid when its layout key, which holds the grid's size,
                // has changed.
                ((ObdActivity) this.target).onConnected();
                return;
            case 22: {
                // The LE scan ends when its time is up; classic discovery runs on until it
                // finishes by itself.
                BluetoothDevicePicker picker = (BluetoothDevicePicker) this.target;
                try {
                    BluetoothLeScanner scanner = picker.bluetoothAdapter.getBluetoothLeScanner();
                    if (scanner != null) {
                        scanner.stopScan(picker.scanCallback);
                    }
                } catch (Exception ignored) {
                }
                picker.scanning = false;
                picker.refreshList();
                return;
            }
            case 23: {
                // The drive recorder's check 8 s after its start: a drive that nobody asked for
                // by hand and that has had no fix yet while the location setting is off can not be
                // recorded, so the recorder stops instead of waiting for its idle time.
                DriveRecorder recorder = (DriveRecorder) this.target;
                if (!DriveRecorder.manualDrive && recorder.lastLocation == null && !AsyncScheduler.isLocationEnabled(recorder)) {
                    recorder.stopSelf();
                }
                return;
            }
            case 24:
                // The trip journal's background sync after a saved change; a failure waits for
                // the next change or visit of the trips screen.
                try {
                    ((TripRepository) this.target).syncWithServer();
                } catch (Exception e) {
                    Log.w("TripRepository", "sync failed", e);
                }
                return;
            default:
        }
    }
}
