/*
 * Handles two independent jobs. A memoryClean flag on a lazily created instance is set when a
 * boost starts and cleared by user interaction or reset, which lets boost() skip repeated cleans.
 * checkSubscriptionState chains IabHelper setup and an inventory query, stores the outcome in
 * AppSettings, and completes the work's future. The completer is set once on every path, so the
 * waiting work always finishes.
 */
package com.welsaro.screenlock;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import com.welsaro.inapppurchase.IabHelper;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.MemoryCleaner;
import com.welsaro.screenlock.util.RemoteConfig;
import com.welsaro.screenlock.util.ScreenLockUtils;

/**
 * Memory boosts run without the boost screen, and the subscription state check.
 * Memory counts as clean from a boost until the user next does something; boost() cleans only
 * when it is not.
 */
public class BoostManager {
    // SubState values: 0 never checked, 1 active, 2 not subscribed
    private static final int SUB_STATE_ACTIVE = 1;
    private static final int SUB_STATE_NONE = 2;
    private static final String SUBSCRIPTION_SKU = "com.welsaro.screenlock.subscription";
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private static BoostManager instance;

    private boolean memoryClean;

    private static synchronized BoostManager getInstance() {
        if (instance == null) {
            instance = new BoostManager();
        }
        return instance;
    }

    /** A boost has just started cleaning (the boost screen or boost()). */
    public static void onBoostStarted() {
        getInstance().memoryClean = true;
    }

    /** The user has done something, so apps may hold memory again. */
    public static void notifyUserInteraction() {
        getInstance().memoryClean = false;
    }

    /** Forgets the last boost, so the next boost() cleans. */
    public static void reset() {
        getInstance().memoryClean = false;
    }

    /** Cleans background apps without a screen, unless memory is still clean from a boost. */
    public static void boost() {
        // A second boost() before any user interaction returns here without cleaning.
        if (getInstance().memoryClean) {
            return;
        }
        new MemoryCleaner(ScreenLockUtils.getAppContext(), null).start();
        // Marked clean as soon as the clean is started, not when it finishes, so a boost() in
        // between also returns early.
        onBoostStarted();
    }

    /** Subscriptions are offered while the remote config asks for VIP features. */
    public static boolean isSubscriptionEnabled() {
        return RemoteConfig.isVipRequired();
    }

    /**
     * Asks the store whether the subscription is owned and stores the answer as SubState. Without
     * forceUpdate, a state stored before is kept and the store is not asked. When the store can't
     * answer, the stored state stays and the work fails.
     */
    public static void checkSubscriptionState(boolean forceUpdate,
                                              final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        final AppSettings settings = AppSettings.getInstance();
        // Only 0 means never checked; for example, a stored 2 with forceUpdate false succeeds at
        // once without asking the store.
        if (!forceUpdate && settings.getSubState() != 0) {
            completer.set(ListenableWorker.Result.success());
            return;
        }
        // A fresh helper for each check, disposed on every path once its answer is in.
        final IabHelper helper = new IabHelper(ScreenLockUtils.getAppContext(), BASE64_PUBLIC_KEY);
        helper.startSetup(setupResult -> {
            if (setupResult.isFailure()) {
                helper.dispose();
                completer.set(ListenableWorker.Result.failure());
                return;
            }
            // Only owned purchases are needed, so sku details are not requested.
            helper.queryInventoryAsync(false, null, (result, inventory) -> {
                // Disposed before the result is read; the inventory has already been built and
                // stays usable.
                helper.dispose();
                if (result.isFailure()) {
                    completer.set(ListenableWorker.Result.failure());
                    return;
                }
                // Any verified purchase of the subscription sku counts as active. Unverified
                // purchases never reach the inventory, so they read as not subscribed.
                settings.setSubState(inventory.getPurchase(SUBSCRIPTION_SKU) != null
                        ? SUB_STATE_ACTIVE : SUB_STATE_NONE);
                completer.set(ListenableWorker.Result.success());
            });
        });
    }
}
