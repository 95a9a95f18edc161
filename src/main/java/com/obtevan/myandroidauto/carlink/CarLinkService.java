/*
 * The car link: a foreground service (notification 2001 on channel "carlink") that owns the one
 * CarSession and serves the car's head unit over HTTP on PORT, announced on the network by NSD.
 * It runs the periodic ticks (PeriodicTask kind 0, the 3 s low-mileage beep, and kind 1, the 2 s
 * housekeeping tick), the phone player (output "phone"), the live dash push, and, while the user has granted a
 * screen projection, the screen mirror and the captured phone audio. Screens bind to it through
 * ServiceBinder. The STOP action, stopService (AppQuit) and unbinding a service never started end
 * it.
 */
package com.obtevan.myandroidauto.carlink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.carlink.media.CarLinkServer;
import app.carlink.media.CarSession;
import app.carlink.media.NsdRegistrationListener;
import app.carlink.media.PeriodicTask;
import app.carlink.media.ProjectionCallback;
import app.carlink.media.ServiceBinder;
import app.carlink.media.ServiceProvider;
import app.carlink.media.ServiceTask;

import com.obtevan.myandroidauto.R;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class CarLinkService extends Service {
    private static final String TAG = "CarLinkService";

    /** The port of the server the car talks to. */
    public static final int PORT = 8765;
    public static final String ACTION_STOP = "com.obtevan.myandroidauto.carlink.STOP";
    /** Stops the captured phone audio (and the projection when nothing else uses it). */
    public static final String ACTION_AUDIO_STOP = "com.obtevan.myandroidauto.carlink.AUDIO_STOP";
    /**
     * Hands over the user's screen-projection consent: extras "resultCode" (int) and "data"
     * (Intent) from MediaProjectionManager's consent screen, and "audio" (boolean) to capture the
     * phone audio instead of mirroring the screen.
     */
    public static final String ACTION_PROJECTION = "com.obtevan.myandroidauto.carlink.PROJECTION";
    public static final String CHANNEL = "carlink";
    public static final int NOTIFICATION_ID = 2001;

    /** The running service, null when none runs. */
    public static CarLinkService instance;

    public Handler mainHandler;
    public CarSession carSession;
    public CarLinkServer server;
    public MediaProjection mediaProjection;
    public AudioFocusRequest audioFocusRequest;
    /** A transient focus loss paused playback; the regain resumes it. */
    public boolean resumeOnFocusGain;
    public Lazy<AudioManager> audioManagerHolder;
    /** Plays the session's music on the phone while the output is "phone". */
    public PhonePlayer phonePlayer;
    /** Pushes the state to the live dash server while a page watches, and runs its commands. */
    public LiveDash liveDash;
    /** The notification inputs last shown: car connected, phone player active, output question. */
    public Boolean shownCarConnected;
    public boolean shownPhonePlayerActive;
    public boolean shownOutputBusy;
    /** Whether the last tick wanted the trip recorded. */
    public boolean wasRecordingTrip;
    /** Trip work, posted 8 s after recording conditions start (ServiceTask kind 2 checks again). */
    public Runnable tripStartTask;
    public final PeriodicTask beepTick = new PeriodicTask(this, 0);
    public final PeriodicTask housekeepingTick = new PeriodicTask(this, 1);
    private NsdRegistrationListener announcement;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        audioManagerHolder = LazyKt.lazy(new ServiceProvider(this, 0));
        tripStartTask = new ServiceTask(this, 2);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, getString(R.string.carlink_notif_title), NotificationManager.IMPORTANCE_LOW));
        goForeground();
        getSharedPreferences("carsession", 0).edit().putBoolean("linkOn", true).apply();
        carSession = new CarSession(this);
        carSession.start();
        try {
            carSession.speech = new SpeechFiles(this);
        } catch (RuntimeException e) {
            Log.w(TAG, "No speech engine", e);
        }
        phonePlayer = new PhonePlayer(this, carSession, new ServiceProvider(this, 4));
        phonePlayer.start();
        liveDash = new LiveDash(this, carSession);
        liveDash.start();
        server = new CarLinkServer(this, PORT);
        try {
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            Log.w(TAG, "Server did not start on " + PORT, e);
            stopSelf();
            return;
        }
        announce();
        mainHandler.post(beepTick);
        mainHandler.post(housekeepingTick);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            // The user stopped the link: it stays off after an update too.
            getSharedPreferences("carsession", 0).edit().putBoolean("linkOn", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_AUDIO_STOP.equals(action)) {
            stopAudioCapture();
        } else if (ACTION_PROJECTION.equals(action)) {
            startMirror(intent);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        mainHandler.removeCallbacks(beepTick);
        mainHandler.removeCallbacks(housekeepingTick);
        mainHandler.removeCallbacks(tripStartTask);
        if (announcement != null) {
            try {
                getSystemService(NsdManager.class).unregisterService(announcement);
            } catch (RuntimeException ignored) {
            }
            announcement = null;
        }
        if (server != null) {
            server.stop();
        }
        if (phonePlayer != null) {
            phonePlayer.stop();
        }
        if (liveDash != null) {
            liveDash.stop();
        }
        stopMirror();
        stopAudioCapture();
        if (carSession != null) {
            if (carSession.speech != null) {
                carSession.speech.shutdown();
            }
            carSession.stop();
        }
        if (audioFocusRequest != null) {
            audioManagerHolder.getValue().abandonAudioFocusRequest(audioFocusRequest);
            audioFocusRequest = null;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private void goForeground() {
        Notification notification = buildNotification(false);
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, foregroundServiceTypes(mediaProjection != null));
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /** Media playback always; media projection only while a projection is held. */
    public int foregroundServiceTypes(boolean projection) {
        int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        if (projection) {
            types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
        }
        return types;
    }

    /** The foreground notification: link state, and the Stop and Quit actions. */
    public Notification buildNotification(boolean carConnected) {
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_menu_directions)
                .setContentTitle(getString(R.string.carlink_notif_title))
                .setContentText(getString(carConnected ? R.string.carlink_notif_connected : R.string.carlink_notif_waiting, PORT))
                .setOngoing(true)
                .setShowWhen(false);
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, CarLinkService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(new Notification.Action.Builder(null, getString(R.string.carlink_stop), stop).build());
        // The same quit broadcast as the drive recorder's notification (request code 99).
        PendingIntent quit = PendingIntent.getBroadcast(this, 99,
                new Intent().setComponent(new ComponentName(this, "com.obtevan.myandroidauto.AppQuit")),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(new Notification.Action.Builder(null, getString(R.string.drive_quit), quit).build());
        return builder.build();
    }

    /** Announces the server as "_http._tcp" so the car can find the phone on the network. */
    private void announce() {
        NsdManager nsd = getSystemService(NsdManager.class);
        if (nsd == null) {
            return;
        }
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("myCarConnect");
        info.setServiceType("_http._tcp");
        info.setPort(PORT);
        announcement = new NsdRegistrationListener();
        try {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, announcement);
        } catch (RuntimeException e) {
            Log.w(TAG, "Announce failed", e);
            announcement = null;
        }
    }

    /**
     * Starts the screen mirror (or, with extra "audio", the phone-audio capture) on the held
     * projection, taking one from the consent extras "resultCode" and "data" when none is held.
     * Without a projection the user is asked for one (ServiceTask kind 1).
     */
    public void startMirror(Intent intent) {
        if (mediaProjection == null && intent.hasExtra("data")) {
            Intent data = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra("data", Intent.class) : (Intent) intent.getParcelableExtra("data");
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIFICATION_ID, buildNotification(false), foregroundServiceTypes(true));
            }
            MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
            MediaProjection projection = manager != null && data != null
                    ? manager.getMediaProjection(intent.getIntExtra("resultCode", 0), data) : null;
            if (projection != null) {
                projection.registerCallback(new ProjectionCallback(this, projection), mainHandler);
                mediaProjection = projection;
            }
        }
        if (mediaProjection == null || carSession == null) {
            mainHandler.post(new ServiceTask(this, 1));
            return;
        }
        if (intent.getBooleanExtra("audio", false)) {
            if (carSession.phoneAudioSession == null && Build.VERSION.SDK_INT >= 29) {
                PhoneAudioCapture capture = new PhoneAudioCapture(mediaProjection);
                capture.start();
                carSession.phoneAudioSession = capture;
            }
        } else {
            if (carSession.mirrorSession == null) {
                ScreenMirror mirror = new ScreenMirror(this, mediaProjection);
                mirror.start();
                carSession.mirrorSession = mirror;
            }
            carSession.setLayout("mirror");
        }
        mainHandler.post(new ServiceTask(this, 4));
    }

    /** Stops the mirror; the car's layout goes back to the one before, and an unused projection is let go. */
    public void stopMirror() {
        CarSession session = carSession;
        if (session == null || session.mirrorSession == null) {
            return;
        }
        session.mirrorSession.stop();
        session.mirrorSession = null;
        if ("mirror".equals(session.layout)) {
            String back = session.lastLayout;
            session.setLayout(back == null || back.equals("mirror") ? "both" : back);
        }
        releaseProjectionIfIdle();
    }

    public void stopAudioCapture() {
        CarSession session = carSession;
        if (session == null || session.phoneAudioSession == null) {
            return;
        }
        session.phoneAudioSession.stop();
        session.phoneAudioSession = null;
        releaseProjectionIfIdle();
    }

    /** The system ended the projection: everything using it stops. */
    public void projectionStopped(MediaProjection projection) {
        if (projection != mediaProjection) {
            return;
        }
        mediaProjection = null;
        stopMirror();
        stopAudioCapture();
    }

    private void releaseProjectionIfIdle() {
        CarSession session = carSession;
        if (mediaProjection != null && session != null && session.mirrorSession == null && session.phoneAudioSession == null) {
            MediaProjection projection = mediaProjection;
            mediaProjection = null;
            projection.stop();
        }
        // The notification follows the projection, unless the service is going away.
        if (instance == this) {
            mainHandler.post(new ServiceTask(this, 4));
        }
    }
}
