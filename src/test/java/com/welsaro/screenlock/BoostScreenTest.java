/*
 * Drives the boost screen end to end. BoostActivity.start or the quick-settings tile starts
 * CleanMasterVariantActivity, and the test then builds that activity from the started intent.
 * setUp fixes memory at 1 GB free of 4 GB and runs AsyncTask work inline, which keeps the memory
 * report predictable. The tests seed usage stats and launcher entries through the shadows. They
 * then read back the package sent to the background, view texts, toasts and the next started
 * intent.
 */
package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.welsaro.screenlockpaid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BoostScreenTest {
    /**
     * Bytes in a gibibyte. With totalMem 4 GB and availMem 1 GB, used memory is 4 - 1 = 3, shown
     * as "3.0 GB of 4.0 GB".
     */
    private static final long GB = 1024L * 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = GB;
        memory.totalMem = 4 * GB;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /**
     * Each call pops one intent off the application's started-activity queue, so calls must follow
     * the order of the starts.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void boostCleansTheAppsUsedAndReportsMemory() {
        // The mail package was used a minute ago inside an hour-long window and has a launcher
        // entry. The test expects it to be the package the boost sends to the background.
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName("com.example.mail")
                        .setFirstTimeStamp(now - 3600000).setLastTimeStamp(now - 60000).setLastTimeUsed(now - 60000).build());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.mail");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, activityInfo("com.example.mail"));

        BoostActivity.start(app, 0, false);
        Intent intent = nextStarted();
        assertEquals(CleanMasterVariantActivity.class.getName(), intent.getComponent().getClassName());
        BoostActivity activity = Robolectric.buildActivity(CleanMasterVariantActivity.class, intent).setup().get();
        // Ten seconds of virtual time let the delayed cleaning steps post their final texts before
        // the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);

        assertEquals("com.example.mail", shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
        assertEquals("Memory used: 3.0 GB of 4.0 GB", text(activity, R.id.memory_report));
        assertEquals(app.getString(R.string.boost_end), text(activity, R.id.clean_status));
    }

    @Test
    public void withoutUsageAccessItOpensTheSettingsPage() {
        // This package's usage-access settings page is made resolvable so the screen's start of
        // that intent has a target. No usage stats are seeded in this test.
        Intent settings = new Intent("android.settings.USAGE_ACCESS_SETTINGS", Uri.parse("package:" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(settings, activityInfo("com.android.settings"));

        BoostActivity activity = Robolectric.buildActivity(CleanMasterVariantActivity.class,
                BoostActivity.createIntent(app, 0, true)).setup().get();

        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", nextStarted().getAction());
        assertEquals(app.getString(R.string.msg_request_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theTileStartsTheBoostScreen() {
        Robolectric.buildService(BoostQuickSettingsService.class).create().get().onClick();
        Intent intent = nextStarted();
        assertEquals(CleanMasterVariantActivity.class.getName(), intent.getComponent().getClassName());
        // getIntExtra defaults to 0, so a missing fromSource extra would fail against the expected
        // 3.
        assertEquals(3, intent.getIntExtra("fromSource", 0));
    }

    /**
     * Builds the minimal resolver entry the package manager shadow returns for a registered
     * intent: a package name and an activity class name.
     */
    private static ResolveInfo activityInfo(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }

    private static String text(BoostActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
