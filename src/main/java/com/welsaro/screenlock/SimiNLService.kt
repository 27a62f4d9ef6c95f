/*
 * Hides this app's own notifications by snoozing them, both those already showing when the
 * listener connects and each one posted later. Both paths go through checkAndHideNotification,
 * which acts only on Android O and later and decides for each notification whether to snooze it.
 * The connected flag is set in onListenerConnected and cleared in onListenerDisconnected, so the
 * background scan of active notifications stops if the listener is gone before it runs. The
 * companion object reports whether the listener is enabled and opens the system settings screen
 * where the user can grant access.
 */
package com.welsaro.screenlock

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.text.TextUtils

import androidx.core.app.NotificationManagerCompat

import com.welsaro.screenlockpaid.R
import com.welsaro.screenlock.util.LocaleUtil
import com.welsaro.screenlock.util.Logger
import com.welsaro.screenlock.util.ScreenLockUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Notification listener service that hides this app's notifications.
 *
 * @see NotificationListenerService
 */
class SimiNLService : NotificationListenerService() {
    companion object {
        /**
         * Key looked up in a notification's extras in the paid-package branch of
         * checkAndHideNotification; a notification with this boolean set to true is snoozed.
         */
        private const val hideNotificationKey = "hide_notification"

        @JvmStatic
        fun getHideNotificationKey(): String {
            return hideNotificationKey
        }

        @JvmStatic
        fun isListenerEnabled(): Boolean {
            val enabledPackages = NotificationManagerCompat.getEnabledListenerPackages(ScreenLockUtils.getAppContext())
            return enabledPackages.contains(ScreenLockUtils.getAppContext().packageName)
        }

        /**
         * Request notification listener access.
         * If this service is not enabled, notifications cannot be hidden.
         */
        @JvmStatic
        fun requestListenerAccess() {
            val context = ScreenLockUtils.getAppContext()
            ScreenLockApplication.setLicensedFlag(true)
            // A device without a settings screen for this action throws ActivityNotFoundException,
            // which is caught and turned into a long "not supported" toast.
            try {
                val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                // The intent is started from an application context rather than an activity, which
                // requires FLAG_ACTIVITY_NEW_TASK.
                intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                context.startActivity(intent)
                ScreenLockUtils.showToastMessage(context.getString(R.string.msg_request_access_permission, "[" + ScreenLockUtils.getAppName() + "]"))
            } catch (e: ActivityNotFoundException) {
                ScreenLockUtils.showLongToast(ScreenLockUtils.getAppContext().getString(R.string.warning_not_support))
            }
        }
    }

    /**
     * Written by the connect and disconnect callbacks and read from the IO coroutine launched in
     * onListenerConnected.
     */
    private var connected: Boolean = false
    private val tag = this::class.java.simpleName

    /**
     * Snoozes a notification of this app: matched by title, or by the hide flag
     * for the paid package.
     */
    private fun checkAndHideNotification(notification: StatusBarNotification) {
        // snoozeNotification with a duration exists only from Android O, so on older versions
        // nothing is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return

        val commonName: String = ScreenLockUtils.getAppName()
        val extras = notification.notification.extras
        val appInfo = extras.getParcelable<ApplicationInfo>("android.appInfo")
        // packageName holds the notification title: the String value is tried first, and if it is
        // empty the CharSequence value is converted, with an empty default either way.
        var packageName: String = extras.getString("android.title", "")
        if (TextUtils.isEmpty(packageName)) {
            val name = extras.getCharSequence("android.title", "")
            packageName = name.toString()
        }

        // A notification whose extras carry no ApplicationInfo is never snoozed.
        if (appInfo != null) {
            val paidActive = appInfo.processName == "com.welsaro.screenlockpaid"

            // Outside the paid package the title must equal the app name with case ignored, so a
            // title differing only in letter case still matches; in the paid package only the hide
            // flag counts.
            val hideMode = if (!paidActive)
                packageName.equals(commonName, ignoreCase = true)
            else
                extras.getBoolean(hideNotificationKey, false)

            if (hideMode) {
                // 999999999999 ms is about 31.7 years.
                this.snoozeNotification(notification.key, 999999999999L)
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleUtil.wrapContext(newBase))
        // Whichever of attachBaseContext and onCreate first runs with no stored app context sets
        // it, so the companion functions can rely on ScreenLockUtils.getAppContext().
        if (ScreenLockUtils.getAppContext() == null && baseContext != null)
            ScreenLockUtils.setAppContext(applicationContext)
    }

    override fun onCreate() {
        super.onCreate()
        if (ScreenLockUtils.getAppContext() == null && baseContext != null)
            ScreenLockUtils.setAppContext(applicationContext)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return

        connected = true
        // Check notifications that are already showing
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // The flag is checked again inside the coroutine because the listener may
                // disconnect before it runs; activeNotifications is queried anew on each access.
                if (!connected || activeNotifications == null)
                    return@launch

                if (activeNotifications.isEmpty())
                    return@launch

                // Each notification is checked on its own, so one that throws is logged and the
                // rest are still processed.
                for (notification in activeNotifications) {
                    try {
                        checkAndHideNotification(notification)
                    } catch (ignore: Exception) {
                        Logger.logDebug(tag, "onListenerConnected checkAndHideNotification fail ${ignore.message}")
                    }
                }
            } catch (e: SecurityException) {
                // getActiveNotifications() may throw SecurityException
                Logger.logDebug(tag, "onListenerConnected checkAndHideNotification fail ${e.message}")
            }
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return

        connected = false
    }

    /**
     * Hide new notifications.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // On API 18 and below the method returns before calling super; after super, snoozing still
        // needs Android O.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return

        super.onNotificationPosted(sbn)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return

        try {
            if (sbn != null)
                checkAndHideNotification(sbn)
        } catch (e: Exception) {
            Logger.logDebug(tag, "onNotificationPosted ${e.localizedMessage}")
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        // Uses the same API 18 cutoff as onNotificationPosted; nothing is hidden or restored when
        // a notification is removed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return

        super.onNotificationRemoved(sbn)
    }
}
