/*
 * Shows a pop-up menu of shortcut pages that grows out of a screen point and shrinks back into it
 * when dismissed. start or createIntent pack the origin point, source type, menu id and title into
 * an intent. onCreate reads them, loads the theme and settings for that id, and sizes and places
 * the menu with layoutMenu. It then fills the menu with buildPages and applyBackground and waits
 * for the first layout to run the show animation. System-setting observers and a connectivity
 * receiver funnel through MenuHandler into onRefresh, which tells every page to redraw; dismissal
 * goes through finish, which plays the hide animation first when the close was user-requested.
 */
package com.welsaro.screenlock;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityOptionsCompat;

import com.welsaro.base.AndroidUtils;
import com.welsaro.base.badge.BadgeInfo;
import com.welsaro.screenlock.boommenu.BoomMenuPage;
import com.welsaro.screenlock.boommenu.MenuPagerAdapter;
import com.welsaro.screenlock.boommenu.ThemeColors;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.BoomMenuSettings;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.PermissionRequester;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;
import com.tmall.ultraviewpager.UltraViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressLint("Registered")
public class BoomMenuActivity extends BaseActivity {

    private static final String TAG32 = BoomMenuActivity.class.getSimpleName();
    /**
     * Request code for the PendingIntent in start, taken from the class hash, which stays the same
     * within one process.
     */
    private static final int REQUEST_CODE = BoomMenuActivity.class.hashCode();

    /**
     * Screen point the menu grows from and shrinks back to; -1 in both means none was given, and
     * onCreate then picks a default from fromType and the center-screen setting.
     */
    private int centerX;
    private int centerY;
    private ViewGroup mainGroup;
    private ViewGroup pageGroup;
    private UltraViewPager pager;
    private ImageView actionButton;
    private PermissionRequester permissionHelper;
    private SettingsObserver settingsObserver;
    private MenuHandler handler;
    private ThemeColors colorTheme;
    private ImageView backgroundView;
    private BoomMenuSettings menuConfig;
    private String title;

    /**
     * Pages in pager order, owned by this activity; every rebuild and onDestroy releases them
     * through clearBoomMenu.
     */
    private final ArrayList<BoomMenuPage> boomButtons = new ArrayList<>();
    /**
     * True from the start of the show animation until the hide animation starts; it keeps each
     * animation from running twice.
     */
    private boolean isShown = false;
    /**
     * Set by a background tap or back press; only then does finish play the hide animation instead
     * of closing at once.
     */
    private boolean finishRequested = false;

    private boolean pendingFlag = false;
    private boolean resumedFlag = false;

    private boolean paused = false;
    /**
     * When true, onStop finishes the activity; openSettings clears it for one stop so the edit
     * screen can open over this menu.
     */
    protected boolean finishOnStop = true;
    private boolean showFloatingShortcut = true;

    protected int fromType = 2;
    /**
     * Forced to 0 in onCreate when one set of menu settings applies to all menus.
     */
    private long menuId = 0L;

    /**
     * Runs once, on the first layout of the main group. It unregisters itself before starting the
     * show animation, so later layouts, such as after rebuilding pages, do not restart it, and the
     * measured sizes the animation reads are already set.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            ViewTreeObserver obs = mainGroup.getViewTreeObserver();
            obs.removeOnGlobalLayoutListener(this);
            startShowAnimation();
        }
    };

    /**
     * Tapping outside the menu shows the floating shortcut icon again and marks the close as
     * user-requested so the hide animation plays.
     */
    private void onBackgroundClick(View view) {
        FloatingShortcutService.sendIconVisibility(this, true);
        finishRequested = true;
        finish();
    }

    private void onActionClick(View view) {
        openSettings();
    }

    /**
     * Opens the menu animated from screen point x,y. With API 29 or later, the slow-response
     * setting on and the accessibility service enabled, the launch is handed to that service.
     * Otherwise a one-shot PendingIntent with zero enter and exit animations is sent, and if
     * sending throws, the intent is started directly.
     */
    public static void start(Context context, int fromType, int x, int y, long menuId, String title) {
        if (context == null) return;

        ScreenLockUtils.isBackgroundStartAllowed();

        Intent intent = new Intent(context, BoomMenuVariantActivity.class);
        intent.putExtra("fromX", x);
        intent.putExtra("fromY", y);
        intent.putExtra("fromType", fromType);
        intent.putExtra("id", menuId);
        intent.putExtra("fromTitle", title);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= 29 && AppSettings.getInstance().isBtnSlowResponseEnabled()
                && AppAccessibilityService.isAccessibilityEnabled()) {
            AppAccessibilityService.launchActivity(context, intent);
            return;
        }

        Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(context,
                0, 0).toBundle();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, REQUEST_CODE, intent,
                PendingIntent.FLAG_ONE_SHOT, bundle);

        try {
            pendingIntent.send();
        } catch (Exception e) {
            context.startActivity(intent);
        }
    }

    /**
     * Called for connectivity changes and for every settings change routed through MenuHandler;
     * each page redraws its items.
     */
    private void onRefresh() {
        for (BoomMenuPage boomButton : boomButtons) {
            boomButton.notifyDataChanged();
        }
    }

    /**
     * Releases every page and empties the list; callers detach the page views from pageGroup
     * first, since after this the list no longer reaches them.
     */
    private void clearBoomMenu() {
        for (BoomMenuPage boomMenu : boomButtons) {
            boomMenu.release();
        }
        boomButtons.clear();
    }

    /**
     * Forwards the activity pause to each page; onResume calls the matching resume only after a
     * real pause.
     */
    private void pauseMenus() {
        for (BoomMenuPage boomMenu : boomButtons) {
            boomMenu.onPause();
        }
    }

    private void resumeMenus() {
        for (BoomMenuPage boomMenu : boomButtons) {
            boomMenu.onResume();
        }
    }

    /**
     * Builds the same launch intent as start, but with an explicit package and action and without
     * fromX/fromY extras, so onCreate falls back to a default origin.
     */
    public static Intent createIntent(Context context, int fromType, long menuId, String title) {
        if (context == null) return null;

        Intent intent = new Intent(context, BoomMenuVariantActivity.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("com.welsaro.action.SHOW_BOOM_MENU");
        intent.putExtra("fromType", fromType);
        intent.putExtra("id", menuId);
        intent.putExtra("fromTitle", title);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private int getItemSize() {
        return menuConfig.getItemCount();
    }

    private int getPageCount() {
        return menuConfig.getPageCount();
    }

    /**
     * Column count used for the menu width: the maximum span count, or the plain span count when
     * the maximum is -1.
     */
    private int getRadius() {
        int maxSpanCount = menuConfig.getMaxSpanCount();
        return maxSpanCount == -1 ? menuConfig.getSpanCount() : maxSpanCount;
    }

    private boolean getMenuFlag() {
        return menuConfig.isItemNameVisible();
    }

    /**
     * Paints a rounded rectangle in the theme primary color. Opacity is stored as a percent, so 80
     * gives alpha 255*80/100 = 204 after truncation.
     */
    private void applyBackground() {
        if (backgroundView != null) {
            GradientDrawable bkgDrawable = new GradientDrawable();
            bkgDrawable.setShape(GradientDrawable.RECTANGLE);
            bkgDrawable.setColor(colorTheme.getPrimary());
            bkgDrawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.list_item_radius));
            backgroundView.setImageDrawable(bkgDrawable);
            backgroundView.setImageAlpha((int) (255 * menuConfig.getBackgroundOpacity() / 100f));
        }
    }

    /**
     * Sizes pageGroup from the item count and column count, then rebuilds the page list from
     * scratch. Page counts 1 to 5 are handled; any other count, including 0, logs and finishes the
     * activity.
     */
    private void buildPages() {

        int itemSize = getItemSize();

        ViewGroup.LayoutParams lp = pageGroup.getLayoutParams();
        lp.width = (int) ScreenLockUtils.computeBoomMenuWidth(getRadius(), getMenuFlag());
        lp.height = (int) ScreenLockUtils.computeBoomMenuHeight(itemSize, getRadius(), getMenuFlag());
        pageGroup.setLayoutParams(lp);

        boolean isMenuFlag = menuConfig.isItemNameVisible();
        boolean isShortcut = false;

        int pageCount = getPageCount();

        // A single page needs no pager. Any pager or page views left from an earlier build are
        // detached and removed, and the page view goes straight into the page group.
        if (pageCount == 1) {
            // release
            if (pager != null) {
                pager.setAdapter(null);
                pageGroup.removeView(pager);
                pager = null;
            }
            for (BoomMenuPage boomMenu : boomButtons) {
                pageGroup.removeView(boomMenu.getPageView());
            }
            clearBoomMenu();
            BoomMenuPage boomMenu = new BoomMenuPage(this, menuId, 1, colorTheme,
                    isShortcut, fromType, isMenuFlag);
            boomButtons.add(boomMenu);
            pageGroup.addView(boomMenu.getPageView());

        } else {
            for (BoomMenuPage boomMenu : boomButtons) {
                pageGroup.removeView(boomMenu.getPageView());
            }
            if (pager != null) {
                pager.setAdapter(null);
            }
            clearBoomMenu();

            // Pages are ordered so page 1 sits in the middle of the pager, with odd page numbers
            // to its left: 2 pages give 1,2; 3 give 3,1,2; 4 give 3,1,2,4; 5 give 5,3,1,2,4.
            if (pageCount == 2) {

                boomButtons.add(new BoomMenuPage(this, menuId, 1,
                        colorTheme, isShortcut, fromType, isMenuFlag) );
                boomButtons.add(new BoomMenuPage(this, menuId, 2,
                        colorTheme, isShortcut, fromType, isMenuFlag));

            } else if (pageCount == 3) {

                boomButtons.add(new BoomMenuPage(this, menuId, 3,
                        colorTheme, isShortcut, fromType, isMenuFlag));
                boomButtons.add(new BoomMenuPage(this, menuId, 1,
                        colorTheme, isShortcut, fromType, isMenuFlag));
                boomButtons.add(new BoomMenuPage(this, menuId, 2,
                        colorTheme, isShortcut, fromType, isMenuFlag));

            } else if (pageCount == 4) {

                boomButtons.add(new BoomMenuPage(this, menuId, 3,
                        colorTheme, isShortcut, fromType, isMenuFlag));
                boomButtons.add(new BoomMenuPage(this, menuId, 1,
                        colorTheme, isShortcut, fromType, isMenuFlag));
                boomButtons.add(new BoomMenuPage(this, menuId, 2,
                        colorTheme, isShortcut, fromType, isMenuFlag));
                boomButtons.add(new BoomMenuPage(this, menuId, 4,
                        colorTheme, isShortcut, fromType, isMenuFlag));

            } else if (pageCount == 5) {

                boomButtons.add(new BoomMenuPage(this, menuId, 5,
                        colorTheme, isShortcut, fromType, isMenuFlag));
                boomButtons.add(new BoomMenuPage(this, menuId, 3,
                        colorTheme, isShortcut, fromType, isMenuFlag));
                boomButtons.add(new BoomMenuPage(this, menuId, 1,
                        colorTheme, isShortcut, fromType, isMenuFlag));
                boomButtons.add(new BoomMenuPage(this, menuId, 2,
                        colorTheme, isShortcut, fromType, isMenuFlag));
                boomButtons.add(new BoomMenuPage(this, menuId, 4,
                        colorTheme, isShortcut, fromType, isMenuFlag));
            } else {
                Logger.logDebug(TAG32,"initBoomMenuGroup wrong page count " + getPageCount());
                finish();
                return;
            }

            // An existing pager is reused across rebuilds; only its adapter is replaced.
            if (pager == null) {
                pager = new UltraViewPager(this);
                pageGroup.addView(pager);
            }

            final MenuPagerAdapter adapter = new MenuPagerAdapter(boomButtons);
            pager.setAdapter(adapter);

            // Start on the slot holding page 1: index 0 for two pages, 1 for three or four, and 2
            // for five.
            if (pageCount == 2) {

                pager.setCurrentItem(0);

            } else if (pageCount == 3 || pageCount == 4) {
                pager.setCurrentItem(1);
            } else if (pageCount == 5) {
                pager.setCurrentItem(2);
            }
        }

        // Only multi-page menus reach this with a pager, since the single-page branch drops it.
        // The dots use the theme text colors at partial alpha, 180 for the focused dot and 100 for
        // the others.
        if (pager != null) {
            pager.initIndicator();
            pager.getIndicator()
                    .setOrientation(UltraViewPager.Orientation.HORIZONTAL)
                    .setFocusColor(androidx.core.graphics.ColorUtils.setAlphaComponent(colorTheme.getPrimaryTextHighlight(), 180))
                    .setNormalColor(androidx.core.graphics.ColorUtils.setAlphaComponent(colorTheme.getPrimaryText(), 100))
                    .setRadius((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            3, getResources().getDisplayMetrics()))
                    .setIndicatorPadding((int)AndroidUtils.dpToPx(6))
                    .setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM)
                    .setMargin(0, 0, 0, (int)AndroidUtils.dpToPx(8))
                    .build();
        }
    }

    /**
     * Places the view with id main_group inside its ConstraintLayout parent by capping its height
     * and setting its biases. A bias is the share of free space (parent size minus view size) put
     * before the view, so a vertical bias b puts the top edge at b*(screenHeight-boomHeight).
     */
    private void layoutMenu() {
        Point displaySize = AndroidUtils.getScreenSize(this, false);
        int width = displaySize.x;
        int height = displaySize.y;

        // fixed zero offset
        int statusHeight = 0;
        int screenHeight = height + statusHeight;

        // This height uses the plain span count, whereas buildPages sizes pageGroup with
        // getRadius.
        float boomHeight = ScreenLockUtils.computeBoomMenuHeight(
                getItemSize(), menuConfig.getSpanCount(),
                menuConfig.isItemNameVisible());
        int bottomMenuHeight = 0;
        int extraHeight = bottomMenuHeight;

        // If the full menu is taller than the screen, the cap becomes the screen height. It never
        // goes below the height of a 9-item menu at the column count computeMenuColumns gives for
        // 9 items.
        if (boomHeight > height + extraHeight) {
            boomHeight = height + extraHeight - statusHeight;
            int modifiedSpanCount = ScreenLockUtils.computeMenuColumns(9, menuConfig.isItemNameVisible());
            float modifiedHeight = ScreenLockUtils.computeBoomMenuHeight(9, modifiedSpanCount, menuConfig.isItemNameVisible());
            if (modifiedHeight > boomHeight) {
                boomHeight = modifiedHeight;
            }
        }

        ViewGroup rootView = findViewById(R.id.main_group);
        ConstraintLayout.LayoutParams constraintLayoutParams =
                (ConstraintLayout.LayoutParams)rootView.getLayoutParams();

        constraintLayoutParams.constrainedHeight = true;
        constraintLayoutParams.matchConstraintMaxHeight = (int)boomHeight;

        // In center mode the vertical bias from the layout file is kept unless the ratio is above
        // 0.6: above 1 it becomes 0.5, exactly 1 becomes 1, and otherwise the ratio itself is
        // used.
        if (menuConfig.isInCenterScreen()) {
            float bias = statusHeight / ((float)(screenHeight - boomHeight));
            if (bias > 1) {
                constraintLayoutParams.verticalBias = 0.5f;
            } else if (bias == 1) {
                constraintLayoutParams.verticalBias = 1.0f;
            } else if (bias > 0.6f) {
                constraintLayoutParams.verticalBias = bias;
            }
        } else {
            int statusBarHeight = ScreenLockUtils.getStatusBarHeight();
            int marginMedium = getResources().getDimensionPixelSize(R.dimen.margin_medium);
            // Otherwise the menu is centered on centerY and clamped to stay marginMedium from the
            // top and bottom; the status bar height is subtracted because centerY is in screen
            // coordinates. Example: screen 2000, menu 800, centerY 1000 and status bar 50 give
            // (1000-50-400)/1200, about 0.458, so the top edge sits at 550.
            if (centerY - statusBarHeight - boomHeight / 2 - statusHeight  < marginMedium) {
                constraintLayoutParams.verticalBias =
                        (statusHeight + marginMedium) /
                        (float)(screenHeight - boomHeight);
            } else if (centerY - statusBarHeight + boomHeight / 2 > screenHeight - marginMedium) {
                constraintLayoutParams.verticalBias =
                        (screenHeight - boomHeight -
                                marginMedium - statusBarHeight) /
                        (float)(screenHeight - boomHeight);
            } else {
                constraintLayoutParams.verticalBias =
                        (centerY - statusBarHeight + boomHeight / 2 - boomHeight) /
                        (float)(screenHeight - boomHeight);
            }

            float width2 = ScreenLockUtils.computeBoomMenuWidth(getRadius(), getMenuFlag());
            marginMedium = getResources().getDimensionPixelSize(R.dimen.margin_medium);

            // Same rule across: the left edge goes to centerX - width2/2, clamped to marginMedium
            // from either side. Example: width 1080, menu 600 and centerX 540 give 240/480 = 0.5.
            // With centerX 100 the left edge would be at -200, so the bias becomes
            // marginMedium/480.
            if (centerX - width2 / 2 < marginMedium) {
                constraintLayoutParams.horizontalBias = marginMedium / (width - width2);
            } else if (centerX + width2 / 2 > width -
                    marginMedium) {
                constraintLayoutParams.horizontalBias = (width - marginMedium - width2) / (width - width2);
            } else {
                constraintLayoutParams.horizontalBias = (centerX - width2 / 2) / (width - width2);
            }
        }

        rootView.setLayoutParams(constraintLayoutParams);
    }

    /**
     * Clearing finishOnStop keeps this menu alive while the edit screen covers it, so it is still
     * there when onActivityResult rebuilds it.
     */
    protected void openSettings() {
        finishOnStop = false;
        BoomMenuEditActivity.start(this, 1, menuId, title);
    }

    /**
     * Does nothing if the permission helper has not been built yet in onCreate.
     */
    public void requestPermissions(final String[] permissions) {
        if (permissionHelper != null) {
            permissionHelper.requestPermissionsWithFinish(permissions, false);
        }
    }

    /**
     * Grows mainGroup from one pixel at the origin point to full size in its laid-out place. It
     * reads measured sizes and the screen position, so it must run after layout, which
     * layoutListener ensures. The translate starts at the origin minus the group center: origin x
     * 200 with group center 540 starts 340 px to the left and ends at 0.
     */
    protected void startShowAnimation() {

        if (isShown) return;
        // isShown is set before the destroyed and finishing checks, so a later call returns at
        // once even if this one bails out.
        isShown = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }
        if (isFinishing()) {
            return;
        }

        // With the quick-menu animation off the duration is 0, but the listener still runs, so the
        // pages and the action button still appear.
        long duration = shouldAnimate() ? 250 : 0;

        AnimationSet animation = new AnimationSet(true);
        animation.setDuration(duration);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillBefore(true);

        int[] pos = new int[2];
        mainGroup.getLocationOnScreen(pos);
        float centerX = pos[0] + mainGroup.getMeasuredWidth() / 2.0f;
        float centerY = pos[1] + mainGroup.getMeasuredHeight() / 2.0f;

        float centerXMove = this.centerX - centerX;
        float centerYMove = this.centerY - centerY;

        ScaleAnimation scaleAnimation = new ScaleAnimation(1 / (float) mainGroup.getMeasuredWidth(), 1,
                1 / (float) mainGroup.getMeasuredHeight(), 1, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, centerXMove, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, centerYMove, Animation.ABSOLUTE, 0);

        animation.addAnimation(scaleAnimation);
        animation.addAnimation(translateAnimation);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                pageGroup.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                if (actionButton != null) {
                    actionButton.setColorFilter(colorTheme.getPrimaryText());
                    actionButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mainGroup.setAnimation(animation);
        mainGroup.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getScreenName() {
        return "Boom_Menu";
    }

    /**
     * Two-pass finish. On a user-requested close with the menu shown, startHideAnimation starts
     * and returns true, so the real finish waits. Its end callback calls finish again, now with
     * isShown false, so startHideAnimation returns false and super.finish runs with no transition.
     * Any other close finishes at once.
     */
    @Override
    public void finish() {
        if (!finishRequested || !startHideAnimation()) {
            super.finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 with RESULT_OK reloads the theme colors and redoes the layout, background and
        // pages, then recolors the action button; code 10000 with RESULT_OK passes the returned
        // data to ActionChooserDialog.sendAddShortcut.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                colorTheme.load();
                layoutMenu();
                applyBackground();
                buildPages();
                if (actionButton != null) {
                    actionButton.setColorFilter(colorTheme.getPrimaryText());
                }
            }
        } else if (requestCode == 10000) {
            if (resultCode == RESULT_OK) {
                ActionChooserDialog.sendAddShortcut(data);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Marking the close as requested makes the back press go through the hide animation, since
        // the default back handling ends in finish.
        finishRequested = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        centerX = intent.getIntExtra("fromX", -1);
        centerY = intent.getIntExtra("fromY", -1);
        fromType = intent.getIntExtra("fromType", 2);
        menuId = intent.getLongExtra("id", 0L);
        title = intent.getStringExtra("fromTitle");

        permissionHelper = new PermissionRequester(this);

        // When one settings set applies to all menus, menuId is forced to 0 before the theme and
        // settings objects are built, so both load the shared values and openSettings edits id 0.
        if (AppSettings.getInstance().isBoomMenuSettingsForAll()) {
            menuId = 0;
        }

        colorTheme = new ThemeColors(this, menuId);
        menuConfig = new BoomMenuSettings(menuId);

        // No origin given, as with createIntent: use the top center for fromType 3, the bottom
        // center for fromType 12 and 13 outside center-screen mode, and the screen middle
        // otherwise.
        if (centerX == -1 && centerY == -1) {
            Point displaySize = AndroidUtils.getScreenSize(this, false);
            if (menuConfig.isInCenterScreen()) {
                if (fromType == 3) {
                    centerX = displaySize.x / 2;
                    centerY = 0;
                } else {
                    centerX = displaySize.x / 2;
                    centerY = displaySize.y / 2;
                }
            } else {
                if (fromType == 3) {
                    centerX = displaySize.x / 2;
                    centerY = 0;
                } else if (fromType == 12) {
                    centerX = displaySize.x / 2;
                    centerY = displaySize.y;
                } else if (fromType == 13) {
                    centerX = displaySize.x / 2;
                    centerY = displaySize.y;
                } else {
                    centerX = displaySize.x / 2;
                    centerY = displaySize.y / 2;
                }
            }
        }

        setContentView(R.layout.activity_boom_menu);

        handler = new MenuHandler(this);

        ViewGroup rootView = findViewById(R.id.root_view);

        // layoutMenu needs the content view and the final centerX/centerY, so it runs after both
        // are set.
        layoutMenu();

        mainGroup = findViewById(R.id.boom_menu_main_group);
        pageGroup = findViewById(R.id.boom_menu_page_group);

        backgroundView = rootView.findViewById(R.id.boom_menu_background);
        // buildPages must follow the pageGroup lookup above, since it resizes and fills that
        // group.
        buildPages();
        applyBackground();

        // Moves the window to the top of the visible display frame and gives it that frame's
        // height at full width.
        Window window = getWindow();
        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int top = rect.top;

        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.y = top;
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = rect.height();

        window.setAttributes(attrs);

        rootView.setOnClickListener(this::onBackgroundClick);
        actionButton = findViewById(R.id.menu_action);
        actionButton.setOnClickListener(this::onActionClick);

        // handler must exist first, because the observer keeps only a weak reference to it.
        // Changes to rotation lock and location providers, and on newer APIs to airplane mode,
        // Bluetooth and Wi-Fi, each refresh the pages.
        settingsObserver = new SettingsObserver(this, handler);
        getContentResolver().registerContentObserver(Settings.System.getUriFor
                (Settings.System.ACCELEROMETER_ROTATION), true, settingsObserver);
        getContentResolver().registerContentObserver(Settings.Secure.getUriFor
                (Settings.Secure.LOCATION_PROVIDERS_ALLOWED), true, settingsObserver);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getContentResolver().registerContentObserver(Settings.Global.getUriFor
                    (Settings.Global.AIRPLANE_MODE_ON), true, settingsObserver);
            getContentResolver().registerContentObserver(Settings.Global.getUriFor
                    (Settings.Global.BLUETOOTH_ON), true, settingsObserver);
            getContentResolver().registerContentObserver(Settings.Global.getUriFor
                    (Settings.Global.WIFI_ON), true, settingsObserver);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity broadcasts also refresh the pages; the receiver is unregistered in
        // onDestroy.
        registerReceiver(connectivityReceiver, intentFilter);

        // The floating icon is hidden while the menu is up; onBackgroundClick or onDestroy may
        // show it again.
        FloatingShortcutService.sendIconVisibility(this, false);

        mainGroup.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        if (BadgeInfo.isShowBadge(this, "BADGE_BOOM_MENU_SETTING")) {
            findViewById(R.id.badge_menu_setting).setVisibility(View.VISIBLE);
        }

        HapticFeedback.trigger();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(settingsObserver);
        unregisterReceiver(connectivityReceiver);
        // Page views are detached and the adapter is dropped before clearBoomMenu releases the
        // pages.
        for (BoomMenuPage boomMenu : boomButtons) {
            pageGroup.removeView(boomMenu.getPageView());
        }
        if (pager != null) pager.setAdapter(null);
        clearBoomMenu();

        // The floating icon comes back unless the current screen is one of the listed names, the
        // block screen is active, or screen capture is running with a countdown of 0 or less.
        String s = ScreenLockApplication.getCurrentScreenName();

        if ("Fake_Power_Off_Clock".equalsIgnoreCase(s)
                || "Fake_Power_Off_Clock_L".equalsIgnoreCase(s)
                || "Fake_Power_Off".equalsIgnoreCase(s)
                || "Fake_Power_Off_L".equalsIgnoreCase(s)
                || "Clean_Master".equalsIgnoreCase(s)
                || BlockScreenService.isBlockScreenActive()) {
            showFloatingShortcut = false;
        }
        if (showFloatingShortcut && ScreenCaptureService.isServiceRunning() &&
                AppSettings.getInstance().getScreenCaptureCountdown() <= 0) {
            showFloatingShortcut = false;
        }
        if (showFloatingShortcut) {
            FloatingShortcutService.sendIconVisibility(this, true);
        }
        // Queued refresh messages are dropped so none reach the destroyed activity.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseMenus();
        paused = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumeMenus only follows an actual pause, so the first onResume after onCreate leaves
        // the pages alone.
        if (paused) {
            resumeMenus();
            paused = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With finishOnStop set, leaving the screen closes the menu at once, without the hide
        // animation unless a close was already requested. When openSettings has cleared it, this
        // one stop is skipped and the flag is restored for the next.
        if (finishOnStop) {
            finish();
        } else {
            finishOnStop = true;
        }
    }

    /**
     * Reverse of the show animation on root_view: it shrinks from full size to one pixel while
     * moving its center to the origin point, then hides the root and calls finish, which now
     * finishes for real. Returns false without animating when the menu is not shown or the
     * activity is destroyed or already finishing, so the caller finishes directly.
     */
    protected boolean startHideAnimation() {

        if (!isShown) {
            return false;
        }
        isShown = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return false;
        if (isFinishing()) return false;

        final View rootView = findViewById(R.id.root_view);

        long duration = shouldAnimate() ? 250 : 0;

        AnimationSet animation = new AnimationSet(true);
        animation.setDuration(duration);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillBefore(true);

        int[] pos = new int[2];
        rootView.getLocationOnScreen(pos);
        float centerX = pos[0] + rootView.getMeasuredWidth() / 2.0f;
        float centerY = pos[1] + rootView.getMeasuredHeight() / 2.0f;

        float centerXMove = this.centerX - centerX;
        float centerYMove = this.centerY - centerY;

        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1 / (float) rootView.getMeasuredWidth(),
                1, 1 / (float) rootView.getMeasuredHeight(), Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, centerXMove,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, centerYMove);

        animation.addAnimation(scaleAnimation);
        animation.addAnimation(translateAnimation);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                rootView.setVisibility(View.INVISIBLE);
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rootView.startAnimation(animation);
        return true;
    }

    public void hideRootView() {
        findViewById(R.id.root_view).setVisibility(View.INVISIBLE);
    }

    /**
     * Refreshes the pages on connectivity changes; the context check skips delivery unless the
     * receiving context is this kind of activity.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!(context instanceof BoomMenuActivity)) return;

            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) onRefresh();
        }
    };

    /**
     * Quick-menu animation setting; when it is false both animations run with duration 0.
     */
    protected boolean shouldAnimate() {
        return menuConfig.isQuickMenuAnimation();
    }

    /**
     * Runs on the main looper and holds the activity weakly, so a message arriving after the
     * activity is gone is dropped. Codes 0 to 4 all refresh the pages.
     */
    private static class MenuHandler extends Handler {
        final WeakReference<BoomMenuActivity> activityRef;
        private MenuHandler(final BoomMenuActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BoomMenuActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                case 0:
                case 1:
                case 2:
                case 3:
                    activity.onRefresh();
                    break;

                case 4:
                    activity.onRefresh();
                    break;
            }
        }
    }

    /**
     * Maps each watched settings URI to a MenuHandler code: rotation 0, location 1, airplane mode
     * 2, Bluetooth 3 and Wi-Fi 4; other URIs send nothing. It holds the handler weakly and does
     * nothing once the handler is gone. Its callbacks run on a Handler bound to the looper of the
     * thread that builds it, which is onCreate's thread.
     */
    private static class SettingsObserver extends android.database.ContentObserver {
        private final WeakReference<MenuHandler> handlerRef;

        private SettingsObserver(final Context context, final MenuHandler handler) {
            super(new Handler());
            handlerRef = new WeakReference<>(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            MenuHandler handler = handlerRef.get();
            if (handler == null) return;
            if (Settings.System.getUriFor(
                    Settings.System.ACCELEROMETER_ROTATION).equals(uri)) {
                handler.sendEmptyMessage(0);
            } else if (Settings.Secure.getUriFor(
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED).equals(uri)) {
                handler.sendEmptyMessage(1);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (Settings.Global.getUriFor(
                            Settings.Global.AIRPLANE_MODE_ON).equals(uri)) {
                        handler.sendEmptyMessage(2);
                    } else if (Settings.Global.getUriFor(
                            Settings.Global.BLUETOOTH_ON).equals(uri)) {
                        handler.sendEmptyMessage(3);
                    } else if (Settings.Global.getUriFor(
                            Settings.Global.WIFI_ON).equals(uri)) {
                        handler.sendEmptyMessage(4);
                    }
                }
            }

        }
    }
}
