/*
 * Runs a memory boost screen. On creation it may send the user to the usage-access settings and
 * finish; otherwise it reads the showAd and fromSource extras, binds the views, and starts a
 * MemoryCleaner whose listener drives the wave progress and, when done, fills in the memory
 * report. The static helpers build or launch the intent carrying those extras. Lifecycle callbacks
 * talk to FloatingShortcutService: onResume sends false after a short delay, while onStop and
 * onDestroy send true. Leaving the screen normally stops the cleaner and finishes the activity.
 */
package com.welsaro.screenlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.screenlock.util.MemoryCleaner;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

import me.itangqi.waveloadingview.WaveLoadingView;

@SuppressLint("Registered")
public class BoostActivity extends BaseActivity {
    private final static String TAG = BoostActivity.class.getSimpleName();
    /**
     * Set to true in each onCreate; it also starts as true, and nothing here sets it false.
     */
    public static boolean activityCreated = true;
    protected boolean showAd = true;
    /**
     * One-shot guard read by onStop. Setting it false lets a single stop pass without stopping the
     * cleaner or finishing, after which onStop sets it back to true.
     */
    protected boolean finishOnStop = true;
    protected int fromSource = 0;
    private TextView statusView;
    private TextView memoryReportView;
    private TextView cleanMemoryView;
    private WaveLoadingView waveView;
    private MemoryCleaner cleaner;

    /**
     * Returns null for a null context. Otherwise the intent targets CleanMasterVariantActivity
     * with the same extras and flags that start uses, so onCreate can read them back.
     */
    public static Intent createIntent(Context context, int fromSource, boolean showAd) {
        if (context == null) {
            return null;
        }
        Intent intent = new Intent(context, CleanMasterVariantActivity.class);
        intent.putExtra("showAd", showAd);
        intent.putExtra("fromSource", fromSource);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    /**
     * Builds the same intent as createIntent and launches it at once. NEW_TASK lets a non-activity
     * context start it, and the fade-in override applies only when the caller is an Activity.
     */
    public static void start(Context context, int fromSource, boolean showAd) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CleanMasterVariantActivity.class);
        intent.putExtra("showAd", showAd);
        intent.putExtra("fromSource", fromSource);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.fade_in_slow, 0);
        }
    }

    @Override
    protected String getScreenName() {
        return "Clean_Master";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityCreated = true;
        setContentView(R.layout.activity_clean_master);

        // Ask for usage access first when the device offers it but it is not granted
        if (!VendorSettingsHelper.hasUsageStatsAccess(this) && VendorSettingsHelper.hasUsageAccessSetting(this)) {
            VendorSettingsHelper.launchUsageAccessSettings(this);
            String message = getString(R.string.msg_request_permission);
            ScreenLockUtils.showToastMessage(message);
            // Finishing here skips all later setup, so cleaner stays null; onStop checks for that
            // before stopping it.
            finish();
            return;
        }

        Intent intent = getIntent();
        // The defaults match what createIntent would send when the extras are absent: showAd true
        // and fromSource 0.
        showAd = intent.getBooleanExtra("showAd", true);
        fromSource = intent.getIntExtra("fromSource", 0);
        statusView = findViewById(R.id.clean_status);
        memoryReportView = findViewById(R.id.memory_report);
        waveView = findViewById(R.id.waveProgress);
        cleanMemoryView = findViewById(R.id.clean_memory);
        findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);

        WaveLoadingView.ShapeType shapeType = WaveLoadingView.ShapeType.CIRCLE;//可以直接設置形狀
        waveView.setShapeType(shapeType);
        waveView.setProgressValue(0);

        statusView.setText(getString(R.string.boost_start));

        if (showAd) {
            Window window = getWindow();
            Rect rect = new Rect();
            // get status bar size
            View decorView = window.getDecorView();
            decorView.getWindowVisibleDisplayFrame(rect);
            // The top of the visible frame is the status bar height. Example: a frame from 72 to
            // 2340 gives y = 72 and height = 2268, so the window sits below the status bar and
            // fills the rest.
            int statusBarSize = rect.top;

            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.y = statusBarSize;
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = rect.height();
            window.setAttributes(attributes);
        }

        cleaner = new MemoryCleaner(this, new MemoryCleaner.CleanListener() {
            @Override
            public void onMemoryBefore(long availBefore) {
            }
            @Override
            public void onProgress(int percent) {
                // percent is passed straight to the wave view, which onCreate reset to 0.
                waveView.setProgressValue(percent);
            }

            @Override
            public void onFinished(boolean boosted, long freedMem, long availAfter, long totalMemory) {
                // Byte counts are divided by 1024 three times to give GiB. Example: totalMemory
                // 4294967296 and availAfter 1073741824 give 3.0 used of 4.0.
                String memoryReport = getString(R.string.boost_memory_report, (totalMemory - availAfter) / 1024f / 1024f / 1024f, totalMemory / 1024f / 1024f / 1024f);

                // This holds freedMem in MiB. The cleaned amount is shown only when boosted and
                // the value is at least 20.
                float freedMiB = freedMem / 1024f / 1024f;

                String cleanMemory;
                // Example: 31457280 freed bytes is 30 MiB, so a boosted run shows it; 10 MiB, or
                // any run that is not boosted, shows the empty message instead.
                if (boosted && freedMiB >= 20) {
                    cleanMemory = String.format(getString(R.string.boost_clean_memory), freedMiB);
                } else {
                    cleanMemory = getString(R.string.boost_clean_memory_empty);
                }

                memoryReportView.setText(memoryReport);
                cleanMemoryView.setText(cleanMemory);
                statusView.setText(getString(R.string.boost_end));
            }
        });
        cleaner.start();

        BoostManager.onBoostStarted();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FloatingShortcutService.sendIconVisibility(this, true);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // new Handler() here binds to the main looper. The 100 ms delay runs restoreShortcut just
        // after resume, and it sends false, the opposite of what onStop and onDestroy send.
        new Handler().postDelayed(() -> restoreShortcut(), 100);
    }
    private void onCancelClick(View v) {
        finish();
    }
    private void restoreShortcut() {
        FloatingShortcutService.sendIconVisibility(this, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Normal path: stop the cleaner if onCreate got far enough to create it, send true to the
        // shortcut service, and finish, so a stopped boost screen is not kept.
        if (finishOnStop) {
            if (cleaner != null) {
                cleaner.stop();
            }
            FloatingShortcutService.sendIconVisibility(this, true);
            finish();
        } else {
            finishOnStop = true;
        }
    }
}
