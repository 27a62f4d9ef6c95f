/*
 * Tests FloatingShortcutService, the button it draws over other apps, and the ongoing notification
 * shortcut from ScreenLockUtils.displayNotification2. start() enables the button through
 * updateFloatingShortcut and builds the service from the intent that call started. Later commands
 * go through deliver() on the same controller. Overlay windows are found by view id among those
 * the WindowManager shadow holds, and touches are sent to the icon window at its layout position.
 * Most steps idle the main looper so delayed work settles before the next assertion.
 */
package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.app.AlertDialog;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.base.icon.IconInfo;
import com.welsaro.screenlock.item.BoomMenuItem;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.FloatingButtonActions;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

/** The floating button over other apps, and the notification shortcut. */
@RunWith(RobolectricTestRunner.class)
public class FloatingShortcutServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private ServiceController<FloatingShortcutService> service;
    private IconInfo icon;
    /**
     * Shared across touch() calls so every event of one gesture carries the time of its
     * ACTION_DOWN.
     */
    private long downTime;

    /** A custom image as the button's icon, and the overlay permission granted. */
    @Before
    public void customIcon() throws Exception {
        // Granted for every test; the permission test turns it off again before start().
        ShadowSettings.setCanDrawOverlays(true);
        File png = new File(app.getFilesDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A blank 48x48 PNG in app storage gives the icon a readable custom image file.
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The first test expects sourceType 4 back from IconRepository.getIconInfo(2), the same
        // number as shortcutType.
        icon = new IconInfo(7);
        icon.shortcutType = 2;
        icon.sourceType = 4;
        icon.iconPath = png.getPath();
    }

    private static void idle(long millis) {
        // Advances the paused main looper by virtual time, running the delayed messages that fall
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Turns the button on as the app does, and runs the service on the intent that started it. */
    private void start() {
        ScreenLockUtils.updateFloatingShortcut(app, true, icon);
        // The start intent is taken from the application's queue, so it must be the one
        // updateFloatingShortcut just started. Start id 1 is used here and 2 in deliver().
        service = Robolectric.buildService(FloatingShortcutService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        idle(400);
    }

    private void deliver(Intent intent) {
        // Reuses the running controller so the command reaches the same service instance and its
        // windows.
        service.withIntent(intent).startCommand(0, 2);
        idle(400);
    }

    /** The overlay window holding the view with this id, or null. */
    private View window(int id) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Throws NullPointerException when no window holds the icon, so it is only called while the
     * button exists.
     */
    private WindowManager.LayoutParams button() {
        return (WindowManager.LayoutParams) window(R.id.icon_view).getLayoutParams();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        window(R.id.icon_view).dispatchTouchEvent(event);
        event.recycle();
    }

    /** Puts a finger on the button and moves it by (dx, dy) in four steps; holdMs before lifting it. */
    private void drag(float dx, float dy, long holdMs) {
        // The finger starts 24 px in from the button window's top-left corner, inside the button.
        float x = button().x + 24;
        float y = button().y + 24;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Four moves 15 ms apart, each adding a quarter of the offset. For example, drag(-100, 60,
        // 0) moves x by -25 and y by +15 per step.
        for (int i = 1; i <= 4; i++) {
            idle(15);
            touch(MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
        }
        // A nonzero hold keeps the finger still after the last move. The tests use this for the
        // long press and for the position-confirm drag.
        idle(holdMs);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private void tap() {
        // Zero offset and zero hold make the down, four moves in place and the up read as a tap.
        drag(0, 0, 0);
    }

    private Notification notificationIn(String channel) {
        // Returns the first posted notification on the channel, or null, so tests can check both
        // posting and removal.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (channel.equals(n.getChannelId())) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void startedAsTheAppStartsItDrawsTheButtonOverOtherApps() {
        start();

        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, button().type);
        assertEquals(View.VISIBLE, window(R.id.icon_view).getVisibility());
        assertTrue(AppSettings.getInstance().isFloatingShortcutEnabled());
        assertEquals(4, IconRepository.getIconInfo(2).sourceType);
        // Its foreground notification carries the flag by which SimiNLService hides it.
        assertTrue(shadowOf(service.get()).getLastForegroundNotification().extras
                .getBoolean(SimiNLService.getHideNotificationKey()));
    }

    @Test
    public void withoutTheOverlayPermissionItStopsAndStaysOff() {
        ShadowSettings.setCanDrawOverlays(false);
        start();

        assertNull(window(R.id.icon_view));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(AppSettings.getInstance().isFloatingShortcutEnabled());
    }

    @Test
    public void tapLocksAndTheOtherGesturesRunTheirConfiguredActions() throws Exception {
        FloatingButtonActions actions = new FloatingButtonActions(app);
        actions.setDoubleTapItem(new BoomMenuItem(-1, 16));
        actions.setLongPressItem(new BoomMenuItem(-1, 22));
        actions.setSwipeUpItem(new BoomMenuItem(-1, 9));
        AppSettings.getInstance().setFingerprintSupportEnabled(true);
        start();
        Thread.sleep(800); // taps in the service's first 750 ms are dropped

        // A tap locks: with fingerprint support, through the fake power-off screen, with a hint bubble.
        tap();
        idle(400);
        assertEquals(FingerprintFakePowerOffVariantActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ViewGroup overlay = (ViewGroup) window(R.id.drawer_pannel);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // After the lock, the panel window is visible and holds three child views.
        assertEquals(3, overlay.getChildCount());

        // Double tap: the boom menu (16), opened at the button for the double-tap menu.
        tap();
        // The two taps are only 100 ms apart; the 400 ms idle afterwards separates them from the
        // next gesture.
        idle(100);
        tap();
        idle(400);
        Intent menu = shadowOf(app).getNextStartedActivity();
        assertEquals(BoomMenuVariantActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(101L, menu.getLongExtra("id", 0));

        // Long press: the block screen (22).
        drag(0, 0, 400);
        assertEquals(BlockScreenService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Swipe up: any other action goes through FloatingActionActivity.
        drag(0, -120, 0);
        Intent action = shadowOf(app).getNextStartedActivity();
        assertEquals(FloatingActionActivity.class.getName(), action.getComponent().getClassName());
        assertEquals(2003, action.getIntExtra("fromType", 0));
    }

    @Test
    public void dragMovesTheButtonAsItsPositionModeSays() {
        // 0: it stays where it is dropped, and that is stored.
        AppSettings.getInstance().setFloatingShortcutPos(0);
        start();
        int homeX = button().x;
        int homeY = button().y;
        drag(-100, 60, 0);
        assertEquals(homeX - 100, button().x);
        assertEquals(homeY + 60, button().y);
        // The stored X is read as a float with -1 as its fallback and compared within 0.5.
        assertEquals(homeX - 100, AppSettings.getInstance().getFloatingShortcutIconX(-1), 0.5f);

        // 1: it slides back along its trail after the idle time.
        AppSettings.getInstance().setFloatingShortcutPos(1);
        // The new mode takes effect through an ENABLE_SERVICE command. sendEnableService starts
        // one, which is taken off the queue and delivered.
        FloatingShortcutService.sendEnableService(app);
        deliver(shadowOf(app).getNextStartedService());
        homeX = button().x;
        drag(-80, 0, 0);
        assertEquals(homeX - 80, button().x);
        // Idling one second past the configured move-back idle time gives the slide back time to
        // finish.
        idle(AppSettings.getInstance().getFloatingShortcutMoveBackIdleTime() + 1000);
        assertEquals(homeX, button().x);

        // Held still during the drag, the drop point becomes home once the confirm screen agrees.
        drag(-80, 0, 400);
        // The button is hidden while the confirm screen is up.
        assertEquals(View.INVISIBLE, window(R.id.icon_view).getVisibility());
        FloatingButtonPosChangeConfirmActivity confirm = Robolectric.buildActivity(
                FloatingButtonPosChangeConfirmActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the user agrees, the same wait as for slide-back shows that the button now stays
        // at the drop point.
        idle(AppSettings.getInstance().getFloatingShortcutMoveBackIdleTime() + 1000);
        assertTrue(confirm.isFinishing());
        assertEquals(app.getString(R.string.position_locked), ShadowToast.getTextOfLatestToast());
        assertEquals(homeX - 80, button().x);
        assertEquals(View.VISIBLE, window(R.id.icon_view).getVisibility());

        // 2: it snaps to the nearer side.
        AppSettings.getInstance().setFloatingShortcutPos(2);
        // The ENABLE_SERVICE action is built directly here; it is the same command
        // sendEnableService starts.
        deliver(new Intent(app, FloatingShortcutService.class)
                .setAction("com.welsaro.screenlock.FloatingShortcutService.action.ENABLE_SERVICE"));
        // The drop lands 20 px from the left edge, so the nearer side is the left and x snaps to
        // 0.
        drag(-button().x + 20, 0, 0);
        idle(400);
        assertEquals(0, button().x);

        // 3: it does not move.
        AppSettings.getInstance().setFloatingShortcutPos(3);
        FloatingShortcutService.sendEnableService(app);
        deliver(shadowOf(app).getNextStartedService());
        // Under mode 3, x stays at the 0 left by the earlier snap, even after a 100 px drag.
        drag(100, 100, 0);
        assertEquals(0, button().x);
    }

    @Test
    public void hidesAndShowsAlsoByAppAndToTheNotification() {
        // autoHideInApps is on, com.example.game is on the white list, and the app's accessibility
        // service is listed as enabled.
        icon.autoHideInApps = true;
        new SettingsPrefs(app, "Settings").putStringSet("AutoHideAppWhiteList", Collections.singleton("com.example.game"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + AppAccessibilityService.class.getName());
        start();
        // ActivityManager is made to report the service as running before the visibility calls
        // below.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, FloatingShortcutService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        View root = window(R.id.icon_view);

        // The hide is checked with no idling, while the show is checked only after 400 ms.
        FloatingShortcutService.sendIconVisibility(app, false);
        assertEquals(View.INVISIBLE, root.getVisibility());
        FloatingShortcutService.sendIconVisibility(app, true);
        idle(400);
        assertEquals(View.VISIBLE, root.getVisibility());

        // The accessibility service names the app in front; the button hides in the listed one.
        AppAccessibilityService accessibility = Robolectric.setupService(AppAccessibilityService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.game");
        accessibility.onAccessibilityEvent(event);
        idle(400);
        assertEquals(View.INVISIBLE, root.getVisibility());
        event.setPackageName("com.example.mail");
        accessibility.onAccessibilityEvent(event);
        idle(400);
        assertEquals(View.VISIBLE, root.getVisibility());

        // Hidden to the notification, whose tap brings it back.
        FloatingShortcutService.sendForceHide(app);
        deliver(shadowOf(app).getNextStartedService());
        // sendForceHide starts a command that is taken off the queue. The extra second of idling
        // lets the hide finish and its notification post.
        idle(1000);
        assertEquals(View.INVISIBLE, root.getVisibility());
        Notification show = notificationIn("notification_show_floating_button");
        // Delivering the notification's saved content intent is what a tap on it would send. The
        // button returns and the notification is removed.
        deliver(shadowOf(show.contentIntent).getSavedIntent());
        assertEquals(View.VISIBLE, root.getVisibility());
        assertNull(notificationIn("notification_show_floating_button"));
    }

    @Test
    public void notificationShortcutAppearsAndItsTapRunsItsAction() {
        // shortcutType 3 is the value used for the notification shortcut in this test.
        icon.shortcutType = 3;
        ScreenLockUtils.displayNotification2(app, true, icon, false);

        Notification shortcut = notificationIn("notification_background");
        assertTrue((shortcut.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(shortcut.getLargeIcon());
        assertEquals(app.getString(R.string.notification_shortcut_lock), shadowOf(shortcut).getContentText());
        assertEquals(ScreenLockActivity.class.getName(),
                shadowOf(shortcut.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(AppSettings.getInstance().isNotificationEnabled());

        // With the boom-menu option, the tap opens the menu from the top of the screen.
        icon.autoHideOnLock = true;
        ScreenLockUtils.displayNotification2(app, true, icon, false);
        Intent menu = shadowOf(notificationIn("notification_background").contentIntent).getSavedIntent();
        assertEquals(BoomMenuVariantActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(3, menu.getIntExtra("fromType", 0));

        // Turning the shortcut off with a null icon removes the notification and clears the
        // enabled flag.
        ScreenLockUtils.displayNotification2(app, false, null, false);
        assertNull(notificationIn("notification_background"));
        assertFalse(AppSettings.getInstance().isNotificationEnabled());
    }
}
