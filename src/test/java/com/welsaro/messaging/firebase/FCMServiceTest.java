/*
 * Each test hands FCMService a data-only RemoteMessage built from alternating key and value
 * strings, after proving that the messaging action resolves to that service in the app's manifest.
 * Robolectric builds the service with that event intent, and onMessageReceived is called on it
 * directly. The first test sets the SIM country and counts posted notifications. The second turns
 * a notification shortcut on and reads what the handler logs under the "Analytics" tag.
 */
package com.welsaro.messaging.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.RemoteMessage;
import com.welsaro.base.icon.IconInfo;
import com.welsaro.screenlock.util.ScreenLockUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Push data messages, delivered to the service the manifest registers, reach the app's handler. */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private void deliver(String... keysAndValues) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Resolving with the action and the app's own package shows the manifest registers a
        // service for it; the next line checks that it is FCMService.
        ResolveInfo info = app.getPackageManager().resolveService(event, 0);
        assertEquals(FCMService.class.getName(), info.serviceInfo.name);
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments come in key, value pairs; an odd count would read one past the end of the
        // array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(FCMService.class, event).create().get().onMessageReceived(message.build());
    }

    @Test
    public void aMessageIsShownOnlyInTheCountriesItTargets() {
        // The lowercase SIM code "de" still matches "DE" in the message's list, so the first
        // message is posted.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        deliver("Action", "show_message", "Message", "New icons are in", "CountryIso", "AT,DE");
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("New icons are in", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        deliver("Action", "show_message", "Message", "Nouvelles icônes", "CountryIso", "FR");
        // "FR" does not include the SIM country, so no second notification is added.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void iconUsageReportsTheNotificationShortcutsIcon() {
        IconInfo icon = new IconInfo(8);
        icon.shortcutType = 3;
        icon.sourceType = 4;
        icon.iconPath = "";
        ScreenLockUtils.displayNotification2(app, true, icon, false);

        deliver("Action", "log_icon_usage");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            logged.add(item.msg);
        }
        assertTrue(logged.contains("icon 8"));
        // the default icon only when no shortcut is on
        assertFalse(logged.contains("icon 0"));
    }
}
