/*
 * Shows a blank, dark screen that mimics a powered-off device until the user unlocks it. On start
 * it sets window brightness to zero, sets the system screen-off timeout to 1 and hides the system
 * bars. When the bars come back, a handler hides them again 200 ms later. Unlocking can come from
 * fingerprint authentication, a volume key, a double tap, a local finish broadcast or a screen
 * on/off change. Each of these hides the content, restores the saved timeout, detaches the system
 * UI visibility listener and finishes. The stopped flag makes any restart after onStop close the
 * activity instead of locking again.
 */
package com.welsaro.screenlock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.GestureHelper;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.Clock5Fragment;
import com.welsaro.screenlock.widget.Clock6Fragment;
import com.welsaro.screenlock.widget.ClockViewFragment;
import com.welsaro.screenlock.widget.DigitalClockFragment;
import com.welsaro.screenlock.widget.VectorClockFragment;
import com.welsaro.screenlockpaid.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

@SuppressLint("Registered")
public class FakePowerOffActivity extends BaseActivity {
    private static final String TAG = FakePowerOffActivity.class.getSimpleName();

    /**
     * Request code for the PendingIntent built in launchFromBackground, taken from the class
     * object's hash code.
     */
    private static final int REQUEST_CODE = FakePowerOffActivity.class.hashCode();

    /**
     * Persistent "Settings" store that holds the original screen-off timeout across sessions and
     * the FakePowerOffViews launch counter.
     */
    private SettingsPrefs settings;

    /**
     * Non-null while a fingerprint authentication started in onCreate may still be running;
     * cancelFingerprint cancels it and clears it.
     */
    private CancellationSignal cancellationSignal;
    private GestureHelper gestureHelper;
    /**
     * Created at the end of onCreate and cleared in onDestroy, so relockScreen(false) is only
     * valid between those two calls.
     */
    private ScreenOffHandler screenOffHandler;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread building
     * the activity; it only schedules showWarningRunnable.
     */
    private final Handler mainHandler = new Handler();

    private static final int MSG_RE_LOCK_SCREEN = 1001;

    /**
     * Original system screen-off timeout to write back; -1 means nothing is pending, so
     * restoreScreenOffTimeout does nothing.
     */
    private int savedScreenOffTimeout = -1;
    protected boolean showClock = false;

    /**
     * Set in onStop and never cleared; it makes onStart finish the activity and makes
     * onSystemUiVisibilityChanged ignore further changes.
     */
    private boolean stopped = false;

    /**
     * Starts FingerprintFakePowerOffVariantActivity in a new task with CLEAR_TOP; a null context
     * is ignored. When the caller is an Activity, it gets no enter animation and the caller fades
     * out.
     */
    public static void launchFakePowerOff(Context context) {
        if (context == null) return;

        Intent intent = new Intent(context, FingerprintFakePowerOffVariantActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity)context).overridePendingTransition(0, android.R.anim.fade_out);
        }
    }

    /*
     * Launches fake power off from a background context.
     */
    public static void launchFromBackground(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, FingerprintFakePowerOffVariantActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // On Android 10 and later, with the slow-response option and the accessibility service
        // both on, the start is handed to AppAccessibilityService and the PendingIntent path is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                AppSettings.getInstance().isBtnSlowResponseEnabled() &&
                AppAccessibilityService.isAccessibilityEnabled()) {
            AppAccessibilityService.launchActivity(context, intent);
            return;
        }
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; if send throws, the intent is
        // started directly instead.
        @SuppressLint("UnspecifiedImmutableFlag") PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT);
        try {
            pendingIntent.send();
        } catch (Exception ex) {
            context.startActivity(intent);
        }
        if (context instanceof Activity) {
            ((Activity)context).overridePendingTransition(0, android.R.anim.fade_out);
        }
    }

    /**
     * Runs relocks on the main looper and holds the activity only weakly, so a delayed message
     * neither keeps a destroyed activity alive nor touches it once collected.
     */
    private static class ScreenOffHandler extends Handler {
        private final WeakReference<FakePowerOffActivity> activityRef;

        ScreenOffHandler(FakePowerOffActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only MSG_RE_LOCK_SCREEN is handled; any other message code is ignored.
            if (msg.what == MSG_RE_LOCK_SCREEN) {
                FakePowerOffActivity activity = activityRef.get();
                if (activity == null) {
                    return;
                }
                activity.relockScreen(true);
            }
        }
    }

    /**
     * Called from onStart when the activity has not been stopped. Settings write failures, such as
     * a missing permission to change system settings, are only logged, and the dimming and bar
     * hiding still run.
     */
    private void lockScreen() {
        try {
            int timeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            // For example, a timeout of 30000 is kept in the field and in prefs, and then 1 is
            // written. A value that is already 1 means an earlier session did not restore it, so
            // the stored original is reused instead of saving 1.
            if (timeout != 1) {
                savedScreenOffTimeout = timeout;
                settings.putInt("FakePowerScreenOffTimeout", timeout);
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1);
            } else {
                int savedTimeout = settings.getInt("FakePowerScreenOffTimeout", -1);
                if (savedTimeout != -1) {
                    savedScreenOffTimeout = savedTimeout;
                }
            }
        } catch (Exception ex) {
            Logger.logDebug(TAG, "lockScreen - " + ex.getMessage());
        }
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // A brightness of 0.0 applies only to this window and reverts when the window goes away;
        // it does not change the system brightness setting.
        lp.screenBrightness = 0.0f;
        window.setAttributes(lp);
        relockScreen(true);

        // Android 11 and later report bar visibility through window insets; older versions use the
        // deprecated system UI visibility callback. Both paths end in relockScreen(false).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(this::onApplyWindowInsets);
        } else {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(systemUiVisibilityListener);
        }
    }

    /**
     * Writes the saved timeout back to system settings. Failures are only logged, and the field is
     * reset in either case.
     */
    private void restoreScreenOffTimeout() {
        if (savedScreenOffTimeout != -1) {
            try {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, savedScreenOffTimeout);
            } catch (Exception ex) {
                Logger.logDebug(TAG, "recoverScreenOffTime " + ex.getMessage());
            }
            // Resetting to -1 makes later calls from onPause and the unlock paths do nothing, so
            // the original value is written only once per lock.
            savedScreenOffTimeout = -1;
        }
    }

    /**
     * Puts the clock fragment chosen in AppSettings into time_group. Type 0 is digital, 1 and 2
     * share ClockViewFragment with the type passed in, and 3, 5 and 6 have their own fragments.
     * Any other value commits an empty transaction and leaves the container as it is.
     */
    private void showTimeFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        long clockType = AppSettings.getInstance().getFakePowerOffClockType();
        if (clockType == 0L) {
            fragmentTransaction.replace(R.id.time_group, DigitalClockFragment.newInstance());
        } else if (clockType == 1L || clockType == 2L) {
            fragmentTransaction.replace(R.id.time_group, ClockViewFragment.newInstance(clockType));
        } else if (clockType == 3L) {
            fragmentTransaction.replace(R.id.time_group, VectorClockFragment.newInstance());
        } else if (clockType == 5L) {
            fragmentTransaction.replace(R.id.time_group, Clock5Fragment.newInstance());
        } else if (clockType == 6L) {
            fragmentTransaction.replace(R.id.time_group, Clock6Fragment.newInstance());
        }
        fragmentTransaction.commit();
    }

    /**
     * Gets fingerprint results for the authenticate call in onCreate. Only a success acts on the
     * activity, and only if it has not been garbage-collected.
     */
    private static class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
        private final WeakReference<FakePowerOffActivity> activityRef;

        FingerprintAuthCallback(FakePowerOffActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            Logger.logDebug(TAG, "onAuthenticationError " + errMsgId + " " +errString);
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
        }

        @SuppressLint("InlinedApi")
        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            FakePowerOffActivity activity = activityRef.get();
            if (activity != null) {
                activity.hideContent();
                activity.restoreScreenOffTimeout();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(null);
                }
                activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
                activity.finish();
            }
        }
    }

    /**
     * Cancels the pending authentication and clears the field. A signal that is already cancelled
     * is left set, and exceptions from cancel are swallowed.
     */
    private void cancelFingerprint() {
        try {
            if (cancellationSignal != null) {
                if (!cancellationSignal.isCanceled()) {
                    cancellationSignal.cancel();
                    cancellationSignal = null;
                }
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    private static final String FILTER_ACTION_FINISH_ACTIVITY = "com.welsaro.screenlock.FingerprintFakePowerOffActivity.action.FINISH_ACTIVITY";

    /**
     * Sends the finish action through LocalBroadcastManager, so only receivers in this process see
     * it, and only when fingerprint support is enabled in AppSettings.
     */
    public static void sendFinishBroadcast(Context context) {
        if (context == null) return;
        if (AppSettings.getInstance().isFingerprintSupportEnabled()) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(FILTER_ACTION_FINISH_ACTIVITY));
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. It finishes the activity when it
     * receives FILTER_ACTION_FINISH_ACTIVITY and ignores any other action.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            if (FILTER_ACTION_FINISH_ACTIVITY.equals(intent.getAction())) {
                hideContent();
                restoreScreenOffTimeout();
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
                cancelFingerprint();
                finish();
            }
        }
    };

    /**
     * Registered for SCREEN_ON and SCREEN_OFF in onCreate and unregistered in onDestroy; turning
     * the real screen off closes the fake power-off screen.
     */
    private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {

        private boolean screenWasOff = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // A SCREEN_ON is acted on only after this receiver has seen a SCREEN_OFF. This
                // keeps a screen-on broadcast that arrives without a preceding screen-off from
                // closing the screen.
                if (!screenWasOff) return;
                screenWasOff = false;
                hideContent();
                restoreScreenOffTimeout();
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
                cancelFingerprint();
                finish();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenWasOff = true;
                hideContent();
                restoreScreenOffTimeout();
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
                cancelFingerprint();
                finish();
            }
        }

    };

    /**
     * Makes the root both invisible and fully transparent, so nothing shows during the finish
     * transition whatever fade-in animation was running.
     */
    @SuppressWarnings("deprecation")
    private void hideContent() {
        findViewById(R.id.fake_power_off_root).setVisibility(View.INVISIBLE);
        findViewById(R.id.fake_power_off_root).setAlpha(0.0f);
    }

    /**
     * With now set to true it hides the system UI and broadcasts CLOSE_SYSTEM_DIALOGS right away.
     * Otherwise it queues MSG_RE_LOCK_SCREEN 200 ms ahead, and the handler then calls back with
     * true.
     */
    private void relockScreen(boolean now) {
        if (now) {
            ScreenLockUtils.hideSystemUi(this);
            sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        } else {
            // Removing the pending message first merges a burst of bar-visibility events into a
            // single relock, 200 ms after the last one.
            screenOffHandler.removeMessages(MSG_RE_LOCK_SCREEN);
            screenOffHandler.sendEmptyMessageDelayed(MSG_RE_LOCK_SCREEN, 200);
        }
    }

    private final View.OnSystemUiVisibilityChangeListener systemUiVisibilityListener =
            visibility -> onSystemUiVisibilityChanged(visibility);

    /**
     * Only a double tap unlocks. Every other touch callback returns true or does nothing, so
     * touches are consumed here instead of passing through.
     */
    private final GestureHelper.GestureCallback gestureListener = new GestureHelper.GestureCallback() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            hideContent();
            restoreScreenOffTimeout();
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
            finish();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public void onSwipeLeft() {

        }

        @Override
        public void onSwipeUp() {

        }

        @Override
        public void onSwipeDown() {

        }

        @Override
        public void onSwipeRight() {

        }
    };

    /**
     * Reads the unlock and clock options, registers the screen-state and finish receivers and
     * starts fingerprint authentication. With the clock option on, it also shows the clock and
     * tips. The actual locking is left to onStart.
     */
    @SuppressLint("ClickableViewAccessibility")
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new SettingsPrefs(this, "Settings");

        showClock = AppSettings.getInstance().isFakePowerOffClock();
        setContentView(R.layout.activity_fake_power_off);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateReceiver, intentFilter);

        // Fingerprint unlock is used only if the setting is on and a fingerprint is enrolled. A
        // missing FingerprintManager or an exception from authenticate turns it off again, so the
        // tips never advertise it.
        boolean useFingerPrint = AppSettings.getInstance().isFingerprintUnlockWhenLocking();
        if (useFingerPrint) {
            useFingerPrint = ScreenLockUtils.hasFingerprintEnrolled(this);
        }

        if (useFingerPrint) {
            FingerprintManager fingerprintManager = (FingerprintManager) getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null) {
                cancellationSignal = new CancellationSignal();
                try {
                    fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintAuthCallback(this), null);
                } catch (Exception ex) {
                    Logger.logDebug(TAG, "onCreate authenticate " + ex.getMessage());
                    useFingerPrint = false;
                }
            } else {
                useFingerPrint = false;
            }
        }
        if (showClock) {
            showTimeFragment();
            // The tips, and the portrait warning timer, appear only on the first three clock
            // launches: counter values 0, 1 and 2. The fourth launch reads 3 and skips them.
            long views = settings.getLong("FakePowerOffViews", 0);
            if (views < 3) {
                String tips = "";
                if (useFingerPrint) {
                    tips = String.format(Locale.getDefault(), "* %s", getString(R.string.fake_power_off_fingerprint_unlock));
                }
                if (AppSettings.getInstance().isVolumeKeyUnlockWhenLocking()) {
                    if (!TextUtils.isEmpty(tips)) {
                        tips += "\n";
                    }
                    tips += String.format(Locale.getDefault(), "* %s", getString(R.string.fake_power_off_volume_key_unlock));
                }
                if (TextUtils.isEmpty(tips)) {
                    findViewById(R.id.unlock_tips).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.unlock_tips).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.unlock_tips)).setText(tips);
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // After 20 seconds in portrait, showWarning replaces the tips with the
                    // security-settings warning.
                    mainHandler.postDelayed(showWarningRunnable, 20 * 1000);
                }
            }
            // The counter goes up on every launch that has the clock option on, including those
            // past the tip limit.
            settings.putLong("FakePowerOffViews", views + 1);
            ScreenLockUtils.fadeInView(findViewById(R.id.fake_power_off_root), 1000);
            ScreenLockUtils.fadeInView(findViewById(R.id.locking_txt), 1000);
        }
        // The touch listener feeds GestureHelper only when double-tap unlock is enabled; otherwise
        // the root gets no touch handling from this activity.
        if (AppSettings.getInstance().isDoubleTapUnlockWhenLocking()) {
            gestureHelper = new GestureHelper(this, gestureListener, true);
            findViewById(R.id.root_view).setOnTouchListener((v, event) -> onRootTouch(v, event));
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(FILTER_ACTION_FINISH_ACTIVITY);
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, filter);

        if (screenOffHandler == null) {
            screenOffHandler = new ScreenOffHandler(this);
        }
    }

    /**
     * Drops any queued relock before unregistering both receivers, so no relock runs against the
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (screenOffHandler != null) {
            screenOffHandler.removeCallbacksAndMessages(null);
            screenOffHandler = null;
        }
        unregisterReceiver(screenStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    /**
     * Listener for Android 11 and later, installed by lockScreen. It checks bar visibility and
     * returns the insets unchanged.
     */
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        handleWindowInsets(v, insets);
        return insets;
    }

    private WindowInsets handleWindowInsets(View v, WindowInsets insets) {
        // WindowInsets.isVisible and Type exist only from Android 11, which is the only case where
        // this listener is installed.
        boolean statusBarVisible = insets.isVisible(WindowInsets.Type.statusBars());
        boolean navBarsVisible = insets.isVisible(WindowInsets.Type.navigationBars());
        if (statusBarVisible || navBarsVisible) {
            relockScreen(false);
        }
        return insets;
    }

    /**
     * Relocks only when the visibility value equals SYSTEM_UI_FLAG_VISIBLE, meaning no hiding
     * flags remain, and only while the activity has not been stopped.
     */
    private void onSystemUiVisibilityChanged(int visibility) {
        if (!stopped) {
            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                relockScreen(false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (AppSettings.getInstance().isVolumeKeyUnlockWhenLocking()) {
            // Key codes 24 and 25 are the platform's volume up and volume down keys. They unlock
            // only when volume-key unlock is enabled; other keys go to the default handling.
            if (25 == keyCode || 24 == keyCode) {
                hideContent();
                restoreScreenOffTimeout();
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean onRootTouch(View v, MotionEvent event) {
        return gestureHelper.onTouchEvent(event);
    }

    /**
     * Leaving the foreground undoes the lock straight away: the content is hidden, the timeout is
     * restored and both UI listeners are cleared. The floating shortcut icon comes back only when
     * the activity is actually finishing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        hideContent();
        restoreScreenOffTimeout();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(null);
        }
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        if (isFinishing()) {
            FloatingShortcutService.sendIconVisibility(FakePowerOffActivity.this, true);
        }
    }

    /**
     * The first start locks the screen and hides the floating shortcut icon. A start after onStop
     * means the user came back from elsewhere, so the activity finishes instead of locking again.
     */
    @SuppressLint("InlinedApi")
    @Override
    protected void onStart() {
        super.onStart();
        if (stopped) {
            hideContent();
            restoreScreenOffTimeout();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                 getWindow().getDecorView().setOnApplyWindowInsetsListener(null);
            }
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
            cancelFingerprint();
            finish();
        } else {
            lockScreen();
            FloatingShortcutService.sendIconVisibility(FakePowerOffActivity.this, false);
        }
    }

    /**
     * Undoes the lock, sets the application's licensed flag, opens the system security settings in
     * a new task and then finishes.
     */
    private void onSettingsClick(View view) {
        hideContent();
        restoreScreenOffTimeout();
        ScreenLockApplication.setLicensedFlag(true);
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        cancelFingerprint();
        finish();
    }

    /**
     * Runs from showWarningRunnable and replaces the unlock tips with a warning and a settings
     * button. The warning text has a separate version for Android 7.0 and later.
     */
    protected void showWarning() {
        findViewById(R.id.unlock_tips).setVisibility(View.GONE);
        findViewById(R.id.warning_txt).setVisibility(View.VISIBLE);
        findViewById(R.id.setting_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.setting_btn).setOnClickListener(FakePowerOffActivity.this::onSettingsClick);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView)findViewById(R.id.warning_txt)).setText(R.string.fake_power_off_warning_n);
        } else {
            ((TextView)findViewById(R.id.warning_txt)).setText(R.string.fake_power_off_warning);
        }
    }

    private final Runnable showWarningRunnable = this::showWarning;


    /**
     * Stops any pending fingerprint authentication and marks the activity as stopped for the
     * onStart and visibility checks.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        cancelFingerprint();
    }

    /**
     * Returns one of four names, depending on whether the clock is shown and whether the device is
     * in landscape.
     */
    @Override
    protected String getScreenName() {
        if (showClock) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return "Fake_Power_Off_Clock_L";
            }
            return "Fake_Power_Off_Clock";
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return "Fake_Power_Off_L";
            }
            return "Fake_Power_Off";
        }
    }

    /**
     * Removes the exit animation so the screen does not visibly animate away on unlock.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
