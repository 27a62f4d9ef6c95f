/*
 * Represents one entry of a configurable shortcut menu and carries it between storage, screens and
 * its launch action. The `type` field picks the kind of entry: 0 is an empty "add" slot, 1
 * launches an installed app or activity, 2 runs a built-in action chosen by `customId`, and 3
 * starts an app shortcut kept in `AppShortcutStore`. Entries are built directly, rebuilt from the
 * JSON that `toJson` writes, or passed between components as a `Parcelable` whose write and read
 * order must match. `getIcon` and `getLabel` work out display data lazily, often from
 * `PackageManager` or resources. `performAction` then runs the entry against a host `Activity` and
 * optionally finishes it.
 */
package com.welsaro.screenlock.item;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.screenlock.AppAccessibilityService;
import com.welsaro.screenlock.BlockScreenService;
import com.welsaro.screenlock.BoomMenuActivity;
import com.welsaro.screenlock.BoostActivity;
import com.welsaro.screenlock.BoostManager;
import com.welsaro.screenlock.BrightnessDialog;
import com.welsaro.screenlock.FloatingActionActivity;
import com.welsaro.screenlock.FloatingShortcutService;
import com.welsaro.screenlock.FlashlightHelper;
import com.welsaro.screenlock.ScreenCaptureHelperActivity;
import com.welsaro.screenlock.SimiWebPageActivity;
import com.welsaro.screenlock.VolumeControlDialog;
import com.welsaro.screenlock.screenrecorder.ScreenRecorderActivity;
import com.welsaro.screenlock.util.Analytics;
import com.welsaro.screenlock.util.ActionTextHelper;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.AppShortcutStore;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.PermissionRequester;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.util.ScreenRecorderPrefs;
import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlockpaid.R;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only some state survives each round trip. JSON keeps position, type, package, custom id,
 * activity name and icon URI. The parcel also keeps time, label, flag and intent. Neither one
 * keeps the cached drawable or the shortcut info, so both are rebuilt after a restore.
 */
public class BoomMenuItem implements Parcelable {

    /**
     * Tag passed to `Logger.logDebug` for every debug message of this class.
     */
    private static final String TAG = BoomMenuItem.class.getSimpleName();

    /**
     * Slot index of the entry. It stays -1 when no constructor or JSON value sets it. Each
     * constructor adds it to the current time, so entries built in the same millisecond still get
     * distinct `time` values.
     */
    private int position = -1;

    // 0: add item, 1: app, 2: action, 3: app shortcut
    private int type = 0;

    /**
     * For type 2 this selects the built-in action used by `performAction`, `getIcon` and
     * `getLabel`. For type 3 it is the key into `AppShortcutStore` and is above 1000. -1 means no
     * action, and `isAddItem` treats -1 and 17 as empty slots.
     */
    private int customId = -1;

    /**
     * Cached drawable. It is neither parcelled nor written to JSON, so after a restore `getIcon`
     * has to load it again.
     */
    private Drawable icon;

    /**
     * Creation stamp: the current time in milliseconds plus the position. For example, slots 0 to
     * 3 built at time 5000 get 5000 to 5003.
     */
    private long time;

    /**
     * App package for type 1. For action 34 the same field holds the URL-encoded web address that
     * `performAction` opens.
     */
    private String packageName;

    /**
     * Optional activity class inside `packageName`. When it is empty, app-level info and the
     * package's launch intent are used instead of a specific component.
     */
    private String activityName;

    /**
     * Cached display text. `getLabel` ignores it for type 2, where the text always comes from
     * resources.
     */
    private String label;

    /**
     * Icon source for shortcut entries, which `getIcon` decodes through the content resolver. For
     * type 1, a non-null value stops the constructors from loading the drawable eagerly.
     */
    private Uri iconUri;

    /**
     * Extra mark carried through the parcel. Only the six-argument constructor sets it, and JSON
     * does not keep it.
     */
    private boolean flagged;

    /**
     * Intent carried through the parcel only. Nothing else in this class reads or sets it.
     */
    private Intent intent;

    /**
     * Shortcut metadata looked up when the entry is built. `performAction` queries the store again
     * instead of using this cached value.
     */
    private AppShortcutInfo shortcutInfo;

    /**
     * Builds an empty type 0 slot with no icon or label, so `getIcon` and `getLabel` return null
     * for it. Only the JSON constructor gives an add slot its plus drawable and text.
     */
    public BoomMenuItem(int position) {
        this.time = System.currentTimeMillis() + position;
        this.position = position;
        this.type = 0;
    }

    /**
     * Uses `customId` to choose between a shortcut and a built-in action. For example, 1005
     * becomes type 3 and is looked up in the store, while 17 becomes type 2 and is left to
     * `getIcon` and `getLabel`.
     */
    public BoomMenuItem(int position, int customId) {
        this.time = System.currentTimeMillis() + position;
        this.position = position;
        if (customId > 1000) {
            this.type = 3;
            shortcutInfo = AppShortcutStore.getInstance().getShortcutInfo(customId);
            // The shortcut's name becomes the label. A store miss or an empty name shows the
            // invalid-app text instead, so the slot never shows a blank caption.
            if (shortcutInfo != null && !TextUtils.isEmpty(shortcutInfo.getName())) {
                label = shortcutInfo.getName();
            } else {
                label = ScreenLockUtils.getInvalidAppMessage();
            }
            // The icon URI is copied only when the shortcut exists. Otherwise `getIcon` falls back
            // to the question drawable.
            if (shortcutInfo != null) {
                iconUri = shortcutInfo.getIconUri();
            }
        } else {
            this.type = 2;
        }

        // Stored after the branch, so both kinds keep the id for `performAction` and for `toJson`.
        this.customId = customId;
    }

    /**
     * Resolves the label and icon of a type 1 entry at once from `PackageManager`. Any failure,
     * such as a missing package or component, stores the question drawable and the invalid-app
     * text, so the slot still renders.
     */
    public BoomMenuItem(int position, String packageName, String activityName) {
        this.time = System.currentTimeMillis() + position;
        this.position = position;
        this.type = 1;
        this.packageName = packageName;
        this.activityName = activityName;
        PackageManager pm = ScreenLockUtils.getAppContext().getPackageManager();
        // Without an activity name the entry stands for the whole app, so application-level info
        // supplies the label and icon.
        if (TextUtils.isEmpty(this.activityName)) {
            try {
                ApplicationInfo application = pm.getApplicationInfo(this.packageName, 0);
                label = application.loadLabel(pm).toString();
                if (iconUri == null) {
                    icon = application.loadIcon(pm);
                }
            } catch (Exception e) {
                icon = ScreenLockUtils.getQuestionDrawable();
                label = ScreenLockUtils.getInvalidAppMessage();
            }

        } else {
            try {
                // With an activity name the entry uses that exact component's own label and icon,
                // which can differ from the app's.
                ActivityInfo activity = pm.getActivityInfo(new ComponentName(this.packageName, this.activityName), 0);
                if (iconUri == null) {
                    icon = activity.loadIcon(pm);
                }
                label = activity.loadLabel(pm).toString();

            } catch (Exception e) {
                icon = ScreenLockUtils.getQuestionDrawable();
                label = ScreenLockUtils.getInvalidAppMessage();
            }

        }
    }

    /**
     * Uses a label and drawable the caller already has, so no `PackageManager` lookup happens
     * here.
     */
    public BoomMenuItem(int position, String packageName, String activityName, String label, Drawable icon) {
        this.time = System.currentTimeMillis() + position;
        this.position = position;
        this.type = 1;
        this.packageName = packageName;
        this.icon = icon;
        this.label = label;
        this.activityName = activityName;
    }

    /**
     * Delegates with the flag set to false.
     */
    public BoomMenuItem(int position, String packageName, String activityName, String label, Uri iconUri) {
        this(position, packageName, activityName, label, iconUri, false);
    }

    /**
     * Keeps the given icon URI instead of a drawable and loads nothing. `getIcon` and `getLabel`
     * resolve anything missing later.
     */
    public BoomMenuItem(int position, String packageName, String activityName, String label, Uri iconUri, boolean isFlagged) {
        this.time = System.currentTimeMillis() + position;
        this.position = position;
        this.flagged = isFlagged;
        this.type = 1;
        this.packageName = packageName;
        this.iconUri = iconUri;
        this.label = label;
        this.activityName = activityName;
    }

    /**
     * Reads the fields in exactly the order `writeToParcel` writes them; reordering either side
     * would shift every later value. The drawable and shortcut info are not in the parcel, so they
     * stay null until `getIcon` rebuilds them.
     */
    private BoomMenuItem(Parcel data) {
        position = data.readInt();
        type = data.readInt();
        customId = data.readInt();
        time = data.readLong();
        label = data.readString();
        packageName = data.readString();
        activityName = data.readString();
        iconUri = data.readParcelable(Uri.class.getClassLoader());
        // The flag was written as a one-element boolean array, so it is read back the same way
        // rather than as a single value.
        boolean[] temp = new boolean[1];
        data.readBooleanArray(temp);
        flagged = temp[0];
        intent = data.readParcelable(Intent.class.getClassLoader());
    }

    /**
     * Rebuilds an entry from the JSON made by `toJson`. A null or empty string skips everything,
     * leaving type 0, position -1 and time 0, because the time is only set inside the non-empty
     * branch.
     */
    public BoomMenuItem(String saveItemData) {
        if (!TextUtils.isEmpty(saveItemData)) {
            try {

                JSONObject jsonObject = new JSONObject(saveItemData);
                // Each key is read in its own try, so a missing type only logs a message. The
                // entry then stays type 0 and takes the add-slot branch below.
                try {
                    type = jsonObject.getInt("type");
                } catch (JSONException e) {
                    Logger.logDebug(TAG, "BoomMenuItem wrong json format - no type");
                }

                try {
                    // A missing position keeps -1, so the time becomes the current time minus 1.
                    position = jsonObject.getInt("position");
                } catch (JSONException e) {
                    Logger.logDebug(TAG, "BoomMenuItem wrong json format - no position");
                }

                if (type == 1) {
                    try {
                        // The package name is required. If it is missing, the outer catch skips
                        // the optional keys and the package stays null, so the lookup below fails
                        // silently and leaves the label and icon for later.
                        packageName = jsonObject.getString("package_name");
                        // activity name and icon uri are optional
                        try {
                            activityName = jsonObject.getString("act_name");
                        } catch (JSONException e) {
                        }
                        // A missing "iconUri" key throws from `getString`, and the catch keeps
                        // `iconUri` null.
                        try {
                            iconUri = Uri.parse(jsonObject.getString("iconUri"));
                        } catch (Exception e) {
                        }
                    } catch (JSONException e) {
                    }
                    PackageManager pm = ScreenLockUtils.getAppContext().getPackageManager();
                    // An empty activity name means the entry stands for the whole app, as in the
                    // three-argument constructor.
                    if (TextUtils.isEmpty(activityName)) {
                        try {
                            // A failed lookup here leaves both label and icon null, so `getLabel`
                            // and `getIcon` retry when they are first asked.
                            ApplicationInfo application = pm.getApplicationInfo(packageName, 0);
                            label = application.loadLabel(pm).toString();
                            if (iconUri == null) {
                                icon = application.loadIcon(pm);
                            }
                        } catch (Exception e) {

                        }

                    } else {
                        try {
                            ActivityInfo activity = pm.getActivityInfo(new ComponentName(packageName, activityName), 0);

                            label = activity.loadLabel(pm).toString();
                            // When no icon URI was saved, builds an `android.resource` URI for the
                            // activity's icon resource. It reads the resource type and entry names
                            // through a context created for the other package, so the entry
                            // records a URI instead of holding a drawable.
                            if (iconUri == null) {
                                int iconId = activity.getIconResource();
                                Context act = ScreenLockUtils.getAppContext().createPackageContext(packageName, 0);
                                Resources res = act.getResources();
                                iconUri = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE).authority(packageName)
                                        .path(res.getResourceTypeName(iconId)).path(res.getResourceEntryName(iconId)).path(String.valueOf(iconId)).build();
                            }
                            // A drawable is loaded only when no URI could be produced, since
                            // `getIcon` reloads type 1 icons on demand anyway.
                            if (iconUri == null) {
                                icon = activity.loadIcon(pm);
                            }
                        } catch (Exception e) {
                            icon = ScreenLockUtils.getQuestionDrawable();
                            label = ScreenLockUtils.getInvalidAppMessage();
                        }

                    }
                } else if (type == 3) {
                    // `custom_id` is read without its own try, so if it is missing the outer catch
                    // leaves the id at -1.
                    customId = jsonObject.getInt("custom_id");
                    shortcutInfo = AppShortcutStore.getInstance().getShortcutInfo(customId);

                    if (shortcutInfo != null && !TextUtils.isEmpty(shortcutInfo.getName())) {
                        label = shortcutInfo.getName();
                    } else {
                        label = ScreenLockUtils.getInvalidAppMessage();
                    }
                    if (shortcutInfo != null) {
                        iconUri = shortcutInfo.getIconUri();
                    }
                } else if (type == 0) {
                    // The only path that gives an add slot a visible plus icon and the add-action
                    // text.
                    icon = ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.plus_white);
                    label = ActionTextHelper.getAddActionText(ScreenLockUtils.getAppContext());
                } else if (type == 2) {

                    // `custom_id` is read first on purpose. `toJson` calls `put` with null package
                    // and activity names, and org.json drops null values, so those keys are
                    // usually absent. Reading them throws into the outer catch, but the action id
                    // is already set.
                    customId = jsonObject.getInt("custom_id");
                    packageName = jsonObject.getString("package_name");
                    activityName = jsonObject.getString("act_name");

                }
            } catch (JSONException e) {

            }
            // The time is stamped only after parsing, so the parsed position feeds into it; a slot
            // at position 4 gets the current time plus 4.
            this.time = System.currentTimeMillis() + position;
        }
    }

    /**
     * Rebuilds entries from a parcel through the private parcel constructor, so any field added to
     * `writeToParcel` must also be read there.
     */
    public static final Creator<BoomMenuItem> CREATOR = new Creator<BoomMenuItem>() {

        @Override
        public BoomMenuItem[] newArray(int size) {
            return new BoomMenuItem[size];
        }

        @Override
        public BoomMenuItem createFromParcel(Parcel data) {
            return new BoomMenuItem(data);
        }
    };

    /**
     * Each of the six wrappers below sends one media key press through `dispatchMediaKey`.
     * `performAction` checks the API level before calling any of them.
     */
    private void fastForward() {
        dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
    }

    private void nextTrack() {
        dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    private void playPause() {
        dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    private void previousTrack() {
        dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    private void rewind() {
        dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_REWIND);
    }

    private void stopMedia() {
        dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
    }

    /**
     * Shows the media volume panel first with an `ADJUST_SAME` step, then lowers the music stream
     * 500 ms later so the change appears inside the already visible panel. A null activity does
     * nothing.
     */
    private void lowerMediaVolume(Activity launchActivity) {
        if (launchActivity == null) {
            return;
        }
        Context appContext = ScreenLockUtils.getAppContext();
        try {
            AudioManager am = (AudioManager) ScreenLockUtils.getAppContext()
                    .getSystemService(Context.AUDIO_SERVICE);


            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,

                    AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);


            // A no-argument `Handler` binds to the calling thread's looper, so this must run on a
            // looper thread such as the main thread.
            new Handler().postDelayed(() -> am.adjustStreamVolume(AudioManager.STREAM_MUSIC,

                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND), 500);
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= 24) {
                NotificationManager notificationManager = (NotificationManager) appContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                    ScreenLockUtils.openNotificationPolicySettings();
                }
            }
        }
    }

    /**
     * Same two-step pattern as the lowering method, but the delayed step toggles mute on the music
     * stream. `ADJUST_TOGGLE_MUTE` exists from API 23, which is why the caller checks for M.
     */
    private void toggleMediaMute(Activity launchActivity) {
        if (launchActivity == null) {
            return;
        }
        Context appContext = ScreenLockUtils.getAppContext();
        try {
            AudioManager am = (AudioManager) ScreenLockUtils.getAppContext()
                    .getSystemService(Context.AUDIO_SERVICE);


            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,

                    AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);


            new Handler().postDelayed(() -> am.adjustStreamVolume(AudioManager.STREAM_MUSIC,

                    AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND), 500);
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= 24) {
                NotificationManager notificationManager = (NotificationManager) appContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                    ScreenLockUtils.openNotificationPolicySettings();
                }
            }
        }
    }

    /**
     * Same two-step pattern: the panel appears first, then the music stream is raised by one step
     * after 500 ms.
     */
    private void raiseMediaVolume(Activity launchActivity) {
        if (launchActivity == null) {
            return;
        }
        Context appContext = ScreenLockUtils.getAppContext();
        try {
            AudioManager am = (AudioManager) appContext
                    .getSystemService(Context.AUDIO_SERVICE);


            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,

                    AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);


            new Handler().postDelayed(() -> am.adjustStreamVolume(AudioManager.STREAM_MUSIC,

                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND), 500);
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= 24) {
                NotificationManager notificationManager = (NotificationManager) appContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                    ScreenLockUtils.openNotificationPolicySettings();
                }
            }
        }
    }

    /**
     * Uses `adjustSuggestedStreamVolume` with `USE_DEFAULT_STREAM_TYPE`, so the system picks the
     * stream that fits the current state instead of always the music stream. The panel appears
     * first and the lowering step follows 500 ms later.
     */
    private void lowerSuggestedVolume(Activity launchActivity) {
        if (launchActivity == null) {
            return;
        }
        Context appContext = ScreenLockUtils.getAppContext();
        try {
            AudioManager am = (AudioManager) ScreenLockUtils.getAppContext()
                    .getSystemService(Context.AUDIO_SERVICE);


            am.adjustSuggestedStreamVolume(AudioManager.ADJUST_SAME,

                    AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);


            new Handler().postDelayed(() -> am.adjustSuggestedStreamVolume(AudioManager.ADJUST_LOWER,

                    AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND), 500);
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= 24) {
                NotificationManager notificationManager = (NotificationManager) appContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                    ScreenLockUtils.openNotificationPolicySettings();
                }
            }
        }
    }

    /**
     * Suggested-stream version of the mute toggle. The caller limits it to API 23 and up, as with
     * the media variant.
     */
    private void toggleSuggestedMute(Activity launchActivity) {
        if (launchActivity == null) {
            return;
        }
        Context appContext = ScreenLockUtils.getAppContext();
        try {
            AudioManager am = (AudioManager) ScreenLockUtils.getAppContext()
                    .getSystemService(Context.AUDIO_SERVICE);


            am.adjustSuggestedStreamVolume(AudioManager.ADJUST_SAME,

                    AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);


            new Handler().postDelayed(() -> am.adjustSuggestedStreamVolume(AudioManager.ADJUST_TOGGLE_MUTE,

                    AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND), 500);
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= 24) {
                NotificationManager notificationManager = (NotificationManager) appContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                    ScreenLockUtils.openNotificationPolicySettings();
                }
            }
        }
    }

    /**
     * Suggested-stream version of raising the volume, using the same panel-then-change delay.
     */
    private void raiseSuggestedVolume(Activity launchActivity) {
        if (launchActivity == null) {
            return;
        }
        Context appContext = ScreenLockUtils.getAppContext();
        try {
            AudioManager am = (AudioManager) appContext
                    .getSystemService(Context.AUDIO_SERVICE);


            am.adjustSuggestedStreamVolume(AudioManager.ADJUST_SAME,

                    AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);


            new Handler().postDelayed(() -> am.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE,

                    AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND), 500);
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= 24) {
                NotificationManager notificationManager = (NotificationManager) appContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                    ScreenLockUtils.openNotificationPolicySettings();
                }
            }
        }
    }

    /**
     * Sends a full press, key down then key up, through `AudioManager`. The active media session
     * only sees one complete press when both events arrive in that order. `dispatchMediaKeyEvent`
     * needs API 19, which explains the KITKAT checks in `performAction`.
     */
    private void dispatchMediaKey(int keyCode) {
        AudioManager am =
                (AudioManager) ScreenLockUtils.getAppContext().getSystemService(Context.AUDIO_SERVICE);

        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, keyCode);

        am.dispatchMediaKeyEvent(down);
        am.dispatchMediaKeyEvent(up);
    }

    /**
     * Changing brightness needs permission to write system settings. Without it, this opens the
     * permission screen and optionally finishes the host. With it, the brightness dialog is shown.
     */
    private void showBrightnessOrSettings(Activity launchActivity, boolean endAfterAction) {
        if (launchActivity == null) {
            return;
        }
        if (!VendorSettingsHelper.canWriteSettings(launchActivity)) {

            ScreenLockUtils.requestPermissionSettings(launchActivity);
            if (endAfterAction) {
                launchActivity.finish();
            }
        } else {

            showBrightnessDialog(launchActivity, endAfterAction);
        }
    }

    /**
     * When the host is the menu activity, its root view is hidden so only the dialog is visible.
     * Both the dismiss callback and the close button finish the host when `endAfterAction` is set,
     * so the activity outlives the dialog until the user closes it.
     */
    private void showBrightnessDialog(Activity launchActivity, boolean endAfterAction) {
        if (launchActivity == null) {
            return;
        }
        if (launchActivity instanceof BoomMenuActivity) {
            ((BoomMenuActivity) launchActivity).hideRootView();
        }
        BrightnessDialog brightnessControlDialogFragment = new BrightnessDialog();

        brightnessControlDialogFragment
                .setDismissListener(() -> {
                    if (endAfterAction) {
                        launchActivity.finish();
                    }
                });

        brightnessControlDialogFragment.setNegativeButton(R.string.dlg_nv_btn_close,
                () -> {
                    if (endAfterAction) {
                        launchActivity.finish();
                    }
                });
        brightnessControlDialogFragment.show(launchActivity.getFragmentManager(), "BrightnessControlDialogFragment"); //$NON-NLS-1$
    }

    /**
     * The dialog cannot be cancelled, so its OK button is the one exit, and that is where the host
     * is finished. Callers return right after showing it so the common finish in `performAction`
     * does not close the host under the dialog.
     */
    private void showNotSupportedDialog(Activity launchActivity, boolean endAfterAction) {
        if (launchActivity == null) {
            return;
        }
        CustomDialogFragment notSupportDialog = new CustomDialogFragment();
        notSupportDialog.setCancelable(false);
        notSupportDialog.setMessageRes(R.string.warning_not_support);

        notSupportDialog.setNegativeButton(android.R.string.ok,
                () -> {
                    notSupportDialog.dismiss();
                    if (endAfterAction) {
                        launchActivity.finish();
                    }
                });
        notSupportDialog.show(launchActivity.getFragmentManager(), "not support feature"); //$NON-NLS-1$
    }

    /**
     * Mirrors the brightness dialog: the root view is hidden, and both the callback and the close
     * button finish the host when asked.
     */
    private void showVolumeDialog(Activity launchActivity, boolean endAfterAction) {
        if (launchActivity == null) {
            return;
        }
        if (launchActivity instanceof BoomMenuActivity) {
            ((BoomMenuActivity) launchActivity).hideRootView();
        }
        VolumeControlDialog volumeControlDialogFragment = new VolumeControlDialog();
        volumeControlDialogFragment
                .setCallback(() -> {
                    if (endAfterAction) {
                        launchActivity.finish();
                    }
                });
        volumeControlDialogFragment.setNegativeButton(R.string.dlg_nv_btn_close,
                () -> {
                    if (endAfterAction) {
                        launchActivity.finish();
                    }
                });
        volumeControlDialogFragment.show(launchActivity.getFragmentManager(), "VolumeControlDialogFragment"); //$NON-NLS-1$
    }

    /**
     * Runs the entry and returns true only on two paths: the auto-rotate toggle (id 1) once the
     * setting is read, and a completed ringer change (ids 32 and 33). Every other path returns
     * false. `trialSate`, `shownTime` and `source` are only passed on by action 16, and
     * `isAutoStart` only by action 0.
     */
    public boolean performAction(Activity activity,
                                 final int trialSate,
                                 final boolean endAfterAction,
                                 final boolean isAutoStart,
                                 final long shownTime,
                                 final String source) {
        if (activity == null) {
            return false;
        }

        // The boost state is reset before every action, whatever the entry type.
        BoostManager.reset();
        // Built-in actions. Cases that `return` handle finishing the host themselves and skip the
        // shared finish below the switch. Cases that `break` fall through to it.
        if (getType() == 2) {
            switch (getCustomId()) {
                // Actions 10, 11, 12, 13, 18 and 19 go through the app's accessibility service. If
                // the service is off, the setup flow opens and receives `endAfterAction`. If it is
                // on, the host is finished before the global action is issued.
                case 10: {
                    if (!ScreenLockUtils.isAppAccessibilityEnabledForContext(activity)) {


                        ScreenLockUtils.openAccessibilitySetup(activity, endAfterAction);
                    } else {

                        if (endAfterAction) {
                            activity.finish();
                        }

                        AppAccessibilityService.showPowerMenu(activity);
                    }
                }
                return false;
                case 13: {
                    if (!ScreenLockUtils.isAppAccessibilityEnabledForContext(activity)) {


                        ScreenLockUtils.openAccessibilitySetup(activity, endAfterAction);
                    } else {

                        if (endAfterAction) {
                            activity.finish();
                        }

                        AppAccessibilityService.showRecents(activity);
                    }
                }
                return false;
                case 14: {
                    // Locks the screen, then breaks to the shared finish.
                    ScreenLockUtils.lockScreen(activity);
                }
                break;
                case 19: {
                    if (!ScreenLockUtils.isAppAccessibilityEnabledForContext(activity)) {


                        ScreenLockUtils.openAccessibilitySetup(activity, endAfterAction);
                    } else {

                        if (endAfterAction) {
                            activity.finish();
                        }

                        AppAccessibilityService.showNotifications(activity);
                    }
                }
                return false;
                case 11: {
                    if (!ScreenLockUtils.isAppAccessibilityEnabledForContext(activity)) {


                        ScreenLockUtils.openAccessibilitySetup(activity, endAfterAction);
                    } else {

                        if (endAfterAction) {
                            activity.finish();
                        }

                        AppAccessibilityService.goHome(activity);
                    }
                }
                return false;
                case 12: {
                    if (!ScreenLockUtils.isAppAccessibilityEnabledForContext(activity)) {


                        ScreenLockUtils.openAccessibilitySetup(activity, endAfterAction);
                    } else {

                        if (endAfterAction) {
                            activity.finish();
                        }

                        AppAccessibilityService.goBack(activity);
                    }
                }
                return false;
                case 18: {
                    if (!ScreenLockUtils.isAppAccessibilityEnabledForContext(activity)) {


                        ScreenLockUtils.openAccessibilitySetup(activity, endAfterAction);
                    } else {

                        if (endAfterAction) {
                            activity.finish();
                        }

                        AppAccessibilityService.switchToLastApp(activity);
                    }
                }
                return false;
                // Hiding the floating button needs overlay permission and, from API 26, an enabled
                // "notification_show_floating_button" channel. A missing one opens its settings
                // screen and skips the hide call, but the shared finish still runs.
                case 20: {
                    if (!VendorSettingsHelper.canDrawOverlays(activity)) {
                        VendorSettingsHelper.launchDrawOverlaysSetting(activity);
                        break;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && ScreenLockUtils.isNotificationChannelDisabled("notification_show_floating_button")) {
                        ScreenLockUtils.openNotificationChannelSettings("notification_show_floating_button");
                        break;
                    }
                    FloatingShortcutService.sendForceHide(activity);
                }
                break;
                // Opens location settings in a new task and finishes the host on success. If no
                // screen handles the intent, the not-supported dialog takes over finishing.
                case 2: {
                    try {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        if (endAfterAction) {
                            activity.finish();
                        }
                    } catch (ActivityNotFoundException ex) {
                        showNotSupportedDialog(activity, endAfterAction);
                    }
                    return false;
                }
                // Tries the airplane-mode settings screen, then the general settings screen
                // through the vendor helper, and only then shows the not-supported dialog.
                case 3: {
                    try {
                        Intent vendorModeActivity = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                        vendorModeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(vendorModeActivity);

                        if (endAfterAction) {
                            activity.finish();
                        }
                    } catch (ActivityNotFoundException ex) {
                        try {

                            VendorSettingsHelper.launchGeneralSettings(activity);

                            if (endAfterAction) {
                                activity.finish();
                            }
                        } catch (ActivityNotFoundException e) {
                            showNotSupportedDialog(activity, endAfterAction);
                        }
                    }
                    return false;
                }
                // From API 29, capture needs the accessibility service unless the capture-warning
                // setting is on. When the service is needed but off, setup opens with finishing
                // forced on and the method returns. Otherwise capture starts, with a countdown if
                // the configured countdown is above 0.
                case 7: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (!AppSettings.getInstance().isScreenCaptureWarning() && !ScreenLockUtils.isAppAccessibilityEnabledForContext(activity)) {
                                ScreenLockUtils.openAccessibilitySetup(activity, true);
                                return false;
                            }
                        }
                        ScreenCaptureHelperActivity.startCapture(activity, AppSettings.getInstance().getScreenCaptureCountdown() > 0);
                    }
                }
                break;
                // Starts screen recording, with a countdown if the recorder preferences enable
                // one, on API 21 and up.
                case 38: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ScreenRecorderActivity.startRecording(activity, ScreenRecorderPrefs.getInstance().isCountdownEnabled());
                    }
                }
                break;
                // Opens the internet connectivity panel on API 29 and up, or the data usage screen
                // of the stock Settings app below that. It then falls back to general settings,
                // and finally to the not-supported dialog, which returns so that the dialog
                // handles finishing.
                case 4: {
                    try {
                        Intent intent;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            intent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                        } else {
                            intent = new Intent(Intent.ACTION_MAIN);
                            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        try {
                            VendorSettingsHelper.launchGeneralSettings(activity);
                        } catch (ActivityNotFoundException e) {
                            showNotSupportedDialog(activity, endAfterAction);
                            return false;
                        }
                    }
                }
                break;
                // Opens NFC settings, using the same general-settings and dialog fallbacks as the
                // mobile data action.
                case 21: {

                    try {
                        Intent vendorModeActivity = new Intent(Settings.ACTION_NFC_SETTINGS);
                        vendorModeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(vendorModeActivity);
                    } catch (ActivityNotFoundException ex) {
                        try {

                            VendorSettingsHelper.launchGeneralSettings(activity);
                        } catch (ActivityNotFoundException e) {
                            showNotSupportedDialog(activity, endAfterAction);
                            return false;
                        }
                    }
                }
                break;
                // Toggles the default Bluetooth adapter directly. The toast uses the state read
                // before the toggle, so an adapter that was off shows the "turned on" text with
                // this entry's label. With no adapter, only a not-supported toast appears.
                case 6: {

                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (btAdapter != null) {
                        boolean btEnabled = btAdapter.isEnabled();
                        if (btEnabled) {
                            btAdapter.disable();
                        } else {
                            btAdapter.enable();
                        }
                        if (!btEnabled) {
                            ScreenLockUtils.showLongToast(activity.getString(R.string.function_turn_on, getLabel()));
                        } else {
                            ScreenLockUtils.showLongToast(activity.getString(R.string.function_turn_off, getLabel()));
                        }

                    } else {
                        ScreenLockUtils.showLongToast(activity.getString(R.string.warning_not_support));
                    }
                }
                break;
                // Wi-Fi works in three tiers. API 29 and up tries the Wi-Fi panel. If that did not
                // run, API 17 and up toggles the radio through `WifiManager` and then breaks. Only
                // when neither applies is the Wi-Fi settings screen opened, so on API 29 a missing
                // panel falls to the toggle tier.
                case 5: {
                    boolean wifiProblemHandled = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                            wifiProblemHandled = true;
                        } catch (ActivityNotFoundException ex) {
                            wifiProblemHandled = false;
                        }

                    }

                    if (!wifiProblemHandled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                        // 0: off, 1: on, 2: on while airplane mode, 3: off by airplane mode
                        int wifiState;
                        try {
                            // A missing setting is logged and read as 0, which the code below
                            // treats as off, so the toggle then tries to switch Wi-Fi on.
                            wifiState = Settings.System.getInt(activity.getContentResolver(), Settings.Global.WIFI_ON);
                        } catch (Settings.SettingNotFoundException e) {

                            Logger.logDebug(TAG, "SettingNotFoundException " + e.getMessage());
                            wifiState = 0;
                        }
                        boolean wifiEnabled;
                        // Maps the stored state to on or off. For example, state 2 gives enabled,
                        // so `setWifiEnabled(false)` runs and the "turned off" toast shows. Any
                        // value other than 0 to 3 shows a toast with the raw value and counts as
                        // off.
                        if (wifiState != 0 && wifiState != 3) {
                            if (wifiState == 1 || wifiState == 2) {
                                wifiEnabled = true;
                            } else {
                                ScreenLockUtils.showLongToast("unknown WiFi status " + wifiState);
                                wifiEnabled = false;
                            }
                        } else {
                            wifiEnabled = false;
                        }
                        try {
                            WifiManager wifiManager = (WifiManager) activity.getApplicationContext()
                                    .getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager != null) {
                                wifiManager.setWifiEnabled(!wifiEnabled);
                            }
                            if (!wifiEnabled) {
                                ScreenLockUtils.showLongToast(activity.getString(R.string.function_turn_on, getLabel()));
                            } else {
                                ScreenLockUtils.showLongToast(activity.getString(R.string.function_turn_off, getLabel()));
                            }
                        } catch (SecurityException ex) {
                            Logger.logDebug(TAG, "SecurityException " + ex.getMessage());
                            ScreenLockUtils.requestPermissionSettings(activity);
                        } catch (NullPointerException ex) {
                            try {

                                Intent wifiSettingIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                wifiSettingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(wifiSettingIntent);
                            } catch (ActivityNotFoundException ex2) {
                                try {

                                    VendorSettingsHelper.launchGeneralSettings(activity);
                                } catch (ActivityNotFoundException e) {
                                    showNotSupportedDialog(activity, endAfterAction);
                                    return false;
                                }
                            }
                        }
                        // Ends the Wi-Fi case after the toggle tier, so the settings-screen tier
                        // below is never reached on API 17 and up.
                        break;
                    }
                    // Reached only below API 17. It opens the Wi-Fi settings screen, with the
                    // usual general-settings and dialog fallbacks.
                    if (!wifiProblemHandled) {
                        try {

                            Intent vendorModeActivity = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            vendorModeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(vendorModeActivity);
                        } catch (ActivityNotFoundException ex) {
                            try {

                                VendorSettingsHelper.launchGeneralSettings(activity);
                            } catch (ActivityNotFoundException e) {
                                showNotSupportedDialog(activity, endAfterAction);
                                return false;
                            }
                        }
                    }
                }
                break;
                // Flips auto-rotate between 0 and 1. For example, a stored 0 writes 1 and shows
                // the "turned on" toast. Without write permission, the permission screen opens and
                // nothing is written. Both paths return true and skip the shared finish. A missing
                // setting shows the not-supported dialog.
                case 1: {
                    try {
                        int autoRotateValue = Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
                        autoRotateValue = autoRotateValue == 0 ? 1 : 0;
                        if (VendorSettingsHelper.canWriteSettings(activity)) {
                            Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, autoRotateValue);
                            if (autoRotateValue == 1) {
                                ScreenLockUtils.showLongToast(activity.getString(R.string.function_turn_on, getLabel()));
                            } else {
                                ScreenLockUtils.showLongToast(activity.getString(R.string.function_turn_off, getLabel()));
                            }
                        } else {

                            ScreenLockUtils.requestPermissionSettings(activity);
                        }
                        return true;
                    } catch (Settings.SettingNotFoundException s) {
                        showNotSupportedDialog(activity, endAfterAction);
                        return false;
                    }
                }
                // Brightness either opens the permission screen or shows its dialog. The method
                // returns because those paths finish the host themselves.
                case 15: {
                    showBrightnessOrSettings(activity, endAfterAction);
                    return false;
                }
                // Toggles the flashlight and goes on to the shared finish.
                case 9:
                    FlashlightHelper.toggle(activity);
                    break;
                // Opens the menu activity again with the trial state, shown time and source it was
                // given. A transition of 0, 0 turns off the open animation, and the shared finish
                // then closes the current host.
                case 16: {
                    Intent intent = BoomMenuActivity.createIntent(activity,
                            trialSate,
                            shownTime,
                            source);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(0, 0);
                }
                break;
                // Starts the boost screen with the auto-start flag.
                case 0: {
                    BoostActivity.start(activity, 0, isAutoStart);
                }
                break;
                // Prefers the system volume panel on API 29 and up, and finishes after launching
                // it. When the panel is missing or the API is older, the in-app volume dialog
                // handles finishing, which is why this case returns instead of breaking.
                case 8: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            Intent vendorModeActivity = new Intent(Settings.Panel.ACTION_VOLUME);
                            vendorModeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(vendorModeActivity);

                            if (endAfterAction) {
                                activity.finish();
                            }
                        } catch (ActivityNotFoundException ex) {
                            showVolumeDialog(activity, endAfterAction);
                        }
                    } else {
                        showVolumeDialog(activity, endAfterAction);
                    }
                    return false;
                }
                // Starts the screen-blocking service.
                case 22: {
                    BlockScreenService.startBlockScreen(activity);
                }
                break;
                // Media key actions 23 to 27 need API 19 for `dispatchMediaKeyEvent`. On older
                // versions nothing is sent, but the shared finish still runs.
                case 23: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        playPause();
                    }
                }
                break;
                case 24: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        nextTrack();
                    }
                }
                break;
                case 25: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        previousTrack();
                    }
                }
                break;
                case 26: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        fastForward();
                    }
                }
                break;
                case 27: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        rewind();
                    }
                }
                break;
                // Stop is limited to API 23 and up, a stricter check than the other media keys.
                case 28: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        stopMedia();
                    }
                }
                break;
                // Toggling mute needs `ADJUST_TOGGLE_MUTE`, which was added in API 23.
                case 29: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        toggleSuggestedMute(activity);
                    }
                }
                break;
                // Actions 30 and 31 step the suggested stream, while 36 and 37 below step the
                // music stream. Their labels match, and only the target stream differs.
                case 30: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        raiseSuggestedVolume(activity);
                    }
                }
                break;
                case 31: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        lowerSuggestedVolume(activity);
                    }
                }
                break;
                // Toggles mute on the music stream, again limited to API 23 and up.
                case 35: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        toggleMediaMute(activity);
                    }
                }
                break;
                case 36: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        raiseMediaVolume(activity);
                    }
                }
                break;
                case 37: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        lowerMediaVolume(activity);
                    }
                }
                break;
                // Ids 32 and 33 share this block. On fixed-volume devices (API 21 and up) only a
                // not-supported toast appears. Otherwise id 32 switches between silent and normal,
                // and id 33 between vibrate and normal. For example, with the ringer on vibrate,
                // id 32 sets silent, because only an already silent ringer goes back to normal.
                case 32:
                case 33: {
                    try {
                        AudioManager am = (AudioManager) ScreenLockUtils.getAppContext()
                                .getSystemService(Context.AUDIO_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && am.isVolumeFixed()) {
                            ScreenLockUtils.showLongToast(ScreenLockUtils.getAppContext().getString(R.string.warning_not_support));

                            if (endAfterAction) {
                                activity.finish();
                            }
                            return false;
                        }
                        if (getCustomId() == 32) {
                            if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                ScreenLockUtils.showLongToast(activity.getString(R.string.do_not_disturb_normal_description));
                            } else {
                                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                ScreenLockUtils.showLongToast(activity.getString(R.string.do_not_disturb_silent_description));
                            }
                        } else if (getCustomId() == 33) {
                            if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                ScreenLockUtils.showLongToast(activity.getString(R.string.do_not_disturb_normal_description));
                            } else {
                                am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                                ScreenLockUtils.showLongToast(activity.getString(R.string.do_not_disturb_vibrate_description));
                            }
                        }

                        if (endAfterAction) {
                            activity.finish();
                        }
                        // A completed ringer change finishes the host itself and returns true,
                        // skipping the shared finish.
                        return true;
                    } catch (SecurityException ex) {
                        Logger.logDebug(TAG, "performAction SecurityException:" + ex.getMessage());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            NotificationManager notificationManager = (NotificationManager) ScreenLockUtils.getAppContext()
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                                ScreenLockUtils.openNotificationPolicySettings();
                            }
                        }
                    }
                }
                break;
                case 34: {
                    String packageName = getPackageName();
                    String decodedUrl = Uri.decode(packageName);
                    try {

                        if (!decodedUrl.contains("://")) {
                            decodedUrl = "https://" + decodedUrl;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(decodedUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        SimiWebPageActivity.open("Undefined", "", decodedUrl);
                    }
                }
                break;
                default:
                    break;
            }

            // Shared finish for every built-in case that broke out of the switch instead of
            // returning.
            if (endAfterAction) {

                activity.finish();
            }
        } else {
            // Type 2 was handled above, so here `isAddItem` is only true for type 0. An empty slot
            // has nothing to launch and just finishes when asked.
            if (isAddItem()) {

                if (endAfterAction) {
                    activity.finish();
                }
            } else if (getType() == 1) {

                Intent launchIntent = null;
                // Without an activity name, the package's launch intent is used. It is null when
                // the package is missing or has no launcher entry, and the null check below
                // reports that.
                if (TextUtils.isEmpty(getActivityName())) {

                    launchIntent = activity.getPackageManager().getLaunchIntentForPackage(getPackageName());
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            activity.startActivity(launchIntent);
                        } catch (ActivityNotFoundException ex) {
                            ScreenLockUtils.showShortToast(ScreenLockUtils.getInvalidAppMessage());
                        } catch (SecurityException ex) {
                            Logger.logDebug(TAG, "performAction SecurityException " + ex.getMessage());
                            // If launching needs the phone-call permission and it is still denied,
                            // the request goes through whichever of the two known host activities
                            // is running. The method then returns without finishing so the host
                            // can receive the result. Other security failures are logged to
                            // analytics and shown as a toast.
                            if ("android.intent.action.CALL".equalsIgnoreCase(launchIntent.getAction())
                                    && PermissionRequester.anyDenied(new String[]{Manifest.permission.CALL_PHONE})) {
                                if (activity instanceof BoomMenuActivity) {

                                    ((BoomMenuActivity) activity).requestPermissions(new String[]{Manifest.permission.CALL_PHONE});
                                    return false;
                                }
                                if (activity instanceof FloatingActionActivity) {

                                    ((FloatingActionActivity) activity).requestPermissions(new String[]{Manifest.permission.CALL_PHONE});
                                    return false;
                                }
                            }

                            Analytics.logException("launch app " + launchIntent.getPackage(), ex);
                            ScreenLockUtils.showLongToast(activity.getString(R.string.msg_warning_not_support_security));
                        }
                    }
                } else {
                    // An explicit main/launcher intent targets the saved component. If that
                    // component no longer exists, the package's default launch intent is tried
                    // next.
                    launchIntent = new Intent(Intent.ACTION_MAIN);
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent.setClassName(getPackageName(), getActivityName());
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.startActivity(launchIntent);
                    } catch (ActivityNotFoundException ex) {


                        // The fallback can leave `launchIntent` null when the package itself is
                        // gone, which leads to the invalid-app toast below.
                        launchIntent = activity.getPackageManager().getLaunchIntentForPackage(getPackageName());
                        if (launchIntent != null) {
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                activity.startActivity(launchIntent);
                            } catch (ActivityNotFoundException exn) {
                                ScreenLockUtils.showShortToast(ScreenLockUtils.getInvalidAppMessage());
                            }
                        }
                    } catch (SecurityException ex) {
                        Logger.logDebug(TAG, "performAction SecurityException " + ex.getMessage());
                        if ("android.intent.action.CALL".equalsIgnoreCase(launchIntent.getAction())
                                && PermissionRequester.anyDenied(new String[]{Manifest.permission.CALL_PHONE})) {
                            if (activity instanceof BoomMenuActivity) {

                                ((BoomMenuActivity) activity).requestPermissions(new String[]{Manifest.permission.CALL_PHONE});
                                return false;
                            }
                            if (activity instanceof FloatingActionActivity) {

                                ((FloatingActionActivity) activity).requestPermissions(new String[]{Manifest.permission.CALL_PHONE});
                                return false;
                            }
                        }

                        Analytics.logException("launch app " + launchIntent.getPackage(), ex);
                        ScreenLockUtils.showLongToast(activity.getString(R.string.msg_warning_not_support_security));
                    }
                }
                // Null only when no launch intent could be found for the package. Both the direct
                // path and the fallback lead here.
                if (launchIntent == null) {

                    ScreenLockUtils.showShortToast(ScreenLockUtils.getInvalidAppMessage());
                }
                if (endAfterAction) {

                    activity.finish();
                }
            } else if (getType() == 3) {
                // The store is queried again instead of using the cached field, so a shortcut
                // removed after this entry was built is reported as invalid.
                AppShortcutInfo shortcutInfo = AppShortcutStore.getInstance().getShortcutInfo(getCustomId());
                if (shortcutInfo != null) {
                    Intent launchIntent = shortcutInfo.getLaunchIntent();
                    if (launchIntent != null) {
                        // `setFlags` replaces any flags the stored shortcut intent already had
                        // with new-task and clear-top.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            activity.startActivity(launchIntent);
                        } catch (ActivityNotFoundException ex) {
                            ScreenLockUtils.showShortToast(ScreenLockUtils.getInvalidAppMessage());
                        } catch (SecurityException ex) {
                            Logger.logDebug(TAG, "performAction SecurityException " + ex.getMessage());
                            if ("android.intent.action.CALL".equalsIgnoreCase(launchIntent.getAction())
                                    && PermissionRequester.anyDenied(new String[]{Manifest.permission.CALL_PHONE})) {
                                if (activity instanceof BoomMenuActivity) {

                                    ((BoomMenuActivity) activity).requestPermissions(new String[]{Manifest.permission.CALL_PHONE});
                                    return false;
                                }
                                if (activity instanceof FloatingActionActivity) {

                                    ((FloatingActionActivity) activity).requestPermissions(new String[]{Manifest.permission.CALL_PHONE});
                                    return false;
                                }
                            }

                            Analytics.logException("start app shortcut " + launchIntent.getPackage(), ex);
                            ScreenLockUtils.showLongToast(activity.getString(R.string.msg_warning_not_support_security));
                        }
                    } else {
                        ScreenLockUtils.showShortToast(ScreenLockUtils.getInvalidAppMessage());
                    }
                } else {
                    ScreenLockUtils.showShortToast(ScreenLockUtils.getInvalidAppMessage());
                }

                if (endAfterAction) {

                    activity.finish();
                }
            }
        }
        // Shared return for every branch that did not return earlier.
        return false;
    }

    /**
     * None of these setters refreshes the cached label or icon. A changed package or activity
     * keeps showing the old text and drawable once they have been loaded.
     */
    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public void setIconUri(Uri iconUri) {
        this.iconUri = iconUri;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Changing the position does not recompute `time`, which still reflects the position given at
     * construction.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Writes the fields the String constructor reads back. "iconUri" is added only when present,
     * and org.json drops the package or activity name when they are null. Label, drawable, time
     * and flag are not written. A `JSONException` is swallowed, so the caller may get a partly
     * filled object.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("position", position);
            jsonObject.put("type", type);
            jsonObject.put("package_name", packageName);
            jsonObject.put("custom_id", customId);
            jsonObject.put("act_name", activityName);
            if (iconUri != null) {
                jsonObject.put("iconUri", iconUri.toString());
            }
        } catch (JSONException e) {

        }

        return jsonObject;
    }

    public String getActivityName() {
        return activityName;
    }

    public int getCustomId() {
        return customId;
    }

    /**
     * Type 2 makes a fresh drawable from resources on every call and never uses the cached field.
     * An id that is not listed falls through to the cached icon, which is usually null for type 2.
     */
    public Drawable getIcon() {
        if (type == 2) {
            switch (customId) {
                case -1:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.question);
                case 0:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.boost);
                case 1:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.auto_rotate);
                case 2:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.gps);
                case 3:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.airplane_mode);
                case 4:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.mobile_data);
                case 5:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.wifi);
                case 6:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.bluetooth);
                case 7:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.screenshot);
                case 8:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.volume);
                // Chooses between two flashlight drawables depending on whether a launch intent
                // exists for one fixed package name. A failed lookup counts as absent.
                case 9: {
                    Intent launchIntent = null;
                    try {
                        launchIntent = ScreenLockUtils.getAppContext().getPackageManager()
                                .getLaunchIntentForPackage("com.welsaro.flashlight");
                    } catch (Exception e) {

                    }
                    if (launchIntent != null) {
                        return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_launcher_flashlight2);
                    } else {
                        return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_launcher_flashlight);
                    }
                }
                case 10:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.power_menu);
                case 11:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.home);
                case 12:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.back);
                case 13:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.recent_apps);
                case 14:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.lock);
                case 15:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.brightness);
                case 16:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.boom_menu);
                case 17:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.not_set);
                case 18:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.last_app);
                case 19:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.notification);
                case 20:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.lock_hide);
                case 21:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.nfc);
                case 22:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_block_screen);
                case 23:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_media_play);
                case 24:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_media_next_track);
                case 25:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_media_previous_track);
                case 26:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_media_fast_forward);
                case 27:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_media_rewind);
                case 28:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_media_stop);
                case 29:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_system_volume_mute);
                case 30:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_system_volume_up);
                case 31:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_system_volume_down);
                case 32:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_do_not_disturb);
                case 33:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_phone_vibrate);
                case 34:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_web_page);
                case 35:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_media_volume_mute);
                case 36:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_media_volume_up);
                case 37:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.ic_media_volume_down);
                case 38:
                    return ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.screen_recorder);
                default:
                    break;
            }
        } else if (type == 1) {

            // Type 1 caches the drawable after the first lookup. A failed app-level lookup leaves
            // it null and is retried on the next call, while a failed activity lookup stores the
            // question drawable.
            if (icon != null) {
                return icon;
            }
            PackageManager pm = ScreenLockUtils.getAppContext().getPackageManager();
            if (TextUtils.isEmpty(activityName)) {
                try {
                    ApplicationInfo application = pm.getApplicationInfo(packageName, 0);
                    icon = application.loadIcon(pm);
                } catch (Exception e) {

                }

            } else {
                try {
                    ActivityInfo activity = pm.getActivityInfo(new ComponentName(packageName, activityName), 0);
                    icon = activity.loadIcon(pm);
                } catch (Exception e) {
                    icon = ScreenLockUtils.getQuestionDrawable();
                }

            }
        } else if (type == 3) {
            // Type 3 decodes the icon again from its URI on every call. A missing file is only
            // logged, and data that cannot be decoded gives null; either way the question drawable
            // below takes over.
            if (iconUri != null) {
                try {
                    InputStream inputStream = ScreenLockUtils.getAppContext()
                            .getContentResolver()
                            .openInputStream(iconUri);
                    icon = Drawable.createFromStream(inputStream, iconUri.toString());
                } catch (FileNotFoundException e) {
                    Logger.logDebug(TAG, "getIcon " + e.getMessage());

                }
            }

            if (icon == null) {
                icon = ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.question);
            }
        }
        return icon;
    }

    public Uri getIconUri() {
        return iconUri;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public long getTime() {
        return time;
    }

    /**
     * Type 2 text comes from resources on each call, and -1 gives an empty string. Mute, up and
     * down share their strings between the suggested-stream ids (29 to 31) and the music ids (35
     * to 37). An id that is not listed falls through to the cached label.
     */
    public String getLabel() {
        if (type == 2) {

            switch (customId) {
                case -1:
                    return "";
                case 0:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_boost);
                case 1:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_auto_rotate);
                case 2:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_gps);
                case 3: {
                    int resId = -1;
                    try {
                        // Prefers the platform's own airplane-mode string, looked up by name in
                        // the "android" package. `getIdentifier` returns 0 when the name is
                        // missing, and then the app's own string is used.
                        resId = Resources.getSystem().getIdentifier(
                                "global_actions_toggle_airplane_mode", "string", "android");
                    } catch (Exception e) {
                    }
                    if (resId <= 0) {
                        resId = R.string.boom_menu_airplane_mode;
                    }
                    return ScreenLockUtils.getAppContext().getString(resId);
                }
                case 4:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_mobile_data);
                case 5:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_wi_fi);
                case 6:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_bluetooth);
                case 7:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_capture);
                case 8:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_volume);
                case 9:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_flashlight);
                case 10:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_power_menu);
                case 11:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_home);
                case 12:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_back);
                case 13:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_recent_apps);
                case 14:
                    return ScreenLockUtils.getAppContext().getString(R.string.lock);
                case 15:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_screen_brightness);
                case 16:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu);
                case 17:
                    return ScreenLockUtils.getAppContext().getString(R.string.floating_button_action_not_set);
                case 18:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_last_app);
                case 19:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_notification);
                case 20:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_hide_floating_button);
                case 21:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_nfc);
                case 22:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_block_screen);
                case 23:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_play_pause);
                case 24:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_next_track);
                case 25:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_previous_track);
                case 26:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_fast_forward);
                case 27:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_rewind);
                case 28:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_stop);
                case 29:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_volume_mute);
                case 30:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_volume_up);
                case 31:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_volume_down);
                case 32:
                    return ScreenLockUtils.getAppContext().getString(R.string.do_not_disturb_silent);
                case 33:
                    return ScreenLockUtils.getAppContext().getString(R.string.do_not_disturb_vibrate);
                case 34:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_open_website);
                case 35:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_volume_mute);
                case 36:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_volume_up);
                case 37:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_volume_down);
                case 38:
                    return ScreenLockUtils.getAppContext().getString(R.string.boom_menu_screen_recorder);

                default:
                    break;
            }
        } else if (type == 1) {

            // Type 1 resolves the label once and caches it. A failed lookup caches the invalid-app
            // text, so later calls do not retry. Types 0 and 3 return whatever a constructor
            // stored.
            if (!TextUtils.isEmpty(label)) {
                return label;
            }

            try {
                PackageManager pm = ScreenLockUtils.getAppContext().getPackageManager();
                if (TextUtils.isEmpty(activityName)) {
                    ApplicationInfo application = pm.getApplicationInfo(packageName, 0);
                    label = application.loadLabel(pm).toString();

                } else {
                    ActivityInfo activity = pm.getActivityInfo(new ComponentName(packageName, activityName), 0);
                    label = activity.loadLabel(pm).toString();

                }
            } catch (Exception e) {
                label = ScreenLockUtils.getInvalidAppMessage();
            }

        }
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * is "add" item
     *
     * @return boolean
     */

    public boolean isAddItem() {
        // Type 0 always counts as an empty slot, and type 2 counts when the action id is 17 or -1,
        // the ids that `getLabel` maps to the "not set" text and the empty string.
        return type == 0 ||
                (type == 2 &&
                        (customId == 17 || customId == -1));
    }

    /**
     * The write order here defines the layout that the private parcel constructor reads, field for
     * field. `flags` is passed on to the nested URI and intent.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeInt(type);
        dest.writeInt(customId);
        dest.writeLong(time);
        dest.writeString(label);
        dest.writeString(packageName);
        dest.writeString(activityName);
        dest.writeParcelable(iconUri, flags);
        // The flag is written as a one-element array to match how the parcel constructor reads it.
        boolean[] temp = new boolean[1];
        temp[0] = flagged;
        dest.writeBooleanArray(temp);
        dest.writeParcelable(intent, flags);
    }

}
