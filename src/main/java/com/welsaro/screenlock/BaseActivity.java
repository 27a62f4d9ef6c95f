/*
 * Base activity that the app's screens share. It applies the user's locale when the base context
 * is attached and records the application context in ScreenLockUtils if none is set yet. It sets
 * the title from the manifest label, keeps resumed and destroyed flags, and manages at most one
 * progress dialog at a time. Around resume, pause, stop and destroy it reports the screen name
 * given by getScreenName to Analytics, and subclasses override that name and onPostCreateHook.
 */
package com.welsaro.screenlock;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.welsaro.screenlock.util.Analytics;
import com.welsaro.screenlock.util.LocaleUtil;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Set only in onDestroy and never cleared. isResumed is true between onResume and onPause.
     */
    private boolean isDestroyed = false;
    private boolean isResumed = false;

    /**
     * Method gets invoked in the {@link #onPostCreate(Bundle)} method.
     * Can be used in inheriting classes for additional initialization.
     */
    protected void onPostCreateHook() {
        // to be implemented in inheriting classes if needed
    }

    protected boolean isDestroyedFlag() {
        return isDestroyed;
    }

    protected boolean isResumedFlag() {
        return isResumed;
    }

    /**
     * Only one instance is held; each showProgressWithMessage call replaces it.
     */
    private ProgressDialog progressDialog;

    /**
     * showProgress(false) only hides the current dialog.
     */
    public void showProgress(boolean show){
        showProgressWithMessage(show, null);
    }

    /**
     * Returns early once the activity is finishing or destroyed, so that no dialog window is
     * attached to an activity that is going away.
     */
    protected void showProgressWithMessage(boolean show, String msg) {
        if (this.isFinishing()) {
            return;
        }

        if (isDestroyedFlag()) {
            return;
        }

        // Any exception while dismissing or showing is swallowed, so callers never see a failure;
        // the dialog may simply not appear.
        try {
            // The old dialog is always dismissed first so that repeated calls don't stack dialogs;
            // when show is false, this step is the whole effect.
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }

            if (show) {
                if (TextUtils.isEmpty(msg)) {
                    msg = getString(R.string.loading);
                }
                // The cast assumes R.drawable.loading is an AnimationDrawable. The animation is
                // started only after show(), once the dialog is on screen.
                AnimationDrawable animation = (AnimationDrawable) ContextCompat.getDrawable(ScreenLockUtils.getAppContext(),
                        R.drawable.loading);

                this.progressDialog = new ProgressDialog(this, R.style.AppTheme_ProgressDialog);
                this.progressDialog.setIndeterminateDrawable(animation);
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setCancelable(false);
                this.progressDialog.setMessage(msg);
                this.progressDialog.show();

                if (animation != null) {
                    animation.start();
                }
            }
        } catch (Exception exc) {
        }
    }

    /**
     * The default empty name is what onResume and onPause report unless a subclass overrides it.
     */
    protected String getScreenName() {
        return "";
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        super.applyOverrideConfiguration(overrideConfiguration);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // On API 17 and up the locale is applied as an override configuration; older versions get
        // a wrapped base context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applyOverrideConfiguration(LocaleUtil.updateConfiguration(newBase));
            super.attachBaseContext(newBase);
        } else {
            super.attachBaseContext(LocaleUtil.wrapContext(newBase));
        }

        // The first activity to attach stores the application context globally; onCreate repeats
        // the same check as a fallback.
        if (ScreenLockUtils.getAppContext() == null && getBaseContext() != null) {
            ScreenLockUtils.setAppContext(getApplicationContext());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ScreenLockUtils.getAppContext() == null && getBaseContext() != null) {
            ScreenLockUtils.setAppContext(getApplicationContext());
        }

        loadActivityTitle();
    }

    /**
     * The persistable overload also loads the title, but it does not set the global app context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        loadActivityTitle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dialog is dismissed here so that it doesn't outlive the activity's window.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        isDestroyed = true;
        // If the whole app has gone to the background, destroying the activity is tracked as
        // "LeaveApp".
        if (ScreenLockApplication.isInBackground()) {
            Analytics.trackScreen("LeaveApp");
        }
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause so that isResumedFlag already reads false
        // during the pause.
        isResumed = false;
        super.onPause();

        Analytics.trackScreen(getScreenName());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        onPostCreateHook();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
        onPostCreateHook();
    }

    @Override
    protected void onResume() {
        isResumed = true;
        super.onResume();

        // The licensed flag is reset to false on every resume of any screen.
        ScreenLockApplication.setLicensedFlag(false);
        Analytics.setScreenName(getScreenName());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Marks the screen name as "LeaveApp" when the app as a whole is in the background after
        // this stop.
        if (ScreenLockApplication.isInBackground()) {
            Analytics.setScreenName("LeaveApp");
        }
    }

    /**
     * Reads this component's manifest label resource; labelRes 0 means the activity has no label
     * of its own, so the title is left as is. A lookup failure is only printed.
     */
    private void loadActivityTitle() {
        try {
            ComponentName component = getComponentName();
            android.content.pm.PackageManager pkgMgr = getPackageManager();

            android.content.pm.ActivityInfo activityInfo = pkgMgr.getActivityInfo(component, 0);

            if (activityInfo.labelRes > 0) {
                String title = getResources().getString(activityInfo.labelRes);
                setTitle(title);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
