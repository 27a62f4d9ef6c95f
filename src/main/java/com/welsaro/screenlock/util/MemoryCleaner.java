/*
 * Frees memory by restarting other apps' packages on a background thread, while a main-thread
 * handler advances a progress value that is not tied to the work. start() runs CleanTask. Before
 * the task it records available memory and starts the progress ticks. In the background it
 * collects packages and calls restartPackage on each one except this app. Afterwards it reads
 * memory again. The listener's onFinished fires only once the task has ended and progress has
 * reached 100.
 */
package com.welsaro.screenlock.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.base.VendorSettingsHelper;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * 清理内存管理器
 */
@SuppressWarnings("FieldCanBeLocal")
@SuppressLint("HandlerLeak")
public class MemoryCleaner {
    public interface CleanListener {
        void onMemoryBefore(long availBefore);

        void onProgress(int progress);

        void onFinished(boolean cleaned, long freedMem, long availAfter, long total);
    }

    /**
     * Ticks every 400 ms on the main looper, adding 5 to 9 each time and capping at 100. Reaching
     * 100 therefore takes 12 to 20 ticks, about 4.8 to 8 seconds. If progress reaches 100 first,
     * it stays there and keeps ticking until the task ends.
     */
    private static class ProgressHandler extends Handler {
        private int progress = 0;
        private final WeakReference<MemoryCleaner> owner;

        private ProgressHandler(MemoryCleaner owner) {
            super(Looper.getMainLooper());
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The weak reference lets a cleaner that nothing else holds be collected; its
                // pending ticks then stop here.
                MemoryCleaner cleaner = owner.get();
                if (cleaner == null)
                    return;
                progress += 5 + new Random().nextInt(5);
                if (progress >= 100)
                    progress = 100;
                if (cleaner.listener != null)
                    cleaner.listener.onProgress(progress);
                if (cleaner.finished && progress >= 100) {
                    if (cleaner.listener != null)
                        cleaner.listener.onFinished(
                                cleaner.cleaned, cleaner.freedMem, cleaner.memAfterClean, cleaner.totalMem);
                } else
                    cleaner.progressHandler.sendEmptyMessageDelayed(0, 400L);
            }
        }
    }

    private static class CleanTask extends AsyncTask<Void, Void, Void> {
        /**
         * Also weak, so the background task does not keep the cleaner alive.
         */
        private final WeakReference<MemoryCleaner> ownerRef;

        CleanTask(MemoryCleaner cleaner) {
            this.ownerRef = new WeakReference<>(cleaner);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            MemoryCleaner cleaner = ownerRef.get();
            if (cleaner == null)
                return null;
            Context context = ScreenLockUtils.getAppContext();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            PackageManager pm = context.getPackageManager();
            if (am == null)
                return null;
            // 获取上次清理内存的时间
            SettingsPrefs settings = new SettingsPrefs(context, "CleanManager");
            // The window starts at the last clean time, but no earlier than 24 hours ago. A clean
            // three days ago gives a start 24 hours ago; a clean two hours ago gives a start two
            // hours ago. With no saved time, the start is 24 hours ago.
            long lasCleanTime = settings.getLong("LastCleanTime",
                    System.currentTimeMillis() - 24 * 60 * 60 * 1000L),
                    timeDiff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
            if (lasCleanTime < timeDiff)
                lasCleanTime = timeDiff;
            long now = System.currentTimeMillis();
            // 获取清理的应用
            HashSet<String> pkgList = new HashSet<>();
            // Picks packages in one of three ways. On Android O and later, except on Xiaomi, it
            // takes apps with a launch intent that were used inside the window. On Xiaomi with O
            // or later, it takes every app with a launcher activity. Below O, it takes the
            // packages of running services.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !VendorSettingsHelper.isXiaomi(context)) {
                @SuppressLint("WrongConstant")
                UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                // An early return skips saving LastCleanTime and leaves cleaned unchanged.
                // onPostExecute still measures memory and ends the run.
                if (usm == null)
                    return null;
                List<UsageStats> usageStats = usm.queryUsageStats(
                        UsageStatsManager.INTERVAL_BEST, lasCleanTime, now);
                for (UsageStats usageStat : usageStats) {
                    long time = usageStat.getLastTimeUsed();
                    String pkgName = usageStat.getPackageName();
                    // Both bounds are strict, so an app last used exactly at the window start or
                    // at now is skipped.
                    if (time > lasCleanTime && time < now)
                        if (pm.getLaunchIntentForPackage(pkgName) != null)
                            pkgList.add(pkgName);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && VendorSettingsHelper.isXiaomi(context)) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
                for (ResolveInfo info : list)
                    pkgList.add(info.activityInfo.packageName);
            } else {
                List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
                if (list != null)
                    for (ActivityManager.RunningServiceInfo item : list)
                        pkgList.add(item.service.getPackageName());
            }
            if (pkgList.size() > 0) {
                String ownPkg = context.getPackageName();
                for (String pkg : pkgList) {
                    // This app's own package is never restarted. Each failure is logged and
                    // skipped, so one package cannot stop the loop.
                    if (!TextUtils.isEmpty(pkg) && !ownPkg.equalsIgnoreCase(pkg)) {
                        try {
                            am.restartPackage(pkg);
                        } catch (Exception e) {
                            Logger.logDebug(TAG, "doInBackground " + e.getMessage());
                        }
                    }
                }
                // cleaned is true whenever the list was non-empty, even if every restart failed.
                cleaner.cleaned = true;
            } else
                cleaner.cleaned = false;
            // Saved only after a full pass, so the next run's window starts here.
            settings.putLong("LastCleanTime", now);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            MemoryCleaner cleaner = ownerRef.get();
            if (cleaner == null)
                return;
            cleaner.measureAfterClean();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MemoryCleaner cleaner = ownerRef.get();
            if (cleaner == null)
                return;
            cleaner.measureBeforeClean();
        }
    }

    private static final String TAG = "c0";

    @Nullable
    private CleanListener listener;
    private final ProgressHandler progressHandler;
    private final ActivityManager activityManager;
    private long memBeforeClean, memAfterClean, totalMem, freedMem;
    private boolean finished = true, cleaned;

    private final CleanTask cleanTask;
    public MemoryCleaner(Context context, CleanListener listener) {
        this.listener = listener;
        progressHandler = new ProgressHandler(this);
        activityManager = (ActivityManager) ScreenLockUtils.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        cleanTask = new CleanTask(this);
    }
    /**
     * Runs on the main thread after the task. Setting finished lets the progress handler deliver
     * onFinished once progress hits 100.
     */
    private void measureAfterClean() {
        finished = true;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        memAfterClean = memoryInfo.availMem;
        totalMem = memoryInfo.totalMem;
        // A drop in available memory is reported as nothing freed: 1,200 MB before and 1,150 MB
        // after gives 0, not -50.
        freedMem = memAfterClean - memBeforeClean;
        if (freedMem < 0)
            freedMem = 0;
    }

    /**
     * Runs on the main thread before the background work. Clearing finished and posting the first
     * tick start the progress loop.
     */
    private void measureBeforeClean() {
        finished = false;
        progressHandler.sendEmptyMessageDelayed(0, 400L);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        memBeforeClean = memoryInfo.availMem;
        if (listener != null)
            listener.onMemoryBefore(memBeforeClean);
    }

    /**
     * An AsyncTask can execute only once, and cleanTask is created in the constructor. Each
     * MemoryCleaner can therefore be started once; a second call throws IllegalStateException.
     */
    public void start() {
        if (cleanTask != null)
            cleanTask.execute();
    }

    /**
     * Dropping the listener and all handler messages ends the progress and result callbacks. The
     * background task is not cancelled and still restarts packages.
     */
    public void stop() {
        listener = null;
        progressHandler.removeCallbacksAndMessages(null);
    }
}
