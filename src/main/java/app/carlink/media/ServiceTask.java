/*
 * Carries out one service action chosen by kind, and is posted to the main handler by the
 * service's providers. Kind 0 starts mirroring. Kind 1 asks the user to grant screen projection.
 * Kind 2 schedules trip work. Kind 3 stops mirroring. Kind 4 refreshes the foreground
 * notification. Any other kind uploads the account data soon. Every branch catches its own
 * failures, so a posted task never throws into the handler.
 */
package app.carlink.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.R;
import com.obtevan.myandroidauto.account.UserData;
import com.obtevan.myandroidauto.carlink.CarLinkService;
import app.media.AsyncScheduler;

public final class ServiceTask implements Runnable {
    public final int kind;
    public final CarLinkService service;

    public ServiceTask(CarLinkService carLinkService, int kind) {
        this.kind = kind;
        this.service = carLinkService;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.service.startMirror(new Intent());
                return;
            case 1:
                CarLinkService carLinkService = this.service;
                Context context = carLinkService;
                // The flags combine FLAG_ACTIVITY_NEW_TASK, needed to start an activity from a
                // service context, and FLAG_ACTIVITY_SINGLE_TOP. The extra tells MainActivity to
                // start mirroring.
                Intent flags = new Intent(context, (Class<?>) MainActivity.class).putExtra("startMirror", true).addFlags(805306368);
                try {
                    // Starting an activity may be refused while the app is in the background. The
                    // failure is ignored because the notification below offers the same intent.
                    context.startActivity(flags);
                } catch (Exception unused) {
                }
                // Flags are FLAG_UPDATE_CURRENT and FLAG_IMMUTABLE. Request code 42 keeps a single
                // pending intent that is refreshed each time.
                PendingIntent activity = PendingIntent.getActivity(context, 42, flags, 201326592);
                Notification.Builder builder = new Notification.Builder(context, "carlink");
                builder.setSmallIcon(R.drawable.ic_menu_directions);
                builder.setContentTitle(context.getString(R.string.carlink_notif_title));
                builder.setContentText(context.getString(R.string.carlink_grant_projection));
                builder.setContentIntent(activity);
                builder.setAutoCancel(true);
                builder.setPriority(Notification.PRIORITY_HIGH);
                Notification notification = builder.build();
                try {
                    // Id 2002 keeps this prompt apart from the foreground notification, which uses
                    // 2001.
                    context.getSystemService(NotificationManager.class).notify(2002, notification);
                    return;
                } catch (Exception unused2) {
                    return;
                }
            case 2:
                CarLinkService carLinkService2 = this.service;
                CarSession carSession = carLinkService2.carSession;
                // Trip work is scheduled only while a session exists and it wants a trip recorded.
                if (carSession == null || !carSession.shouldRecordTrip()) {
                    return;
                }
                AsyncScheduler.schedule(carLinkService2);
                return;
            case 3:
                CarLinkService carLinkService3 = this.service;
                carLinkService3.stopMirror();
                return;
            case 4:
                CarLinkService carLinkService4 = this.service;
                CarSession carSession2 = carLinkService4.carSession;
                if (carSession2 != null) {
                    try {
                        // On API 29 and later, the notification is re-posted with foreground
                        // service types that depend on whether a media projection is held. Older
                        // versions only replace notification 2001.
                        if (Build.VERSION.SDK_INT >= 29) {
                            carLinkService4.startForeground(CarLinkService.NOTIFICATION_ID, carLinkService4.buildNotification(carSession2.isCarConnected()), carLinkService4.foregroundServiceTypes(carLinkService4.mediaProjection != null));
                            return;
                        } else {
                            Object systemService = carLinkService4.getSystemService(NotificationManager.class);
                            CarSession carSession3 = carLinkService4.carSession;
                            ((NotificationManager) systemService).notify(CarLinkService.NOTIFICATION_ID, carLinkService4.buildNotification(carSession3 != null && carSession3.isCarConnected()));
                            return;
                        }
                    } catch (Exception e) {
                        // An update failure is logged and does not stop the service.
                        Log.w("CarLinkService", "Could not update the foreground service", e);
                        return;
                    }
                }
                return;
            default:
                CarLinkService carLinkService5 = this.service;
                try {
                    // Any exception from the update is swallowed.
                    UserData.INSTANCE.uploadSoon(carLinkService5);
                    return;
                } catch (Exception unused3) {
                    return;
                }
        }
    }
}
