/*
 * Creates a launcher shortcut with an icon the user picks: onCreate opens the icon chooser, and
 * its reply in onActivityResult feeds addShortcut. addShortcut builds the launch intent from
 * customType and autoHideOnLock, then gets the icon by sourceType. The icon is a remote image
 * through IconRepository, a bundled resource or a local file through Glide. The two image branches
 * show progress and finish from their callbacks, and the results reach the launcher through
 * setResult.
 */
package com.welsaro.screenlock;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.base.icon.IconInfo;
import com.welsaro.base.icon.IconLoader;
import com.welsaro.base.icon.IconTarget;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.weather.NetworkChangeReceiver;
import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlockpaid.R;

import java.io.File;

public class AddScreenLockShortcutActivity extends BaseActivity {
    private static final String TAG3 = AddScreenLockShortcutActivity.class.getSimpleName();

    /**
     * Returns false and does nothing while the network is up. Otherwise it shows a non-cancelable
     * no-network dialog and returns true, meaning that dialog's cancel or settings button now ends
     * the activity.
     */
    private boolean checkNetwork() {
        if (NetworkChangeReceiver.isNetworkAvailable(AddScreenLockShortcutActivity.this)) {
            return false;
        }

        final CustomDialogFragment dialogFragment = new CustomDialogFragment();
        dialogFragment.setCancelable(false);
        dialogFragment.setMessage(getString(R.string.no_network_icon_msg));
        dialogFragment.setNegativeButton(android.R.string.cancel, this::cancelShortcut);
        dialogFragment.setPositiveButton(R.string.dlg_nv_btn_settings, this::openNetworkSettings);
        dialogFragment.show(getFragmentManager(), "no network dialog");

        return true;
    }

    /**
     * A null icon cancels at once with an empty intent. The shortcut intent is filled in stages
     * and returned only after the icon is attached.
     */
    private void addShortcut(final IconInfo iconInfo) {
        final Intent shortcutIntent = new Intent();
        if (iconInfo == null) {
            finishWithResult(shortcutIntent);
            return;
        }

        // A null or empty name becomes a single space, so the shortcut always gets a non-empty
        // label.
        final String shortcutName = TextUtils.isEmpty(iconInfo.shortcutName) ? " " : iconInfo.shortcutName;
        // customType -1 means the plain lock action. autoHideOnLock routes it through the boom
        // menu, drawing a fresh key for each shortcut.
        if (iconInfo.customType == -1) {
            if (iconInfo.autoHideOnLock) {
                final Intent intent = BoomMenuActivity.createIntent(AddScreenLockShortcutActivity.this,
                        1, AppSettings.getInstance().nextBoomMenuIncrementKey(), shortcutName);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            } else {
                final Intent lockScreenIntent = ScreenLockUtils.createLockScreenIntent(AddScreenLockShortcutActivity.this);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, lockScreenIntent);
            }
        } else {
            // Any other customType opens FloatingActionActivity with the whole IconInfo plus a
            // fresh boom-menu key.
            final Intent intent = FloatingActionActivity.createIntent(AddScreenLockShortcutActivity.this,
                    2008, iconInfo, AppSettings.getInstance().nextBoomMenuIncrementKey(), shortcutName);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        }
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);

        // icon source branch
        final int sourceType = iconInfo.sourceType;
        // Source 5 loads a remote image by firebasePath, scaled to a square of the launcher icon
        // size, with progress shown until a callback fires.
        if (sourceType == 5) {
            final int shortcutSize = getResources().getDimensionPixelSize(R.dimen.launcher_icon_size);
            showProgress(true);

            final IconLoader iconLoader = IconRepository.getInstance().getIconSource()
                    .withKey(iconInfo.firebasePath)
                    .withSize(shortcutSize, shortcutSize)
                    .setCallback(new IconTarget() {
                        // A cleared load is handled as a timeout. With a network it cancels;
                        // without one, checkNetwork's dialog is left to finish the activity.
                        @Override
                        public void onLoadCleared() {
                            Logger.logDebug(TAG3, "onTimeout");
                            showProgress(false);
                            if (!checkNetwork()) {
                                finishWithResult(new Intent());
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            Logger.logDebug(TAG3, "onLoadFailed");
                            showProgress(false);
                            finishWithResult(new Intent());
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder) {

                        }

                        @Override
                        public void onResourceReady(Bitmap resource) {
                            showProgress(false);
                            // The bitmap icon goes into the result, and the INSTALL_SHORTCUT
                            // action is set on the returned intent.
                            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, resource);
                            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                            finishWithOk(shortcutIntent);
                        }
                    }).build();
            if (iconLoader != null) {
                iconLoader.load(AddScreenLockShortcutActivity.this);
            }
        } else if (sourceType == 1) {
            // Source 1 uses a bundled drawable resource, so nothing needs loading and the result
            // is returned immediately.
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(AddScreenLockShortcutActivity.this, iconInfo.getIconResId()));
            finishWithOk(shortcutIntent);
        } else if (sourceType == 4) {
            // Source 4 decodes the local file at iconPath with Glide into a square bitmap of
            // launcher icon size.
            final int shortcutSize = getResources().getDimensionPixelSize(R.dimen.launcher_icon_size);
            showProgress(true);

            new RequestOptions();
            Glide.with(AddScreenLockShortcutActivity.this)
                    .asBitmap().load(new File(iconInfo.iconPath))
                    .into(new CustomTarget<Bitmap>(shortcutSize, shortcutSize) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            showProgress(false);
                            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, resource);
                            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                            finishWithOk(shortcutIntent);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                        // A failed decode cancels the shortcut with an empty intent.
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            Logger.logDebug(TAG3, "onLoadFailed");
                            showProgress(false);
                            finishWithResult(new Intent());
                        }
                    });
        }
    }

    /**
     * Reports RESULT_CANCELED, not OK, with whatever data it is given, which may be null when
     * forwarded from onActivityResult.
     */
    private void finishWithResult(final Intent data) {
        setResult(RESULT_CANCELED, data);
        finish();
    }

    private void finishWithOk(final Intent data) {
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Cancels and replaces the default closing animation with a fade.
     */
    private void cancelShortcut() {
        finishWithResult(new Intent());
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Sets the licensed flag, opens general settings for network setup, then cancels the shortcut
     * with a fade.
     */
    private void openNetworkSettings() {
        ScreenLockApplication.setLicensedFlag(true);
        VendorSettingsHelper.launchGeneralSettings(AddScreenLockShortcutActivity.this);
        finishWithResult(new Intent());
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled. A non-OK result, null data or a missing selectedIcon
        // cancels and forwards the chooser's data.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && data != null) {
                final IconInfo iconInfo = data.getParcelableExtra("selectedIcon");
                if (iconInfo != null) {
                    addShortcut(iconInfo);
                    return;
                }
            }
            finishWithResult(data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No layout is set; the activity only waits for the chooser's reply in onActivityResult.
        IconChooserActivity.launchIconChooser(AddScreenLockShortcutActivity.this, 1, 1);
    }
}
