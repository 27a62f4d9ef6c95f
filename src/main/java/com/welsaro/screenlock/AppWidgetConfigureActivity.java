/*
 * Configures a newly placed widget of ScreenLockAppWidgetProvider. onCreate reads the widget id,
 * sets a cancelled result and opens the icon chooser, whose result reaches onActivityResult and is
 * passed to updateWidgetIcon. updateWidgetIcon picks the click action and PendingIntent and scales
 * the chosen icon from the launcher icon size. It loads the bitmap from a resource, from a local
 * file through Glide, or from the repository's icon source, then pushes RemoteViews to
 * AppWidgetManager. Each completed load records the widget's settings through
 * saveWidgetPreferences, sets RESULT_OK with the widget id and finishes; any earlier exit leaves
 * the cancelled result in place.
 */
package com.welsaro.screenlock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.ActivityOptionsCompat;

import com.bumptech.glide.Glide;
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
import java.util.Map;

public class AppWidgetConfigureActivity extends BaseActivity {
    private static final String TAG6 = AppWidgetConfigureActivity.class.getSimpleName();

    /**
     * Id of the widget being configured, taken from EXTRA_APPWIDGET_ID in onCreate. It is the key
     * in every AppWidget preference file and the request code of each PendingIntent built here, so
     * the intents of different widgets stay distinct despite FLAG_CANCEL_CURRENT.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Returns false without showing anything when NetworkChangeReceiver reports a network.
     * Otherwise it shows a dialog that back or an outside touch can't dismiss: Cancel finishes the
     * activity and the settings button goes through openSettings. It returns true so the caller
     * leaves finishing to the dialog.
     */
    private boolean showNoNetworkDialog() {
        if (NetworkChangeReceiver.isNetworkAvailable(this)) {
            return false;
        }

        CustomDialogFragment dialogFragment = new CustomDialogFragment();
        dialogFragment.setCancelable(false);
        dialogFragment.setMessage(getString(R.string.no_network_icon_msg));
        dialogFragment.setNegativeButton(android.R.string.cancel,
            () -> finish());
        dialogFragment.setPositiveButton(R.string.dlg_nv_btn_settings,
            () -> openSettings());
        dialogFragment.show(getFragmentManager(), "no network dialog");
        return true;
    }

    /**
     * Builds and installs the widget for the chosen icon. The stored click action code is 14 for
     * the lock screen, 16 for the boom menu, or otherwise the icon's customId; customId 22 starts
     * BlockScreenService instead of an activity. The bitmap branch depends on sourceType 1, 4 or
     * 5. Both success and load failure end in saveWidgetPreferences, RESULT_OK and finish, with a
     * question-mark image on failure.
     */
    private void updateWidgetIcon(final IconInfo iconInfo) {
        // A null icon finishes with the result still cancelled from onCreate.
        if (iconInfo == null) {
            finish();
            return;
        }

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AppWidgetConfigureActivity.this);

        int appWidgetAction;
        final PendingIntent pendingIntent;
        // The boom-menu id built into the widget's intent, stored with the widget below.
        final long boomMenuId = AppSettings.getInstance().nextBoomMenuIncrementKey();
        // For customType -1, autoHideOnLock chooses between the two built-in actions: off launches
        // the lock-screen intent directly, on opens BoomMenuActivity with zero-duration
        // animations.
        if (iconInfo.customType == -1) {
            if (!iconInfo.autoHideOnLock) {
                appWidgetAction = 14;
                pendingIntent = PendingIntent.getActivity(this, widgetId, ScreenLockUtils.createLockScreenIntent(AppWidgetConfigureActivity.this), PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                Bundle activityOptionsBundle = ActivityOptionsCompat.makeCustomAnimation(
                    AppWidgetConfigureActivity.this, 0, 0).toBundle();

                final String shortcutLabel = getString(R.string.home_screen_shortcut_description);
                final Intent intent = BoomMenuActivity.createIntent(this,
                    1,
                    boomMenuId, shortcutLabel);
                appWidgetAction = 16;
                pendingIntent = PendingIntent.getActivity(this, widgetId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT, activityOptionsBundle);
            }
        } else {
            appWidgetAction = iconInfo.customId;
            if (iconInfo.customId == 22) {
                // From Android O on, the block service is started through getForegroundService
                // because background service starts are restricted there; earlier versions use a
                // plain service PendingIntent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    pendingIntent = PendingIntent.getForegroundService(this,
                            widgetId, BlockScreenService.createBlockIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
                } else {
                    pendingIntent = PendingIntent.getService(this,
                            widgetId, BlockScreenService.createBlockIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
                }
            } else {
                Bundle activityOptionsBundle = null;
                // Only action 16 gets the no-animation options; other custom actions pass null
                // options and open FloatingActionActivity with the default transition.
                if (appWidgetAction == 16) {
                    activityOptionsBundle = ActivityOptionsCompat.makeCustomAnimation(
                        AppWidgetConfigureActivity.this, 0, 0).toBundle();
                }
                final Intent intent = FloatingActionActivity.createIntent(
                        AppWidgetConfigureActivity.this,
                        2008, iconInfo,
                        boomMenuId, "");
                pendingIntent = PendingIntent.getActivity(this, widgetId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT, activityOptionsBundle);
            }
        }

        final int appWidgetAction2 = appWidgetAction;
        int iconSize = getResources().getDimensionPixelSize(R.dimen.launcher_icon_size);
        // scale is a percentage of the launcher icon size. With a 144 px dimension and scale 75,
        // size is 144 * 75 / 100 = 108. A scale of 0 gives 0, which is raised to 1 because
        // createScaledBitmap rejects a zero size.
        int scaledSize = (int) (iconSize * iconInfo.scale / 100.0F);
        if (scaledSize <= 0) {
            scaledSize = 1;
        }
        final int size = scaledSize;
        final RemoteViews views = new RemoteViews(
                AppWidgetConfigureActivity.this.getPackageName(), R.layout.appwidget_s);
        // Resource icons are decoded synchronously, so this branch completes before the method
        // returns; a failed decode or scale finishes with the cancelled result.
        if (iconInfo.sourceType == 1) {
            Bitmap bmCalendar = BitmapFactory.decodeResource(getResources(),
                    iconInfo.getIconResId(), new BitmapFactory.Options());
            if (bmCalendar == null) {
                finish();
                return;
            }
            Bitmap bmOut = Bitmap.createScaledBitmap(bmCalendar, size, size, true);
            if (bmOut == null || bmOut.isRecycled()) {
                finish();
                return;
            }
            // createScaledBitmap can return the source itself when the size already matches; the
            // copy gives RemoteViews a bitmap separate from the decoded one.
            if (bmOut == bmCalendar) {
                bmOut = bmOut.copy(bmOut.getConfig(), bmOut.isMutable());
            }
            views.setImageViewBitmap(R.id.screen_off_widget_icon, bmOut);
            views.setOnClickPendingIntent(R.id.root_view, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, views);

            saveWidgetPreferences(iconInfo, size, appWidgetAction2, boomMenuId);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        } else if (iconInfo.sourceType == 4) {
            // Local file icons are loaded asynchronously by Glide at size by size, and the
            // progress indicator stays up until a callback runs.
            showProgress(true);

            Glide.with(this).asBitmap()
                    .load(new File(iconInfo.iconPath))
                    .into(new CustomTarget<Bitmap>(size, size) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            Bitmap bmOut = Bitmap.createScaledBitmap(resource, size, size, true);
                            if (bmOut == null || bmOut.isRecycled()) {
                                finish();
                                return;
                            }
                            // Glide owns resource and may reuse or recycle it once the target is
                            // cleared, so a scaled result that is the same object is copied before
                            // RemoteViews keeps it.
                            if (bmOut == resource) {
                                bmOut = bmOut.copy(bmOut.getConfig(), bmOut.isMutable());
                            }
                            views.setImageViewBitmap(R.id.screen_off_widget_icon, bmOut);
                            views.setOnClickPendingIntent(R.id.root_view, pendingIntent);
                            appWidgetManager.updateAppWidget(widgetId, views);
                            saveWidgetPreferences(iconInfo, size, appWidgetAction2, boomMenuId);

                            showProgress(false);
                            Intent resultValue = new Intent();
                            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                            setResult(RESULT_OK, resultValue);
                            finish();
                        }

                        // A failed load still configures the widget with a question-mark image,
                        // saves its settings and reports RESULT_OK, so the widget is placed with
                        // its click action intact.
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            showProgress(false);
                            views.setImageViewResource(R.id.screen_off_widget_icon, R.drawable.question);
                            views.setOnClickPendingIntent(R.id.root_view, pendingIntent);
                            appWidgetManager.updateAppWidget(widgetId, views);
                            saveWidgetPreferences(iconInfo, size, appWidgetAction2, boomMenuId);
                            Intent resultValue = new Intent();
                            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                            setResult(RESULT_OK, resultValue);
                            finish();
                        }

                        // Left empty because RemoteViews never holds Glide's own resource, only a
                        // scaled or copied bitmap.
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        } else if (iconInfo.sourceType == 5) {
            showProgress(true);

            // Remote icons are fetched through the repository's icon source, using firebasePath as
            // the key and the same target size.
            IconLoader iconLoader = IconRepository.getInstance().getIconSource()
                    .withKey(iconInfo.firebasePath)
                    .withSize(size, size)
                    .setCallback(new IconTarget() {
                // A cleared load is treated as an aborted fetch: when offline, the no-network
                // dialog takes over; otherwise the activity finishes with the cancelled result.
                @Override
                public void onLoadCleared() {
                    showProgress(false);
                    if (!showNoNetworkDialog()) {
                        finish();
                    }
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                }

                @Override
                public void onResourceReady(Bitmap resource) {
                    Bitmap bmOut = Bitmap.createScaledBitmap(resource, size, size, true);
                    if (bmOut == null || bmOut.isRecycled()) {
                        finish();
                        return;
                    }
                    if (bmOut == resource) {
                        bmOut = bmOut.copy(bmOut.getConfig(), bmOut.isMutable());
                    }
                    views.setImageViewBitmap(R.id.screen_off_widget_icon, bmOut);
                    views.setOnClickPendingIntent(R.id.root_view, pendingIntent);
                    appWidgetManager.updateAppWidget(widgetId, views);
                    saveWidgetPreferences(iconInfo, size, appWidgetAction2, boomMenuId);
                    showProgress(false);
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    setResult(RESULT_OK, resultValue);
                    finish();
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    showProgress(false);
                    views.setImageViewResource(R.id.screen_off_widget_icon, R.drawable.question);
                    views.setOnClickPendingIntent(R.id.root_view, pendingIntent);
                    appWidgetManager.updateAppWidget(widgetId, views);
                    saveWidgetPreferences(iconInfo, size, appWidgetAction2, boomMenuId);
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    setResult(RESULT_OK, resultValue);
                    finish();
                }
            }).build();

            if (iconLoader != null) {
                iconLoader.load(this);
            }
        }
    }

    /**
     * Sets the licensed flag on ScreenLockApplication, opens the general settings screen through
     * VendorSettingsHelper, then finishes with the widget result still cancelled.
     */
    private void openSettings() {
        ScreenLockApplication.setLicensedFlag(true);
        VendorSettingsHelper.launchGeneralSettings(this);
        finish();
    }

    private void selectIcon() {
        launchIconPicker();
    }

    /**
     * Maintains seven preference files keyed by the widget id as a decimal string: icon key, size,
     * action code, customType, package name, boom-menu id and activity name. It snapshots every
     * file and clears each editor. It then writes back only the entries whose id is still a live
     * ScreenLockAppWidgetProvider widget, so data of removed widgets is pruned, and finally adds
     * this widget's values and applies each file.
     */
    private void saveWidgetPreferences(IconInfo iconInfo, int size, int appWidgetAction2, long boomMenuId) {
        if (iconInfo == null) {
            return;
        }

        final AppWidgetManager appWidgetManager =
                AppWidgetManager.getInstance(AppWidgetConfigureActivity.this);
        final SharedPreferences prefs = getSharedPreferences(
                "AppWidget", Context.MODE_PRIVATE);
        final SharedPreferences prefsSize = getSharedPreferences(
                "AppWidgetIconSize", Context.MODE_PRIVATE);
        final SharedPreferences prefsAction = getSharedPreferences(
                "AppWidgetIconAction", Context.MODE_PRIVATE);
        final SharedPreferences prefsIconType = getSharedPreferences(
                "AppWidgetIconType", Context.MODE_PRIVATE);
        final SharedPreferences prefsPkgName = getSharedPreferences(
                "AppWidgetPkgName", Context.MODE_PRIVATE);
        final SharedPreferences prefsBoomMenuId = getSharedPreferences(
                "AppWidgetBoomMenuId", Context.MODE_PRIVATE);
        final SharedPreferences prefsActName = getSharedPreferences(
                "AppWidgetActName", Context.MODE_PRIVATE);

        final SharedPreferences.Editor prefsEditor = prefs.edit();
        final SharedPreferences.Editor prefsSizeEditor = prefsSize.edit();
        final SharedPreferences.Editor prefsActionEditor = prefsAction.edit();
        final SharedPreferences.Editor prefsIconTypeEditor = prefsIconType.edit();
        final SharedPreferences.Editor prefsPkgNameEditor = prefsPkgName.edit();
        final SharedPreferences.Editor prefsBoomMenuIdEditor = prefsBoomMenuId.edit();
        final SharedPreferences.Editor prefsActNameEditor = prefsActName.edit();

        final Map<String, ?> keysWidgetCopy = prefs.getAll();
        final Map<String, ?> keysSizeCopy = prefsSize.getAll();
        final Map<String, ?> keysActionCopy = prefsAction.getAll();
        final Map<String, ?> keysIconTypeCopy = prefsIconType.getAll();
        final Map<String, ?> keysPkgNameCopy = prefsPkgName.getAll();
        final Map<String, ?> keysBoomMenuIdCopy = prefsBoomMenuId.getAll();
        final Map<String, ?> keysActNameCopy = prefsActName.getAll();

        // When an editor is applied, its clear() is carried out before its puts whatever the call
        // order, so the snapshot entries put back below survive.
        prefsEditor.clear();
        prefsSizeEditor.clear();
        prefsActionEditor.clear();
        prefsIconTypeEditor.clear();
        prefsPkgNameEditor.clear();
        prefsBoomMenuIdEditor.clear();
        prefsActNameEditor.clear();
        final int[] appIds = appWidgetManager.getAppWidgetIds(new ComponentName(
                AppWidgetConfigureActivity.this, ScreenLockAppWidgetProvider.class));
        // This return comes before any apply, so the cleared editors are dropped and the files
        // stay unchanged.
        if (keysWidgetCopy == null || appIds == null) return;
        int appWidgetCnt = appIds.length;
        for (Map.Entry<String, ?> entry : keysWidgetCopy.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            // Only Integer icon keys count as widget entries; for each matching id the other files
            // are copied, each value kept only if it has its expected type.
            if (!(key instanceof String) || !(value instanceof Integer)) continue;
            String keyId = (String) key;
            for (int i = 0; i < appWidgetCnt; i++) {
                if (appIds[i] == Integer.parseInt(keyId)) {
                    prefsEditor.putInt(keyId, (Integer) value);

                    if (keysSizeCopy != null) {
                        Object valueSize = keysSizeCopy.get(keyId);
                        if (valueSize instanceof Integer) {
                            prefsSizeEditor.putInt(keyId, (Integer) valueSize);
                        }
                    }
                    if (keysActionCopy != null) {
                        Object valueAction = keysActionCopy.get(keyId);
                        if (valueAction instanceof Integer) {
                            prefsActionEditor.putInt(keyId, (Integer) valueAction);
                        }
                    }
                    if (keysIconTypeCopy != null) {
                        Object valueAction = keysIconTypeCopy.get(keyId);
                        if (valueAction instanceof Integer) {
                            prefsIconTypeEditor.putInt(keyId, (Integer) valueAction);
                        }
                    }
                    if (keysPkgNameCopy != null) {
                        Object valueAction = keysPkgNameCopy.get(keyId);
                        if (valueAction instanceof String) {
                            prefsPkgNameEditor.putString(keyId, (String) valueAction);
                        }
                    }
                    // The activity name is carried over only when the same widget also has a Long
                    // boom-menu id.
                    if (keysBoomMenuIdCopy != null) {
                        Object valueAction = keysBoomMenuIdCopy.get(keyId);
                        if (valueAction instanceof Long) {
                            prefsBoomMenuIdEditor.putLong(keyId, (Long) valueAction);

                            if (keysActNameCopy != null) {
                                valueAction = keysActNameCopy.get(keyId);
                                if (valueAction instanceof String) {
                                    prefsActNameEditor.putString(keyId, (String) valueAction);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The current widget's values are put last, overwriting any retained entry for the same
        // id; for example, widgetId 42 gets key "42" in all seven files.
        prefsEditor.putInt(String.valueOf(widgetId), iconInfo.key);
        prefsEditor.apply();

        prefsSizeEditor.putInt(String.valueOf(widgetId), size);
        prefsSizeEditor.apply();

        prefsActionEditor.putInt(String.valueOf(widgetId), appWidgetAction2);
        prefsActionEditor.apply();

        prefsIconTypeEditor.putInt(String.valueOf(widgetId), iconInfo.customType);
        prefsIconTypeEditor.apply();

        prefsPkgNameEditor.putString(String.valueOf(widgetId), iconInfo.pkgName);
        prefsPkgNameEditor.apply();

        prefsBoomMenuIdEditor.putLong(String.valueOf(widgetId), boomMenuId);
        prefsBoomMenuIdEditor.apply();

        prefsActNameEditor.putString(String.valueOf(widgetId), iconInfo.actName);
        prefsActNameEditor.apply();
    }

    private void launchIconPicker() {
        IconChooserActivity.launchIconChooserWithWidget(this,
            1,
            1, true);
    }

    /**
     * Handles only request code 1. RESULT_OK with data passes the parcelable selectedIcon to
     * updateWidgetIcon, while RESULT_OK without data and RESULT_CANCELED finish with the cancelled
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
            {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        IconInfo info = data.getParcelableExtra(
                                                "selectedIcon");
                        if (info != null) {
                            updateWidgetIcon(info);
                        }
                    } else {
                        finish();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int size = getResources().getDimensionPixelSize(R.dimen.launcher_icon_size);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // The cancelled result is set first, because the app-widget framework removes the widget
        // if configuration ends without RESULT_OK. An id missing from the extras stays
        // INVALID_APPWIDGET_ID and ends the activity at once.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultValue);
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Logger.logDebug(TAG6, "onCreate invalid appwidget_s id");
            finish();
            return;
        }
        selectIcon();
    }
}
