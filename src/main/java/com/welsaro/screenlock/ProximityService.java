/*
 * Runs a foreground service that starts or stops a proximity sensor controller, depending on
 * whether the air gesture settings or flip cover type 1 require it. Static helpers send action
 * intents to the service. onStartCommand refreshes the foreground notification, then dispatches to
 * enableMonitoring, disableMonitoring or resetMonitoring. The serviceRunning flag records whether
 * the controller is started, so repeated commands do nothing. Static notification fields let
 * callers outside the service supply the notification that updateForeground shows.
 */
package com.welsaro.screenlock;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.ProximitySensorController;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.BackgroundService;

public class ProximityService extends BackgroundService {
    private static final String TAG = ProximityService.class.getSimpleName();

    /**
     * Created in onCreate, so it exists before any start command is handled.
     */
    private ProximitySensorController proximityMonitor;
    /**
     * Tracks whether the controller was started; enable and disable return false when the flag
     * already matches.
     */
    private boolean serviceRunning = false;

    /**
     * Returns false when monitoring is already off. Otherwise it refreshes the notification, with
     * an icon only if notifications are enabled, then stops the controller and clears the flag.
     */
    private boolean disableMonitoring() {
        if (!serviceRunning) {
            return false;
        } else {
            if (AppSettings.getInstance().isNotificationEnabled()) {
                ScreenLockUtils.displayNotification2(this, true, IconRepository.getIconInfo(3), false);
            } else {
                ScreenLockUtils.displayNotification2(this, false, null, false);
            }

            proximityMonitor.stop();
            serviceRunning = false;
            return true;
        }
    }

    /**
     * Returns false if monitoring is already on. If no setting needs the sensor, the service stops
     * itself instead. The foreground state is refreshed before the controller starts.
     */
    private boolean enableMonitoring() {
        if (serviceRunning) {
            return false;
        } else {
            if (!isMonitoringNeeded()) {
                stopSelf();
                return false;
            } else {
                updateForeground();
                proximityMonitor.start();
                serviceRunning = true;
                return true;
            }
        }
    }

    /**
     * Example: flip cover type 2 with both air gesture settings off returns false, so the service
     * will not keep running.
     */
    public static boolean isMonitoringNeeded() {
        if (AppSettings.getInstance().isAirGestureEnabled()
                || AppSettings.getInstance().isAirGestureLockEnabled()
                || AppSettings.getInstance().getFlipCoverType() == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts like enableMonitoring when not running. When running, it stops everything once no
     * setting needs the sensor; otherwise it calls start on the controller again.
     */
    private void resetMonitoring() {
        if (!serviceRunning) {
            enableMonitoring();
        } else {
            if (!isMonitoringNeeded()) {
                disableMonitoring();
                stopSelf();
            } else {
                proximityMonitor.start();
            }
        }
    }

    /**
     * Sends RESET when the service is already running and ENABLE otherwise. From Android O,
     * startForegroundService is used, which obliges the service to call startForeground soon;
     * onCreate and onStartCommand do this through updateForeground.
     */
    public static void enableService(Context context) {
        if (context == null) {
            return;
        }

        if (ScreenLockUtils.isServiceRunning(context, ProximityService.class)) {
            Intent svc = new Intent(context, ProximityService.class);
            svc.setAction("com.welsaro.screenlockpaidProximityService.action.RESET_SERVICE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }
        } else {
            Intent svc = new Intent(context, ProximityService.class);
            svc.setAction("com.welsaro.screenlockpaidProximityService.action.ENABLE_SERVICE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }
        }
    }

    /**
     * Does nothing unless the service is running. It delivers DISABLE so monitoring stops and the
     * notification is refreshed, then asks the system to stop the service.
     */
    public static void disableService(Context context) {
        if (context == null) {
            return;
        }

        if (ScreenLockUtils.isServiceRunning(context, ProximityService.class)) {
            Intent svc = new Intent(context, ProximityService.class);
            svc.setAction("com.welsaro.screenlockpaidProximityService.action.DISABLE_SERVICE");
            context.startService(svc);
            context.stopService(svc);
        }
    }

    /**
     * These static fields are shared by the service instance and the static helpers. An id of -1
     * means no id is recorded.
     */
    private static int notificationId = -1;
    private static int previousNotificationId = -1;
    /**
     * While this is null, updateForeground builds the default notification instead.
     */
    private static Notification currentNotification = null;

    /**
     * Below Android O it returns without calling startForeground. A notification supplied through
     * updateNotification takes priority. Otherwise any previously recorded id is cancelled and
     * cleared, and the default notification is shown under the id returned by
     * getNotificationTitleRes().
     */
    private void updateForeground() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (ProximityService.currentNotification != null) {
            startForeground(ProximityService.notificationId, ProximityService.currentNotification);
        } else {
            if (ProximityService.previousNotificationId != -1) {
                // cancel previous notification
                NotificationManager notificationManager = (NotificationManager) ScreenLockUtils.getAppContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(ProximityService.previousNotificationId);
                }

                ProximityService.previousNotificationId = -1;
            }

            startForeground(getNotificationTitleRes(), createNotification());
        }
    }

    /**
     * Returns false for a null context, or when the id and notification are the same instance
     * already stored; an id of -1 always counts as a change. Example: with id 5 and notification A
     * stored, (5, A) returns false, while (7, A) records 5 as the previous id and stores 7. The
     * new values are stored even when it then returns false because monitoring is not needed.
     */
    public static boolean updateNotification(Context context, int notificationId, Notification notification) {
        if (context == null) {
            return false;
        }

        if (notificationId == -1 || ProximityService.notificationId != notificationId || ProximityService.currentNotification != notification) {

            previousNotificationId = ProximityService.notificationId;
            ProximityService.notificationId = notificationId;
            ProximityService.currentNotification = notification;

            if (ScreenLockUtils.isServiceRunning(context, ProximityService.class)) {
                Intent svc = new Intent(context, ProximityService.class);
                svc.setAction("com.welsaro.screenlockpaidProximityService.action.UPDATE_NOTIFICATION");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(svc);
                } else {
                    context.startService(svc);
                }
            } else {
                if (!ProximityService.isMonitoringNeeded()) {
                    return false;
                } else {
                    enableService(context);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients interact only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        proximityMonitor = new ProximitySensorController();
        // Entering the foreground at creation meets the startForegroundService deadline even
        // before a command arrives.
        updateForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service, and it is treated as
        // an enable request.
        if (intent == null) {
            enableMonitoring();
            return START_STICKY;
        }

        // Every command refreshes the foreground notification first, which is all
        // UPDATE_NOTIFICATION needs.
        updateForeground();

        String action = intent.getAction();

        // ENABLE and DISABLE are matched case-sensitively, while UPDATE_NOTIFICATION and RESET
        // ignore case. Unknown actions only refresh the foreground notification.
        if ("com.welsaro.screenlockpaidProximityService.action.ENABLE_SERVICE".equals(action)) {
            enableMonitoring();
        } else if ("com.welsaro.screenlockpaidProximityService.action.DISABLE_SERVICE".equals(action)) {
            disableMonitoring();
            stopSelf();
        } else if ("com.welsaro.screenlockpaidProximityService.action.UPDATE_NOTIFICATION".equalsIgnoreCase(action)) {
            // the foreground notification was already refreshed above
        } else if ("com.welsaro.screenlockpaidProximityService.action.RESET_SERVICE".equalsIgnoreCase(action)) {
            resetMonitoring();
        }

        // START_STICKY asks the system to recreate the service after killing it, which produces
        // the null-intent case above.
        return START_STICKY;
    }
}
