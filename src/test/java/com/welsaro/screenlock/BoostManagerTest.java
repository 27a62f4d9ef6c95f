/*
 * Checks BoostManager's subscription check and its boost cleaning under Robolectric. check() wraps
 * the callback-style checkSubscriptionState in a future, drains the main looper so the posted
 * answer arrives, then returns the Result. The tests then read the state stored in AppSettings.
 * The boost test runs AsyncTask work inline and watches the CleanManager preferences for the
 * LastCleanTime key, which is written when a clean runs.
 */
package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker.Result;

import com.android.vending.billing.InAppBillingService;
import com.google.common.util.concurrent.ListenableFuture;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.ScreenLockUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BoostManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The main looper is idled before future.get() so the work the check posted there completes
     * the future; otherwise get() would block. The returned string is only the future's debug
     * label.
     */
    private Result check(boolean forceUpdate) throws Exception {
        ListenableFuture<Result> future = CallbackToFutureAdapter.getFuture(completer -> {
            BoostManager.checkSubscriptionState(forceUpdate, completer);
            return "check";
        });
        ShadowLooper.idleMainLooper();
        return future.get();
    }

    @Test
    public void subscriptionCheckAnswersUnpaid() throws Exception {
        assertEquals(Result.success(), check(true));
        // With the store answering unpaid, the forced check stores state 2 and turns
        // always-allowed mode off.
        assertEquals(2, AppSettings.getInstance().getSubState());
        assertFalse(ScreenLockUtils.isAlwaysAllowed());

        // A store that can't answer leaves the stored state as it was
        InAppBillingService.setBillingAvailable(app, false);
        // State 1 is seeded first so the assertion below shows that the failed check left it
        // unchanged.
        AppSettings.getInstance().setSubState(1);
        assertEquals(Result.failure(), check(true));
        assertEquals(1, AppSettings.getInstance().getSubState());
        // Without forceUpdate a stored state is not asked again
        assertEquals(Result.success(), check(false));
    }

    @Test
    public void boostCleansOnlyAfterTheUserHasDoneSomething() {
        // AsyncTask bodies run on the calling thread, so each boost's clean has finished before
        // its assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SharedPreferences cleaned = app.getSharedPreferences("CleanManager", Context.MODE_PRIVATE);
        BoostManager.boost();
        assertTrue(cleaned.contains("LastCleanTime"));

        // Clearing the key lets each later boost show whether a new clean ran. The boost right
        // after it has had no user interaction since the last clean, so it leaves the key absent.
        cleaned.edit().clear().commit();
        BoostManager.boost();
        assertFalse(cleaned.contains("LastCleanTime"));

        BoostManager.notifyUserInteraction();
        BoostManager.boost();
        assertTrue(cleaned.contains("LastCleanTime"));
    }
}
