/*
 * Routes location updates to one of two consumers chosen by kind. A GpsTracker gets its position,
 * accuracy, altitude, speed, bearing and timing fields updated before navigation and listeners are
 * triggered. A DriveRecorder only gets a timestamp and a new point. Provider and status callbacks
 * do nothing.
 */
package app.geo;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

import com.obtevan.myandroidauto.trips.DriveRecorder;

public final class LocationRouter implements LocationListener {

	// 0 feeds a GpsTracker, any other value a DriveRecorder
	public final int kind;

	/**
	 * Must be a GpsTracker when kind is 0 and a DriveRecorder otherwise; a mismatch makes the cast
	 * throw ClassCastException on the first location update.
	 */
	public final Object target;

	public LocationRouter(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	private void trackerStatusChanged(String provider, int status, Bundle extras) {}

	private void recorderStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onLocationChanged(Location loc) {
		switch (kind) {
			case 0 -> {
			long now = SystemClock.elapsedRealtime();
			GpsTracker tracker = (GpsTracker) target;
			// Every update within 5 s of lastNetworkFixTime is dropped before any field changes.
			if (now - tracker.lastNetworkFixTime < 5000L)
				return;
			// Other providers are ignored for 10 s after a GPS fix
			if ("gps".equals(loc.getProvider())) {
			tracker.lastGpsFixTime = now;
		} else if (now - tracker.lastGpsFixTime < 10000L) {
			return;
		}
		
		// lastCheckTime is stamped when a switch has happened and the previous accepted update is
		// more than 5 s old.
		if (tracker.lastNetworkFixTime > 0L && now - tracker.lastFixTime > 5000L)
			tracker.lastCheckTime = now;

		tracker.currentPosition = new LatLng(loc.getLatitude(), loc.getLongitude());
		// lastSpeed receives the accuracy in metres and altitude the altitude, or 0 and null
		// when the update lacks them.
		tracker.lastSpeed = loc.hasAccuracy() ? loc.getAccuracy() : 0.0F;
		tracker.altitude = loc.hasAltitude() ? Double.valueOf(loc.getAltitude()) : null;
		tracker.lastFixTime = now;
		// Converts m/s to km/h: 10 m/s gives 36 km/h, and a missing speed gives 0.
		tracker.speed = loc.hasSpeed() ? loc.getSpeed() * 3.6F : 0.0F;
		// Below 1 m/s, or without bearing data, the previous bearing is kept.
		if (loc.hasBearing() && loc.hasSpeed() && loc.getSpeed() > 1.0F)
			tracker.bearing = loc.getBearing();

		if (tracker.navigating)
			tracker.updateNavigation();
			
		// Listeners run after updateNavigation, so they see the updated navigation state.
		tracker.notifyListeners();
	}
			default -> {
			long now = SystemClock.elapsedRealtime();
			DriveRecorder recorder = (DriveRecorder) target;
			recorder.pendingTime = now;
			DriveRecorder.recordLocation(recorder, new LatLng(loc.getLatitude(), loc.getLongitude()));
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
