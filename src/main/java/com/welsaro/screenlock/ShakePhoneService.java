/*
 * Foreground service for shake to lock. enableService starts it. Each onStartCommand first enters
 * the foreground, then either stops when the setting is off or starts the ScreenStateMonitor with
 * the saved sensitivity and this listener. The listener's onScreenOn callback opens
 * FloatingActionActivity with action type 2011; onScreenOff does nothing. onDestroy stops the
 * monitor.
 */
package com.welsaro.screenlock;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.ScreenStateMonitor;
import com.welsaro.screenlock.widget.BackgroundService;
import com.welsaro.screenlockpaid.R;

/**
 * Shake to lock: while ShakePhoneEnabled is set, runs in the foreground and listens for shakes
 * with the ShakePhoneSensitivity (0 low, 1 medium, 2 high). A shake while the screen is on runs
 * the shake action (FloatingButtonActions' shake item, action type 2011) through
 * FloatingActionActivity; a shake with the screen off does nothing.
 */
public class ShakePhoneService extends BackgroundService {
    private static final long ACTION_SHAKE_PHONE = 108L;

    private ScreenStateMonitor shakeMonitor;

    private final ScreenStateMonitor.ScreenStateListener shakeListener = new ScreenStateMonitor.ScreenStateListener() {
        @Override
        public void onScreenOff() {
        }

        @Override
        public void onScreenOn() {
            FloatingActionActivity.start(ShakePhoneService.this, 2011, ACTION_SHAKE_PHONE, getString(R.string.shake_phone_action));
        }
    };

    /**
     * Starts the service, or restarts the detector of a running one so a changed sensitivity or
     * language takes effect. The service stops itself when shake to lock is off.
     */
    public static void enableService(Context context) {
        Intent intent = new Intent(context, ShakePhoneService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, a background app may only start a service this way, and the service
            // must then call startForeground soon after.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        shakeMonitor = new ScreenStateMonitor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start from startForegroundService must enter the foreground, even one that stops.
        startForeground(getNotificationTitleRes(), createNotification());
        if (!AppSettings.getInstance().isShakePhoneEnabled()) {
            stopSelf();
            // START_NOT_STICKY keeps the system from recreating a service that has just stopped
            // itself; START_STICKY below has it recreated after a kill while the setting is on.
            return START_NOT_STICKY;
        }
        // Runs on every start, so a later enableService call hands the current sensitivity to the
        // monitor again.
        shakeMonitor.start(shakeListener, AppSettings.getInstance().getShakePhoneSensitivity());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        shakeMonitor.stop();
        super.onDestroy();
    }

    /** Doubles as the notification id, kept apart from ProximityService's. */
    @Override
    protected int getNotificationTitleRes() {
        return R.string.shake_phone_action;
    }
}
