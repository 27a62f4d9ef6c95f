package com.welsaro.screenlock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsaro.base.AndroidUtils;
import com.welsaro.base.SettingsPrefs;
import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.base.badge.BadgeInfo;
import com.welsaro.base.icon.IconInfo;
import com.welsaro.base.icon.IconLoader;
import com.welsaro.base.location.LocationManager2;
import com.welsaro.screenlock.item.BoomMenuItem;
import com.welsaro.screenlock.util.Analytics;
import com.welsaro.screenlock.util.FloatingButtonActions;
import com.welsaro.screenlock.util.JobMgr;
import com.welsaro.screenlock.util.LocaleUtil;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.PermissionRequester;
import com.welsaro.screenlock.util.RemoteConfig;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.util.ViewTransition;
import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlock.widget.MessageDialogFragment;
import com.welsaro.screenlock.widget.SLCheckBox;
import com.welsaro.screenlock.widget.SimiRadioBox;
import com.welsaro.screenlock.weather.NetworkChangeReceiver;
import com.welsaro.screenlockpaid.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements both dialog callbacks so IdleModeDialog and AutoMoveTimeDialog can report straight
 * back to this activity. The static launchers below start IconChooserAdActivity rather than this
 * class.
 */
@SuppressLint("Registered")
public class IconChooserActivity extends BaseActivity implements IdleModeDialog.OnIdleModeSelectedListener,
        AutoMoveTimeDialog.OnSecondsSelectedListener {
    private static final String TAG13 = IconChooserActivity.class.getSimpleName();

    // shortcut types
    private static final int HOME_BUTTON = 1;
    private static final int FLOATING_BUTTON = 2;
    private static final int NOTIFICATION_BUTTON = 3;

    // icon source types
    private static final int ICON_DRAWABLE = 1;
    /**
     * ICON_IMAGE_PICK and ICON_IMAGE_CREATE do not stand for icons themselves. Selecting either in
     * selectIcon starts the gallery or generator flow, and postRefresh(previousPos) moves the grid
     * selection back to the earlier icon until the new icon has been added.
     */
    private static final int ICON_IMAGE_PICK = 2;
    private static final int ICON_TEXT_WEATHER = 3;
    private static final int ICON_USER = 4;
    private static final int ICON_FIREBASE = 5;
    /**
     * The floating bar source is the only one whose preview is not square. Its height follows the
     * drawable's aspect ratio, and padTop and padSide are added in applyIconSize, the drag
     * listener, saveAndFinish and onCreate, so all four places must change together.
     */
    private static final int ICON_TEXT_FLOATING_BAR = 6;
    private static final int ICON_IMAGE_CREATE = 7;
    private static final int ICON_TEXT_CLOCK = 8;

    /**
     * removeCustomIcon skips grid entries with this key while it looks for an icon to select after
     * a deletion.
     */
    private static final int KEY_CROPPED_IMAGE = 21;
    /**
     * Key of the clock entry in the icon grid. After the clock chooser returns, onActivityResult
     * looks up this key so that only that cell is redrawn with the new style.
     */
    private static final int ICON_CLOCK_KEY = 2000;
    /**
     * Clock styles that have their own preview drawables in setupViews and onActivityResult. Any
     * other clockStyle value falls back to the icon's own resource.
     */
    private static final long ICON_CLOCK_5 = 5L;
    private static final long ICON_CLOCK_6 = 6L;

    // button actions
    private static final int ACTION_SINGLE_TAP = 2000;
    private static final int ACTION_DOUBLE_TAP = 2001;
    private static final int ACTION_LONG_TAP = 2002;
    private static final int ACTION_SWIPE_UP = 2003;
    private static final int ACTION_SWIPE_DOWN = 2004;
    private static final int ACTION_SWIPE_RIGHT = 2005;
    private static final int ACTION_SWIPE_LEFT = 2006;
    /**
     * Home and notification shortcuts have a single action row. These ids tell menuItemListener to
     * copy the chosen action into iconInfo's custom fields, rather than into one of the seven
     * gesture fields of the floating button.
     */
    private static final int ACTION_ADD_SHORTCUT = 2008;
    private static final int ACTION_ADD_NOTIFY = 2009;

    /**
     * These customType values decide in initDefaultMenuItems how the single action of a home or
     * notification shortcut is rebuilt from iconInfo.
     */
    private static final int CUSTOM_TYPE_NOT_SET = -1;
    private static final int CUSTOM_TYPE_SHORTCUT = 1;
    private static final int CUSTOM_TYPE_DEFAULT = 2;
    private static final int CUSTOM_TYPE_EVENT = 3;

    /**
     * Default actions assigned in initDefaultMenuItems when the prefs hold no item for a gesture.
     */
    private static final int CUSTOM_ACTION_LOCK_DEVICE = 14;
    private static final int CUSTOM_ACTION_EVENT = 16;
    private static final int CUSTOM_ACTION_WIND_STATUS_BAR = 17;
    /**
     * For this action bindActionRow shows the item's activity name next to the label, and
     * menuItemListener uses that activity name as the shortcut name.
     */
    private static final int CUSTOM_ACTION_WEB = 34;

    // crop shapes
    private static final int SHAPE_RECT = 1;
    /**
     * The crop shape is sent to Analytics, picks the UCrop overlay in cropImage, and is passed to
     * ScreenLockUtils.createShapedBitmap in saveCroppedIcon, so it must be set before cropping
     * starts.
     */
    private static final int SHAPE_CIRCLE = 2;
    private static final int SHAPE_LOVE = 3;

    // floating button position modes
    private static final int FB_POSITION_MODE_UP_AND_DOWN = 1;
    /**
     * Stored through AppSettings.setFloatingShortcutPos. PositionAdapter shows the modes in a
     * different order, and ScreenLockUtils converts between list index and mode in both
     * directions.
     */
    private static final int FB_POSITION_MODE_EDGE = 2;
    private static final int FB_POSITION_MODE_MOVABLE = 3;

    /**
     * Offset between alpha seek progress and alpha. With 0 the progress equals the alpha, and
     * setMax(255) gives the full 0 to 255 range.
     */
    private static final int MIN_ALPHA = 0;
    private static final int CODE_FOR_DRAW_ICON = 7;

    /**
     * Valid values are 1 to 3. When restored state lacks the key it reads as -1, and onCreate then
     * finishes with RESULT_CANCELED because the value is 0 or less.
     */
    protected int shortcutType = HOME_BUTTON; //HOME_BUTTON = 1; FLOATING_BUTTON = 2; NOTIFICATION_BUTTON = 3;
    /**
     * Working copy of the selected icon, always taken from an adapter item through clone(). It is
     * what saveAndFinish fills in and returns, and selectIcon carries its action fields over to
     * each newly selected icon.
     */
    private IconInfo iconInfo;
    private boolean isWidget = false;
    /**
     * Static, so the value survives from one activity instance to the next. onCreate sets it to 3
     * for floating buttons when no user icons are saved and to 2 otherwise. It is the fallback
     * grid position and where removeCustomIcon starts its scan. previousPos reads it at
     * construction, before onCreate updates it.
     */
    private static int defaultPos = 2;
    private static final int REQUEST_PICK_IMAGE = 1000;
    private static final int REQUEST_CREATE_CUSTOM_ICON = 2000;
    private static final int REQUEST_PICK_CLOCK = 3000;
    /**
     * onActivityResult forwards an OK result for this code to ActionChooserDialog.sendAddShortcut.
     */
    private static final int REQUEST_PICK_SHORTCUT = 10000;
    /**
     * Uses UCrop's own request code, because UCrop.start(this) reports its result under that code.
     */
    private static final int REQUEST_CROP = UCrop.REQUEST_CROP;
    /**
     * Message id handled by WorkHandler on the background thread to save the cropped image.
     */
    private static final int WHAT_CROP_ICON = 0;
    private int selectedPos;
    /**
     * Position to return to when a selection only starts a flow that may be cancelled or denied,
     * such as the gallery, the generator, a permission request or the clock chooser.
     */
    private int previousPos = defaultPos;
    /**
     * Each flag is set when a permission request goes out, so onRequestPermissionsResult knows
     * which flow to resume. That callback clears all three at its end.
     */
    private boolean locationPermissionPending = false;
    private boolean galleryPermissionPending = false;
    private boolean createIconPending = false;
    private IconGridAdapter iconAdapter;
    private ViewGroup trackGroup;
    private boolean idleEnabled = true;
    private boolean fbAutoMove = false;
    /**
     * Idle delay in milliseconds and idle alpha from 0 to 255, edited through IdleModeDialog and
     * saved only for floating buttons.
     */
    private long idleTime = 5_000;
    private int idleAlpha = 25;
    private ViewGroup idleGroup;
    private ViewGroup autoMoveGroup;
    /**
     * Defaults to a circle. One of the shape handlers overwrites it before every crop.
     */
    private int cropShape = SHAPE_CIRCLE;
    private int positionMode = FB_POSITION_MODE_UP_AND_DOWN;
    /**
     * Milliseconds. onSecondsSelected multiplies the chosen seconds by 1000, and
     * showAutoMoveDialog divides by 1000 with integer math, so 2200 shows as 2 seconds.
     */
    private long moveBackIdleTime = 2200;
    /**
     * -1 marks a position that is not yet known, and applyIconSize then computes a default spot.
     * barX/barY belong to the floating bar source and iconX/iconY to all other sources. Both are
     * measured below the status bar, so the view's Y adds the status bar height.
     */
    private final float unsetValue = -1f;
    private float iconX = unsetValue;
    private float iconY = unsetValue;
    private float barX = unsetValue;
    private float barY = unsetValue;
    private ViewGroup hideNotifyGroup;
    private ViewGroup confirmGroup;
    private ViewGroup foregroundGroup;
    private ViewGroup fullscreenGroup;
    private ViewGroup unitGroup;
    private ViewGroup appHideGroup;
    private ViewGroup appShowGroup;
    /**
     * Scale in percent of iconSizeBase. sizeListener maps seek progress p to (p + 100) / 2, and
     * refreshUi maps back with s * 2 - 100, so progress 0 gives 50% and progress 100 gives 100%.
     */
    private float sizePercent = 100;
    /**
     * Scale before the latest change. applyIconSize compares it with the new scale so it can move
     * the preview and keep its center fixed.
     */
    private float prevSizePercent = 100;
    /**
     * Opacity of the floating preview from 0 to 255. It is saved into iconInfo.alpha.
     */
    private int alphaValue = 152;
    private MessageDialogFragment listDialog;
    private CustomDialogFragment shapeDialog;
    private View listDialogView;
    private ListView appListView;
    /**
     * Screen size from AndroidUtils.getScreenSize, read once in onCreate. clampX/clampY use it as
     * bounds, and saveAndFinish and onCreate use it to convert coordinates in landscape.
     */
    private int screenWidth;
    private int screenHeight;
    private ImageView previewView;
    private ViewTransition iconLoader;
    private ImageView indicator;
    /**
     * Becomes true after the first horizontal scroll, so the page indicator hides only once the
     * user has actually scrolled and the grid has come to rest.
     */
    private boolean userScrolled;
    private TextView cancelBtn;
    private TextView finishBtn;
    private TextView nameLabel;
    private EditText nameEdit;
    private ViewGroup moreGroup;
    private PermissionRequester permissionRequester;
    private TextView alphaLabel;
    private TextView sizeLabel;
    /**
     * Extra padding around the floating bar drawable. applyIconSize adds it to the preview,
     * saveAndFinish adds it to the stored coordinates, and onCreate subtracts it again.
     */
    private int padTop;
    private int padSide;
    // Background thread that saves cropped icons
    private HandlerThread handlerThread = null;
    /**
     * Handler on handlerThread that runs saveCroppedIcon off the UI thread. onCreate creates it,
     * and onDestroy removes its messages before quitting the thread.
     */
    private WorkHandler workHandler = null;
    private boolean fullscreenHide = false;
    private boolean dragTrack = true;
    private ViewGroup nameGroup;
    private boolean confirmPosition = true;
    private SeekBar alphaSeek;
    private AppListAdapter appListAdapter;
    private GridLayoutManager gridLayoutManager;
    private RecyclerView recyclerView;
    private boolean pendingAutoHide;
    private boolean autoHideOnLock = false;
    /**
     * Launcher icon size in pixels. Every preview width is this value times sizePercent / 100.
     */
    private int iconSizeBase;
    private boolean autoHideInApps = false;
    /**
     * Only one loader of each kind runs at a time: starting a new one cancels the current one, and
     * onDestroy cancels both.
     */
    private AutoHideAppsTask autoHideTask;
    private boolean pendingAutoShow;
    private boolean autoShowInApps = false;
    private AutoShowAppsTask autoShowTask;
    private CheckedTextView celsiusBtn;
    private boolean celsiusSelected = true;
    private CheckedTextView fahrenheitBtn;
    /**
     * Lock method of the stored floating icon. In initDefaultMenuItems, 0 makes single tap lock
     * the device and 1 makes double tap lock it.
     */
    private int defaultMenuIdx = 0;
    private boolean hideNotifyEnabled = true;
    private boolean pendingAccessibility;
    /**
     * False until the "more" row is tapped. While false, refreshUi hides every advanced row and
     * shows the more row with a summary instead.
     */
    private boolean advancedVisible = false;
    private SeekBar sizeSeek;
    private BoomMenuItem singleTapItem;
    private BoomMenuItem doubleTapItem;
    private BoomMenuItem longPressItem;
    private BoomMenuItem swipeUpItem;
    private BoomMenuItem swipeDownItem;
    private BoomMenuItem swipeRightItem;
    private BoomMenuItem swipeLeftItem;
    /**
     * Non-null while the no-network dialog is showing. onItemLoaded fires for each grid cell, and
     * this check keeps the dialogs from stacking.
     */
    private CustomDialogFragment weatherDialog;
    protected long clockStyle;
    private FloatingButtonActions prefs;
    private SettingsPrefs settings;

    private void onSmartPositionSettingClick(View view) {
        showAutoMoveDialog();
    }

    /**
     * Builds a list dialog of the four position modes and checks the current positionMode. The
     * adapter receives the dialog so a row click can report to onPositionSelected and then dismiss
     * it.
     */
    private void showPositionChooser() {
        MessageDialogFragment df = new MessageDialogFragment();
        df.setCancelable(true);
        View contentView = getLayoutInflater().inflate(R.layout.listview_dialog, null, false);
        TextView cancelBtn = contentView.findViewById(R.id.left_btn);
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setText(android.R.string.cancel);
        cancelBtn.setOnClickListener(v -> {
            df.dismissAllowingStateLoss();
        });
        ListView listView = contentView.findViewById(R.id.listview);
        PositionAdapter adapter = new PositionAdapter(this, df, positionMode, (v, pos) -> {
            onPositionSelected(v, pos);
        });
        listView.setAdapter(adapter);
        df.setCustomView(contentView);
        df.setTitleRes(R.string.floating_button_position_label);
        df.show(getFragmentManager(), "button position chooser");
    }

    /**
     * Shows the settings gear on the auto-hide row only while auto hide is on, and clears its
     * listener when hidden. refreshUi and onAppListDone call it after the flag changes.
     */
    private void updateAutoHideSettingBtn() {
        if (appHideGroup == null) {
            return;
        }
        ImageView btn = appHideGroup.findViewById(R.id.setting_btn);
        if (btn != null) {
            if (autoHideInApps) {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(v -> onAutoHideSettingClick(v));
            } else {
                btn.setVisibility(View.GONE);
                btn.setOnClickListener(null);
            }
        }
    }

    private void onEdgeSettingClick(View v) {
        showAutoMoveDialog();
    }

    /**
     * Same rule as updateAutoHideSettingBtn, for the auto-show row.
     */
    private void updateAutoShowSettingBtn() {
        if (appShowGroup == null) {
            return;
        }
        ImageView btn = appShowGroup.findViewById(R.id.setting_btn);
        if (btn != null) {
            if (autoShowInApps) {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(v -> onAutoShowSettingClick(v));
            } else {
                btn.setVisibility(View.GONE);
                btn.setOnClickListener(null);
            }
        }
    }

    /**
     * Resizes the preview to scale percent of iconSizeBase and, for the floating button, moves it
     * so its center stays in place. prevSizePercent takes the old value first, so preW/preH are
     * the old size and curW/curH the new one. Example with base 100 px going from 100% to 150%:
     * preW is 100 and curW is 150, so x moves by -(150 - 100) / 2 = -25 and clampX then keeps the
     * preview on screen.
     */
    private void applyIconSize(float scale, boolean updateXY) {
        if (previewView == null) {
            return;
        }
        prevSizePercent = sizePercent;
        sizePercent = scale;

        int preW;
        int preH;
        int curW;
        int curH;
        // For the bar the height follows the drawable's aspect ratio plus padTop, and padSide is
        // added on both sides, so a 300 by 60 drawable at width 300 gets height 60 + padTop and
        // width 300 + 2 * padSide.
        if (iconInfo.sourceType == ICON_TEXT_FLOATING_BAR) {
            preW = (int) (iconSizeBase * prevSizePercent / 100f);
            curW = (int) (iconSizeBase * scale / 100f);
            Drawable preDrawable = ContextCompat.getDrawable(this, iconInfo.getIconResId());
            if (preDrawable != null) {
                preH = (int) ((float) preW * preDrawable.getIntrinsicHeight() / preDrawable.getIntrinsicWidth()) + padTop;
                curH = (int) ((float) curW * preDrawable.getIntrinsicHeight() / preDrawable.getIntrinsicWidth()) + padTop;
                preW += padSide * 2;
                curW += padSide * 2;
            } else {
                preH = preW;
                curH = curW;
            }
            // Top padding pushes the bar drawable below the padTop already counted into curH.
            // Other sources reset the padding in case an earlier selection was a bar.
            previewView.setPadding(0, padTop, 0, 0);
        } else {
            preW = (int) (iconSizeBase * prevSizePercent / 100f);
            curW = (int) (iconSizeBase * sizePercent / 100f);
            preH = preW;
            curH = curW;
            previewView.setPadding(0, 0, 0, 0);
        }
        ViewGroup.LayoutParams lp = previewView.getLayoutParams();
        lp.width = curW;
        lp.height = curH;
        previewView.setLayoutParams(lp);
        // Home and notification previews keep their place in the layout, and only the floating
        // preview is placed absolutely.
        if (shortcutType != FLOATING_BUTTON) {
            return;
        }
        if (iconInfo.sourceType == ICON_TEXT_FLOATING_BAR) {
            // Default bar position is centered at the bottom of the content area. On a 1000 by
            // 2000 screen with a 50 px status bar and a 300 by 80 bar this gives barX 350 and barY
            // 2000 - 80 - 50 = 1870.
            if (barX == unsetValue || barY == unsetValue) {
                barX = screenWidth / 2.0f - curW / 2.0f;
                barY = screenHeight - curH - ScreenLockUtils.getStatusBarHeight();
            }
            if (updateXY) {
                // Shifts by half the size change on each axis so growth spreads evenly around the
                // center, then clamps the result to the screen.
                barX = clampX(curW, barX - ((curW - preW) / 2.f));
                barY = clampY(curH, barY - ((curH - preH) / 2.f));
            }
            previewView.setX(barX);
            // Stored Y excludes the status bar, so the status bar height is added back when
            // placing the view.
            previewView.setY(barY + ScreenLockUtils.getStatusBarHeight());
        } else {
            // Default icon position is the right edge, centered vertically in the content area. On
            // a 1000 by 2000 screen with a 50 px status bar and a 100 px icon this gives iconX 900
            // and iconY 1950 / 2 - 50 = 925.
            if (iconX == unsetValue || iconY == unsetValue) {
                iconX = screenWidth - curW;
                iconY = (screenHeight - ScreenLockUtils.getStatusBarHeight()) / 2.0f - curH / 2.0f;
            }
            if (updateXY) {
                iconX = clampX(curW, iconX - ((curW - preW) / 2.0f));
                iconY = clampY(curH, iconY - ((curH - preH) / 2.0f));
            }
            previewView.setX(iconX);
            previewView.setY(iconY + ScreenLockUtils.getStatusBarHeight());
        }
    }

    /**
     * Runs only from Android O on, matching setupViews, which finds hideNotifyGroup only there.
     * showAnimation is true when the state is refreshed after returning from the system access
     * screen, and false during refreshUi.
     */
    private void updateHideNotifyRow(boolean showAnimation) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (hideNotifyGroup == null) {
            return;
        }
        if (shortcutType == FLOATING_BUTTON && advancedVisible) {
            // Until the listener is enabled, a row click starts the access request through
            // accessibilityClick. Once enabled the row has no click action and the checkbox only
            // shows the state.
            boolean isListenerEnabled = SimiNLService.isListenerEnabled();
            if (isListenerEnabled) {
                hideNotifyGroup.setOnClickListener(null);
            } else {
                hideNotifyGroup.setOnClickListener(accessibilityClick);
            }
            if (showAnimation) {
                SLCheckBox checkBox = hideNotifyGroup.findViewById(R.id.checkbox);
                checkBox.setChecked(isListenerEnabled);
            } else {
                SLCheckBox checkBox = hideNotifyGroup.findViewById(R.id.checkbox);
                checkBox.setCheckedNoAnimation(isListenerEnabled);
            }
            hideNotifyGroup.setVisibility(View.VISIBLE);
        } else {
            hideNotifyGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the settings gear on the idle row only while idle mode is on. The gear opens the same
     * dialog as the row, through onIdleModeClick.
     */
    private void updateIdleSettingBtn() {
        if (idleGroup == null) {
            return;
        }
        ImageView btn = idleGroup.findViewById(R.id.setting_btn);
        if (btn != null) {
            if (idleEnabled) {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(v -> onIdleModeClick(v));
            } else {
                btn.setVisibility(View.GONE);
                btn.setOnClickListener(null);
            }
        }
    }

    /**
     * The three shape handlers differ only in cropShape. It must be set before cropImage, because
     * cropImage reads it for the UCrop options and saveCroppedIcon reads it later to mask the
     * bitmap.
     */
    private void onCircleShapeChosen(Uri sourceUri, Uri destUri, View view) {
        shapeDialog.dismiss();
        cropShape = SHAPE_CIRCLE;
        cropImage(sourceUri, destUri);
    }

    /**
     * Rebuilds every row's visibility and check state from the fields, so handlers can change a
     * field and then call this. It needs setupViews to have found all views first, and it ends
     * with applyIconSize so preview size and position follow sizePercent.
     */
    private void refreshUi() {
        if (iconInfo == null) {
            return;
        }
        if (shortcutType == HOME_BUTTON && !isWidget && advancedVisible) {
            nameLabel.setVisibility(View.VISIBLE);
            nameGroup.setVisibility(View.VISIBLE);
        } else {
            nameLabel.setVisibility(View.GONE);
            nameGroup.setVisibility(View.GONE);
        }

        if (shortcutType == FLOATING_BUTTON) {
            // Setting the progress runs alphaListener, which writes the same alphaValue back.
            alphaSeek.setProgress(alphaValue - MIN_ALPHA);
            alphaLabel.setVisibility(View.VISIBLE);
            alphaSeek.setVisibility(View.VISIBLE);
        } else {
            alphaLabel.setVisibility(View.GONE);
            alphaSeek.setVisibility(View.GONE);
        }

        if (isWidget) {
            // Inverse of sizeListener's mapping: 75% becomes progress 50, and 100% becomes
            // progress 100.
            sizeSeek.setProgress((int) (sizePercent * 2 - 100));
            sizeLabel.setVisibility(View.VISIBLE);
            sizeSeek.setVisibility(View.VISIBLE);
        } else if (shortcutType == FLOATING_BUTTON) {
            sizeSeek.setProgress((int) (sizePercent * 2 - 100));
            sizeLabel.setVisibility(View.VISIBLE);
            sizeSeek.setVisibility(View.VISIBLE);
        } else {
            sizeLabel.setVisibility(View.GONE);
            sizeSeek.setVisibility(View.GONE);
        }

        // The temperature unit row appears only for the weather icon, with the two buttons always
        // checked opposite to each other.
        if (iconInfo.sourceType == ICON_TEXT_WEATHER) {
            unitGroup.setVisibility(View.VISIBLE);
            celsiusBtn.setChecked(celsiusSelected);
            fahrenheitBtn.setChecked(!celsiusSelected);
        } else {
            unitGroup.setVisibility(View.GONE);
        }

        if (shortcutType == FLOATING_BUTTON && advancedVisible) {
            SLCheckBox checkBox = trackGroup.findViewById(R.id.checkbox);
            checkBox.setCheckedNoAnimation(dragTrack);
            trackGroup.setVisibility(View.VISIBLE);
        } else {
            trackGroup.setVisibility(View.GONE);
        }

        if (shortcutType == FLOATING_BUTTON && advancedVisible) {
            SLCheckBox checkBox = confirmGroup.findViewById(R.id.checkbox);
            checkBox.setCheckedNoAnimation(confirmPosition);
            confirmGroup.setVisibility(View.VISIBLE);
        } else {
            confirmGroup.setVisibility(View.GONE);
        }

        if (shortcutType == FLOATING_BUTTON && advancedVisible) {
            SLCheckBox checkBox = fullscreenGroup.findViewById(R.id.checkbox);
            checkBox.setCheckedNoAnimation(fullscreenHide);
            fullscreenGroup.setVisibility(View.VISIBLE);
        } else {
            fullscreenGroup.setVisibility(View.GONE);
        }

        if (shortcutType == FLOATING_BUTTON && advancedVisible) {
            SLCheckBox checkBox = idleGroup.findViewById(R.id.checkbox);
            checkBox.setCheckedNoAnimation(idleEnabled);

            idleGroup.setVisibility(View.VISIBLE);
            updateIdleSettingBtn();
        } else {
            idleGroup.setVisibility(View.GONE);
        }

        if (shortcutType == FLOATING_BUTTON && advancedVisible) {
            SLCheckBox checkBox = autoMoveGroup.findViewById(R.id.checkbox);
            checkBox.setCheckedNoAnimation(fbAutoMove);
            autoMoveGroup.setVisibility(View.VISIBLE);
        } else {
            autoMoveGroup.setVisibility(View.GONE);
        }

        // hide notification group
        updateHideNotifyRow(false);

        // auto hide in apps
        if (shortcutType == FLOATING_BUTTON && advancedVisible) {
            SLCheckBox checkBox = appHideGroup.findViewById(R.id.checkbox);
            checkBox.setCheckedNoAnimation(autoHideInApps);
            appHideGroup.setVisibility(View.VISIBLE);
            updateAutoHideSettingBtn();
        } else {
            appHideGroup.setVisibility(View.GONE);
        }

        // auto show in apps
        if (shortcutType == FLOATING_BUTTON && advancedVisible) {
            SLCheckBox checkBox = appShowGroup.findViewById(R.id.checkbox);
            checkBox.setCheckedNoAnimation(autoShowInApps);
            appShowGroup.setVisibility(View.VISIBLE);
            updateAutoShowSettingBtn();
        } else {
            appShowGroup.setVisibility(View.GONE);
        }

        // foreground checkbox
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            foregroundGroup.setVisibility(View.GONE);
        } else {
            if (shortcutType == FLOATING_BUTTON && advancedVisible) {
                SLCheckBox checkBox = foregroundGroup.findViewById(R.id.checkbox);
                checkBox.setCheckedNoAnimation(hideNotifyEnabled);
                foregroundGroup.setVisibility(View.VISIBLE);
            } else {
                foregroundGroup.setVisibility(View.GONE);
            }
        }

        // more button group
        if (advancedVisible) {
            moreGroup.setVisibility(View.GONE);
        } else {
            moreGroup.setVisibility(View.VISIBLE);
            String subtitle;
            if (isWidget) {
                subtitle = String.format(
                        Locale.getDefault(),
                        "%1$s",
                        AndroidUtils.capitalize(getString(R.string.button_action)));
                TextView textView = moreGroup.findViewById(R.id.text2);
                textView.setText(R.string.button_action);
            } else if (shortcutType == FLOATING_BUTTON) {
                subtitle = String.format(Locale.getDefault(), "%1$s/%2$s/%3$s",
                        AndroidUtils.capitalize(getString(R.string.button_action)),
                        AndroidUtils.capitalize(getString(R.string.floating_button_position_label)),
                        AndroidUtils.capitalize(getString(R.string.auto_show_hide)));
            } else if (shortcutType == HOME_BUTTON) {
                subtitle = String.format(Locale.getDefault(), "%1$s/%2$s",
                        AndroidUtils.capitalize(getString(R.string.shortcut_name_label)),
                        AndroidUtils.capitalize(getString(R.string.button_action)));
            } else {
                subtitle = String.format(Locale.getDefault(), "%1$s",
                        AndroidUtils.capitalize(getString(R.string.button_action)));
            }
            ((TextView) moreGroup.findViewById(R.id.text2)).setText(subtitle);
        }

        // A user icon can be saved only after its file was found. setupViews and selectIcon set
        // iconPath only when the image exists.
        boolean finishEnabled = true;
        if (iconInfo.sourceType == ICON_USER) {
            finishEnabled = (iconInfo.iconPath != null);
        }
        finishBtn.setEnabled(finishEnabled);

        // Action rows are bound only when visible. A floating button has seven gesture rows plus
        // the position row; home and notification shortcuts reuse the single-tap row with their
        // own action ids.
        if (advancedVisible) {
            if (shortcutType == FLOATING_BUTTON) {
                bindActionRow(singleTapItem, R.id.action_single_tap, ACTION_SINGLE_TAP);
                bindActionRow(doubleTapItem, R.id.action_double_tap, ACTION_DOUBLE_TAP);
                bindActionRow(longPressItem, R.id.action_long_press, ACTION_LONG_TAP);
                bindActionRow(swipeUpItem, R.id.action_swipe_up, ACTION_SWIPE_UP);
                bindActionRow(swipeDownItem, R.id.action_swipe_down, ACTION_SWIPE_DOWN);
                bindActionRow(swipeRightItem, R.id.action_swipe_right, ACTION_SWIPE_RIGHT);
                bindActionRow(swipeLeftItem, R.id.action_swipe_left, ACTION_SWIPE_LEFT);
                bindPositionRow();
            } else if (shortcutType == HOME_BUTTON) {
                bindActionRow(singleTapItem, R.id.action_single_tap, ACTION_ADD_SHORTCUT);
            } else if (shortcutType == NOTIFICATION_BUTTON) {
                bindActionRow(singleTapItem, R.id.action_single_tap, ACTION_ADD_NOTIFY);
            }
        }

        // Only the floating preview shows the chosen opacity. It also passes updateXY true so size
        // changes keep the center fixed.
        if (shortcutType == FLOATING_BUTTON) {
            applyIconSize(sizePercent, true);
            previewView.setImageAlpha(alphaValue);
        } else {
            applyIconSize(sizePercent, false);
        }
    }

    /**
     * Cancels any running transition before starting a new one, so quick taps don't leave two
     * animations on the preview. The transition is built with the application context.
     */
    private void animateIconTransition(ImageView fromImage, ImageView toImage) {
        if (fromImage == null || toImage == null) {
            return;
        }
        if (iconLoader != null) {
            iconLoader.cancelAnimation();
        }
        iconLoader = new ViewTransition(ScreenLockUtils.getAppContext());
        iconLoader.setFromView(fromImage);
        iconLoader.setToView(toImage);
        iconLoader.startAnimation();
    }

    private void onRectShapeChosen(Uri sourceUri, Uri destUri, View view) {
        shapeDialog.dismiss();
        cropShape = SHAPE_RECT;
        cropImage(sourceUri, destUri);
    }

    /**
     * Called when any grid cell finishes loading. It shows nothing when the network is up or the
     * dialog is already open. Both buttons finish the activity, and the positive one first opens
     * general settings.
     */
    private void showNoNetworkDialog() {
        boolean available = NetworkChangeReceiver.isNetworkAvailable(this);
        if (available) {
            return;
        }
        if (weatherDialog != null) {
            return;
        }
        weatherDialog = new CustomDialogFragment();
        weatherDialog.setCancelable(false);
        weatherDialog.setMessage(getString(R.string.no_network_icon_msg));
        weatherDialog.setNegativeButton(android.R.string.cancel, () -> {
            cancelWeatherDialog();
        });
        weatherDialog.setPositiveButton(R.string.dlg_nv_btn_settings, () -> {
            onWeatherSettingsClick();
        });
        weatherDialog.show(getFragmentManager(), "no network for weather dialog");
    }

    /**
     * Runs on handlerThread after UCrop has written its output to the screenshot URI that
     * showShapeDialog passed as destination. It masks the image to cropShape, saves it as PNG
     * under a new key, appends the key to the saved icon set, deletes the temporary file and
     * reselects through onIconAdded.
     */
    private void saveCroppedIcon() {
        Uri tmpUri = ScreenLockUtils.getScreenshotUri();
        if (tmpUri == null) {
            Logger.logDebug(TAG13, "cropTempUri == null");
            return;
        }
        // Maximum edge of the saved icon. For example, a 100 px launcher size with icon_max_size
        // 150 gives 150 px.
        int maxSize = getResources().getDimensionPixelSize(R.dimen.launcher_icon_size)
                * getResources().getInteger(R.integer.icon_max_size) / 100;
        Bitmap bitmap = ScreenLockUtils.createShapedBitmap(maxSize, maxSize, tmpUri.getPath(), cropShape);
        if (bitmap == null || bitmap.isRecycled()) {
            Logger.logDebug(TAG13, "fail to create circle bitmap");
            return;
        }
        // Save bitmap to storage
        int cust_icon_key = AppSettings.getInstance().nextIncrementKey();
        String bitmapFilePath = ScreenLockUtils.getUserIconPath(this, cust_icon_key);
        try {
            FileOutputStream outputStream = new FileOutputStream(bitmapFilePath);
            bitmap.setHasAlpha(true);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
            bitmap.recycle();
        } catch (IOException e) {
            Logger.logDebug(TAG13, "fail to create bitmap file");
            e.printStackTrace();
        }
        // The icon set is kept as a comma-joined list of keys, so saved keys 3 and 5 plus the new
        // key 7 are stored as "3,5,7".
        ArrayList<Integer> savedIds = AndroidUtils.getIconSet(this);
        if (savedIds == null) {
            savedIds = new ArrayList<>();
        }
        savedIds.add(cust_icon_key);
        AppSettings.getInstance().setIconSet(TextUtils.join(",", savedIds));
        String inputPath = tmpUri.getPath();
        // Deletes the temporary crop output. A SecurityException is swallowed so the new icon is
        // still added.
        File inputFile = new File(inputPath);
        try {
            inputFile.delete();
        } catch (SecurityException e) {
        }
        // This method runs on handlerThread, and onIconAdded posts the adapter reload to the
        // preview's UI thread.
        onIconAdded(cust_icon_key);
    }

    private void onLoveShapeChosen(Uri sourceUri, Uri destUri, View view) {
        shapeDialog.dismiss();
        cropShape = SHAPE_LOVE;
        cropImage(sourceUri, destUri);
    }

    /**
     * The launchers hide the floating button while this chooser is open. Here it is shown again
     * before the generator starts, and onActivityResult picks up the generated icon's key.
     */
    private void launchIconGenerator() {
        if (shortcutType == FLOATING_BUTTON) {
            FloatingShortcutService.sendIconVisibility(this, true);
        }
        IconGeneratorActivity.start(this, REQUEST_CREATE_CUSTOM_ICON, CODE_FOR_DRAW_ICON);
    }

    /**
     * Starts UCrop with a square aspect and PNG output. The result returns to onActivityResult
     * under REQUEST_CROP, which hands saving to the background handler.
     */
    private void cropImage(Uri sourceUri, Uri destUri) {
        if (destUri == null) {
            return;
        }

        // Caps the crop result at the launcher size scaled by the size seek bar's maximum, so a
        // 100 px launcher size with a seek maximum of 200 gives 200 px.
        int maxSize = getResources().getDimensionPixelSize(R.dimen.launcher_icon_size)
                * sizeSeek.getMax() / 100;

        UCrop.Options options = new UCrop.Options();
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.window_background_color));
        options.setToolbarColor(ContextCompat.getColor(this, R.color.window_background_color));
        options.setToolbarWidgetColor(ContextCompat.getColor(this, android.R.color.white));
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);

        // Reports the chosen shape to Analytics, then picks the overlay: a circular dim layer for
        // circles and a visible crop frame for the other two shapes.
        Analytics.sendCount(cropShape);
        if (cropShape == SHAPE_CIRCLE) {
            options.setCircleDimmedLayer(true);
        } else if (cropShape == SHAPE_RECT) {
            options.setShowCropFrame(true);
        } else if (cropShape == SHAPE_LOVE) {
            options.setShowCropFrame(true);
        }

        // A 1:1 aspect ratio and a square result cap keep the crop square, as the shaped bitmap in
        // saveCroppedIcon expects.
        UCrop.of(sourceUri, destUri)
                .withOptions(options)
                .withAspectRatio(1f, 1f)
                .withMaxResultSize(maxSize, maxSize)
                .start(this);
    }

    private void dismissAppListDialog(View view){
        listDialog.dismissAllowingStateLoss();
    }

    /**
     * Deletes the user icon's file, picks another grid entry to select, removes the key from the
     * saved icon set and reselects through onIconAdded. When the path is empty nothing changes.
     */
    private void removeCustomIcon(int iconKey) {
        String removePath = ScreenLockUtils.getUserIconPath(this, iconKey);
        if (TextUtils.isEmpty(removePath)) {
            return;
        }
        File removeFile = new File(removePath);
        try {
            removeFile.delete();
        } catch (SecurityException e) {
        }
        IconInfo lastIconInfo = null;
        int itemCount = iconAdapter.getItemCount();
        // Scans from defaultPos, skipping null entries and the cropped-image entry, and stops at
        // the first key that differs from the current selection. If none differs, lastIconInfo
        // ends as the last entry checked.
        for (int idx = defaultPos; idx < itemCount; ++idx) {
            lastIconInfo = iconAdapter.getItem(idx);
            if (lastIconInfo == null){
                continue;
            }
            if (lastIconInfo.key == KEY_CROPPED_IMAGE) {
                continue;
            }
            if (lastIconInfo.key != iconInfo.key) {
                break;
            }
        }
        if (lastIconInfo == null) {
            return;
        }
        IconInfo iconInfo = lastIconInfo.clone();

        ArrayList<Integer> savedIds = AndroidUtils.getIconSet(this);
        if (savedIds == null) {
            savedIds = new ArrayList<>();
        }
        // Integer.valueOf makes this remove by value; remove(int) would treat the key as a list
        // index.
        savedIds.remove(Integer.valueOf(iconKey));
        // An empty set is stored as null rather than as an empty string.
        AppSettings.getInstance().setIconSet(savedIds.isEmpty() ? null : TextUtils.join(",", savedIds));
        onIconAdded(iconInfo.key);
    }

    private int getLayoutResId() {
        return R.layout.activity_icon_chooser_ad;
    }

    /**
     * Auto hide and auto show exclude each other. Confirming one list turns that feature on and
     * the other off, and only then are the list's selections saved under the matching whitelist
     * key.
     */
    private void onAppListDone(boolean isAutoHide, View view) {
        listDialog.dismissAllowingStateLoss();
        SLCheckBox autoHideCheckbox = appHideGroup.findViewById(R.id.checkbox);
        SLCheckBox autoShowCheckbox = appShowGroup.findViewById(R.id.checkbox);

        if (isAutoHide) {
            autoShowCheckbox.setCheckedNoAnimation(false);
            autoShowInApps = false;
            appShowGroup.findViewById(R.id.setting_btn).setVisibility(View.GONE);

            autoHideCheckbox.setCheckedNoAnimation(true);
            autoHideInApps = true;
            appHideGroup.findViewById(R.id.setting_btn).setVisibility(View.VISIBLE);
        } else {
            autoShowCheckbox.setCheckedNoAnimation(true);
            autoShowInApps = true;
            appShowGroup.findViewById(R.id.setting_btn).setVisibility(View.VISIBLE);

            autoHideCheckbox.setCheckedNoAnimation(false);
            autoHideInApps = false;
            appHideGroup.findViewById(R.id.setting_btn).setVisibility(View.GONE);
        }

        // The adapter is rebuilt for each list, so this saves the list that was just confirmed.
        if (appListAdapter != null) {
            appListAdapter.saveWhitelist();
        }

        // update UI
        updateAutoShowSettingBtn();
        updateAutoHideSettingBtn();
    }

    /**
     * Picks the preview view for the shortcut kind, loads the current icon into it by source type,
     * sets up the icon grid and wires every settings row, then calls refreshUi once all views
     * exist. It does nothing when iconInfo is null.
     */
    private void setupViews() {
        if (iconInfo == null) {
            return;
        }
        int sourceType = iconInfo.sourceType;
        if (shortcutType == FLOATING_BUTTON) {
            findViewById(R.id.preview_icon_head).setVisibility(View.GONE);
            findViewById(R.id.preview_floating_button).setVisibility(View.VISIBLE);
            previewView = findViewById(R.id.preview_floating_button);
            // The empty click listener makes the view clickable, so it accepts ACTION_DOWN itself
            // and the following MOVE events keep reaching dragTouchListener, which always returns
            // false.
            previewView.setOnTouchListener(dragTouchListener);
            previewView.setOnClickListener(v -> {
            });
        } else {
            findViewById(R.id.preview_icon_head).setVisibility(View.VISIBLE);
            findViewById(R.id.preview_floating_button).setVisibility(View.GONE);
            previewView = findViewById(R.id.preview_icon);
        }
        // Remote icons load through IconLoader with the animated loading drawable as placeholder.
        // start() is needed or the placeholder would not animate.
        if (sourceType == ICON_FIREBASE) {
            AnimationDrawable loading = (AnimationDrawable) ContextCompat.getDrawable(this, R.drawable.loading);
            loading.start();
            IconLoader fetchIconLoader = IconRepository.getInstance().getIconSource().withKey(iconInfo.firebasePath)
                    .setPlaceholder(loading).into(previewView, null).build();
            if (fetchIconLoader != null) {
                fetchIconLoader.load(this);
            }
        } else if (sourceType == ICON_TEXT_FLOATING_BAR) {
            previewView.setImageResource(iconInfo.getIconResId());
        } else if (sourceType == ICON_DRAWABLE) {
            previewView.setImageResource(iconInfo.getIconResId());
        } else if (sourceType == ICON_USER) {
            String iconPath = ScreenLockUtils.getUserIconPath(this, iconInfo.key);
            Drawable drawable = Drawable.createFromPath(iconPath);
            if (drawable != null) {
                previewView.setImageDrawable(drawable);
                iconInfo.iconPath = iconPath;
            } else {
                previewView.setImageResource(R.drawable.question);
                iconInfo.iconPath = null;
            }
        } else if (sourceType == ICON_TEXT_WEATHER) {
            previewView.setImageResource(iconInfo.getIconResId());
        } else if (sourceType == ICON_TEXT_CLOCK) {
            // update clock icon
            if (clockStyle == ICON_CLOCK_5) {
                // Clock styles 5 and 6 use dedicated preview drawables; other styles show the
                // icon's own resource.
                previewView.setImageResource(R.drawable.ic_clock_5_preview);
            } else if (clockStyle == ICON_CLOCK_6) {
                previewView.setImageResource(R.drawable.ic_clock_6_preview);
            } else {
                previewView.setImageResource(iconInfo.getIconResId());
            }
        }

        // Two horizontal rows: items fill columns of two and scroll sideways, which
        // scrollToNextPage and the indicator rely on.
        gridLayoutManager = new GridLayoutManager(this, 2, RecyclerView.HORIZONTAL, false);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(iconAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Hides the next-page indicator once a horizontal scroll started by the user comes
                // to rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && userScrolled) {
                    indicator.setVisibility(View.GONE);
                    indicator.setAnimation(null);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(dx!=0) {
                    userScrolled = true;
                }
            }
        });
        // One-shot layout listener: once the grid has laid out, updateIndicatorAnim can tell
        // whether items lie beyond the last visible one.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        iconAdapter.setOnItemActionListener(new IconGridAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // A grid tap passes decideOnDialog true, so tapping the clock entry opens the
                // clock chooser even when it is already selected.
                selectIcon(itemView, position, false, true);
            }

            @Override
            public void onItemLoaded(View itemView, int position) {
                // Every loaded cell triggers a network check, and the weatherDialog guard in
                // showNoNetworkDialog limits this to one dialog.
                showNoNetworkDialog();
            }

            @Override
            public void onDeleteClick(View itemView, int position) {
                // Deletion asks for confirmation first; only "yes" removes the file and the saved
                // key.
                IconInfo iconInfo = iconAdapter.getItem(position);
                if (iconInfo == null) {
                    return;
                }
                final CustomDialogFragment dialog = new CustomDialogFragment();
                dialog.setCancelable(false);
                dialog.setNegativeButton(android.R.string.no, () -> {

                });
                dialog.setPositiveButton(android.R.string.yes, () -> {
                    confirmRemove(iconInfo);
                });
                View customView = getLayoutInflater().inflate(R.layout.alert_dialog_content_checkbox, null, false);
                // Hide checkbox dont show again
                customView.findViewById(R.id.checkbox_group).setVisibility(View.GONE);
                TextView msgView = customView.findViewById(R.id.message);
                msgView.setText(R.string.msg_remove_icon);
                dialog.setContentView(customView);
                dialog.show(getFragmentManager(), "remove user icon dialog");
            }

            private void confirmRemove(IconInfo iconInfo) {
                removeCustomIcon(iconInfo.key);
            }
        });
        indicator = findViewById(R.id.indicator);
        cancelBtn = findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(view -> {
            onCancelClick(view);
        });

        finishBtn = findViewById(R.id.finish);
        finishBtn.setOnClickListener(view -> {
            onFinishClick(view);
        });

        nameLabel = findViewById(R.id.shortcut_name_label);
        nameLabel.setText(getResources().getString(R.string.shortcut_name_label));
        nameEdit = findViewById(R.id.shortcut_name_edit_text);
        nameGroup = findViewById(R.id.shortcut_name_edit_text_group);

        // alpha seek bar
        alphaLabel = findViewById(R.id.seek_alpha_label);
        alphaLabel.setText(getResources().getString(R.string.seek_alpha_label));
        alphaSeek = findViewById(R.id.seek_alpha);
        // A 255 maximum with MIN_ALPHA 0 lets the seek bar cover the full alpha range.
        alphaSeek.setMax(255);
        alphaSeek.setOnSeekBarChangeListener(alphaListener);
        alphaSeek.getThumb().setColorFilter(
                ContextCompat.getColor(this, R.color.list_item_pressed),
                PorterDuff.Mode.SRC_IN);
        alphaSeek.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(IconChooserActivity.this, R.color.list_item_pressed),
                PorterDuff.Mode.SRC_IN);

        // size seek bar
        sizeLabel = findViewById(R.id.seek_size_label);
        sizeLabel.setText(getResources().getString(R.string.seek_size_label));
        sizeSeek = findViewById(R.id.seek_size);
        sizeSeek.setOnSeekBarChangeListener(sizeListener);
        sizeSeek.getThumb().setColorFilter(
                ContextCompat.getColor(this, R.color.list_item_pressed),
                PorterDuff.Mode.SRC_IN);
        sizeSeek.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(IconChooserActivity.this, R.color.list_item_pressed),
                PorterDuff.Mode.SRC_IN);

        // temperature unit
        unitGroup = findViewById(R.id.temperature_unit_switchtextview);
        celsiusBtn = unitGroup.findViewById(R.id.temperature_unit_button1);
        celsiusBtn.setText(R.string.celsius);
        // In right-to-left layouts the rounded backgrounds are swapped so the outer corners of the
        // two-button switch stay on the outside.
        if (LocaleUtil.isRtl(this)) {
            celsiusBtn.setBackgroundResource(R.drawable.list_item_background_right);
        } else {
            celsiusBtn.setBackgroundResource(R.drawable.list_item_background_left);
        }
        fahrenheitBtn = unitGroup.findViewById(R.id.temperature_unit_button2);
        if (LocaleUtil.isRtl(this)) {
            fahrenheitBtn.setBackgroundResource(R.drawable.list_item_background_left);
        } else {
            fahrenheitBtn.setBackgroundResource(R.drawable.list_item_background_right);
        }
        fahrenheitBtn.setText(R.string.fahrenheit);
        TextView tempLabel = unitGroup.findViewById(R.id.text1);
        tempLabel.setText(R.string.temperature_unit);
        unitGroup.setOnClickListener(unitClick);

        // track group
        trackGroup = findViewById(R.id.button_track);
        TextView textView2 = trackGroup.findViewById(R.id.text1);
        textView2.setText(R.string.floating_button_drag_track);
        trackGroup.setOnClickListener(trackClick);

        // update position confirmation
        confirmGroup = findViewById(R.id.position_change_confirm);
        TextView textView3 = confirmGroup.findViewById(R.id.text1);
        textView3.setText(R.string.update_floating_button_position_confirm);
        confirmGroup.setOnClickListener(confirmClick);

        // hide in fullscreen mode
        fullscreenGroup = findViewById(R.id.fullscreen_checktextview);
        TextView textView4 = fullscreenGroup.findViewById(R.id.text1);
        textView4.setText(R.string.auto_hide_in_fullscreen);
        fullscreenGroup.setOnClickListener(fullscreenClick);

        // idle mode
        idleGroup = findViewById(R.id.idle_mode_checktextview);
        TextView textView5 = idleGroup.findViewById(R.id.text1);
        textView5.setText(R.string.floating_button_idle_translucent);
        idleGroup.setOnClickListener(idleClick);


        autoMoveGroup = findViewById(R.id.auto_move_checktextview);
        TextView textView6 = autoMoveGroup.findViewById(R.id.text1);
        textView6.setText(R.string.fb_prevent_screen_burn_in);
        autoMoveGroup.setOnClickListener(autoMoveClick);
        autoMoveGroup.findViewById(R.id.tips_btn).setVisibility(View.VISIBLE);
        autoMoveGroup.findViewById(R.id.tips_btn).setOnClickListener(v -> {
            onTipsButtonClick(v);
        });

        // This row exists only from Android O on. Its text includes the title of the system
        // notification about apps drawing over others, with the app name as a fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hideNotifyGroup = findViewById(R.id.hide_sys_notification_group);
            hideNotifyGroup.setVisibility(View.VISIBLE);
            String appName = "";
            try {
                // The title is read by resource name from the system package. Any exception leaves
                // appName empty, and the plain app name is used below.
                int resId = Resources.getSystem().getIdentifier("alert_windows_notification_title", "string", "android");
                if (resId >= 0) {
                    appName = getString(resId, ScreenLockUtils.getAppName());
                }
            } catch (Exception e) {/**/}
            if (TextUtils.isEmpty(appName)) {
                appName = ScreenLockUtils.getAppName();
            }
            String notiMsg = getString(R.string.msg_hid_notification, " (" + appName + ")");
            TextView textView7 = hideNotifyGroup.findViewById(R.id.text1);
            textView7.setText(notiMsg);
        }

        appHideGroup = findViewById(R.id.auto_hide_in_apps_checktextview);
        TextView textView9 = appHideGroup.findViewById(R.id.text1);
        textView9.setText(R.string.auto_hide_in_apps);
        appHideGroup.setOnClickListener(appHideClick);

        appShowGroup = findViewById(R.id.auto_show_in_apps_checktextview);
        TextView textView10 = appShowGroup.findViewById(R.id.text1);
        textView10.setText(R.string.auto_show_in_apps);
        appShowGroup.setOnClickListener(appShowClick);

        foregroundGroup = findViewById(R.id.foreground_checktextview);
        TextView textView8 = foregroundGroup.findViewById(R.id.text1);
        textView8.setText(R.string.persistent_mode);
        TextView textView11 = foregroundGroup.findViewById(R.id.text2);
        textView11.setText(R.string.persistent_mode_description);
        foregroundGroup.setOnClickListener(persistentClick);

        moreGroup = findViewById(R.id.more_button_group);
        TextView textView12 = moreGroup.findViewById(R.id.text1);
        textView12.setText(R.string.list_header_advanced_settings);
        ImageView imageView = moreGroup.findViewById(R.id.expand_icon);
        imageView.setColorFilter(ContextCompat.getColor(this, R.color.expand_button));
        moreGroup.setOnClickListener(moreClick);

        // Runs after every view field above is assigned, because refreshUi dereferences them
        // without null checks.
        refreshUi();
    }

    /**
     * Cancelling the no-network dialog clears the guard and closes the chooser without setting a
     * result.
     */
    private void cancelWeatherDialog() {
        weatherDialog = null;
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Converts the list index to a position mode and rebinds the position row only when the mode
     * changes. The drag-track row stays visible only for the up-and-down and edge modes.
     */
    private void onPositionSelected(View view, int position) {
        int modeValue = ScreenLockUtils.convertPositionToSetting(position);
        if (positionMode != modeValue) {
            positionMode = modeValue;
            bindPositionRow();
            if (shortcutType == FLOATING_BUTTON && advancedVisible) {
                if (positionMode == FB_POSITION_MODE_UP_AND_DOWN || positionMode == FB_POSITION_MODE_EDGE) {
                    trackGroup.setVisibility(View.VISIBLE);
                } else {
                    trackGroup.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Clears the dialog guard, sets the application's licensed flag, opens general settings and
     * closes the chooser.
     */
    private void onWeatherSettingsClick() {
        weatherDialog = null;
        ScreenLockApplication.setLicensedFlag(true);
        VendorSettingsHelper.launchGeneralSettings(this);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Loading the app list requires the draw-over-apps permission; without it the system setting
     * for that permission is opened instead.
     */
    private void onAutoHideSettingClick(View view) {
        if (VendorSettingsHelper.canDrawOverlays(this)) {
            startAutoHideLoader();
        } else {
            VendorSettingsHelper.launchDrawOverlaysSetting(this);
        }
    }

    /**
     * Cancel returns RESULT_CANCELED without touching saved settings.
     */
    private void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void onAutoShowSettingClick(View view) {
        if (VendorSettingsHelper.canDrawOverlays(this)) {
            startAutoShowLoader();
        } else {
            VendorSettingsHelper.launchDrawOverlaysSetting(this);
        }
    }

    /**
     * Goes through onSaveClick so the position guide can appear before saving.
     */
    private void onFinishClick(View view) {
        onSaveClick();
    }

    /**
     * Callback from the idle dialog opened by the settings gear. Choosing values also turns idle
     * mode on.
     */
    @Override
    public void onIdleModeSelected(long milliSeconds, int alpha) {
        idleEnabled = true;
        idleTime = milliSeconds;
        idleAlpha = alpha;
        updateIdleSettingBtn();
    }

    private void onTipsButtonClick(View view) {
        showAutoMoveTips();
    }

    /**
     * The dialog gets a clone carrying the current scale and alpha, so it can preview the icon
     * without changing iconInfo.
     */
    private void onIdleModeClick(View view) {
        IconInfo tempIcon = iconInfo.clone();
        tempIcon.scale = sizePercent;
        tempIcon.alpha = alphaValue;
        IdleModeDialog.showDialog(getFragmentManager(), idleTime, idleAlpha, this, tempIcon);
    }

    /**
     * Reveals the advanced rows; refreshUi then hides the more row and binds the action rows.
     */
    private void onEditModeEnabled(View from) {
        advancedVisible = true;
        refreshUi();
    }

    /**
     * Hides the floating button for as long as the chooser is open, then starts
     * IconChooserAdActivity with the shortcut kind under "type". onDestroy shows the floating
     * button again.
     */
    public static void launchIconChooser(Activity activity, int requestCode, int shortcutType) {
        if (activity == null) {
            return;
        }
        if (shortcutType == FLOATING_BUTTON) {
            FloatingShortcutService.sendIconVisibility(activity, false);
        }
        Intent intent = new Intent(activity, IconChooserAdActivity.class);
        intent.putExtra("type", shortcutType);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Same as launchIconChooser but also passes isWidget, which makes refreshUi show the size seek
     * bar and saveAndFinish store the scale.
     */
    public static void launchIconChooserWithWidget(Activity activity, int requestCode, int shortcutType, boolean isWidget) {
        if (activity == null) {
            return;
        }
        if (shortcutType == FLOATING_BUTTON) {
            FloatingShortcutService.sendIconVisibility(activity, false);
        }
        Intent intent = new Intent(activity, IconChooserAdActivity.class);
        intent.putExtra("type", shortcutType);
        intent.putExtra("isWidget", isWidget);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Reloads the adapter and selects the icon with the given key.
     *
     * @param key key of cached icon file
     */
    private void applyIconSelection(final int key) {
        if (iconAdapter == null) {
            return;
        }
        // Since items table are changed, so we need data sync
        iconAdapter.reload();
        iconAdapter.notifyDataSetChanged();
        // find position of the new cached icon and set selected
        final int position = iconAdapter.findPositionById(key);
        // -1 means the key is not in the reloaded grid, and the current selection is kept.
        if (position == -1) {
            return;
        }
        // forceUpdate reclones even when the position is unchanged. A null itemView loads the
        // preview from the icon source instead of copying a grid cell.
        selectIcon(null, position, true, false);
    }


    /**
     * Starts an image picker and returns true when one was launched. It returns false when
     * ScreenLockUtils reports no picker, or when starting fails and the install-picker dialog is
     * shown.
     */
    private boolean pickImageFromGallery() {
        boolean isFound = ScreenLockUtils.isPhotoPickerAvailable(this);
        if (!isFound) {
            return false;
        }
        Intent pickIntent = null;
        // When the vendor check passes, a fixed gallery package is tried first if it can handle
        // the pick intent.
        if (VendorSettingsHelper.isXiaomi(this)) {
            Intent intent1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent1.setPackage("com.miui.gallery");
            if (AndroidUtils.canResolveIntent(this, intent1)) {
                pickIntent = intent1;
            }
        }
        if (pickIntent == null) {
            Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent2.setPackage("com.google.android.apps.photos");
            if (AndroidUtils.canResolveIntent(this, intent2)) {
                pickIntent = intent2;
            } else {
                // Last resort: the first activity that answers the pick intent. If none answers,
                // the intent stays implicit and the catch below handles a failed start.
                Intent intent3 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                PackageManager packageManager = getPackageManager();
                List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent3, 0);
                if (resolveInfoList != null && resolveInfoList.size() > 0) {
                    // fall back to the first app that can pick images
                    intent3.setPackage(resolveInfoList.get(0).activityInfo.packageName);
                }
                pickIntent = intent3;
            }
        }
        try {
            startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
            return true;
        } catch (ActivityNotFoundException e) {
            ScreenLockUtils.showInstallPhotoPickerDialog(this);
            return false;
        }
    }

    /**
     * Fills the gesture items from saved prefs, falling back to defaults. For a floating button,
     * defaultMenuIdx 0 makes single tap lock and double tap open the status bar, and 1 swaps them.
     * Home and notification shortcuts rebuild their single action from iconInfo's custom fields,
     * using -1 as the action id.
     */
    private void initDefaultMenuItems() {
        if (shortcutType == FLOATING_BUTTON) {
            singleTapItem = prefs.getSingleTapItem();
            if (singleTapItem == null) {
                if (defaultMenuIdx == 0) {
                    singleTapItem = new BoomMenuItem(ACTION_SINGLE_TAP, CUSTOM_ACTION_LOCK_DEVICE);
                } else {
                    singleTapItem = new BoomMenuItem(ACTION_SINGLE_TAP, CUSTOM_ACTION_WIND_STATUS_BAR);
                }
            }
            doubleTapItem = prefs.getDoubleTapItem();
            if (doubleTapItem == null) {
                if (defaultMenuIdx == 1) {
                    doubleTapItem = new BoomMenuItem(ACTION_DOUBLE_TAP, CUSTOM_ACTION_LOCK_DEVICE);
                } else {
                    doubleTapItem = new BoomMenuItem(ACTION_DOUBLE_TAP, CUSTOM_ACTION_WIND_STATUS_BAR);
                }
            }
            longPressItem = prefs.getLongPressItem();
            if (longPressItem == null) {
                // Without a custom type, long press defaults to the event action when
                // autoHideOnLock is set. Otherwise the event action is used only when the icon's
                // customId is the event action.
                if (iconInfo.customType == CUSTOM_TYPE_NOT_SET) {
                    if (autoHideOnLock) {
                        longPressItem = new BoomMenuItem(ACTION_LONG_TAP, CUSTOM_ACTION_EVENT);
                    } else {
                        longPressItem = new BoomMenuItem(ACTION_LONG_TAP, CUSTOM_ACTION_WIND_STATUS_BAR);
                    }
                } else {
                    if (iconInfo.customId == CUSTOM_ACTION_EVENT) {
                        longPressItem = new BoomMenuItem(ACTION_LONG_TAP, CUSTOM_ACTION_EVENT);
                    } else {
                        longPressItem = new BoomMenuItem(ACTION_LONG_TAP, CUSTOM_ACTION_WIND_STATUS_BAR);
                    }
                }
            }
            swipeUpItem = prefs.getSwipeUpItem();
            if (swipeUpItem == null) {
                swipeUpItem = new BoomMenuItem(ACTION_SWIPE_UP, CUSTOM_ACTION_WIND_STATUS_BAR);
            }
            swipeDownItem = prefs.getSingleDownItem();
            if (swipeDownItem == null) {
                swipeDownItem = new BoomMenuItem(ACTION_SWIPE_DOWN, CUSTOM_ACTION_WIND_STATUS_BAR);
            }
            swipeRightItem = prefs.getSingleRightItem();
            if (swipeRightItem == null) {
                swipeRightItem = new BoomMenuItem(ACTION_SWIPE_RIGHT, CUSTOM_ACTION_WIND_STATUS_BAR);
            }
            swipeLeftItem = prefs.getSingleLeftItem();
            if (swipeLeftItem == null) {
                swipeLeftItem = new BoomMenuItem(ACTION_SWIPE_LEFT, CUSTOM_ACTION_WIND_STATUS_BAR);
            }
        } else if (shortcutType == HOME_BUTTON || shortcutType == NOTIFICATION_BUTTON) {
            // Must run after iconInfo is assigned, since it reads customType, customId, pkgName
            // and actName. Unknown custom types fall back to locking the device.
            final int customType = iconInfo.customType;
            if (customType == CUSTOM_TYPE_NOT_SET) {
                if (autoHideOnLock) {
                    singleTapItem = new BoomMenuItem(-1, CUSTOM_ACTION_EVENT);
                } else {
                    singleTapItem = new BoomMenuItem(-1, CUSTOM_ACTION_LOCK_DEVICE);
                }
            } else if (customType == CUSTOM_TYPE_DEFAULT) {
                singleTapItem = new BoomMenuItem(-1, iconInfo.customId);
                if (iconInfo.customId == CUSTOM_ACTION_WEB) {
                    singleTapItem.setActivityName(iconInfo.actName);
                    singleTapItem.setPackageName(iconInfo.pkgName);
                }
            } else if (customType == CUSTOM_TYPE_SHORTCUT) {
                singleTapItem = new BoomMenuItem(-1, iconInfo.pkgName, iconInfo.actName);
            } else if (customType == CUSTOM_TYPE_EVENT) {
                singleTapItem = new BoomMenuItem(-1, iconInfo.customId);
            } else {
                singleTapItem = new BoomMenuItem(-1, CUSTOM_ACTION_LOCK_DEVICE);
            }
        }
    }

    /**
     * Scrolls about one page ahead. The page size is the number of fully visible items rounded
     * down to whole columns.
     */
    private void scrollToNextPage(View view) {
        indicator.setVisibility(View.GONE);
        int spanCount = gridLayoutManager.getSpanCount();
        int firstItem = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
        int lastItem = gridLayoutManager.findLastCompletelyVisibleItemPosition();
        // Example with 2 spans, first fully visible 0, last fully visible 9 and last visible 11:
        // the page is 10 / 2 * 2 = 10 and the target is 11 + 10 = 21.
        int firstPageItemCount = (lastItem - firstItem + 1) / spanCount * spanCount;
        int nextPageStart = gridLayoutManager.findLastVisibleItemPosition() + firstPageItemCount;
        recyclerView.smoothScrollToPosition(nextPageStart);

    }

    private void refreshHideNotifyRow() {
        updateHideNotifyRow(true);
    }

    /**
     * The grid selection is moved back to the previous icon first, because the generator entry is
     * an action, not an icon. createIconPending lets the permission callback start the generator
     * after a grant.
     */
    private void ensureStoragePermission() {
        postRefresh(previousPos);
        String[] permissions = PermissionRequester.PermissionGroups.storagePermissions;
        if (PermissionRequester.anyDenied(permissions)) {
            permissionRequester.requestPermissionsWithFinish(permissions, false);
            createIconPending = true;
        } else {
            launchIconGenerator();
        }
    }

    /**
     * Converts seconds to milliseconds, so 3 becomes 3000.
     */
    @Override
    public void onSecondsSelected(int second) {
        moveBackIdleTime = second * 1000;
    }

    /**
     * The result returns to onActivityResult under REQUEST_PICK_CLOCK, which updates clockStyle or
     * reverts the selection.
     */
    private void launchClockChooser() {
        ClockViewChooserActivity.startForResult(this, REQUEST_PICK_CLOCK, ClockViewChooserActivity.getDefaultClockType());
    }

    /**
     * Copies the editing state into iconInfo, saves floating button settings to AppSettings and
     * returns iconInfo under "selectedIcon". When auto hide or auto show needs accessibility and
     * it is off, the setup screen opens and the method returns before the later settings and the
     * result are written.
     */
    private void saveAndFinish() {
        AppSettings.getInstance().incrementFinishSettingCount();
        iconInfo.shortcutType = shortcutType;
        iconInfo.scale = sizePercent;
        iconInfo.alpha = alphaValue;
        iconInfo.isCentigrade = celsiusSelected;
        iconInfo.autoHideInFullscreenMode = fullscreenHide;
        iconInfo.autoHideOnLock = autoHideOnLock;
        iconInfo.autoHideInApps = autoHideInApps;
        iconInfo.isVisible = autoShowInApps;
        iconInfo.foregroundService = hideNotifyEnabled;
        iconInfo.lockMethod = defaultMenuIdx;
        if (shortcutType == HOME_BUTTON) {
            iconInfo.shortcutName = nameEdit.getText().toString();
        }
        if (shortcutType == FLOATING_BUTTON) {
            // Stored coordinates are in portrait terms. With screenWidth 2000, screenHeight 1000
            // and a 50 px status bar, x 500 is stored as 500 / 2000 * 1000 = 250, and view y 525
            // as (525 - 50) / 950 * 1950 = 975. onCreate applies the inverse.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (iconInfo.sourceType == ICON_TEXT_FLOATING_BAR) {
                    AppSettings.getInstance().setFloatingShortcutIconX2((previewView.getX() + padSide) / screenWidth * screenHeight);
                    AppSettings.getInstance().setFloatingShortcutIconY2((previewView.getY() + padTop - ScreenLockUtils.getStatusBarHeight()) / (screenHeight - ScreenLockUtils.getStatusBarHeight()) * (screenWidth - ScreenLockUtils.getStatusBarHeight()));
                } else {
                    AppSettings.getInstance().setFloatingShortcutIconX2(previewView.getX() / screenWidth * screenHeight);
                    AppSettings.getInstance().setFloatingShortcutIconY2((previewView.getY() - ScreenLockUtils.getStatusBarHeight()) / (screenHeight - ScreenLockUtils.getStatusBarHeight()) * (screenWidth - ScreenLockUtils.getStatusBarHeight()));
                }
            } else {
                // For the bar, the padding is added back so the stored point is where the drawable
                // itself starts. onCreate subtracts it again.
                if (iconInfo.sourceType == ICON_TEXT_FLOATING_BAR) {
                    AppSettings.getInstance().setFloatingShortcutIconX2(previewView.getX() + padSide);
                    AppSettings.getInstance().setFloatingShortcutIconY2(previewView.getY() + padTop - ScreenLockUtils.getStatusBarHeight());
                } else {
                    AppSettings.getInstance().setFloatingShortcutIconX2(previewView.getX());
                    AppSettings.getInstance().setFloatingShortcutIconY2(previewView.getY() - ScreenLockUtils.getStatusBarHeight());
                }
            }
            saveMenuItems();
            AppSettings.getInstance().setFloatingShortcutPos(positionMode);
            AppSettings.getInstance().setFloatingShortcutMoveBackIdleTime(moveBackIdleTime);
            // Auto hide or auto show needs this app's accessibility service. When it is enabled,
            // window state monitoring starts before the remaining settings are saved.
            if (autoHideInApps || autoShowInApps) {
                boolean isAccessibilityEnabled = ScreenLockUtils.isAppAccessibilityEnabledForContext(this);
                if (!isAccessibilityEnabled) {
                    ScreenLockUtils.openAccessibilitySetup(this, false);
                    return;
                }
                // enable window state monitoring
                AppAccessibilityService.startWindowStateMonitoring();
            }

            AppSettings.getInstance().setFBAutoMove(fbAutoMove);
            AppSettings.getInstance().setFloatingShortcutIdleEnabled(idleEnabled);
            AppSettings.getInstance().setFloatingShortcutIdleTime(idleTime);
            AppSettings.getInstance().setFloatingShortcutIdleAlpha(idleAlpha);
            AppSettings.getInstance().setFBTrack(dragTrack);
            AppSettings.getInstance().setUpdateFloatingButtonPositionDlg(confirmPosition);
            AppSettings.getInstance().setFBClockTheme(clockStyle);
        } else if (shortcutType == HOME_BUTTON && isWidget) {
            AppSettings.getInstance().setFloatingShortcutIconScale(sizePercent);
        }
        // The caller reads the chosen icon from the "selectedIcon" extra.
        Intent intent = new Intent();
        intent.putExtra("selectedIcon", iconInfo);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Saves the inverse of the checkbox: ticking "don't show" stores false, which makes
     * onSaveClick skip the guide next time.
     */
    private void saveLockGuideSetting(SLCheckBox checkBox) {
        settings.putBoolean("LockMsgGuideShowed", !checkBox.isChecked());
        saveAndFinish();
    }

    /**
     * Makes position the selected icon and updates the preview. Flow entries (gallery, generator,
     * weather permissions, clock chooser) start their flows here, and everything ends with the
     * adapter selection and refreshUi. decideOnDialog controls only whether the clock chooser
     * opens.
     */
    private void selectIcon(View itemView, int position, boolean forceUpdate, boolean decideOnDialog) {
        if (iconAdapter == null)
            return;
        // A new clone is taken only when forced or when the position differs, so repeat taps keep
        // edits already made to iconInfo.
        boolean changed = (forceUpdate) || (selectedPos != position);
        if (changed) {
            previousPos = selectedPos;
            selectedPos = position;
            int customType = -1;
            int customId = -1;
            String packageName = "";
            String activityName = "";
            String shortcutName = "";
            // Action fields move from the old iconInfo to the new clone, so changing the icon
            // keeps the chosen action and shortcut name.
            if (iconInfo != null) {
                customType = iconInfo.customType;
                customId = iconInfo.customId;
                packageName = iconInfo.pkgName;
                activityName = iconInfo.actName;
                shortcutName = iconInfo.shortcutName;
            }
            iconInfo = iconAdapter.getItem(position).clone();
            iconInfo.customType = customType;
            iconInfo.customId = customId;
            iconInfo.pkgName = packageName;
            iconInfo.actName = activityName;
            iconInfo.shortcutName = shortcutName;
            iconInfo.shortcutType = shortcutType;
        }
        int sourceType = iconInfo.sourceType;
        if (sourceType == ICON_FIREBASE) {
            // With a tapped cell, the cell's drawable is reused and the transition animates from
            // the cell into the preview. Without one, the icon is loaded from its source.
            if (itemView != null) {
                ImageView imageView = itemView.findViewById(R.id.image);
                previewView.setImageDrawable(imageView.getDrawable());
                applyIconSize(sizePercent, true);
                animateIconTransition(imageView, previewView);
            } else {
                AnimationDrawable loading = (AnimationDrawable) ContextCompat.getDrawable(this, R.drawable.loading);
                loading.start();
                IconLoader fetchIconLoader = IconRepository.getInstance().getIconSource().withKey(iconInfo.firebasePath)
                        .setPlaceholder(loading).into(previewView, null).build();
                if (fetchIconLoader != null) {
                    fetchIconLoader.load(this);
                }
            }
        } else if (sourceType == ICON_DRAWABLE) {
            if (itemView != null) {
                ImageView imageView = itemView.findViewById(R.id.image);
                previewView.setImageDrawable(imageView.getDrawable());
                applyIconSize(sizePercent, true);
                animateIconTransition(imageView, previewView);
            } else {
                previewView.setImageResource(iconInfo.getIconResId());
                applyIconSize(sizePercent, true);
            }
        } else if (sourceType == ICON_TEXT_FLOATING_BAR) {
            if (itemView != null) {
                ImageView imageView = itemView.findViewById(R.id.image);
                previewView.setImageDrawable(imageView.getDrawable());
                applyIconSize(sizePercent, true);
                animateIconTransition(imageView, previewView);
            } else {
                previewView.setImageResource(iconInfo.getIconResId());
                applyIconSize(sizePercent, true);
            }
        } else if (sourceType == ICON_USER) {
            // A missing user file still selects the entry but shows a toast and clears iconPath,
            // which keeps finish disabled.
            String iconPath = ScreenLockUtils.getUserIconPath(this, iconInfo.key);
            File iconFile = new File(iconPath);
            if (!iconFile.exists()) {
                if (itemView != null) {
                    ImageView imageView = itemView.findViewById(R.id.image);
                    previewView.setImageDrawable(imageView.getDrawable());
                    applyIconSize(sizePercent, true);
                    animateIconTransition(imageView, previewView);
                } else {
                    previewView.setImageResource(R.drawable.question);
                    applyIconSize(sizePercent, true);
                }
                iconInfo.iconPath = null;
                ScreenLockUtils.showLongToast(getString(R.string.icon_unavailable));
            } else {
                if (itemView != null) {
                    ImageView imageView = itemView.findViewById(R.id.image);
                    previewView.setImageDrawable(imageView.getDrawable());
                    applyIconSize(sizePercent, true);
                    animateIconTransition(imageView, previewView);
                } else {
                    previewView.setImageDrawable(new BitmapDrawable(getResources(), iconPath));
                    applyIconSize(sizePercent, true);
                }
                iconInfo.iconPath = iconPath;
            }
        }
        else if (sourceType == ICON_TEXT_WEATHER) {
            if (itemView != null) {
                ImageView imageView = itemView.findViewById(R.id.image);
                previewView.setImageDrawable(imageView.getDrawable());
                applyIconSize(sizePercent, true);
                animateIconTransition(imageView, previewView);
            } else {
                previewView.setImageResource(iconInfo.getIconResId());
                applyIconSize(sizePercent, true);
            }
            // Weather icons need location permission, network and location services.
            // checkWeatherPermissions asks for whichever is missing.
            checkWeatherPermissions();
        }
        else if (sourceType == ICON_IMAGE_PICK) {
            // These entries start the picker or generator flows, which move the selection back to
            // previousPos through postRefresh.
            requestGalleryPermission();
        }
        else if (sourceType == ICON_IMAGE_CREATE) {
            ensureStoragePermission();
        }
        else if (sourceType == ICON_TEXT_CLOCK) {
            // When the clock entry was already selected, previousPos is set to it, so cancelling
            // the chooser does not move the selection away.
            if (!changed) {
                previousPos = selectedPos;
            }
            if (decideOnDialog) {
                launchClockChooser();
            }
        }
        // Marks selectedPos even for flow entries. For those, the callback posted by postRefresh
        // then replaces it.
        iconAdapter.setSelectedPosition(selectedPos);
        refreshUi();
    }

    /**
     * The grid selection is moved back first. Storage permission is requested if any is denied,
     * and the permission callback resumes the picker through galleryPermissionPending.
     */
    private void requestGalleryPermission() {
        postRefresh(previousPos);
        String[] permissions = PermissionRequester.PermissionGroups.storagePermissions;
        if (PermissionRequester.anyDenied(permissions)) {
            permissionRequester.requestPermissionsWithFinish(permissions, false);
            galleryPermissionPending = true;
        } else {
            pickImageFromGallery();
        }
    }

    /**
     * Cancelling the no-network weather dialog moves the selection back to the previous icon.
     */
    private void onWeatherRetry() {
        postRefresh(previousPos);
    }

    /**
     * Checks, in order, fine location permission, network and location services, and stops at the
     * first one missing. A permission request sets locationPermissionPending so the check runs
     * again after a grant. When everything is present, the unit resets to Celsius.
     */
    private void checkWeatherPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionRequester.requestPermissionsWithFinish(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, false);
            locationPermissionPending = true;
        } else {
            boolean available = NetworkChangeReceiver.isNetworkAvailable(this);
            if (!available) {
                CustomDialogFragment dialogFragment = new CustomDialogFragment();
                dialogFragment.setCancelable(false);
                dialogFragment.setMessage(getString(R.string.no_network_weather_msg));
                dialogFragment.setNegativeButton(android.R.string.cancel, () -> {
                    onWeatherRetry();
                });
                dialogFragment.setPositiveButton(R.string.dlg_nv_btn_settings, () -> {
                    onNetworkSettingsReturn();
                });
                dialogFragment.show(getFragmentManager(), "no network for weather dialog");
            } else if (!LocationManager2.getInstance().isAvailable()) {
                CustomDialogFragment dialogFragment = new CustomDialogFragment();
                dialogFragment.setCancelable(false);
                dialogFragment.setMessage(getString(R.string.no_location_services_msg));
                dialogFragment.setNegativeButton(android.R.string.cancel, () -> {
                    onLocationCancel();
                });
                dialogFragment.setPositiveButton(android.R.string.ok, () -> {
                    onLocationSettings();
                });
                dialogFragment.show(getFragmentManager(), "no location for weather dialog");
            } else {
                // All requirements are met, so the weather icon stays selected with Celsius as its
                // unit.
                celsiusSelected = true;
            }
        }
    }

    /**
     * Cancels any running load, so only the newest list reaches showAppListDialog.
     */
    private void startAutoHideLoader() {
        if (autoHideTask != null) {
            autoHideTask.cancel(true);
        }
        autoHideTask = new AutoHideAppsTask(this);
        autoHideTask.execute();
    }

    /**
     * Sets the application's licensed flag, opens general settings and moves the selection back to
     * the previous icon.
     */
    private void onNetworkSettingsReturn() {
        ScreenLockApplication.setLicensedFlag(true);
        VendorSettingsHelper.launchGeneralSettings(this);
        postRefresh(previousPos);
    }

    private void startAutoShowLoader() {
        if (autoShowTask != null) {
            autoShowTask.cancel(true);
        }
        autoShowTask = new AutoShowAppsTask(this);
        autoShowTask.execute();
    }

    /**
     * Posting instead of calling directly matters because selectIcon calls this before it marks
     * the new position. The marking finishes first, and then the posted call selects pos.
     */
    private void postRefresh(final int pos) {
        previewView.post(() -> {
            selectIconDelayed(pos);
        });
    }

    private void onLocationCancel() {
        postRefresh(previousPos);
    }

    /**
     * Keeps x between 0 and screenWidth - curSize. With width 1000 and size 150, x 920 becomes 850
     * and -20 becomes 0.
     */
    private float clampX(float curSize, float oldX) {
        float newX = oldX;
        if (newX < 0) {
            newX = 0;
        } else if (newX > screenWidth - curSize) {
            newX = screenWidth - curSize;
        }
        return newX;
    }

    /**
     * Y is measured below the status bar, so the upper bound is screenHeight - statusBarHeight -
     * curSize. With 2000, 50 and 100 this is 1850.
     */
    private float clampY(float curSize, float oldY) {
        float newY = oldY;
        int statusBarHeight = ScreenLockUtils.getStatusBarHeight();
        if (newY < 0) {
            newY = 0;
        } else if (newY > screenHeight - statusBarHeight - curSize) {
            newY = screenHeight - statusBarHeight - curSize;
        }
        return newY;
    }

    /**
     * Sets the application's licensed flag, opens the system location settings and moves the
     * selection back to the previous icon.
     */
    private void onLocationSettings() {
        ScreenLockApplication.setLicensedFlag(true);
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        postRefresh(previousPos);
    }

    /**
     * Home and notification shortcuts save their action into the same single-tap slot that the
     * floating button uses.
     */
    private void saveMenuItems() {
        if (shortcutType == FLOATING_BUTTON) {
            prefs.setSingleTapItem(singleTapItem);
            prefs.setDoubleTapItem(doubleTapItem);
            prefs.setLongPressItem(longPressItem);

            prefs.setSwipeUpItem(swipeUpItem);
            prefs.setSingleDownItem(swipeDownItem);
            prefs.setSingleRightItem(swipeRightItem);
            prefs.setSingleLeftItem(swipeLeftItem);
        } else {
            prefs.setSingleTapItem(singleTapItem);
        }
    }

    /**
     * Shows an action row with the item's icon and name and a label for the gesture. Its button
     * opens ActionChooserDialog, and the choice comes back through menuItemListener, which rebinds
     * the row.
     */
    private void bindActionRow(BoomMenuItem item, int resId, final int actionId) {
        View row = findViewById(resId);
        Button button = row.findViewById(R.id.action_button);
        ImageView iconView = row.findViewById(R.id.icon);
        TextView labelView = row.findViewById(R.id.action_label);
        TextView nameView = row.findViewById(R.id.name);
        row.setVisibility(View.VISIBLE);
        // Both branches set the icon. An add-placeholder item shows the "not set" text instead of
        // a name.
        if (item.isAddItem()) {
            iconView.setImageDrawable(item.getIcon());
            nameView.setText(R.string.floating_button_action_not_set);
        } else {
            iconView.setImageDrawable(item.getIcon());
            if (item.getCustomId() == CUSTOM_ACTION_WEB) {
                String name = getString(R.string.boom_menu_open_website);
                nameView.setText(String.format(Locale.getDefault(), "%1$s (%2$s)", name, item.getActivityName()));
            } else {
                nameView.setText(item.getLabel());
            }
        }
        switch (actionId) {
            case ACTION_SINGLE_TAP:
                labelView.setText(R.string.floating_button_action_single_tap);
                break;
            case ACTION_DOUBLE_TAP:
                labelView.setText(R.string.floating_button_action_double_tap);
                break;
            case ACTION_LONG_TAP:
                labelView.setText(R.string.floating_button_action_long_press);
                break;
            case ACTION_SWIPE_UP:
                labelView.setText(R.string.floating_button_action_swipe_up);
                break;
            case ACTION_SWIPE_DOWN:
                labelView.setText(R.string.floating_button_action_swipe_down);
                break;
            case ACTION_SWIPE_RIGHT:
                labelView.setText(R.string.floating_button_action_swipe_right);
                break;
            case ACTION_SWIPE_LEFT:
                labelView.setText(R.string.floating_button_action_swipe_left);
                break;
            case ACTION_ADD_SHORTCUT:
            case ACTION_ADD_NOTIFY:
                labelView.setText(R.string.floating_button_action_single_tap);
                break;
            default:
                break;
        }
        // The listener captures this item and actionId, so every rebind replaces it with the
        // current values.
        button.setOnClickListener(view -> onActionClicked(actionId, item, view));
    }

    /**
     * Used by postRefresh. It neither forces a reclone nor opens the clock chooser.
     */
    private void selectIconDelayed(final int pos) {
        selectIcon(null, pos, false, false);
    }

    /**
     * Shows the current position mode. The settings gear is visible only for the up-and-down mode,
     * where it opens the move-back delay dialog; the edge listener is attached while the gear is
     * hidden.
     */
    private void bindPositionRow() {
        View row = findViewById(R.id.button_position);
        Button button = row.findViewById(R.id.action_button);
        ImageView iconView = (ImageView) row.findViewById(R.id.icon);
        iconView.setVisibility(View.GONE);
        TextView labelView = (TextView) row.findViewById(R.id.action_label);
        TextView nameView = (TextView) row.findViewById(R.id.name);
        View settingBtn = row.findViewById(R.id.setting_btn);
        row.setVisibility(View.VISIBLE);
        labelView.setText(R.string.floating_button_position_label);
        if (positionMode == FB_POSITION_MODE_UP_AND_DOWN) {
            nameView.setText(R.string.floating_button_smart_position);
            settingBtn.setVisibility(View.VISIBLE);
            settingBtn.setOnClickListener(v -> {
                onSmartPositionSettingClick(v);
            });
        } else if (positionMode == FB_POSITION_MODE_EDGE) {
            nameView.setText(R.string.floating_button_position_edge);
            settingBtn.setVisibility(View.GONE);
            settingBtn.setOnClickListener(v -> {
                onEdgeSettingClick(v);
            });
        } else if (positionMode == FB_POSITION_MODE_MOVABLE) {
            nameView.setText(R.string.floating_button_fixed_position);
            settingBtn.setVisibility(View.GONE);
        } else {
            nameView.setText(R.string.floating_button_position_unfixed);
            settingBtn.setVisibility(View.GONE);
        }
        button.setOnClickListener(view -> onPositionChooserClick(view));
    }

    private void onPositionChooserClick(View view) {
        showPositionChooser();
    }

    /**
     * imageUri is the picked source and inputUri the temporary crop destination. The dialog cannot
     * be cancelled, so one of the three shapes starts the crop.
     */
    private void showShapeDialog(Uri imageUri, Uri inputUri) {
        if (imageUri == null || inputUri == null) {
            return;
        }
        View contentView = getLayoutInflater().inflate(R.layout.dialog_shape, null);
        contentView.findViewById(R.id.circle).setOnClickListener(v -> {
            onCircleShapeChosen(imageUri, inputUri, v);
        });
        contentView.findViewById(R.id.rectangle).setOnClickListener(v -> {
            onRectShapeChosen(imageUri, inputUri, v);
        });

        ImageView loveBtn = contentView.findViewById(R.id.love);
        loveBtn.setOnClickListener(v -> {
            onLoveShapeChosen(imageUri, inputUri, v);
        });
        // mutate() gives this button its own drawable state, so the color filter does not tint
        // other users of the same resource.
        Drawable loveIcon = ContextCompat.getDrawable(this, R.drawable.love).mutate();
        loveIcon.setColorFilter(ContextCompat.getColor(this, R.color.shape_background), PorterDuff.Mode.SRC_ATOP);
        loveBtn.setImageDrawable(loveIcon);

        shapeDialog = new CustomDialogFragment();
        shapeDialog.setCancelable(false);
        shapeDialog.setContentView(contentView);
        shapeDialog.show(getFragmentManager(), "icon shape chooser dlg");
    }

    /**
     * The dialog reports the selection to menuItemListener under the same id, which decides which
     * field and row get updated.
     */
    private void onActionClicked(final int actionId, BoomMenuItem item, View view) {
        ActionChooserDialog.show2(this, actionId, actionId, menuItemListener, item);
    }

    /**
     * Shows the auto-hide or auto-show app list. Any open list dialog is dismissed first, the
     * inflated view is reused across dialogs, and each call gets a new adapter holding items.
     */
    private void showAppListDialog(final List<AppEntry> items, boolean isAutoHide) {
        if (items == null) {
            return;
        }
        if (listDialog != null) {
            listDialog.dismiss();
        }
        listDialog = new MessageDialogFragment();
        listDialog.setCancelable(false);
        // The view and its ListView are inflated once and kept. Later calls only rebind the
        // buttons and adapter.
        if (listDialogView == null) {
            listDialogView = getLayoutInflater().inflate(R.layout.listview_dialog, null, false);
            ListView listView = listDialogView.findViewById(R.id.listview);
            appListView = listView;
        }
        TextView leftBtn = listDialogView.findViewById(R.id.left_btn);
        leftBtn.setText(android.R.string.cancel);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(view -> {
            dismissAppListDialog(view);
        });
        TextView rightBtn = listDialogView.findViewById(R.id.right_btn);
        rightBtn.setText(R.string.dlg_nv_btn_done);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(view -> {
            onAppListDone(isAutoHide, view);
        });
        appListAdapter = new AppListAdapter(this, items, isAutoHide);
        appListView.setAdapter(appListAdapter);
        listDialog.setCustomView(listDialogView);
        listDialog.show(getFragmentManager(), "app list");
    }

    /**
     * Stores the alpha even before the views exist and updates the preview only once they do.
     * refreshUi applies the stored value later.
     */
    private final SeekBar.OnSeekBarChangeListener alphaListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int value = progress + MIN_ALPHA;
            alphaValue = value;
            if (previewView == null || alphaLabel == null) {
                return;
            }
            previewView.setImageAlpha(alphaValue);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private void showAutoMoveTips() {
        ScreenLockUtils.showResourceAlertDialog(this, "auto move tips",
                R.string.fb_prevent_screen_burn_in, R.string.fb_prevent_screen_burn_in_desc);
    }

    /**
     * Screen name for each shortcut kind; an unknown kind gives an empty string.
     */
    @Override
    protected String getScreenName() {
        if (shortcutType == HOME_BUTTON) {
            return "IconChooser_Home";
        } else if (shortcutType == FLOATING_BUTTON) {
            return "IconChooser_Floating";
        } else if (shortcutType == NOTIFICATION_BUTTON) {
            return "IconChooser_Notification";
        }
        return "";
    }

    /**
     * Can be called from handlerThread, so the reload is posted onto the preview view's UI thread.
     */
    protected void onIconAdded(final int key) {
        previewView.post(() -> {
            applyIconSelection(key);
        });
    }

    /**
     * Shows a pulsing next-page arrow when the grid has items beyond the last visible one, and
     * hides it otherwise. Tapping the arrow scrolls one page.
     */
    protected void updateIndicatorAnim() {
        if (gridLayoutManager.findLastVisibleItemPosition() < gridLayoutManager.getItemCount() - 1) {
            AnimationSet animationSet = new AnimationSet(false);
            ScaleAnimation animation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(800);
            animation.setInterpolator(new CycleInterpolator(1));
            animation.setRepeatCount(Animation.INFINITE);
            animationSet.addAnimation(animation);

            // A zero-length rotation with fill before and after keeps the arrow turned 180 degrees
            // for right-to-left layouts while the scale pulse repeats.
            if (LocaleUtil.isRtl(this)) {
                // mirror the indicator in RTL layouts
                RotateAnimation rotateAnimation = new RotateAnimation(180, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(5);
                rotateAnimation.setFillBefore(true);
                rotateAnimation.setFillAfter(true);
                animationSet.addAnimation(rotateAnimation);
            }

            indicator.startAnimation(animationSet);
            indicator.setVisibility(View.VISIBLE);
            indicator.setOnClickListener(view -> {
                scrollToNextPage(view);
            });
        } else {
            indicator.setVisibility(View.GONE);
        }
        if (shortcutType == FLOATING_BUTTON) {
            applyIconSize(sizePercent, true);
        }
    }

    /**
     * Maps progress p to (p + 100) / 2 percent, so 0 gives 50% and 200 gives 150%, and resizes
     * around the preview's center.
     */
    private final SeekBar.OnSeekBarChangeListener sizeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float value = (progress + 100) / 2.0f;
            applyIconSize(value, true);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * The cast applies before the division, so 2200 ms shows as 2 seconds.
     */
    protected void showAutoMoveDialog() {
        AutoMoveTimeDialog dialog = new AutoMoveTimeDialog();
        dialog.setSeconds((int) moveBackIdleTime / 1000);
        dialog.setOnSecondsSelectedListener(this);
        dialog.show(getFragmentManager(), "auto move dlg");
    }

    /**
     * The position guide appears only for a floating button in up-and-down mode while
     * "LockMsgGuideShowed" is true, which is also its default. Confirming it saves the checkbox
     * choice and then finishes.
     */
    protected void onSaveClick() {
        boolean isFloatingWindow = (shortcutType == FLOATING_BUTTON && positionMode == FB_POSITION_MODE_UP_AND_DOWN);
        boolean needGuide = isFloatingWindow && settings.getBoolean("LockMsgGuideShowed", true);
        if (needGuide) {
            // check guide
            View contentView = getLayoutInflater().inflate(R.layout.alert_dialog_content_checkbox, null, false);
            View checkboxGroup = contentView.findViewById(R.id.checkbox_group);
            TextView msgView = contentView.findViewById(R.id.message);
            msgView.setText(R.string.floating_button_smart_position_description);
            TextView checkTextView = contentView.findViewById(R.id.option_text);
            checkTextView.setText(R.string.do_not_show_me);
            SLCheckBox checkBox = contentView.findViewById(R.id.checkbox);
            checkboxGroup.setOnClickListener(view -> {
                checkBox.toggle();
            });
            final CustomDialogFragment dialog = new CustomDialogFragment();
            dialog.setCancelable(false);
            dialog.setContentView(contentView);
            dialog.setPositiveButton(android.R.string.ok, () -> {
                saveLockGuideSetting(checkBox);
            });
            dialog.show(getFragmentManager(), "lock screen guide dlg");
        } else {
            saveAndFinish();
        }
    }

    /**
     * Resumes the flows started from selectIcon: a picked image opens the shape dialog, a crop
     * result goes to the background save, a generated key is reselected, and a clock result
     * updates clockStyle or moves the selection back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                if (data == null) {
                    Logger.logDebug(TAG13, "REQUEST_PICK_IMAGE intent == null");
                    return;
                }
                Uri imageUri = data.getData();
                if (imageUri == null) {
                    Logger.logDebug(TAG13, "imageUri == null");
                    return;
                }
                // The same temporary URI is the crop destination and what saveCroppedIcon reads
                // afterwards.
                Uri inputUri = ScreenLockUtils.getScreenshotUri();
                if (inputUri == null) {
                    Logger.logDebug(TAG13, "cropTempUri == null");
                    return;
                }
                showShapeDialog(imageUri, inputUri);
                break;
            case REQUEST_CREATE_CUSTOM_ICON:
                if (data == null) {
                    Logger.logDebug(TAG13, "REQUEST_CREATE_CUSTOM_ICON intent == null");
                    return;
                }
                int key = data.getIntExtra("key", -1);
                if (key == -1) {
                    Logger.logDebug(TAG13, "REQUEST_CREATE_CUSTOM_ICON key = -1");
                    return;
                }
                onIconAdded(key);
                break;

            case REQUEST_PICK_CLOCK:
                // An OK result without data stops here; a cancelled result moves on to the revert
                // branch below.
                if (resultCode == RESULT_OK && data == null) {
                    Logger.logDebug(TAG13, "REQUEST_PICK_CLOCK intent == null");
                    return;
                }
                if (iconAdapter == null) {
                    Logger.logDebug(TAG13, "REQUEST_PICK_CLOCK mIconGridAdapter == null");
                    return;
                }
                if (resultCode == RESULT_OK) {
                    // A missing extra falls back to clock style 6.
                    long newClockTheme = data.getLongExtra(ClockViewChooserActivity.getClockThemeExtraKey(), ICON_CLOCK_6);
                    clockStyle = newClockTheme;
                    // update clock icon
                    if (clockStyle == ICON_CLOCK_5) {
                        previewView.setImageResource(R.drawable.ic_clock_5_preview);
                    } else if (clockStyle == ICON_CLOCK_6) {
                        previewView.setImageResource(R.drawable.ic_clock_6_preview);
                    } else {
                        previewView.setImageResource(iconInfo.getIconResId());
                    }
                    // refresh list view
                    if (iconAdapter != null) {
                        int position = iconAdapter.findPositionById(ICON_CLOCK_KEY);
                        if (position >= 0) {
                            iconAdapter.notifyItemChanged(position);
                        }
                    }
                } else {
                    // clock picking cancelled, revert to the previous position
                    if (selectedPos != previousPos) {
                        // Moves back only when the clock entry was a new selection. selectIcon
                        // makes the two positions equal when the entry was already selected.
                        postRefresh(previousPos);
                    }
                }
                break;
            case REQUEST_CROP:
                if (data == null) {
                    Logger.logDebug(TAG13, "REQUEST_CROP intent == null");
                    return;
                }
                // Saving the bitmap happens on handlerThread, so file I/O stays off the UI thread.
                workHandler.sendEmptyMessage(WHAT_CROP_ICON);
                break;
            case REQUEST_PICK_SHORTCUT:
                if (resultCode == RESULT_OK) {
                    // Only an OK result is forwarded to ActionChooserDialog.
                    ActionChooserDialog.sendAddShortcut(data);
                }
                break;
        }
    }

    /**
     * Toggles the box and reads the new state back into fullscreenHide.
     */
    private final View.OnClickListener fullscreenClick = v -> {
        if (fullscreenGroup == null) {
            return;
        }
        SLCheckBox checkBox = fullscreenGroup.findViewById(R.id.checkbox);
        checkBox.toggle();
        fullscreenHide = checkBox.isChecked();
    };

    /**
     * Flips both the box and dragTrack from the state before the click.
     */
    private final View.OnClickListener trackClick = v -> {
        if (trackGroup == null) {
            return;
        }
        SLCheckBox checkBox = trackGroup.findViewById(R.id.checkbox);
        boolean isChecked = checkBox.isChecked();
        checkBox.setChecked(!isChecked);
        dragTrack = !isChecked;
    };

    private final View.OnClickListener confirmClick = v -> {
        if (confirmGroup == null) {
            return;
        }
        SLCheckBox checkBox = confirmGroup.findViewById(R.id.checkbox);
        boolean isChecked = checkBox.isChecked();
        checkBox.setChecked(!isChecked);
        confirmPosition = !isChecked;
    };

    /**
     * The two unit buttons stay opposite, and saveAndFinish stores celsiusSelected as
     * isCentigrade.
     */
    private final View.OnClickListener unitClick = v -> {
        if (celsiusBtn == null || fahrenheitBtn == null) {
            return;
        }
        celsiusSelected = !celsiusSelected;
        celsiusBtn.setChecked(celsiusSelected);
        fahrenheitBtn.setChecked(!celsiusSelected);
    };

    /**
     * From Android O on, the persistent option always stays on and the click changes nothing on
     * screen.
     */
    private final View.OnClickListener persistentClick = v -> {
        if (foregroundGroup == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hideNotifyEnabled = true;
            return;
        }
        SLCheckBox checkBox = foregroundGroup.findViewById(R.id.checkbox);
        boolean isChecked = checkBox.isChecked();
        if (isChecked) {
            checkBox.setChecked(false);
            hideNotifyEnabled = false;
        } else {
            checkBox.setChecked(true);
            hideNotifyEnabled = true;
        }
    };

    /**
     * Acts only while unchecked. It requests listener access and sets pendingAccessibility so
     * onResume refreshes the row after the user returns.
     */
    private final View.OnClickListener accessibilityClick = v -> {
        if (hideNotifyGroup == null) {
            return;
        }
        SLCheckBox checkBox = hideNotifyGroup.findViewById(R.id.checkbox);
        boolean isChecked = checkBox.isChecked();
        if (!isChecked) {
            pendingAccessibility = true;
            SimiNLService.requestListenerAccess();
        }
    };

    /**
     * Unchecking turns idle mode off at once. Checking it opens the idle dialog and checks the box
     * only after the dialog confirms values.
     */
    private final View.OnClickListener idleClick = v -> {
        if (idleGroup == null) {
            return;
        }
        final SLCheckBox checkBox = idleGroup.findViewById(R.id.checkbox);
        boolean isChecked = checkBox.isChecked();
        if (isChecked) {
            checkBox.setChecked(false);
            idleEnabled = false;
        } else {
            IconInfo tempIcon = iconInfo.clone();
            tempIcon.scale = sizePercent;
            tempIcon.alpha = alphaValue;
            IdleModeDialog.showDialog(getFragmentManager(), idleTime, idleAlpha, (milliSeconds, alpha) -> {
                checkBox.setChecked(true);
                idleEnabled = true;
                idleTime = milliSeconds;
                idleAlpha = alpha;
                updateIdleSettingBtn();
            }, tempIcon);
        }
    };

    private final View.OnClickListener autoMoveClick = v -> {
        if (autoMoveGroup == null) {
            return;
        }
        SLCheckBox checkBox = autoMoveGroup.findViewById(R.id.checkbox);
        boolean isChecked = checkBox.isChecked();
        checkBox.setChecked(!isChecked);
        fbAutoMove = !isChecked;
    };

    /**
     * Tapping the more row reveals the advanced rows.
     */
    private final View.OnClickListener moreClick = IconChooserActivity.this::onEditModeEnabled;

    /**
     * Turning auto hide off takes effect at once. Turning it on requires accessibility: with it,
     * the app list loads now; without it, the setup screen opens and pendingAutoHide lets onResume
     * load the list later. The checkbox is ticked only in onAppListDone.
     */
    private final View.OnClickListener appHideClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (appHideGroup == null || appShowGroup == null) {
                return;
            }
            SLCheckBox checkBox = appHideGroup.findViewById(R.id.checkbox);
            boolean isChecked = checkBox.isChecked();
            if (isChecked) {
                checkBox.setChecked(false);
                autoHideInApps = false;
                appHideGroup.findViewById(R.id.setting_btn).setVisibility(View.GONE);
            } else {
                boolean isAccessibilityEnabled = ScreenLockUtils.isAppAccessibilityEnabledForContext(IconChooserActivity.this);
                if (isAccessibilityEnabled) {
                    startAutoHideLoader();
                } else {
                    ScreenLockUtils.openAccessibilitySetup(IconChooserActivity.this, false);
                    pendingAutoHide = true;
                }
            }
        }
    };

    /**
     * Mirror of appHideClick for auto show, using pendingAutoShow and the auto-show loader.
     */
    private final View.OnClickListener appShowClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (appHideGroup == null || appShowGroup == null) {
                return;
            }
            SLCheckBox checkBox = appShowGroup.findViewById(R.id.checkbox);
            boolean isChecked = checkBox.isChecked();
            if (isChecked) {
                checkBox.setChecked(false);
                autoShowInApps = false;
                appShowGroup.findViewById(R.id.setting_btn).setVisibility(View.GONE);
            } else {
                boolean isAccessibilityEnabled = ScreenLockUtils.isAppAccessibilityEnabledForContext(IconChooserActivity.this);
                if (isAccessibilityEnabled) {
                    startAutoShowLoader();
                } else {
                    ScreenLockUtils.openAccessibilitySetup(IconChooserActivity.this, false);
                    pendingAutoShow = true;
                }
            }
        }
    };

    /**
     * Removes itself on first layout so the indicator is set up once.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (recyclerView == null) {
                return;
            }
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            updateIndicatorAnim();
        }
    };

    /**
     * Gesture ids store the new item and rebind their row. The add-shortcut and add-notify ids
     * also copy the item's type, id, package, activity and label into iconInfo, and for web
     * actions the activity name becomes the shortcut name.
     */
    private final ActionChooserDialog.MenuItemListener menuItemListener = new ActionChooserDialog.MenuItemListener() {
        @SuppressLint("WrongConstant")
        @Override
        public void onMenuItemSelected(int id, BoomMenuItem item) {
            if (id == ACTION_SINGLE_TAP) {
                singleTapItem = item;
                bindActionRow(singleTapItem, R.id.action_single_tap, ACTION_SINGLE_TAP);
            } else if (id == ACTION_DOUBLE_TAP) {
                doubleTapItem = item;
                bindActionRow(doubleTapItem, R.id.action_double_tap, ACTION_DOUBLE_TAP);
            } else if (id == ACTION_LONG_TAP) {
                longPressItem = item;
                bindActionRow(longPressItem, R.id.action_long_press, ACTION_LONG_TAP);
            } else if (id == ACTION_SWIPE_UP) {
                swipeUpItem = item;
                bindActionRow(swipeUpItem, R.id.action_swipe_up, ACTION_SWIPE_UP);
            } else if (id == ACTION_SWIPE_DOWN) {
                swipeDownItem = item;
                bindActionRow(swipeDownItem, R.id.action_swipe_down, ACTION_SWIPE_DOWN);
            } else if (id == ACTION_SWIPE_LEFT) {
                swipeLeftItem = item;
                bindActionRow(swipeLeftItem, R.id.action_swipe_left, ACTION_SWIPE_LEFT);
            } else if (id == ACTION_SWIPE_RIGHT) {
                swipeRightItem = item;
                bindActionRow(swipeRightItem, R.id.action_swipe_right, ACTION_SWIPE_RIGHT);
            } else if (id == ACTION_ADD_SHORTCUT || id == ACTION_ADD_NOTIFY) {
                // These fields are what saveAndFinish returns, and selectIcon carries them over to
                // later icon selections.
                iconInfo.customType = item.getType();
                iconInfo.customId = item.getCustomId();
                iconInfo.pkgName = item.getPackageName();
                iconInfo.actName = item.getActivityName();
                iconInfo.shortcutName = item.getLabel();

                // For web actions the activity name stands in for the label shown as shortcut
                // name.
                if (item.getCustomId() == CUSTOM_ACTION_WEB) {
                    iconInfo.shortcutName = item.getActivityName();
                }
                singleTapItem = item;
                if (shortcutType == HOME_BUTTON) {
                    if (!isWidget) {
                        nameEdit.setText(iconInfo.shortcutName);
                    }
                    bindActionRow(singleTapItem, R.id.action_single_tap, ACTION_ADD_SHORTCUT);
                } else if (shortcutType == NOTIFICATION_BUTTON) {
                    nameEdit.setText(iconInfo.shortcutName);
                    bindActionRow(singleTapItem, R.id.action_single_tap, ACTION_ADD_NOTIFY);
                }
            }
        }
    };

    /**
     * Drags the floating preview. ACTION_DOWN records the start point, a move past 1.1 times the
     * touch slop starts dragging, and then each MOVE shifts the view by the distance since the
     * previous event, clamped to the screen. The result is kept in barX/barY or iconX/iconY so
     * applyIconSize and saveAndFinish use it.
     */
    private final View.OnTouchListener dragTouchListener = new View.OnTouchListener() {
        private float startX;
        private float startY;
        private float epsX;
        private float epsY;
        private boolean isIgnore = false;
        private boolean isMoved = false;
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getRawX();
                    startY = event.getRawY();
                    epsX = event.getRawX();
                    epsY = event.getRawY();
                    isMoved = false;
                    view.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                    isIgnore = false;
                    isMoved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging starts only once the finger leaves 1.1 times the scaled touch slop.
                    // With a slop of 16 px that is more than 17.6 px on either axis.
                    if (view.isPressed() && !isMoved) {
                        float dx = event.getRawX() - startX;
                        float dy = event.getRawY() - startY;
                        ViewConfiguration config = ViewConfiguration.get(view.getContext());
                        if (Math.abs(dx) > config.getScaledTouchSlop() * 1.1f
                                || Math.abs(dy) > config.getScaledTouchSlop() * 1.1f) {
                            isMoved = true;
                        }
                    }
                    // epsX/epsY hold the previous event's raw position, so each step adds only the
                    // new movement.
                    if (isMoved) {
                        float eps = (event.getRawX() - epsX);
                        float etaY = (event.getRawY() - epsY);
                        // Size used for clamping. For the bar, padSide is added to the width and
                        // the height is derived from the drawable's aspect plus padTop.
                        int curSize = (int) (iconSizeBase * sizePercent / 100f);
                        int curH = curSize;
                        if (iconInfo.sourceType == ICON_TEXT_FLOATING_BAR) {
                            Drawable curDrawable = ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), iconInfo.getIconResId());
                            if (curDrawable != null) {
                                curSize += padSide;
                                curH = (int) ((float) curSize * curDrawable.getIntrinsicHeight() / curDrawable.getIntrinsicWidth()) + padTop;
                            }
                        }
                        float x = clampX(curSize, view.getX() + eps);
                        // The view's Y includes the status bar, so it is removed before clamping
                        // and added back when placing the view.
                        float y = clampY(curH, view.getY() + etaY - ScreenLockUtils.getStatusBarHeight());
                        if (iconInfo.sourceType == ICON_TEXT_FLOATING_BAR) {
                            barX = x;
                            barY = y;
                        } else {
                            iconX = x;
                            iconY = y;
                        }
                        view.setX(x);
                        view.setY(y + ScreenLockUtils.getStatusBarHeight());
                        epsX = event.getRawX();
                        epsY = event.getRawY();
                    }
                    break;
            }
            // Returning false leaves the view's own touch handling running, which keeps the
            // pressed state and clickability working.
            return false;
        }
    };

    /**
     * Reads the shortcut kind, sets up helpers and the background thread, restores earlier
     * settings for that kind, chooses the first grid position and seeds the menu items before
     * setupViews. It also schedules the daily and subscription checks and fetches remote config.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Saved state wins over the intent so a recreated activity keeps its kind and widget flag.
        if (savedInstanceState != null) {
            shortcutType = savedInstanceState.getInt("shortcutType", -1);
            isWidget = savedInstanceState.getBoolean("isWidget");
        } else if (getIntent() != null) {
            shortcutType = getIntent().getIntExtra("type", HOME_BUTTON);
            isWidget = getIntent().getBooleanExtra("isWidget", false);
        }

        // An invalid kind finishes at once with RESULT_CANCELED, before any views or threads are
        // created.
        if (shortcutType <= 0) {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return;
        }

        setContentView(getLayoutResId());

        prefs = new FloatingButtonActions(this);
        settings = new SettingsPrefs(this, "Settings");
        permissionRequester = new PermissionRequester(this);
        // Background thread for saving cropped icons. It lives until onDestroy quits it.
        handlerThread = new HandlerThread(getClass().getSimpleName() + "-NoneUIHandlerThread");
        handlerThread.start();
        workHandler = new WorkHandler(handlerThread.getLooper());

        Point sizeXY = AndroidUtils.getScreenSize(this, false);
        screenWidth = sizeXY.x;
        screenHeight = sizeXY.y;

        padTop = getResources().getDimensionPixelOffset(R.dimen.floating_bar_padding_top);
        padSide = getResources().getDimensionPixelOffset(R.dimen.floating_bar_padding_left_right);

        iconSizeBase = getResources().getDimensionPixelSize(R.dimen.launcher_icon_size);

        iconAdapter = new IconGridAdapter(this, shortcutType);

        int iconKey = -1;
        int customId = -1;
        int customType = -1;
        String packageName = "";
        String actName = "";

        // A stored floating icon provides the grid key, scale, alpha, position, visibility flags,
        // unit, lock method and position mode. Without one, only autoHideOnLock is set to true.
        if (shortcutType == FLOATING_BUTTON) {
            IconInfo floatingIcon = IconRepository.getIconInfo(FLOATING_BUTTON);
            if (floatingIcon != null) {
                iconKey = floatingIcon.getKey();
                // A stored weather icon without location permission is not preselected; the key
                // becomes -1 so the default position is used.
                if (floatingIcon.sourceType == ICON_TEXT_WEATHER) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        iconKey = -1;
                    }
                }
                prevSizePercent = floatingIcon.scale;
                sizePercent = floatingIcon.scale;
                alphaValue = floatingIcon.alpha;
                // The default right-side and middle coordinates are passed as fallbacks when the
                // stored floating position is read.
                int curSize = (int) (iconSizeBase * sizePercent / 100f);
                int curW = curSize;
                int curH = curSize;
                if (floatingIcon.sourceType == ICON_TEXT_FLOATING_BAR) {
                    Drawable curDrawable = ContextCompat.getDrawable(this, floatingIcon.getIconResId());
                    curH = curSize * curDrawable.getIntrinsicHeight() / curDrawable.getIntrinsicWidth();
                }
                int rightSideX = screenWidth - curW;
                int bottomSideY = (screenHeight / 2) - curH;

                // Inverse of saveAndFinish's portrait conversion. With screenWidth 2000,
                // screenHeight 1000 and a 50 px status bar, a stored x of 250 becomes 500 and a
                // stored y of 975 becomes 975 / 1950 * 950 = 475.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (floatingIcon.sourceType == ICON_TEXT_FLOATING_BAR) {
                        iconX = barX = AppSettings.getInstance().getFloatingShortcutIconX(rightSideX) * screenWidth / screenHeight - padSide;
                        iconY = barY = AppSettings.getInstance().getFloatingShortcutIconY(bottomSideY) / (screenWidth - ScreenLockUtils.getStatusBarHeight()) * (screenHeight - ScreenLockUtils.getStatusBarHeight()) - padTop;
                    } else {
                        iconX = barX = AppSettings.getInstance().getFloatingShortcutIconX(rightSideX) * screenWidth / screenHeight;
                        iconY = barY = AppSettings.getInstance().getFloatingShortcutIconY(bottomSideY) / (screenWidth - ScreenLockUtils.getStatusBarHeight()) * (screenHeight - ScreenLockUtils.getStatusBarHeight());
                    }
                } else {
                    if (floatingIcon.sourceType == ICON_TEXT_FLOATING_BAR) {
                        iconX = barX = AppSettings.getInstance().getFloatingShortcutIconX(rightSideX) - padSide;
                        iconY = barY = AppSettings.getInstance().getFloatingShortcutIconY(bottomSideY) - padTop;
                    } else {
                        iconX = barX = AppSettings.getInstance().getFloatingShortcutIconX(rightSideX);
                        iconY = barY = AppSettings.getInstance().getFloatingShortcutIconY(bottomSideY);
                    }
                }

                fullscreenHide = floatingIcon.autoHideInFullscreenMode;
                boolean isAccessibilityEnabled = ScreenLockUtils.isAppAccessibilityEnabledForContext(this);
                // Auto hide and auto show are restored only while the accessibility service is
                // enabled.
                autoHideInApps = floatingIcon.autoHideInApps && isAccessibilityEnabled;
                autoShowInApps = floatingIcon.isVisible && isAccessibilityEnabled;

                celsiusSelected = floatingIcon.isCentigrade;
                hideNotifyEnabled = floatingIcon.foregroundService;

                defaultMenuIdx = floatingIcon.lockMethod;
                autoHideOnLock = floatingIcon.autoHideOnLock;
                positionMode = AppSettings.getInstance().getFloatingShortcutPos();
                moveBackIdleTime = AppSettings.getInstance().getFloatingShortcutMoveBackIdleTime();
            } else {
                autoHideOnLock = true;
            }
            // With saved user icons the default position is 2, and without them 3.
            ArrayList<Integer> savedItems = AndroidUtils.getIconSet(this);
            if (savedItems != null && savedItems.size() > 0) {
                defaultPos = 2;
            } else {
                defaultPos = 3;
            }
            dragTrack = AppSettings.getInstance().isFBTrack();
            confirmPosition = AppSettings.getInstance().isUpdateFloatingButtonPositionDlg();
            idleEnabled = AppSettings.getInstance().isFloatingShortcutIdleEnabled();
            fbAutoMove = AppSettings.getInstance().isFBAutoMove();
            idleAlpha = AppSettings.getInstance().getFloatingShortcutIdleAlpha();
            idleTime = AppSettings.getInstance().getFloatingShortcutIdleTime();

            clockStyle = AppSettings.getInstance().getFBClockTheme();
        } else if (shortcutType == HOME_BUTTON) {
            if (isWidget) {
                sizePercent = AppSettings.getInstance().getFloatingShortcutIconScale();
                prevSizePercent = sizePercent;
            }
            IconInfo homeIcon = IconRepository.getIconInfo(HOME_BUTTON);
            if (homeIcon != null) {
                iconKey = homeIcon.getKey();
                autoHideOnLock = homeIcon.autoHideOnLock;
            }
            defaultPos = 2;
        } else if (shortcutType == NOTIFICATION_BUTTON) {
            IconInfo iconInfo = IconRepository.getIconInfo(NOTIFICATION_BUTTON);
            if (iconInfo != null) {
                iconKey = iconInfo.getKey();
                autoHideOnLock = iconInfo.autoHideOnLock;
                customId = iconInfo.customId;
                customType = iconInfo.customType;
                packageName = iconInfo.pkgName;
                actName = iconInfo.actName;
            }
            defaultPos = 2;
        }

        // After recreation the saved iconInfo and position are used directly. On a fresh start the
        // stored key's position is looked up, falling back to defaultPos, and a clone receives the
        // stored action fields.
        if (savedInstanceState != null) {
            iconInfo = savedInstanceState.getParcelable("iconinfo");
            selectedPos = savedInstanceState.getInt("selectedPos", defaultPos);
            iconAdapter.setSelectedPosition(selectedPos);
        } else {
            int pos = iconAdapter.findPositionById(iconKey);
            if (pos < 0) {
                pos = defaultPos;
            }
            previousPos = pos;
            selectedPos = pos;
            // The fresh clone gets customId, customType, package and activity restored, which are
            // set only for notification shortcuts above; other kinds keep the -1 and empty
            // defaults.
            iconInfo = iconAdapter.getItem(pos).clone();
            iconInfo.shortcutType = shortcutType;
            iconInfo.customId = customId;
            iconInfo.customType = customType;
            iconInfo.pkgName = packageName;
            iconInfo.actName = actName;
            iconAdapter.setSelectedPosition(selectedPos);
        }

        // Runs after iconInfo is set and before setupViews, because refreshUi binds the menu items
        // that this fills in.
        initDefaultMenuItems();
        BadgeInfo.viewBadge(this, "BADGE_LIST_NEW_ICON");
        setupViews();

        JobMgr.scheduleDailyCheck(this, false);
        RemoteConfig.fetchRemoteConfig(null);
        JobMgr.scheduleSubCheck(false);
    }

    /**
     * Cancels both loaders, drops pending crop messages, quits the thread and shows the floating
     * button again. The grid adapter is detached and both fields are cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (autoHideTask != null) {
            autoHideTask.cancel(true);
            autoHideTask = null;
        }
        if (autoShowTask != null) {
            autoShowTask.cancel(true);
            autoShowTask = null;
        }
        // Removing queued messages before quitting keeps a pending crop from running after the
        // activity is gone.
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        // Matches the launchers, which hid the floating button while the chooser was open.
        if (shortcutType == FLOATING_BUTTON) {
            FloatingShortcutService.sendIconVisibility(this, true);
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        if (iconAdapter != null) {
            iconAdapter = null;
        }
    }

    @Override
    public void onLowMemory() {
        Logger.logDebug(TAG13, "onLowMemory");
        super.onLowMemory();
    }

    /**
     * Resumes whichever flow was waiting for permission. Location is checked first. If storage is
     * granted, the gallery flow has priority over the generator. A location request that is still
     * denied moves the selection back. All pending flags are cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is cleared only after checkWeatherPermissions runs again, so any dialog it
        // opens still sees the flow as active.
        if (locationPermissionPending) {
            if (!PermissionRequester.anyDenied(PermissionRequester.PermissionGroups.locationPermissions)) {
                checkWeatherPermissions();
                locationPermissionPending = false;
                return;
            }
        }
        // The storage check runs no matter which request just returned, and only the pending flags
        // decide whether anything starts.
        if (!PermissionRequester.anyDenied(PermissionRequester.PermissionGroups.storagePermissions)) {
            if (galleryPermissionPending) {
                pickImageFromGallery();
                galleryPermissionPending = false;
                return;
            } else if (createIconPending) {
                launchIconGenerator();
                createIconPending = false;
                return;
            }
        }

        // The location permission was denied, so the weather entry is deselected and the previous
        // icon selected again.
        if (locationPermissionPending) {
            postRefresh(previousPos);
        }

        galleryPermissionPending = false;
        locationPermissionPending = false;
        createIconPending = false;
    }


    /**
     * Each pending flag marks a trip to a system settings screen. It is cleared before acting, and
     * the loaders start only if accessibility is now enabled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (pendingAccessibility) {
            pendingAccessibility = false;
            Handler handler = new Handler();
            // The notification-access row is refreshed after a short delay, with animation.
            handler.postDelayed(() -> {
                refreshHideNotifyRow();
            }, 500);
        }
        if (pendingAutoShow) {
            pendingAutoShow = false;
            boolean isAccessibilityEnabled = ScreenLockUtils.isAppAccessibilityEnabledForContext(this);
            if (isAccessibilityEnabled) {
                startAutoShowLoader();
            }
        }
        if (pendingAutoHide) {
            pendingAutoHide = false;
            boolean isAccessibilityEnabled = ScreenLockUtils.isAppAccessibilityEnabledForContext(this);
            if (isAccessibilityEnabled) {
                startAutoHideLoader();
            }
        }
    }

    /**
     * Saves the four values onCreate reads back when recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("shortcutType", shortcutType);
        outState.putParcelable("iconinfo", iconInfo);
        outState.putInt("selectedPos", selectedPos);
        outState.putBoolean("isWidget", isWidget);
        super.onSaveInstanceState(outState);
    }

    /**
     * Static adapter for the position dialog with four fixed rows. It holds the activity only
     * through a WeakReference and dismisses its dialog after the first row click.
     */
    private static class PositionAdapter extends BaseAdapter implements View.OnClickListener {
        private final int selectedIndex;
        private final ArrayList<String> items = new ArrayList<>();
        private final WeakReference<Activity> activityRef;
        private final LayoutInflater inflater;
        private final ItemClickListener listener;

        private MessageDialogFragment dialog;

        private PositionAdapter(final Activity context, final MessageDialogFragment df,
                                int positionMode, final ItemClickListener listener) {
            activityRef = new WeakReference<>(context);
            inflater = context.getLayoutInflater();

            this.listener = listener;
            this.dialog = df;
            // Row order differs from the mode values, so the current mode is converted to the list
            // index that gets checked.
            selectedIndex = ScreenLockUtils.convertSettingToPosition(positionMode);

            items.add(context.getString(R.string.floating_button_position_unfixed));
            items.add(context.getString(R.string.floating_button_fixed_position));
            items.add(context.getString(R.string.floating_button_smart_position));
            items.add(context.getString(R.string.floating_button_position_edge));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        static class PositionHolder {
            int position;
            SimiRadioBox radioBox;
            TextView titleView;
            View badgeView;
            View tipsBtn;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PositionHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dialog_listitem_1linetext_radiobox2, null, false);
                convertView.setOnClickListener(this);
                holder = new PositionHolder();
                holder.radioBox = convertView.findViewById(R.id.radioBox);
                holder.titleView = convertView.findViewById(R.id.text1);
                holder.badgeView = convertView.findViewById(R.id.badge);
                holder.tipsBtn = convertView.findViewById(R.id.tips_btn);
                convertView.setTag(holder);
            } else {
                holder = (PositionHolder) convertView.getTag();
            }
            holder.position = position;

            String title = items.get(position);
            holder.titleView.setText(title);
            // The tips button appears only on the smart-position row, found by comparing the row
            // title with that string.
            if (title.equalsIgnoreCase(inflater.getContext().getString(R.string.floating_button_smart_position))) {
                holder.tipsBtn.setVisibility(View.VISIBLE);
                holder.tipsBtn.setOnClickListener(v -> {
                    onTipsClick(v);
                });
            } else {
                holder.tipsBtn.setVisibility(View.GONE);
            }

            if (selectedIndex == position) {
                holder.radioBox.setChecked(true);
            } else {
                holder.radioBox.setChecked(false);
            }

            return convertView;
        }

        /**
         * Reports the tapped row, then dismisses the dialog once and clears the reference so later
         * clicks cannot dismiss it again.
         */
        @Override
        public void onClick(View v) {
            Activity activity = activityRef.get();
            if (activity == null) {
                Logger.logDebug(TAG13, "BoomMenuListAdapter onClick activity is null");
                return;
            }
            PositionHolder holder = (PositionHolder) v.getTag();
            if (holder == null) {
                return;
            }
            listener.onItemClick(v, holder.position);
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
                dialog = null;
            }
        }

        private void onTipsClick(View view) {
            showSmartTips();
        }

        private void showSmartTips() {
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ScreenLockUtils.showResourceAlertDialog(activity, "smart return tips dialog",
                    R.string.floating_button_smart_position, R.string.floating_button_smart_position_description);
        }

        private interface ItemClickListener {
            void onItemClick(View view, int position);
        }
    }

    /**
     * App list adapter with two leading rows for select all and deselect all, so app rows begin at
     * position 2. It changes the selected flags of the shared AppEntry list in place.
     */
    private class AppListAdapter extends BaseAdapter implements View.OnClickListener {
        private final LayoutInflater inflater;
        private final List<AppEntry> items;
        private final int iconSize;
        private final boolean isAutoHide;

        private AppListAdapter(Activity context, List<AppEntry> items, boolean isAutoHide) {
            inflater = context.getLayoutInflater();
            this.items = items;
            this.isAutoHide = isAutoHide;
            this.iconSize = context.getResources().getDimensionPixelSize(R.dimen.list_item_app_icon);
        }

        /**
         * Saves the selected package names under the auto-hide or auto-show whitelist key. The
         * virtual keyboard entry stands for every installed input method: when selected all their
         * packages are added, and when not selected they are removed even if ticked one by one.
         */
        void saveWhitelist() {
            Set<String> pkgSet;
            if (isAutoHide) {
                pkgSet = new HashSet<>();
                boolean virtualKeyboardFound = false;
                for (AppEntry item : items) {
                    if (item.selected) {
                        if ("pkg_name_virtual_keyboard".equalsIgnoreCase(item.packageName)) {
                            virtualKeyboardFound = item.selected;
                        }
                        pkgSet.add(item.packageName);
                    }
                }
                // the virtual keyboard entry stands for all installed input methods
                InputMethodManager imm = (InputMethodManager) IconChooserActivity.this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The input method list comes from InputMethodManager, so new keyboards follow the
                // pseudo-entry's choice.
                if (imm != null) {
                    for (InputMethodInfo method : imm.getInputMethodList()) {
                        AppEntry item = new AppEntry();
                        item.packageName = method.getPackageName();
                        if (virtualKeyboardFound) {
                            pkgSet.add(item.packageName);
                        } else {
                            pkgSet.remove(item.packageName);
                        }
                    }
                }
                settings.putStringSet("AutoHideAppWhiteList", pkgSet);
            } else {
                pkgSet = new HashSet<>();
                boolean virtualKeyboardFound = false;
                // Same rules as the auto-hide branch above, but the keyboard flag is read from
                // every entry rather than only selected ones, with the same result.
                for (AppEntry item : items) {
                    if ("pkg_name_virtual_keyboard".equalsIgnoreCase(item.packageName)) {
                        virtualKeyboardFound = item.selected;
                    }
                    if (item.selected) {
                        pkgSet.add(item.packageName);
                    }
                }
                // the virtual keyboard entry stands for all installed input methods
                InputMethodManager imm = (InputMethodManager) IconChooserActivity.this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    for (InputMethodInfo method : imm.getInputMethodList()) {
                        AppEntry item = new AppEntry();
                        item.packageName = method.getPackageName();
                        if (virtualKeyboardFound) {
                            pkgSet.add(item.packageName);
                        } else {
                            pkgSet.remove(item.packageName);
                        }
                    }
                }
                settings.putStringSet("AutoShowAppWhiteList", pkgSet);
            }
        }

        @Override
        public int getCount() {
            // Two extra rows for select all and deselect all come before the apps.
            return items.size() + 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        class AppViewHolder {
            int position;
            SLCheckBox checkBox;
            TextView labelView;
            ImageView iconView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dialog_listitem_img_1linetext_checkbox, null, false);
                convertView.setOnClickListener(this);
                holder = new AppViewHolder();
                holder.iconView = convertView.findViewById(R.id.image);
                holder.checkBox = convertView.findViewById(R.id.checkbox);
                holder.labelView = convertView.findViewById(R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (AppViewHolder) convertView.getTag();
            }
            holder.position = position;
            if (position == 0) {
                holder.checkBox.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.GONE);
                holder.labelView.setText(android.R.string.selectAll);
            } else if (position == 1) {
                holder.checkBox.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.GONE);
                holder.labelView.setText(R.string.deselect_all);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.VISIBLE);
                // Row positions are shifted by the two control rows, so position 5 shows items[3].
                AppEntry item = items.get(position - 2);
                if (item.icon != null) {
                    holder.iconView.setImageDrawable(item.icon);
                } else if (item.iconUri != null) {
                    // Icons given as a resource URI load through Glide at the list icon size, with
                    // the question mark on error.
                    com.bumptech.glide.request.BaseRequestOptions item2 = com.bumptech.glide.Glide.with(IconChooserActivity.this).load(item.iconUri);
                    ((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) item2.override(iconSize, iconSize)).error(R.drawable.question)).into(holder.iconView);
                } else {
                    holder.iconView.setImageResource(R.drawable.question);
                }
                holder.checkBox.setCheckedNoAnimation(item.selected);
                holder.labelView.setText(item.label);
            }
            return convertView;
        }

        /**
         * The control rows set or clear every entry and redraw. An app row toggles its checkbox
         * and copies the result to its entry.
         */
        @Override
        public void onClick(View v) {
            AppViewHolder holder = (AppViewHolder) v.getTag();
            if (holder == null) {
                return;
            }
            if (holder.position == 0) {
                for (int idx = 0; idx < items.size(); ++idx) {
                    items.get(idx).selected = true;
                }
                notifyDataSetChanged();
            } else if (holder.position == 1) {
                for (int idx = 0; idx < items.size(); ++idx) {
                    items.get(idx).selected = false;
                }
                notifyDataSetChanged();
            } else {
                holder.checkBox.toggle();
                items.get(holder.position - 2).selected = holder.checkBox.isChecked();
            }
        }
    }

    /**
     * Background loader for the auto-hide list. It lists launcher activities, adds the virtual
     * keyboard pseudo-entry from Android N on, and adds the home and dialer apps when no launcher
     * entry has their label. Entries in the stored whitelist are preselected, and the sorted list
     * goes to showAppListDialog.
     */
    private static class AutoHideAppsTask extends AsyncTask<Void, Void, List<AppEntry>> {
        private final WeakReference<IconChooserActivity> ref;
        private long startTime;

        private AutoHideAppsTask(IconChooserActivity ctx) {
            this.ref = new WeakReference<>(ctx);
        }

        /**
         * Returns null when the activity is gone, and onPostExecute then shows nothing.
         */
        @Override
        protected List<AppEntry> doInBackground(Void... params) {
            IconChooserActivity context = ref.get();
            if (context == null) {
                return null;
            }
            PackageManager pm = context.getPackageManager();
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo homeResolveInfo = pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
            String homePkgName = "";
            String homeLabel = "";
            if (homeResolveInfo != null) {
                homePkgName = homeResolveInfo.activityInfo.packageName;
                homeLabel = homeResolveInfo.loadLabel(pm).toString();
            }
            Intent dialerIntent = new Intent(Intent.ACTION_MAIN);
            dialerIntent.setAction(Intent.ACTION_DIAL);
            ResolveInfo dialResolveInfo = pm.resolveActivity(dialerIntent, PackageManager.MATCH_DEFAULT_ONLY);
            String dialerPkgName = "";
            String dialerLabel = "";
            if (dialResolveInfo != null) {
                dialerPkgName = dialResolveInfo.activityInfo.packageName;
                dialerLabel = dialResolveInfo.loadLabel(pm).toString();
            }

            // Entries whose package is in this stored set start out selected.
            Set<String> packages = context.settings.getStringSet("AutoHideAppWhiteList", null);
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(launchIntent, 0);
            List<AppEntry> items = new ArrayList<>();
            AppEntry item;
            boolean homeFound = false;
            boolean dialerFound = false;
            for (ResolveInfo resolveInfo : resolveInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                String label = resolveInfo.loadLabel(pm).toString();
                // The home and dialer apps are detected by matching labels, not package names.
                if (label.equals(homeLabel)) {
                    homeFound = true;
                } else if (label.equals(dialerLabel)) {
                    dialerFound = true;
                }
                item = new AppEntry();
                // A resource URI lets the icon load later through Glide in getView. If the package
                // context or resource lookup throws, the icon is loaded right away.
                try {
                    // load the icon lazily through a resource uri
                    int iconResId = resolveInfo.activityInfo.getIconResource();
                    Context other = context.createPackageContext(packageName, 0);
                    Resources otherResources = other.getResources();
                    String pkgName = packageName;
                    Uri uri = new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(pkgName)
                            .path(otherResources.getResourceTypeName(iconResId))
                            .path(otherResources.getResourceEntryName(iconResId))
                            .path(String.valueOf(iconResId))
                            .build();
                    item.iconUri = uri;
                } catch (Exception ignored) {
                    item.icon = resolveInfo.loadIcon(pm);
                }

                item.label = label;
                item.packageName = packageName;
                item.selected = false;

                if (packages != null) {
                    for (String pkg : packages) {
                        if (item.packageName.equals(pkg)) {
                            item.selected = true;
                            break;
                        }
                    }
                }

                items.add(item);
            }
            // Pseudo-entry standing for all input methods. saveWhitelist expands it into the
            // installed keyboard packages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                AppEntry inputMethod = new AppEntry();
                inputMethod.icon = ContextCompat.getDrawable(context, R.drawable.keyboard);
                Resources res = context.getResources();
                inputMethod.label = res.getString(R.string.virtual_keyboard);
                inputMethod.packageName = "pkg_name_virtual_keyboard";
                if (packages != null) {
                    for (String pkg : packages) {
                        if (pkg.equalsIgnoreCase(inputMethod.packageName)) {
                            inputMethod.selected = true;
                            break;
                        }
                    }
                }
                items.add(inputMethod);
            }
            // Adds the home app when no launcher entry had its label, so it can still be chosen.
            if (!homeFound) {
                if (homeResolveInfo != null) {
                    item = new AppEntry();
                    item.icon = homeResolveInfo.loadIcon(pm);
                    item.label = homeResolveInfo.loadLabel(pm).toString();
                    String pkgName = homePkgName;
                    item.packageName = pkgName;
                    item.selected = false;
                    if (packages != null) {
                        for (String pkg : packages) {
                            if (item.packageName.equals(pkg)) {
                                item.selected = true;
                                break;
                            }
                        }
                    }
                    items.add(item);
                }
            }
            if (!dialerFound) {
                if (dialResolveInfo != null) {
                    item = new AppEntry();
                    item.icon = dialResolveInfo.loadIcon(pm);
                    item.label = dialResolveInfo.loadLabel(pm).toString();
                    String pkgName = dialerPkgName;
                    item.packageName = pkgName;
                    item.selected = false;
                    if (packages != null) {
                        for (String pkg : packages) {
                            if (item.packageName.equals(pkg)) {
                                item.selected = true;
                                break;
                            }
                        }
                    }
                    items.add(item);
                }
            }

            final String homePkg = homePkgName;
            final String dialerPkg = dialerPkgName;
            // Sorts the home app first, then the dialer, then the keyboard entry, and everything
            // else by lowercase label. Entries with the same package are ordered by label.
            Collections.sort(items, (lhs, rhs) -> {
                if (lhs.packageName.equalsIgnoreCase(rhs.packageName)) {
                    return lhs.label.toLowerCase().compareTo(rhs.label.toLowerCase());
                } else if (lhs.packageName.equalsIgnoreCase(homePkg)) {
                    return -1;
                } else if (rhs.packageName.equalsIgnoreCase(homePkg)) {
                    return 1;
                } else if (lhs.packageName.equalsIgnoreCase(dialerPkg)) {
                    return -1;
                } else if (rhs.packageName.equalsIgnoreCase(dialerPkg)) {
                    return 1;
                } else if (lhs.packageName.equalsIgnoreCase("pkg_name_virtual_keyboard")) {
                    return -1;
                } else if (rhs.packageName.equalsIgnoreCase("pkg_name_virtual_keyboard")) {
                    return 1;
                }
                return lhs.label.toLowerCase().compareTo(rhs.label.toLowerCase());
            });
            return items;
        }

        /**
         * Hides the progress shown in onPreExecute and opens the list in auto-hide mode.
         */
        @Override
        protected void onPostExecute(List<AppEntry> items) {
            IconChooserActivity context = ref.get();
            if (context != null && items != null) {
                context.showProgress(false);
                context.showAppListDialog(items, true);
            }
        }

        /**
         * Shows a loading progress on the activity while the list is built.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            IconChooserActivity activity = ref.get();
            if (activity == null) {
                return;
            }
            startTime = System.currentTimeMillis();
            activity.showProgressWithMessage(true, activity.getString(R.string.loading));
        }
    }

    /**
     * Same as AutoHideAppsTask, but it reads the auto-show whitelist and opens the list in
     * auto-show mode.
     */
    private static class AutoShowAppsTask extends AsyncTask<Void, Void, List<AppEntry>> {
        private final WeakReference<IconChooserActivity> ref;
        private long startTime;

        private AutoShowAppsTask(IconChooserActivity ctx) {
            this.ref = new WeakReference<>(ctx);
        }

        @Override
        protected List<AppEntry> doInBackground(Void... params) {
            IconChooserActivity context = ref.get();
            if (context == null) {
                return null;
            }
            PackageManager pm = context.getPackageManager();
            Intent _homeIntent = new Intent(Intent.ACTION_MAIN);
            _homeIntent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo homeResolveInfo = pm.resolveActivity(_homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
            String homePkgName = "";
            String homeLabel = "";
            if (homeResolveInfo != null) {
                homePkgName = homeResolveInfo.activityInfo.packageName;
                homeLabel = homeResolveInfo.loadLabel(pm).toString();
            }
            Intent dialerIntent = new Intent(Intent.ACTION_MAIN);
            dialerIntent.setAction(Intent.ACTION_DIAL);
            ResolveInfo dialResolveInfo = pm.resolveActivity(dialerIntent, PackageManager.MATCH_DEFAULT_ONLY);
            String dialerPkgName = "";
            String dialerLabel = "";
            if (dialResolveInfo != null) {
                dialerPkgName = dialResolveInfo.activityInfo.packageName;
                dialerLabel = dialResolveInfo.loadLabel(pm).toString();
            }

            // Preselection uses the auto-show whitelist, which saveWhitelist writes when the list
            // is confirmed.
            Set<String> packages = context.settings.getStringSet("AutoShowAppWhiteList", null);
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(launchIntent, 0);
            List<AppEntry> items = new ArrayList<>();
            AppEntry item;
            boolean homeFound = false;
            boolean dialerFound = false;
            for (ResolveInfo resolveInfo : resolveInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                String label = resolveInfo.loadLabel(pm).toString();

                if (label.equals(homeLabel)) {
                    homeFound = true;
                } else if (label.equals(dialerLabel)) {
                    dialerFound = true;
                }
                item = new AppEntry();
                try {
                    // load the icon lazily through a resource uri
                    int iconResId = resolveInfo.activityInfo.getIconResource();
                    Context other = context.createPackageContext(packageName, 0);
                    Resources otherResources = other.getResources();
                    String pkgName = packageName;
                    Uri uri = new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(pkgName)
                            .path(otherResources.getResourceTypeName(iconResId))
                            .path(otherResources.getResourceEntryName(iconResId))
                            .path(String.valueOf(iconResId))
                            .build();
                    item.iconUri = uri;
                } catch (Exception ignored) {
                    item.icon = resolveInfo.loadIcon(pm);
                }
                item.label = label;
                item.packageName = packageName;
                item.selected = false;

                if (packages != null) {
                    for (String pkg : packages) {
                        if (item.packageName.equals(pkg)) {
                            item.selected = true;
                            break;
                        }
                    }
                }

                items.add(item);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                AppEntry inputMethod = new AppEntry();
                inputMethod.icon = ContextCompat.getDrawable(context, R.drawable.keyboard);
                Resources res = context.getResources();
                inputMethod.label = res.getString(R.string.virtual_keyboard);
                inputMethod.packageName = "pkg_name_virtual_keyboard";
                if (packages != null) {
                    for (String pkg : packages) {
                        if (pkg.equalsIgnoreCase(inputMethod.packageName)) {
                            inputMethod.selected = true;
                            break;
                        }
                    }
                }
                items.add(inputMethod);
            }
            if (!homeFound) {
                if (homeResolveInfo != null) {
                    item = new AppEntry();
                    item.icon = homeResolveInfo.loadIcon(pm);
                    item.label = homeResolveInfo.loadLabel(pm).toString();
                    String pkgName = homePkgName;
                    item.packageName = pkgName;
                    item.selected = false;
                    if (packages != null) {
                        for (String pkg : packages) {
                            if (item.packageName.equals(pkg)) {
                                item.selected = true;
                                break;
                            }
                        }
                    }
                    items.add(item);
                }
            }
            if (!dialerFound) {
                if (dialResolveInfo != null) {
                    item = new AppEntry();
                    item.icon = dialResolveInfo.loadIcon(pm);
                    item.label = dialResolveInfo.loadLabel(pm).toString();
                    String pkgName = dialerPkgName;
                    item.packageName = pkgName;
                    item.selected = false;
                    if (packages != null) {
                        for (String pkg : packages) {
                            if (item.packageName.equals(pkg)) {
                                item.selected = true;
                                break;
                            }
                        }
                    }

                    items.add(item);
                }
            }

            final String homePkg = homePkgName;
            final String dialerPkg = dialerPkgName;
            // Same order as the auto-hide list: home, dialer, keyboard, then by label.
            Collections.sort(items, (lhs, rhs) -> {
                if (lhs.packageName.equalsIgnoreCase(rhs.packageName)) {
                    return lhs.label.toLowerCase().compareTo(rhs.label.toLowerCase());
                } else {
                    if (lhs.packageName.equalsIgnoreCase(homePkg)) {
                        return -1;
                    } else if (rhs.packageName.equalsIgnoreCase(homePkg)) {
                        return 1;
                    } else if (lhs.packageName.equalsIgnoreCase(dialerPkg)) {
                        return -1;
                    } else if (rhs.packageName.equalsIgnoreCase(dialerPkg)) {
                        return 1;
                    } else if (lhs.packageName.equalsIgnoreCase("pkg_name_virtual_keyboard")) {
                        return -1;
                    } else if (rhs.packageName.equalsIgnoreCase("pkg_name_virtual_keyboard")) {
                        return 1;
                    } else {
                        return lhs.label.toLowerCase().compareTo(rhs.label.toLowerCase());
                    }
                }
            });
            return items;
        }

        /**
         * Opens the list with isAutoHide false, so confirming it turns auto show on.
         */
        @Override
        protected void onPostExecute(List<AppEntry> items) {
            IconChooserActivity context = ref.get();
            if (context != null && items != null) {
                context.showProgress(false);
                context.showAppListDialog(items, false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            IconChooserActivity activity = ref.get();
            if (activity == null) {
                return;
            }
            startTime = System.currentTimeMillis();
            activity.showProgressWithMessage(true, activity.getString(R.string.loading));
        }
    }

    /**
     * One app list row. It holds either a drawable or a resource URI for the icon, and selected is
     * changed in place by AppListAdapter.
     */
    private static class AppEntry {
        Drawable icon;
        Uri iconUri;
        String label;
        String packageName;
        boolean selected = false;
    }

    /**
     * Runs on handlerThread's looper. As an inner class it calls saveCroppedIcon on the activity
     * directly, and it ignores message ids other than WHAT_CROP_ICON.
     */
    private class WorkHandler extends Handler {

        private WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CROP_ICON:
                    saveCroppedIcon();
                    break;
                default:
                    break;
            }
        }
    }
}
