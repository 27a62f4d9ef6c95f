/*
 * Exercises the app's system entry points the way the platform delivers them: the boot and
 * package-replaced broadcasts, the daily, subscription and accessibility work, and the voice
 * assistant session. The resulting services, notifications, work states and "Analytics" log lines
 * are then checked. Before each test a WorkManager is installed whose executors run on the calling
 * thread, so work enqueued by a receiver finishes inside the looper idle that follows, and its
 * state can be read at once. Helpers drain the queue of started services, collect the analytics
 * messages, and switch on user features before each scenario.
 */
package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.voice.VoiceInteractionServiceInfo;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.common.util.concurrent.ListenableFuture;
import com.welsaro.base.icon.IconInfo;
import com.welsaro.screenlock.assist.SLAssistService;
import com.welsaro.screenlock.item.BoomMenuItem;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.FloatingButtonActions;
import com.welsaro.screenlock.util.JobMgr;
import com.welsaro.screenlock.util.RemoteConfig;
import com.welsaro.screenlock.util.ScreenLockUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Boot, update, background work and the assistant, reached as the system reaches them. */
@RunWith(RobolectricTestRunner.class)
public class SystemHooksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** The app's WorkManager configuration, its work run on the calling thread. */
    @Before
    public void workManager() {
        // The builder starts from the app's own configuration, read through
        // Configuration.Provider, so the app's worker factory stays in place and only the
        // executors are swapped for Runnable::run; the cast fails if the application does not
        // implement that interface.
        Configuration config = new Configuration.Builder(((Configuration.Provider) app).getWorkManagerConfiguration())
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // setDelegate replaces the instance that WorkManager.getInstance returns, so the code
        // under test enqueues into this synchronous WorkManager and not into a default one.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(Runnable::run), true));
    }

    @After
    public void closeWorkDatabase() {
        // Each test builds a new WorkManagerImpl in @Before, so the database that test opened is
        // closed here.
        WorkManagerImpl.getInstance(app).getWorkDatabase().close();
    }

    private WorkInfo.State state(String uniqueName) throws Exception {
        // Reads the first WorkInfo under the unique name; if nothing was ever enqueued under it,
        // get(0) throws and the test fails.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get().get(0).getState();
    }

    /** Runs the worker of the work scheduled under the name, as WorkManager does when it comes due. */
    private ListenableWorker.Result runDue(String uniqueName) throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        // The id of the first work spec under the name; its stored input and worker class name
        // drive the worker built below.
        String id = workManager.getWorkDatabase().workSpecDao().getWorkSpecIdAndStatesForName(uniqueName).get(0).id;
        WorkSpec spec = workManager.getWorkDatabase().workSpecDao().getWorkSpec(id);
        WorkerFactory factory = workManager.getConfiguration().getWorkerFactory();
        // Run attempt 0 with the app's worker factory and direct executors, so startWork runs as a
        // first attempt on this thread; the two trailing nulls leave the progress and foreground
        // updaters unset.
        WorkerParameters parameters = new WorkerParameters(UUID.fromString(id), spec.input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, workManager.getWorkTaskExecutor(), factory, null, null);
        // createWorkerWithDefaultFallback tries the app's factory first and, if that returns
        // nothing, falls back to building the worker class by reflection.
        ListenableFuture<ListenableWorker.Result> result =
                factory.createWorkerWithDefaultFallback(app, spec.workerClassName, parameters).startWork();
        // Anything the worker posted to the main looper runs here; after that nothing else could
        // complete the future, so it must already be done.
        ShadowLooper.idleMainLooper();
        assertTrue(result.isDone());
        return result.get();
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Each getNextStartedService call removes the intent it returns, so this helper also
        // empties the queue; a later call sees only the services started after it.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private List<String> analytics() {
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps every message since the test began, so after the second broadcast in the
        // update test this list still holds the first broadcast's lines as well.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** An icon of the user's own (source type 4) for the shortcut type, stored where it says. */
    private IconInfo userIcon(int key, int shortcutType, File file) throws Exception {
        file.getParentFile().mkdirs();
        // A single byte is enough for the file to exist at the path; its content is never read as
        // an image here.
        Files.write(file.toPath(), new byte[] {1});
        IconInfo icon = new IconInfo(key);
        icon.shortcutType = shortcutType;
        icon.sourceType = 4;
        icon.iconPath = file.getPath();
        return icon;
    }

    /** Floating button and notification shortcut on, shake and air gesture on. */
    private void userSettings(File floatingIcon) throws Exception {
        // The floating button gets key 7 with shortcut type 2, and the notification gets key 8
        // with type 3; the update test later looks for the moved floating icon under key 7 and
        // type 2.
        ScreenLockUtils.updateFloatingShortcut(app, true, userIcon(7, 2, floatingIcon));
        AppSettings.getInstance().setFloatingShortcutEnabled(true);
        ScreenLockUtils.displayNotification2(app, true, userIcon(8, 3, new File(app.getFilesDir(), "n.png")), false);
        AppSettings.getInstance().setShakePhoneEnabled(true);
        AppSettings.getInstance().setAirGestureEnabled(true);
        // The notification and service starts caused by this setup are discarded here, so the
        // tests only see what the broadcasts themselves cause.
        notifications.cancelAll();
        startedServices();
    }

    @Test
    public void afterBootTheBootWorkerBringsBackShortcutsAndServicesAndSchedulesTheDailyCheck() throws Exception {
        userSettings(new File(app.getFilesDir(), "f.png"));

        // The broadcast reaches the manifest receivers; with direct executors the boot work runs
        // during the idle that follows, which is why its state can read SUCCEEDED straight after.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        assertEquals(WorkInfo.State.SUCCEEDED, state("TAG_BOOT_COMPLETE"));
        List<String> started = startedServices();
        assertTrue(started.contains(FloatingShortcutService.class.getName()));
        assertTrue(started.contains(ProximityService.class.getName()));
        assertTrue(started.contains(ShakePhoneService.class.getName()));
        // Exactly one notification, posted again after cancelAll in the setup: the notification
        // shortcut brought back by the boot work.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The daily check is scheduled but not run, so it stays ENQUEUED instead of SUCCEEDED.
        assertEquals(WorkInfo.State.ENQUEUED, state("TAG_DAILY_CHECK"));
    }

    @Test
    public void anUpdateRecordsTheVersionsMovesUserIconsAndReportsTheIconsInUse() throws Exception {
        // The floating button's icon and a saved user icon still in the cache, where older versions kept them
        File cached = new File(ScreenLockUtils.getUserIconCachePath(app, 7));
        userSettings(cached);
        // Preconditions for the update: icon set "7", a stored old version "0.9" that differs from
        // the running one, the what's-new notice enabled, and an "AppWidget" preference entry
        // under key "21" holding 12.
        AppSettings.getInstance().setIconSet("7");
        AppSettings.getInstance().setAppVersion("0.9");
        AppSettings.getInstance().setNewVersionNotification(true);
        app.getSharedPreferences("AppWidget", Context.MODE_PRIVATE).edit().putInt("21", 12).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ShadowLooper.idleMainLooper();

        String version = ScreenLockUtils.getAppVersion();
        assertEquals(version, AppSettings.getInstance().getAppVersion());
        assertEquals("0.9", AppSettings.getInstance().getAppVersionOld());
        assertTrue(AppSettings.getInstance().isAppUpdated());
        String moved = ScreenLockUtils.getUserIconPath(app, 7);
        // The move is checked from both sides: the cached file is gone, the file at the new path
        // exists, and IconRepository's entry for shortcut type 2 now points at the new path.
        assertFalse(cached.exists());
        assertTrue(new File(moved).exists());
        assertEquals(moved, IconRepository.getIconInfo(2).iconPath);
        assertTrue(startedServices().contains(FloatingShortcutService.class.getName()));
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue(texts.contains(app.getString(com.welsaro.screenlockpaid.R.string.msg_what_is_new, ScreenLockUtils.getAppName(), version)));
        // The widget's icon is reported; the default one only when no shortcut is on
        assertTrue(analytics().contains("icon 12"));
        // While a shortcut is on, the first update must not report "icon 0".
        assertFalse(analytics().contains("icon 0"));

        // Both shortcuts are switched off and the widget preferences cleared, so no icon is in use
        // any more and the second update is expected to report "icon 0".
        ScreenLockUtils.updateFloatingShortcut(app, false, null);
        ScreenLockUtils.displayNotification2(app, false, null, false);
        app.getSharedPreferences("AppWidget", Context.MODE_PRIVATE).edit().clear().commit();
        // The notification count before the second broadcast; the stored version already equals
        // the running one, so nothing further may be posted.
        int posted = shadowOf(notifications).getAllNotifications().size();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ShadowLooper.idleMainLooper();
        assertTrue(analytics().contains("icon 0"));
        // the same version again tells nothing new
        assertEquals(posted, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void theDailyCheckFetchesTheConfigAndHasTheSubscriptionChecked() throws Exception {
        // the framework's clock on the app's own date
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // fetchRemoteConfig reads this file; with a null callback, as RemoteConfigTest shows, the
        // values are in place once the call returns.
        Files.write(new File(app.getFilesDir(), "remote_config.json").toPath(),
                "{\"vip_required\": 1}".getBytes(StandardCharsets.UTF_8));
        RemoteConfig.fetchRemoteConfig(null);
        JobMgr.scheduleDailyCheck(app, true);
        assertFalse(AppSettings.getInstance().isCheckVersionReportedToday());

        // runDue runs the daily worker at once instead of waiting for its delay; afterwards the
        // work reads ENQUEUED again, ready for its next run.
        assertEquals(ListenableWorker.Result.success(), runDue("TAG_DAILY_CHECK"));
        assertTrue(AppSettings.getInstance().isCheckVersionReportedToday());
        assertEquals(WorkInfo.State.ENQUEUED, state("TAG_DAILY_CHECK"));
        // the store answers unpaid
        assertEquals(WorkInfo.State.SUCCEEDED, state("TAG_SUB_CHECK"));
        assertEquals(2, AppSettings.getInstance().getSubState());
    }

    @Test
    public void theAccessibilityCheckReopensTheSetupAfterFiveSeconds() throws Exception {
        // Unlike the other work, this runs without runDue and is already RUNNING after the call,
        // because its worker waits in real time before it acts.
        JobMgr.scheduleAccessibilityCheck();
        assertEquals(WorkInfo.State.RUNNING, state("TAG_ACC_CHECK"));
        Intent setup = null;
        // Polls for up to 80 × 100 ms = 8 s of real time, idling the looper each round so a start
        // posted there gets delivered; the setup activity should appear after about five seconds.
        for (int i = 0; i < 80 && setup == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            setup = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(setup);
        assertEquals(AccessibilitySetupActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(AppAccessibilityService.class.getName(), setup.getStringExtra("service_class_name"));
        // One more idle delivers the worker's completion, so its state then reads SUCCEEDED.
        ShadowLooper.idleMainLooper();
        assertEquals(WorkInfo.State.SUCCEEDED, state("TAG_ACC_CHECK"));
    }

    @Test
    public void theAssistantSessionRunsTheConfiguredAction() throws Exception {
        // The session service that the assistant's xml names, as the system reads it
        PackageManager pm = app.getPackageManager();
        // Parses the assistant service's meta-data XML with the same platform class the system
        // uses; a non-null parse error would mean the XML names no usable session service.
        VoiceInteractionServiceInfo info = new VoiceInteractionServiceInfo(pm,
                pm.getServiceInfo(new ComponentName(app, SLAssistService.class), PackageManager.GET_META_DATA));
        assertEquals(null, info.getParseError());
        // The session service class is loaded by the name the XML gives, so the test fails if the
        // XML and the class name drift apart.
        VoiceInteractionSessionService sessions = Robolectric.buildService(
                Class.forName(info.getSessionService()).asSubclass(VoiceInteractionSessionService.class)).create().get();

        VoiceInteractionSession session = sessions.onNewSession(new Bundle());
        // The session is created through its shadow before any assist request is handed to it.
        shadowOf(session).create();
        session.onHandleAssist(new Bundle(), null, null);
        Intent action = shadowOf(app).getNextStartedActivity();
        assertEquals(FloatingActionActivity.class.getName(), action.getComponent().getClassName());
        // With no assistant item configured, the session opens FloatingActionActivity with
        // fromType 2007; the number is compared exactly as it stands.
        assertEquals(2007, action.getIntExtra("fromType", 0));

        // 22: block the screen
        ShadowSettings.setCanDrawOverlays(true);
        // The overlay permission is granted before item 22 is stored as the assistant action; the
        // same session then starts BlockScreenService rather than an activity.
        new FloatingButtonActions(app).setAssistantItem(new BoomMenuItem(-1, 22));
        session.onHandleAssist(new Bundle(), null, null);
        assertEquals(BlockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
