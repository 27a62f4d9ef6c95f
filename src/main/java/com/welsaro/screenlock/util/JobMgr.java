/*
 * Schedules the app's background work through WorkManager and holds the worker classes it runs.
 * The boot-complete worker restores the floating shortcut, notification, proximity and shake
 * services, then schedules the periodic daily check. The daily check in turn schedules the
 * subscription check and refreshes remote config. Each job is enqueued under its own unique name,
 * and the KEEP or REPLACE policy chosen per job decides whether a new request replaces a pending
 * one.
 */
package com.welsaro.screenlock.util;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.welsaro.base.icon.IconInfo;
import com.welsaro.screenlock.AccessibilitySetupActivity;
import com.welsaro.screenlock.AppAccessibilityService;
import com.welsaro.screenlock.HardwareButtonAccessibilityService;
import com.welsaro.screenlock.IconRepository;
import com.welsaro.screenlock.BoostManager;
import com.welsaro.screenlock.ProximityService;
import com.welsaro.screenlock.ShakePhoneService;
import com.welsaro.screenlockpaid.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class JobMgr {
    private static final transient Object lock = new Object();

    /**
     * Runs asynchronously: startWork returns a future that completes only when the timer task sets
     * the completer, five seconds after the work starts.
     */
    public static class AccessibilityStateCheckWorker extends ListenableWorker {
        private final Timer timer;
        private final String serviceName;

        public AccessibilityStateCheckWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
            this.timer = new Timer();
            // Holds the simple class name put in by scheduleAccessibilityCheck. It is null if the
            // request carried no "service" value.
            this.serviceName = getInputData().getString("service");
        }

        /**
         * The returned Boolean.TRUE is only the tag that CallbackToFutureAdapter uses to describe
         * the future.
         */
        private Object scheduleCheck(final CallbackToFutureAdapter.Completer<Result> completer) throws Exception {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Compares names case-insensitively against each service's simple name. A name
                    // that matches neither class starts nothing, but the work still reports
                    // success.
                    if (AppAccessibilityService.class.getSimpleName().equalsIgnoreCase(AccessibilityStateCheckWorker.this.serviceName)) {
                        AccessibilitySetupActivity.startResetSetup(
                                ScreenLockUtils.getAppContext(), ScreenLockUtils.getAppName(), AppAccessibilityService.class.getName());
                    } else if (HardwareButtonAccessibilityService.class.getSimpleName().equalsIgnoreCase(AccessibilityStateCheckWorker.this.serviceName)) {
                        AccessibilitySetupActivity.startResetSetup(
                                ScreenLockUtils.getAppContext(),
                                ScreenLockUtils.getAppContext().getResources().getString(R.string.boom_menu_block_screen),
                                HardwareButtonAccessibilityService.class.getName());
                    }
                    completer.set(Result.success());
                }
            };
            this.timer.schedule(task, 5000L);
            return Boolean.TRUE;
        }

        @Override
        public void onStopped() {
            super.onStopped();
            // Cancelling the timer drops the pending task, so a stopped check does not open the
            // setup screen.
            this.timer.cancel();
        }

        @Override
        @NonNull
        public ListenableFuture<Result> startWork() {
            return CallbackToFutureAdapter.getFuture(completer -> scheduleCheck(completer));
        }
    }

    public static class BootCompleteActionWorker extends Worker {
        public BootCompleteActionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        @NonNull
        public Result doWork() {
            // Each restore step runs only if its setting or check is on. The daily check is
            // scheduled at the end in every case, with KEEP, so an existing periodic schedule
            // stays in place.
            Context context = getApplicationContext();
            // 打开悬浮快捷方式
            if (AppSettings.getInstance().isFloatingShortcutEnabled()) {
                IconInfo iconInfo = IconRepository.getIconInfo(2);
                Analytics.logDebugEvent("show fs jm");
                ScreenLockUtils.updateFloatingShortcut(context, true, iconInfo);
            }
            // 打开通知栏快捷方式
            if (AppSettings.getInstance().isNotificationEnabled()) {
                IconInfo iconInfo = IconRepository.getIconInfo(3);
                ScreenLockUtils.displayNotification2(context, true, iconInfo, false);
            }
            // 打开接近传感器
            if (ProximityService.isMonitoringNeeded())
                ProximityService.enableService(context);

            if (AppSettings.getInstance().isShakePhoneEnabled())
                ShakePhoneService.enableService(context);

            JobMgr.scheduleDailyCheck(context, false);
            return Result.success();
        }
    }

    public static class DailyCheckWorker extends ListenableWorker {
        public DailyCheckWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public ListenableFuture<Result> startWork() {
            // If the stored report time says today's check is already done, the future finishes at
            // once. Otherwise it completes only when the remote config fetch calls back. The
            // report time is updated right after the fetch starts, not after it finishes.
            return CallbackToFutureAdapter.getFuture(completer -> {
                if (AppSettings.getInstance().isCheckVersionReportedToday()) {
                    completer.set(Result.success());
                    return true;
                }
                Analytics.endSession();
                JobMgr.scheduleSubCheck(false);
                RemoteConfig.fetchRemoteConfig(() -> {
                    completer.set(Result.success());
                });
                AppSettings.getInstance().updateCheckVersionReportTime();
                return true;
            });
        }
    }

    public static class SubStateCheckWorker extends ListenableWorker {
        private final boolean forceUpdate;

        public SubStateCheckWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
            // Defaults to true when the input data lacks "forceUpdate".
            this.forceUpdate = getInputData().getBoolean("forceUpdate", true);
        }

        /**
         * The completer is handed to BoostManager, so this work finishes only when that code sets
         * a result on it.
         */
        private Object checkSubscription(@NonNull CallbackToFutureAdapter.Completer<Result> completer) throws Exception {
            BoostManager.checkSubscriptionState(this.forceUpdate, completer);
            return Boolean.TRUE;
        }

        @NonNull
        @Override
        public ListenableFuture<Result> startWork() {
            return CallbackToFutureAdapter.getFuture(completer -> checkSubscription(completer));
        }
    }

    public static void scheduleDailyCheck(Context context, boolean replaceExisting) {
        if (context == null)
            return;
        // Converts hours to milliseconds: an interval of 24 gives 86,400,000 ms. The 30-minute
        // flex lets each run happen within the last half hour of its interval.
        long hours = 3600000L * RemoteConfig.getDailyCheckIntervalHours();
        Constraints constraints = new Constraints.Builder()
                .setRequiresCharging(false)
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(DailyCheckWorker.class,
                hours, TimeUnit.MILLISECONDS,
                30, TimeUnit.MINUTES)
                .setConstraints(constraints).build();
        // Only on API 19 is the enqueue call wrapped to swallow IllegalStateException; on other
        // versions that exception reaches the caller. Every branch uses the same unique name, with
        // REPLACE when replaceExisting is true and KEEP otherwise.
        if (Build.VERSION.SDK_INT == 19)
            try {
                if (replaceExisting) {
                    WorkManager.getInstance(context)
                            .enqueueUniquePeriodicWork(
                                    "TAG_DAILY_CHECK", ExistingPeriodicWorkPolicy.REPLACE, request);
                } else {
                    WorkManager.getInstance(context)
                            .enqueueUniquePeriodicWork(
                                    "TAG_DAILY_CHECK", ExistingPeriodicWorkPolicy.KEEP, request);
                }
            } catch (IllegalStateException ignored) {
            }
        else if (replaceExisting) {
            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork(
                            "TAG_DAILY_CHECK", ExistingPeriodicWorkPolicy.REPLACE, request);
        } else {
            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork(
                            "TAG_DAILY_CHECK", ExistingPeriodicWorkPolicy.KEEP, request);
        }
    }

    public static void scheduleAccessibilityCheck() {
        Data inputData = new Data.Builder()
                .putString("service", AppAccessibilityService.class.getSimpleName())
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AccessibilityStateCheckWorker.class)
                .setInputData(inputData)
                .build();
        // REPLACE means each call cancels any pending check and starts a new five-second wait.
        // cancelAccessibilityCheck removes the work by the same name.
        WorkManager.getInstance(ScreenLockUtils.getAppContext()).
                enqueueUniqueWork("TAG_ACC_CHECK", ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * The context argument is only null-checked; the work is enqueued through the application
     * context. KEEP ignores a new request while an earlier one is still pending or running.
     */
    public static void scheduleBootComplete(Context context) {
        if (context == null)
            return;
        Analytics.logDebugEvent("boot complete");
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BootCompleteActionWorker.class)
                .build();
        WorkManager.getInstance(ScreenLockUtils.getAppContext())
                .enqueueUniqueWork("TAG_BOOT_COMPLETE", ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Does nothing when subscriptions are disabled. With KEEP, a pending check keeps its own
     * forceUpdate value even if this call passes a different one.
     */
    public static void scheduleSubCheck(boolean forceUpdate) {
        if (!BoostManager.isSubscriptionEnabled())
            return;
        Data inputData = new Data.Builder()
                .putBoolean("forceUpdate", forceUpdate)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SubStateCheckWorker.class)
                .setInputData(inputData)
                .build();
        WorkManager.getInstance(ScreenLockUtils.getAppContext()).
                enqueueUniqueWork("TAG_SUB_CHECK", ExistingWorkPolicy.KEEP, request);
    }

    public static void cancelAccessibilityCheck() {
        WorkManager.getInstance(ScreenLockUtils.getAppContext()).
                cancelUniqueWork("TAG_ACC_CHECK");
    }

}
