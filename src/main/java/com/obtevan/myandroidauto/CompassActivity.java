/*
 * A full-screen compass that, on each onConnected call, pushes the car session's OBD speed and
 * mileage and their colours into a CompassView, then picks a heading source. With no connected
 * car, it switches the view's sensor mode and tilt on and feeds the GPS bearing only at speed 5 or
 * above. With a car connected, it switches sensor mode off. It uses the GPS bearing when moving,
 * otherwise the attitude sensor's heading or screen heading, and also passes pitch and roll.
 * compassView is created in onCreate, and onStop switches sensor mode off.
 */
package com.obtevan.myandroidauto;

import kotlin.jvm.internal.Intrinsics;

import app.ui.CarLinkBindingActivity;
import app.ui.ActionClickListener2;
import app.ui.CompassGlobeView;

import app.carlink.media.AttitudeSensor;
import app.carlink.media.CarSession;

import app.geo.GpsTracker;

import android.os.Bundle;
import android.widget.FrameLayout;

import org.json.JSONObject;

public final class CompassActivity extends CarLinkBindingActivity {
    /**
     * Assigned in onCreate; every use checks it for null first.
     */
    public CompassGlobeView compassView;

    @Override
    public final boolean shouldAutoBind() {
        return false;
    }

    @Override
    public final void onConnected() {
        int i;
        int i2;
        // -1 is the mileage colour sent when there is no OBD state or mileageColour is 0.
        int i3 = -1;
        CarSession carSession = getLinkState();
        JSONObject obdState = carSession != null ? carSession.getObdState() : null;
        CompassGlobeView compassView = this.compassView;
        if (compassView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("compass");
            throw null;
        }
        // Speed is null unless the OBD JSON has a "speed" key; a key whose value is not numeric
        // gives optInt's default of 0.
        compassView.setObdSpeed((obdState == null || !obdState.has("speed")) ? null : obdState.optInt("speed"));
        CompassGlobeView compassView2 = this.compassView;
        if (compassView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("compass");
            throw null;
        }
        if (obdState != null) {
            // A colour of 0, whether the key is missing or explicitly zero, is treated as unset.
            // For example, speedColour 0 sends -1, and any other value is passed as is.
            Integer optInt = Integer.valueOf(obdState.optInt("speedColour", 0));
            if (optInt.intValue() == 0) {
                optInt = null;
            }
            i = optInt != null ? optInt.intValue() : -1;
        } else {
            i = -1;
        }
        compassView2.setObdSpeedColour(i);
        // Mileage prefers the OBD "mileage" key, then the session's getMileage(), then 0 when
        // there is no session. Only positive values reach the view, so 0 or a negative number
        // becomes null.
        if (obdState == null || !obdState.has("mileage")) {
            i2 = carSession != null ? carSession.getMileage() : 0;
        } else {
            i2 = obdState.optInt("mileage");
        }
        CompassGlobeView compassView3 = this.compassView;
        if (compassView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("compass");
            throw null;
        }
        compassView3.setObdMileage(i2 > 0 ? Integer.valueOf(i2) : null);
        CompassGlobeView compassView4 = this.compassView;
        if (compassView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("compass");
            throw null;
        }
        if (obdState != null) {
            Integer optInt2 = Integer.valueOf(obdState.optInt("mileageColour", 0));
            if (optInt2.intValue() == 0) {
                optInt2 = null;
            }
            i3 = optInt2 != null ? optInt2.intValue() : -1;
        }
        compassView4.setObdMileageColour(i3);
        // This branch covers no session or a car that is not connected. A GPS heading is fed only
        // when the session has a navigator moving at 5 or more; otherwise the view gets no heading
        // from here.
        if (carSession == null || !carSession.isCarConnected()) {
            CompassGlobeView compassView5 = this.compassView;
            if (compassView5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("compass");
                throw null;
            }
            compassView5.setSensorTilt(true);
            CompassGlobeView compassView6 = this.compassView;
            if (compassView6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("compass");
                throw null;
            }
            compassView6.setSensorActive(true);
            if (carSession != null) {
                GpsTracker navigator = carSession.navigator;
                if (navigator != null && navigator.speed >= 5.0f) {
                    CompassGlobeView compassView7 = this.compassView;
                    if (compassView7 != null) {
                        compassView7.feedHeading(navigator.bearing, navigator.speed);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("compass");
                        throw null;
                    }
                }
                return;
            }
            return;
        }
        CompassGlobeView compassView8 = this.compassView;
        if (compassView8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("compass");
            throw null;
        }
        compassView8.setSensorTilt(false);
        GpsTracker navigator = carSession.navigator;
        // Below walking speed or without a GPS bearing, fall back to the attitude sensor
        boolean useAttitudeHeading = navigator.speed < 5.0f || navigator.bearing == null;
        AttitudeSensor attitudeSensor = carSession.attitudeSensor;
        // The heading source order is getHeading(), then getScreenHeading(). If both are null
        // while slow, setHeading is skipped and the view keeps whatever heading it had.
        Number heading = attitudeSensor != null ? attitudeSensor.getHeading() : null;
        if (heading == null) {
            AttitudeSensor attitudeSensor2 = carSession.attitudeSensor;
            heading = attitudeSensor2 != null ? attitudeSensor2.getScreenHeading() : null;
        }
        CompassGlobeView compassView9 = this.compassView;
        if (compassView9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("compass");
            throw null;
        }
        // In the connected branch, headings come only from the session's navigator or attitudeSensor,
        // never from the view's sensor mode.
        compassView9.setSensorActive(false);
        if (useAttitudeHeading) {
            if (heading != null) {
                float floatValue = heading.floatValue();
                CompassGlobeView compassView10 = this.compassView;
                if (compassView10 != null) {
                    compassView10.setHeading(floatValue);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("compass");
                    throw null;
                }
            }
        } else {
            CompassGlobeView compassView11 = this.compassView;
            if (compassView11 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("compass");
                throw null;
            }
            // bearing is non-null here because useAttitudeHeading is false only when speed is at least 5 and
            // bearing is present. For example, speed 12 with bearing 90 calls feedHeading(90, 12),
            // while speed 3 falls back to the attitude heading.
            compassView11.feedHeading(navigator.bearing, navigator.speed);
        }
        CompassGlobeView compassView12 = this.compassView;
        if (compassView12 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("compass");
            throw null;
        }
        AttitudeSensor attitudeSensor3 = carSession.attitudeSensor;
        // Pitch and roll are sent on every connected call, and are null when there is no
        // attitudeSensor.
        compassView12.setSlope(attitudeSensor3 != null ? attitudeSensor3.getPitch() : null);
        CompassGlobeView compassView13 = this.compassView;
        if (compassView13 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("compass");
            throw null;
        }
        AttitudeSensor attitudeSensor4 = carSession.attitudeSensor;
        compassView13.setRoll(attitudeSensor4 != null ? attitudeSensor4.getRoll() : null);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(128);
        this.compassView = new CompassGlobeView(this);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(-16777216);
        CompassGlobeView compassView = this.compassView;
        if (compassView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("compass");
            throw null;
        }
        // -1 by -1 is MATCH_PARENT, so the compass fills the black frame, which also receives the
        // click listener.
        frameLayout.addView(compassView, new FrameLayout.LayoutParams(-1, -1));
        frameLayout.setOnClickListener(new ActionClickListener2(2, this));
        setContentView(frameLayout);
    }

    @Override
    public final void onStop() {
        CompassGlobeView compassView = this.compassView;
        if (compassView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("compass");
            throw null;
        }
        // Sensor mode stays off while the activity is stopped. The disconnected branch of
        // onConnected is the place that switches it back on.
        compassView.setSensorActive(false);
        super.onStop();
    }
}
