/*
 * Lets the user edit a paged quick-launch menu, with a live preview: item count, page count,
 * column count, color theme, background opacity, and three display toggles. onCreate loads every
 * value from a BoomMenuSettings object keyed by menu id, or by id 0 when the app applies one
 * setting to all menus. The click handlers change only fields and the preview. Nothing is written
 * back until saveAndFinish, and cancelling discards the edits. rebuildPages is the central step:
 * it rebuilds the preview from pageCount, reusing pages by type, and shows either a single page
 * view or a swiping pager. Theme edits always run through applyThemeToPages, then
 * applyThemeBackground, then refreshThemeViews.
 */
package com.welsaro.screenlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorShape;
import com.welsaro.base.AndroidUtils;
import com.welsaro.base.badge.BadgeInfo;
import com.welsaro.screenlock.boommenu.BoomMenuPage;
import com.welsaro.screenlock.boommenu.MenuPagerAdapter;
import com.welsaro.screenlock.boommenu.ThemeColors;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.BoomMenuSettings;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.SLCheckBox;
import com.welsaro.screenlockpaid.R;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("Registered")
public class BoomMenuEditActivity extends BaseActivity implements com.jaredrummler.android.colorpicker.ColorPickerDialogListener {
    /**
     * Tag used for debug logging in this activity.
     */
    private static final String TAG10 = BoomMenuEditActivity.class.getSimpleName();

    /**
     * Preview pages in pager display order, not in page-type order; rebuildPages refills this
     * list.
     */
    private final ArrayList<BoomMenuPage> pages = new ArrayList<>();
    private ViewGroup pageGroup;
    private ImageView backgroundImage;

    /**
     * The count fields stay at -1 until onCreate loads them from prefs.
     */
    private int pageCount = -1;
    private int itemCount = -1;
    private int columnCount = -1;
    /**
     * A value of -1 means the automatic column mode; any other value is a column count the user
     * picked and that columnCount then follows.
     */
    private int manualColumnCount = -1;
    /**
     * Becomes 0 when the all-menus setting is on, so every menu shares one settings record.
     */
    private long menuId = 0;
    private BoomMenuSettings prefs;
    private com.tmall.ultraviewpager.UltraViewPager pager;
    private MenuPagerAdapter pagerAdapter;

    /**
     * Background opacity as a percentage from 0 to 100, applied as alpha opacity/100; for example,
     * 60 gives an alpha of 0.6.
     */
    private int opacity = 100;
    private String themeName = "THEME_DEFAULT";
    private int themeColor = ThemeColors.defaultAccent;
    /**
     * Set in onPause so that onResume resumes pages only after a real pause, not on the first
     * resume after onCreate.
     */
    private boolean paused = false;
    private ThemeColors themeHelper;
    /**
     * Theme swatch views whose String tag holds the theme name they select.
     */
    private final ArrayList<View> themeViews = new ArrayList<>();
    private ImageView deletePageButton;
    private ImageView addPageButton;
    private ImageView deleteItemButton;
    private ImageView addItemButton;
    private SeekBar opacitySeekBar;
    private boolean animationEnabled;
    private boolean centerOnScreen;
    private boolean shortNameEnabled;
    private ViewGroup nameGroup;
    private ViewGroup centerGroup;
    private ViewGroup animationGroup;
    private ViewGroup spanCountGroup;
    /**
     * Choices for the column dialog: the automatic label first, then "1" up to the largest column
     * count that fits, so each count sits at the index equal to its value.
     */
    private final ArrayList<String> columnOptions = new ArrayList<>();

    @Override
    protected String getScreenName() {
        return "Boom_Menu_Edit";
    }

    /**
     * Adds one item and re-sizes the preview. The 36-item limit is kept only by updateButtonStates
     * disabling the add button.
     */
    private void addItem() {
        if (isInteractionBlocked()) {
            return;
        }
        int oldItemCount = itemCount;
        ++itemCount;
        onItemCountChanged(oldItemCount, itemCount);
        updateButtonStates();
    }

    /**
     * Adds a page and rebuilds the preview. The 5-page limit is kept only by the disabled add
     * button, because rebuildPages finishes the activity for any count above 5.
     */
    private void addPage() {
        if (isInteractionBlocked()) {
            return;
        }
        int oldPageCount = pageCount;
        ++pageCount;
        onPageCountChanged(oldPageCount, pageCount);
        rebuildPages(pageCount);
        updateButtonStates();
    }

    @Override
    public void onDialogDismissed(int dialogId) {}

    /**
     * Reuses the old page with the given type, so its edits survive a rebuild; otherwise it builds
     * a new page from the current item count, column count and theme. A null list yields null.
     */
    private BoomMenuPage obtainPage(ArrayList<BoomMenuPage> pageList, int pageType) {
        if (pageList == null) {
            return null;
        }
        for (BoomMenuPage menuPage : pageList) {
            if (menuPage.getPageType() == pageType) {
                return menuPage;
            }
        }

        return new BoomMenuPage(this, menuId, pageType, themeHelper,
                true, 2, shortNameEnabled)
                .setColumns(itemCount, columnCount)
                .setTheme(themeName, themeColor);
    }

    /**
     * Dialog id 0 is the custom-swatch picker opened by onThemeClick. The chosen color becomes a
     * custom theme for the pages, the background and the swatches, in that order.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        if (isDestroyedFlag()) {
            return;
        }
        if (dialogId == 0) {
            themeName = "THEME_CUSTOM";
            themeColor = color;
            applyThemeToPages("THEME_CUSTOM", color);
            applyThemeBackground(themeName, themeColor);
            refreshThemeViews();
        }
    }

    /**
     * Mirror of addItem. The 1-item floor is kept only by the disabled delete button.
     */
    private void removeItem() {
        if (isInteractionBlocked()) {
            return;
        }
        int oldItemCount = itemCount;
        --itemCount;
        onItemCountChanged(oldItemCount, itemCount);
        updateButtonStates();
    }

    /**
     * Mirror of addPage. The 1-page floor is kept only by the disabled delete button.
     */
    private void removePage() {
        if (isInteractionBlocked()) {
            return;
        }
        int oldPageCount = pageCount;
        --pageCount;
        onPageCountChanged(oldPageCount, pageCount);
        rebuildPages(pageCount);
        updateButtonStates();
    }

    /**
     * Builds a rounded-rectangle swatch image. The selected swatch gets the thicker focus border
     * width from resources.
     */
    private Drawable createSwatchDrawable(int fillColor, int strokeColor, boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        int strokeWidth = selected
                ? getResources().getDimensionPixelSize(R.dimen.boom_menu_color_pattern_border_focus)
                : getResources().getDimensionPixelSize(R.dimen.boom_menu_color_pattern_border);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.list_item_radius));
        return drawable;
    }

    /**
     * Only request code 10000 is handled. With RESULT_OK its data is passed to
     * ActionChooserDialog.sendAddShortcut; every other result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10000:
                if (resultCode == Activity.RESULT_OK) {
                    ActionChooserDialog.sendAddShortcut(data);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Rebuilds the preview for newPageCount pages, which must be 1 to 5. The page group is resized
     * first, then the old views are detached, pages are re-collected by type, and the old pages
     * beyond the new count are released.
     */
    private void rebuildPages(int newPageCount) {
        updatePageLayout();

        // The swipe hint only matters when a pager is shown, which happens for two or more pages.
        if (newPageCount == 1) {
            findViewById(R.id.tips2).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tips2).setVisibility(View.VISIBLE);
        }

        {
            // Snapshot of the current pages, kept so that obtainPage can still reuse them after
            // the live list is cleared below.
            ArrayList<BoomMenuPage> oldPages = (ArrayList<BoomMenuPage>) pages.clone();
            // The pager is detached and dropped, so a fresh pager is created whenever two or more
            // pages are shown.
            if (pager != null) {
                pageGroup.removeView(pager);
                pager.removeAllViews();
                pager.setAdapter(null);
                pager = null;
            }

            pagerAdapter = null;
            // Removes page views that were added straight to the group in the single-page case.
            for (BoomMenuPage menuPage : pages) {
                View pageView = menuPage.getPageView();
                pageGroup.removeView(pageView);
            }
            pages.clear();

            // A single page is added directly to the group with no pager or indicator.
            if (newPageCount == 1) {
                BoomMenuPage page = obtainPage(oldPages, 1);
                pages.add(page);
                View pageView = page.getPageView();
                pageGroup.addView(pageView);
            } else {
                // Type 1 always ends up as the page shown first. Higher types alternate to its
                // left (odd types) and right (even types); for example, 5 pages are ordered
                // 5,3,1,2,4 and current item 2 is type 1.
                if (newPageCount == 2) {
                    pages.add(obtainPage(oldPages, 1));
                    pages.add(obtainPage(oldPages, 2));
                } else if (newPageCount == 3) {
                    pages.add(obtainPage(oldPages, 3));
                    pages.add(obtainPage(oldPages, 1));
                    pages.add(obtainPage(oldPages, 2));
                } else if (newPageCount == 4) {
                    pages.add(obtainPage(oldPages, 3));
                    pages.add(obtainPage(oldPages, 1));
                    pages.add(obtainPage(oldPages, 2));
                    pages.add(obtainPage(oldPages, 4));
                } else if (newPageCount == 5) {
                    pages.add(obtainPage(oldPages, 5));
                    pages.add(obtainPage(oldPages, 3));
                    pages.add(obtainPage(oldPages, 1));
                    pages.add(obtainPage(oldPages, 2));
                    pages.add(obtainPage(oldPages, 4));
                } else {
                    // Page counts outside 1 to 5 end the activity without saving.
                    Logger.logDebug(TAG10, "initBoomMenuGroup wrong page count " + newPageCount);
                    finish();
                    return;
                }

                // Always true at this point, because the pager was cleared above.
                if (pager == null) {
                    pager = new com.tmall.ultraviewpager.UltraViewPager(this);
                    pageGroup.addView(pager);
                }
                pagerAdapter = new MenuPagerAdapter(pages);
                pager.setAdapter(pagerAdapter);

                // Each index here points at the position where type 1 was placed: 0 for two pages,
                // 1 for three or four, and 2 for five.
                if (newPageCount == 2) {
                    pager.setCurrentItem(0);
                } else if (newPageCount == 3 || newPageCount == 4) {
                    pager.setCurrentItem(1);
                } else if (newPageCount == 5) {
                    pager.setCurrentItem(2);
                }
            }

            // Release pages whose type no longer fits the new page count
            if (oldPages.size() > pages.size()) {
                // Page types run from 1 up to the page count, so the types to drop are new count +
                // 1 up to old count. For example, going from 4 pages to 3 gives i = 4 only, which
                // releases the type-4 page and resets its theme.
                for (int i = pages.size() + 1; i < oldPages.size() + 1; i++) {
                    for (BoomMenuPage menuPage : oldPages) {
                        if (menuPage.getPageType() == i) {
                            menuPage.release();
                            menuPage.resetTheme();
                        }
                    }
                }
            }
            // Only the snapshot list is cleared; the pages that were reused stay in the live list.
            oldPages.clear();
        }

        // Re-creates the dot indicator for the new pager, or does nothing when a single page is
        // shown.
        updateIndicator();
    }

    /**
     * Launches the editor for a menu and expects a result under requestCode. The "id" and "title"
     * extras are the ones onCreate reads. A null caller is ignored.
     */
    public static void start(Activity fromActivity, int requestCode, long targetMenuId,
                             String menuName) {
        if (fromActivity == null) {
            return;
        }
        Intent intent = new Intent(fromActivity, BoomMenuEditVariantActivity.class);
        intent.putExtra("id", targetMenuId);
        intent.putExtra("title", menuName);
        fromActivity.startActivityForResult(intent, requestCode);
        fromActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Styles the pager dots from the theme text colors: the focused dot at alpha 180 and the
     * others at alpha 100. The radius is 3 in unit 1 (dip), and the dots are bottom-centered with
     * an 8 dp margin. Skipped when no pager exists.
     */
    private void updateIndicator() {
        if (pager != null) {
            pager.initIndicator();
            pager.getIndicator()
                    .setFocusColor(androidx.core.graphics.ColorUtils.setAlphaComponent(themeHelper.resolvePrimaryTextHighlight(this, themeName, themeColor), 180))
                    .setNormalColor(androidx.core.graphics.ColorUtils.setAlphaComponent(themeHelper.resolvePrimaryText(this, themeName, themeColor), 100))
                    .setOrientation(com.tmall.ultraviewpager.UltraViewPager.Orientation.HORIZONTAL)
                    .setRadius((int) TypedValue.applyDimension(1, 3, this.getResources().getDisplayMetrics()))
                    .setIndicatorPadding((int) AndroidUtils.dpToPx(6))
                    .setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                    .setMargin(0, 0, 0, (int) AndroidUtils.dpToPx(8))
                    .build();
        }
    }

    /**
     * Fills the preview background with the theme color in a rounded rectangle at the current
     * opacity, then restyles the indicator so its dots match the new theme.
     */
    private void applyThemeBackground(String currentThemeName, int primaryColor) {
        if (backgroundImage != null) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(primaryColor);
            drawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.list_item_radius));
            backgroundImage.setImageDrawable(drawable);
            backgroundImage.setAlpha((float) opacity / 100f);
        }

        updateIndicator();
    }

    private void onDeletePage(View view) {
        removePage();
    }

    private void onAddPage(View view) {
        addPage();
    }

    private void onDeleteItem(View view) {
        removeItem();
    }

    private void onAddItem(View view) {
        addItem();
    }

    /**
     * Opens a preset-only color dialog without an alpha slider. The result comes back through
     * onColorSelected under dialogId. commitAllowingStateLoss lets the add proceed even after the
     * activity state has been saved.
     */
    private void showColorPicker(int dialogId, int color) {
        ColorPickerDialog dialog = ColorPickerDialog
                .newBuilder()
                .setDialogType(ColorPickerDialog.TYPE_PRESETS)
                .setDialogId(dialogId)
                .setSelectedButtonText(android.R.string.ok)
                .setColorShape(ColorShape.CIRCLE)
                .setPresets(ColorPickerDialog.MATERIAL_COLORS)
                .setAllowPresets(true)
                .setShowAlphaSlider(false)
                .setShowColorShades(true)
                .setColor(color)
                .create();
        getFragmentManager().beginTransaction().add(dialog, "ColorPickerDialog " + dialogId)
                .commitAllowingStateLoss();
    }

    /**
     * Opens the single-choice column dialog. Picking an option switches between automatic and
     * manual columns and re-lays-out every page.
     */
    private final View.OnClickListener spanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isInteractionBlocked()) {
                return;
            }

            // Rebuilt on each click because the largest fitting count depends on shortNameEnabled,
            // which may have changed since onCreate.
            columnOptions.clear();
            columnOptions.add(getString(R.string.automatic_column));
            int maxAutoCount = ScreenLockUtils.computeFittingColumnCount(100, shortNameEnabled);
            for(int i = 1; i <= maxAutoCount; i++) {
                columnOptions.add(String.valueOf(i));
            }

            // Index 0 is the automatic entry. A manual count maps to its own index; for example, 3
            // maps to index 3 ("auto","1","2","3"). A count missing from the list gives -1, and
            // the dialog then checks index 0.
            int initialCount = 0;
            if (manualColumnCount != -1) {
                initialCount = columnOptions.indexOf(String.valueOf(manualColumnCount));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(BoomMenuEditActivity.this,
                    R.style.AppTheme_Dialog);
            CharSequence[] items = columnOptions.toArray(new String[columnOptions.size()]);
            int finalInitialCount = initialCount;
            builder.setSingleChoiceItems(items, initialCount != -1 ? initialCount : 0, (dialog, which) -> {
                // Tapping the option that is already checked just closes the dialog. When the
                // lookup gave -1, no tap matches, so every choice is applied.
                if (finalInitialCount == which) {
                    dialog.dismiss();
                    return;
                }

                String choice = columnOptions.get(which);
                TextView nameView = spanCountGroup.findViewById(R.id.name);
                nameView.setText(choice);
                // The automatic choice derives columns from the item count; a numeric choice is
                // used as the column count directly.
                if (choice.equalsIgnoreCase(getString(R.string.automatic_column))) {
                    manualColumnCount = -1;
                    columnCount = ScreenLockUtils.computeMenuColumns(itemCount, shortNameEnabled);
                } else {
                    manualColumnCount = Integer.valueOf(choice);
                    columnCount = manualColumnCount;
                }
                // Re-runs the rebuild so that the page group is resized for the new columnCount
                // before each page's span count is updated.
                rebuildPages(pageCount);
                for(BoomMenuPage page : pages) {
                    page.setSpanCount(columnCount);
                    page.notifyDataChanged();
                }

                dialog.dismiss();
            });
            builder.setCancelable(true);
            builder.show();
        }
    };

    /**
     * Only flips the flag and its check box; the value is stored by saveSettings.
     */
    private final View.OnClickListener centerToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (centerGroup == null) {
                return;
            }

            if (isInteractionBlocked()) {
                return;
            }

            SLCheckBox checkBox = centerGroup.findViewById(R.id.checkbox);
            checkBox.toggle();
            centerOnScreen = checkBox.isChecked();
        }
    };

    /**
     * Only flips the flag and its check box; the value is stored by saveSettings.
     */
    private final View.OnClickListener animationToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (animationGroup == null) {
                return;
            }

            if (isInteractionBlocked()) {
                return;
            }

            SLCheckBox checkBox = animationGroup.findViewById(R.id.checkbox);
            checkBox.toggle();
            animationEnabled = checkBox.isChecked();
        }
    };

    /**
     * Toggles the short-name display. Because names change how many columns fit, this handler may
     * clamp or recompute the column count before re-laying-out the preview.
     */
    private final View.OnClickListener shortNameToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (nameGroup == null) {
                return;
            }

            if (isInteractionBlocked()) {
                return;
            }

            SLCheckBox checkBox = nameGroup.findViewById(R.id.checkbox);
            checkBox.toggle();
            shortNameEnabled = checkBox.isChecked();

            // If the fitting maximum differs between the two modes and the manual choice exceeds
            // the new maximum, the choice is clamped; for example, a manual 5 becomes 4 when only
            // 4 now fit. Automatic mode (-1) never exceeds the maximum, so it skips this branch.
            int fullCount = ScreenLockUtils.computeFittingColumnCount(100, !shortNameEnabled);
            int currentCount = ScreenLockUtils.computeFittingColumnCount(100, shortNameEnabled);
            if (fullCount != currentCount && manualColumnCount > currentCount) {
                manualColumnCount = currentCount;
                columnCount = manualColumnCount;
                TextView nameView = spanCountGroup.findViewById(R.id.name);
                nameView.setText(String.valueOf(columnCount));
                for(BoomMenuPage page : pages) {
                    page.setSpanCount(columnCount);
                    page.notifyDataChanged();
                }
            }

            // In automatic mode the columns are always recomputed for the new name setting.
            if (manualColumnCount == -1) {
                columnCount = ScreenLockUtils.computeMenuColumns(itemCount, shortNameEnabled);
                for(BoomMenuPage page : pages) {
                    page.setSpanCount(columnCount);
                    page.notifyDataChanged();
                }
            }

            for(BoomMenuPage page : pages) {
                page.setHighlight(shortNameEnabled);
            }

            // The page group size depends on both the columns and the name setting, so it is
            // recomputed last.
            updatePageLayout();
        }
    };

    /**
     * Updates the opacity field and the background alpha live while the bar moves.
     */
    private final SeekBar.OnSeekBarChangeListener opacityChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            opacity = progress;
            if (backgroundImage != null) {
                backgroundImage.setAlpha((float) opacity / 100f);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * In automatic mode the column count follows the new item count; a manual count is kept. Every
     * page is updated, but the page group is resized only when the columns or the computed page
     * count change.
     */
    private void onItemCountChanged(int oldCount, int newCount) {
        int oldColumns = columnCount;
        int visibleColumns = oldColumns;
        if (manualColumnCount == -1) {
            visibleColumns = ScreenLockUtils.computeMenuColumns(newCount, shortNameEnabled);
            columnCount = visibleColumns;
        }

        for(BoomMenuPage page : pages) {
            page.setColumns(newCount, visibleColumns);
        }

        if (visibleColumns != oldColumns
                || ScreenLockUtils.computePageCount(newCount, visibleColumns)
                != ScreenLockUtils.computePageCount(oldCount, oldColumns)) {
            ViewGroup.LayoutParams layoutParams = pageGroup.getLayoutParams();
            layoutParams.width = (int) ScreenLockUtils.computeBoomMenuWidth(visibleColumns, shortNameEnabled);
            layoutParams.height = (int) ScreenLockUtils.computeBoomMenuHeight(newCount, visibleColumns, shortNameEnabled);
            Point screenSize = AndroidUtils.getScreenSize(this, false);
            // The preview height is capped at 70% of the screen height; for example, a 2000 px
            // tall screen caps it at 1400 px.
            if (layoutParams.height > (int) (0.7f * screenSize.y)) {
                layoutParams.height = (int) (0.7f * screenSize.y);
            }
            pageGroup.setLayoutParams(layoutParams);
        }
    }

    private void onPageCountChanged(int oldPageCount, int newPageCount) {

    }

    /**
     * The parameters shadow the fields of the same name. Each page is restyled and then asked to
     * redraw.
     */
    private void applyThemeToPages(String themeName, int primary) {
        for (BoomMenuPage page : pages) {
            page.setTheme(themeName, primary);
            page.notifyDataChanged();
        }
    }

    /**
     * Leaves without saving, so every field and page-theme edit is discarded.
     */
    private void onCancel(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void onFinish(View view) {
        saveAndFinish();
    }

    /**
     * The adapter is detached before the pages are released, so the pager stops using their views.
     */
    private void releasePages() {
        if (pager != null) {
            pager.setAdapter(null);
        }
        for (BoomMenuPage page : pages) {
            page.release();
        }
        pages.clear();
    }

    private void pausePages() {
        for (BoomMenuPage menuPage : pages) {
            menuPage.onPause();
        }
    }

    private void resumePages() {
        for (BoomMenuPage menuPage : pages) {
            menuPage.onResume();
        }
    }

    /**
     * Handles a swatch tap. The custom swatch opens the picker seeded with the default accent, and
     * tapping the current preset changes nothing.
     */
    private void onThemeClick(View view) {
        if (isInteractionBlocked()) {
            return;
        }

        Object tag = view.getTag();
        if (!(tag instanceof String)) {
            return;
        }

        String targetTheme = (String) tag;
        if (targetTheme.equalsIgnoreCase("THEME_CUSTOM")) {
            showColorPicker(0, ThemeColors.defaultAccent);
            return;
        }

        if (targetTheme.equalsIgnoreCase(themeName)) {
            return;
        }

        themeName = targetTheme;
        // The current color is passed as the fallback to the theme color lookup.
        themeColor = themeHelper.resolvePrimary(this, targetTheme, themeColor);
        applyThemeToPages(themeName, themeColor);
        applyThemeBackground(themeName, themeColor);
        refreshThemeViews();
    }

    /**
     * Each page saves its own theme first, then the counts and toggles are stored.
     * manualColumnCount is stored as the max span count, with -1 meaning automatic, which is how
     * onCreate reads it back.
     */
    private void saveSettings() {
        for (BoomMenuPage menuPage : pages) {
            menuPage.saveTheme();
        }

        prefs.setItemCount(itemCount);
        prefs.setPageCount(pageCount);
        prefs.setSpanCount(columnCount);
        prefs.setMaxSpanCount(manualColumnCount);
        prefs.setBackgroundOpacity(opacity);
        prefs.setItemNameVisible(shortNameEnabled);
        prefs.setQuickMenuAnimation(animationEnabled);
        prefs.setInCenterScreen(centerOnScreen);
    }

    /**
     * Sizes the page group from the current columnCount, itemCount and name setting, with the same
     * 70% screen-height cap as onItemCountChanged. Skipped before pageGroup is bound.
     */
    private void updatePageLayout() {
        if (pageGroup == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = pageGroup.getLayoutParams();
        layoutParams.width = (int) ScreenLockUtils.computeBoomMenuWidth(columnCount, shortNameEnabled);
        layoutParams.height = (int) ScreenLockUtils.computeBoomMenuHeight(itemCount, columnCount, shortNameEnabled);
        Point screenSize = AndroidUtils.getScreenSize(this, false);
        if (layoutParams.height > (int) (0.7f * screenSize.y)) {
            layoutParams.height = (int) (0.7f * screenSize.y);
        }
        pageGroup.setLayoutParams(layoutParams);
    }

    /**
     * Releases all pages and then drops the pager and adapter references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePages();

        if (pager != null) {
            pager.setAdapter(null);
            pager = null;
        }
        pagerAdapter = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePages();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            resumePages();
            paused = false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The only path that persists edits; it reports RESULT_OK with an empty intent.
     */
    protected void saveAndFinish() {
        saveSettings();
        setResult(Activity.RESULT_OK, new Intent());
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Redraws every swatch. The custom swatch is a border-only transparent box, while presets are
     * filled with their theme color, looked up with white as the fallback. The swatch matching
     * themeName gets the focus border color and the thicker stroke. Each registered view must be
     * an ImageView for the casts to work.
     */
    private void refreshThemeViews() {
        for (View themeView : themeViews) {
            Object tag = themeView.getTag();
            if (!(tag instanceof String)) {
                continue;
            }

            String targetTheme = (String) tag;
            if (targetTheme.equalsIgnoreCase("THEME_CUSTOM")) {
                if (targetTheme.equalsIgnoreCase(themeName)) {
                    ((ImageView) themeView).setImageDrawable(
                            createSwatchDrawable(Color.TRANSPARENT,
                            ContextCompat.getColor(this , R.color.boom_menu_color_pattern_border_focus), true));
                } else {
                    ((ImageView) themeView).setImageDrawable(
                            createSwatchDrawable(Color.TRANSPARENT,
                            ContextCompat.getColor(this , R.color.boom_menu_color_pattern_border_normal), false));
                }
            } else {
                if (targetTheme.equalsIgnoreCase(themeName)) {
                    int primary = themeHelper.resolvePrimary(this, targetTheme, Color.WHITE);
                    ((ImageView) themeView).setImageDrawable(
                            createSwatchDrawable(primary,
                            ContextCompat.getColor(this , R.color.boom_menu_color_pattern_border_focus), true));
                } else {
                    int primary = themeHelper.resolvePrimary(this, targetTheme, Color.WHITE);
                    ((ImageView) themeView).setImageDrawable(
                            createSwatchDrawable(primary,
                            ContextCompat.getColor(this , R.color.boom_menu_color_pattern_border_normal), false));
                }
            }
        }
    }

    /**
     * These enabled states are the only bounds on the counts: items stay within 1 to 36 and pages
     * within 1 to 5. The page limits match the counts rebuildPages accepts.
     */
    private void updateButtonStates() {
        if (itemCount >= 36) {
            deleteItemButton.setEnabled(true);
            addItemButton.setEnabled(false);
        } else if (itemCount <= 1) {
            deleteItemButton.setEnabled(false);
            addItemButton.setEnabled(true);
        } else {
            deleteItemButton.setEnabled(true);
            addItemButton.setEnabled(true);
        }

        if (pageCount >= 5) {
            deletePageButton.setEnabled(true);
            addPageButton.setEnabled(false);
        } else if (pageCount <= 1) {
            deletePageButton.setEnabled(false);
            addPageButton.setEnabled(true);
        } else {
            deletePageButton.setEnabled(true);
            addPageButton.setEnabled(true);
        }
    }


    /**
     * Registers the six swatches only once; their tags are the theme names that onThemeClick and
     * refreshThemeViews compare without regard to case.
     */
    private void initThemeViews() {
        if (themeViews.size() <= 0) {
            View view = findViewById(R.id.color_custom);
            view.setTag("THEME_CUSTOM");
            view.setOnClickListener(v -> onThemeClick(v));
            themeViews.add(view);

            view = findViewById(R.id.color_default);
            view.setTag("THEME_DEFAULT");
            view.setOnClickListener(v -> onThemeClick(v));
            themeViews.add(view);

            view = findViewById(R.id.color_pink);
            view.setTag("THEME_PINK");
            view.setOnClickListener(v -> onThemeClick(v));
            themeViews.add(view);

            view = findViewById(R.id.color_white);
            view.setTag("THEME_WHITE");
            view.setOnClickListener(v -> onThemeClick(v));
            themeViews.add(view);

            view = findViewById(R.id.color_green);
            view.setTag("THEME_GREEN");
            view.setOnClickListener(v -> onThemeClick(v));
            themeViews.add(view);

            view = findViewById(R.id.color_blue);
            view.setTag("THEME_BLUE");
            view.setOnClickListener(v -> onThemeClick(v));
            themeViews.add(view);
        }

        refreshThemeViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        menuId = intent.getLongExtra("id", 0);
        // The all-menus setting replaces the passed id with 0, so the edits go to the shared
        // record.
        if (AppSettings.getInstance().isBoomMenuSettingsForAll()) {
            menuId = 0;
        }
        themeHelper = new ThemeColors(this, menuId);
        prefs = new BoomMenuSettings(menuId);
        itemCount = prefs.getItemCount();
        pageCount = prefs.getPageCount();
        opacity = prefs.getBackgroundOpacity();
        shortNameEnabled = prefs.isItemNameVisible();
        manualColumnCount = prefs.getMaxSpanCount();
        // A stored manual count overrides the stored span count.
        if (manualColumnCount == -1) {
            columnCount = prefs.getSpanCount();
        } else {
            columnCount = manualColumnCount;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            String menuTitle = intent.getStringExtra("title");
            if (TextUtils.isEmpty(menuTitle)) {
                actionBar.setTitle(R.string.custom_menu);
            } else {
                // Shows the base title followed by the menu name in parentheses when a name was
                // passed.
                actionBar.setTitle(String.format(Locale.getDefault(), "%s (%s)",
                        getString(R.string.custom_menu), menuTitle));
            }
        }

        setContentView(R.layout.activity_boom_menu_edit);

        ((TextView) findViewById(R.id.tips)).setText(
                String.format(Locale.getDefault(), "* %s",
                        getString(R.string.long_press_to_change_order)));
        ((TextView) findViewById(R.id.tips2)).setText(String.format(Locale.getDefault(), "* %s",
                getString(R.string.swipe_pages_left_right)));

        themeName = themeHelper.getThemeName();
        themeColor = themeHelper.getPrimary();
        pageGroup = findViewById(R.id.boom_menu_page_group);
        backgroundImage = findViewById(R.id.boom_menu_background);

        spanCountGroup = findViewById(R.id.span_count_group);
        spanCountGroup.setVisibility(View.VISIBLE);

        View view = spanCountGroup.findViewById(androidx.work.R.id.icon);
        view.setVisibility(View.GONE);
        view = spanCountGroup.findViewById(R.id.action_button);
        view.setOnClickListener(spanClickListener);
        TextView labelView = spanCountGroup.findViewById(R.id.action_label);
        TextView nameView = spanCountGroup.findViewById(R.id.name);
        labelView.setText(R.string.number_of_column);
        if (manualColumnCount == -1) {
            nameView.setText(R.string.automatic_column);
        } else {
            nameView.setText(String.valueOf(columnCount));
        }
        // Initial option list, which the span dialog rebuilds on each click anyway.
        columnOptions.add(getString(R.string.automatic_column));
        int maxAutoCount = ScreenLockUtils.computeFittingColumnCount(100, shortNameEnabled);
        for(int i = 1; i <= maxAutoCount; i++) {
            columnOptions.add(String.valueOf(i));
        }

        View opacityGroup = findViewById(R.id.background_opacity_group);
        opacitySeekBar = opacityGroup.findViewById(R.id.seek_bar_controller);
        opacitySeekBar.getThumb().setColorFilter(
                ContextCompat.getColor(this, R.color.list_item_pressed), PorterDuff.Mode.SRC_IN);
        opacitySeekBar.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.list_item_pressed), PorterDuff.Mode.SRC_IN);
        // The listener is attached before setProgress so that the loaded opacity also reaches the
        // background alpha.
        opacitySeekBar.setOnSeekBarChangeListener(opacityChangeListener);
        opacitySeekBar.setProgress(opacity);

        animationEnabled = prefs.isQuickMenuAnimation();
        animationGroup = findViewById(R.id.display_animation);
        animationGroup.setVisibility(View.VISIBLE);
        labelView = animationGroup.findViewById(R.id.text1);
        labelView.setText(R.string.quick_menu_animation);
        SLCheckBox checkBox = animationGroup.findViewById(R.id.checkbox);
        checkBox.setCheckedNoAnimation(animationEnabled);
        animationGroup.setOnClickListener(animationToggleListener);

        centerOnScreen = prefs.isInCenterScreen();
        centerGroup = findViewById(R.id.display_in_center_group);
        centerGroup.setVisibility(View.VISIBLE);
        labelView = centerGroup.findViewById(R.id.text1);
        labelView.setText(R.string.display_in_center_screen);
        checkBox = centerGroup.findViewById(R.id.checkbox);
        checkBox.setCheckedNoAnimation(centerOnScreen);
        centerGroup.setOnClickListener(centerToggleListener);

        nameGroup = findViewById(R.id.display_item_name_group);
        nameGroup.setVisibility(View.VISIBLE);
        labelView = nameGroup.findViewById(R.id.text1);
        labelView.setText(R.string.quick_menu_display_shortcut_name);
        checkBox = nameGroup.findViewById(R.id.checkbox);
        checkBox.setCheckedNoAnimation(shortNameEnabled);
        nameGroup.setOnClickListener(shortNameToggleListener);

        if (BadgeInfo.isShowBadge(ScreenLockUtils.getAppContext(), "BADGE_BOOM_MENU_ITEM_NAME")) {
            view = nameGroup.findViewById(R.id.badge);
            view.setVisibility(View.VISIBLE);
        }

        // The preview and pager must exist before applyThemeBackground, because that method also
        // styles the pager indicator.
        rebuildPages(pageCount);
        applyThemeBackground(themeName, themeColor);
        FloatingShortcutService.sendIconVisibility(this, false);

        // The custom color group is hidden when ThemeColors.supportsCustomTint() returns false.
        // Its swatch is still registered below.
        if (!ThemeColors.supportsCustomTint()) {
            view = findViewById(R.id.color_custom_group);
            view.setVisibility(View.GONE);
        }
        initThemeViews();
        view = findViewById(R.id.cancel);
        view.setOnClickListener(v -> onCancel(v));
        view = findViewById(R.id.finish);
        view.setOnClickListener(v -> onFinish(v));
        deletePageButton = findViewById(R.id.delete_page_btn);
        deletePageButton.setImageDrawable(ScreenLockUtils.getSwatchDrawable(R.drawable.delete_page));
        deletePageButton.setOnClickListener(view1 -> onDeletePage(view1));
        addPageButton = findViewById(R.id.add_page_btn);
        addPageButton.setImageDrawable(ScreenLockUtils.getSwatchDrawable(R.drawable.add_page));
        addPageButton.setOnClickListener(view1 -> onAddPage(view1));
        deleteItemButton = findViewById(R.id.delete_item_btn);
        deleteItemButton.setImageDrawable(ScreenLockUtils.getSwatchDrawable(R.drawable.delete_item));
        deleteItemButton.setOnClickListener(view1 -> onDeleteItem(view1));
        addItemButton = findViewById(R.id.add_item_btn);
        addItemButton.setImageDrawable(ScreenLockUtils.getSwatchDrawable(R.drawable.add_item));
        addItemButton.setOnClickListener(view1 -> onAddItem(view1));
        // Must run after all four buttons are bound, because it dereferences each of them.
        updateButtonStates();

        BadgeInfo.viewBadge(this, "BADGE_BOOM_MENU_ITEM_NAME");
    }

    /**
     * Every editing handler checks this first and ignores input when it returns true. Here it
     * always returns false, so each handler proceeds.
     */
    public boolean isInteractionBlocked() {
        return false;
    }
}
