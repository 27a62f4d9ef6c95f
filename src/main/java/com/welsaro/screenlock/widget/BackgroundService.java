/*
 * Base started service that wraps its context with a locale, registers the application context
 * with ScreenLockUtils if none is set yet, and builds a notification for subclasses.
 * createNotification first makes sure the "notification_background" channel exists, because on
 * Android O and later a notification posted to an unknown channel is not shown. The protected
 * stopRequested flag is cleared in onCreate and set by requestStop just before stopSelf.
 */
package com.welsaro.screenlock.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.welsaro.screenlock.MainSettingActivity;
import com.welsaro.screenlock.util.LocaleUtil;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

public class BackgroundService extends Service {
    /**
     * Log and Debug
     */
    private final static String TAG = BackgroundService.class.getSimpleName();

    protected boolean stopRequested = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping happens here because the base context is attached only once; strings later
        // loaded through this service, such as those in createNotification, come from the wrapped
        // context.
        super.attachBaseContext(LocaleUtil.wrapContext(newBase));

        // Fills the shared app context only while it is still unset; getBaseContext is checked
        // because getApplicationContext reads through it. onCreate repeats the same check.
        if (ScreenLockUtils.getAppContext() == null && getBaseContext() != null) {
            ScreenLockUtils.setAppContext(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes any bind attempt fail, so the service can only be started.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        stopRequested = false;

        if (ScreenLockUtils.getAppContext() == null && getBaseContext() != null) {
            ScreenLockUtils.setAppContext(getApplicationContext());
        }
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    protected Notification createNotification() {
        String notificationTitle;
        // Notification channels exist only on API 26 (O) and later; older versions ignore the
        // channel id given to the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is built only when it is missing, and a null manager skips creation
            // entirely.
            if (notificationManager != null && notificationManager.getNotificationChannel("notification_background") == null) {
                notificationManager.createNotificationChannel(ScreenLockUtils.buildNotificationChannel("notification_background"));
            }
        }

        // The title resource is a format string filled with the floating shortcut's name.
        notificationTitle = getString(R.string.background_service_notification_title, getString(R.string.floating_shortcut));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_background");
        builder.setContentTitle(notificationTitle);
        builder.setContentText(getString(R.string.click_to_close_notify));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setShowWhen(false);
        // Auto-cancel removes the notification once it is tapped, after the content intent below
        // fires.
        builder.setAutoCancel(true);
        builder.setCategory(Notification.CATEGORY_SERVICE);

        Intent intent;
        // On O and later a tap opens this channel's system settings so the user can turn it off;
        // older versions open MainSettingActivity instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "notification_background");
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent = new Intent(this, MainSettingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and
        // replace its extras with the newest intent's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    protected int getNotificationTitleRes() {
        return R.string.air_gesture_notification_title;
    }



    /**
     * The flag is set before stopSelf so it is already true when onDestroy runs.
     */
    public void requestStop() {
        stopRequested = true;
        this.stopSelf();
    }
}
