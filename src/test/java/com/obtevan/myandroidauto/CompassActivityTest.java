/*
 * The compass screen, through the car link's session: the rotation-vector sensor is fed through
 * Robolectric's sensor manager, GPS fixes through its location manager and OBD readings from the
 * ELM327 stand-in.
 */
package com.obtevan.myandroidauto;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;

import app.carlink.media.CarSession;
import app.ui.CompassGlobeView;

import com.obtevan.myandroidauto.carlink.CarLinkService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import standin.obd.Elm327StandIn;

import static com.obtevan.myandroidauto.PhoneDashActivityTest.tick;
import static com.obtevan.myandroidauto.PhoneDashActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompassActivityTest {
    private Application app;
    private Sensor rotation;
    private Elm327StandIn elm;
    private ServiceController<CarLinkService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(rotation);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        elm = Elm327StandIn.start(0);
        elm.car().drive(30);
        app.getSharedPreferences("obd", 0).edit().putString("target", elm.target()).apply();
        // Axes the attitude sensor learned earlier: the phone's top edge points forward, its screen up.
        app.getSharedPreferences("attitude", 0).edit().putString("forward", "0,1,0").putString("up", "0,0,1").putInt("learned2", 40).apply();
        service = Robolectric.buildService(CarLinkService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarLinkService.class),
                service.get().onBind(new Intent(app, CarLinkService.class)));
    }

    @After
    public void tearDown() {
        session().obdPoller.stop();
        elm.close();
        service.destroy();
    }

    private CarSession session() { return service.get().carSession; }

    /** The phone turned `yaw` degrees clockwise from north, lying flat, or tipped nose-up by `pitch` degrees. */
    private void turn(double yaw, double pitch) {
        double y = Math.toRadians(-yaw) / 2, p = Math.toRadians(pitch) / 2;
        float[] q = pitch == 0 ? new float[]{0, 0, (float) Math.sin(y), (float) Math.cos(y)}
                : new float[]{(float) Math.sin(p), 0, 0, (float) Math.cos(p)};
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotation).setValues(q).setTimestamp(System.nanoTime()).build());
    }

    // Job 2: heading from the rotation sensor and from the GPS course, slope, OBD speed and
    // mileage; a tap closes the screen.
    @Test
    public void followsTheSensorTheGpsCourseAndTheObdReadings() {
        CompassActivity a = Robolectric.buildActivity(CompassActivity.class).setup().get();
        CompassGlobeView compass = a.compassView;
        tick(6000);
        turn(90, 0);
        assertEquals(90f, compass.getHeading(), 0.5f);
        turn(0, 20);
        assertEquals(20f, compass.getSlope(), 0.5f);
        assertEquals(0f, compass.getRoll(), 0.5f);

        // Driving: a GPS fix with a course at 36 km/h sets the heading, and the sensor waits 5 s.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.37);
        fix.setLongitude(4.89);
        fix.setSpeed(10f);
        fix.setBearing(200f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        until("the GPS course", 5000, () -> compass.getHeading() != null && Math.abs(compass.getHeading() - 200f) < 0.5f);
        turn(90, 0);
        assertEquals(200f, compass.getHeading(), 0.5f);

        session().obdPoller.start();
        until("speed and mileage", 30000, () -> compass.getObdSpeed() != null && compass.getObdMileage() != null);
        assertEquals(elm.car().speedKmh(), compass.getObdSpeed(), 8);
        assertTrue(compass.getObdMileage() > 0);

        ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(a.isFinishing());
    }

    // With a car linked the view's own sensor is off and the session's attitude sensor (learned
    // axes) gives heading, slope and roll, once it has held still for 2 s.
    @Test
    public void aLinkedCarReadsTheSessionsAttitudeSensor() {
        CompassActivity a = Robolectric.buildActivity(CompassActivity.class).setup().get();
        assertTrue(session().link("test car"));
        for (int i = 0; i < 30; i++) {
            turn(0, 10);
            session().heartbeat();
            tick(100);
        }
        assertTrue(session().isCarConnected());
        assertEquals(10f, a.compassView.getSlope(), 0.5f);
        assertEquals(0f, a.compassView.getRoll(), 0.5f);
        assertEquals(0f, a.compassView.getHeading(), 0.5f);
        assertTrue(!a.compassView.getSensorTilt());
    }
}
