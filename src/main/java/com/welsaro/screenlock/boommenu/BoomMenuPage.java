/*
 * Builds one grid page of a menu whose items can be reordered by long-press drag, backed by a
 * BoomMenuStore and per-menu BoomMenuSettings. The constructor seeds default items on first launch
 * and inflates the page. It then lets the drag manager wrap BoomMenuAdapter, and the RecyclerView
 * gets the wrapper rather than the adapter itself. Taps reach onItemClick: with isActive true they
 * edit the tapped slot, otherwise they run the item's action. Theme changes from setTheme stay in
 * memory and reach ThemeColors only through saveTheme. release tears down the drag manager, the
 * RecyclerView link and the wrapper, after which the null checks turn notifyDataChanged and
 * onPause into no-ops.
 */
package com.welsaro.screenlock.boommenu;

import android.app.Activity;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.welsaro.screenlock.ActionChooserDialog;
import com.welsaro.screenlock.BoomMenuEditActivity;
import com.welsaro.screenlock.item.BoomMenuItem;
import com.welsaro.screenlock.util.BoomMenuSettings;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

import java.util.HashSet;

public class BoomMenuPage {
    private final Activity activity;
    /**
     * pageMode is passed unchanged to performAction when an item runs.
     */
    private final int pageType, pageMode;
    private final ThemeColors themes;
    private final ViewGroup pageView;
    /**
     * Mirrors the adapter's show-names flag so setHighlight can skip redundant updates.
     */
    private boolean highlight;
    private String themeName;
    private int themeColor;
    /**
     * Column count handed to the store and written back by setColumns.
     */
    private int spanCount;
    /**
     * Holds the constructor's isActive; when true, taps edit slots instead of running actions and
     * column changes are not saved.
     */
    private final boolean fromLockScreen;
    private final BoomMenuStore menuModel;
    /**
     * Drag-manager wrapper around menuAdapter; it, not menuAdapter, is the RecyclerView's adapter,
     * so refreshes go through it.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private final BoomMenuAdapter menuAdapter;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private RecyclerViewDragDropManager decorManager;
    private final BoomMenuSettings settings;

    public BoomMenuPage(Activity activity, long menuId, int pageType, ThemeColors themes, boolean isActive, int pageMode, boolean highLight) {
        this.activity = activity;
        this.themes = themes;
        this.fromLockScreen = isActive;
        this.pageMode = pageMode;
        this.pageType = pageType;
        this.settings = new BoomMenuSettings(menuId);
        this.themeName = themes.getThemeName();
        this.themeColor = themes.getPrimary();
        this.highlight = highLight;

        final boolean isFirstLaunch = this.settings.isFirstLaunch();
        // seed page type 1 with a starter set of actions on first launch
        if (pageType == 1 && isFirstLaunch) {
            final HashSet<String> items = new HashSet<>();
            items.add(new BoomMenuItem(0, 14).toJson().toString());
            items.add(new BoomMenuItem(1, 0).toJson().toString());
            // itemIdx counts only items actually added, so positions stay contiguous whatever the
            // SDK checks skip: 0 to 7 on API 21+, 0 to 5 on API 17 to 20, 0 to 3 below API 17.
            int itemIdx = 2;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                items.add(new BoomMenuItem(itemIdx++, 9).toJson().toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                items.add(new BoomMenuItem(itemIdx++, 7).toJson().toString());
                items.add(new BoomMenuItem(itemIdx++, 10).toJson().toString());
            }
            items.add(new BoomMenuItem(itemIdx++, 8).toJson().toString());
            items.add(new BoomMenuItem(itemIdx++, 1).toJson().toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                items.add(new BoomMenuItem(itemIdx++, 5).toJson().toString());
            // Items are saved as a set of JSON strings, which keeps no order of its own; clearing
            // the first-launch flag afterwards stops the seeding from repeating for these
            // settings.
            this.settings.setMenuItems(items);
            this.settings.setFirstLaunch(false);
        }

        this.pageView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.boom_menu_page,
                null, false);
        recyclerView = pageView.findViewById(R.id.recycler_view);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();

        // spanCount comes from the saved item count and goes to the store, while the grid's
        // starting column count is read separately from getSpanCount.
        spanCount = getSavedSpan();
        final int startSpan = this.settings.getSpanCount();
        layoutManager = new GridLayoutManager(activity, startSpan, GridLayoutManager.VERTICAL, false);

        decorManager = new RecyclerViewDragDropManager();
        decorManager.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(activity, R.drawable.material_shadow_z3));
        // Dragging starts only after a 750 ms long press, never on plain movement; the lifted item
        // is drawn at 80% alpha, 1.3x scale and a 15 rotation.
        decorManager.setInitiateOnLongPress(true);
        decorManager.setInitiateOnMove(false);
        decorManager.setLongPressTimeout(750);
        decorManager.setDragStartItemAnimationDuration(250);
        decorManager.setDraggingItemAlpha(0.8f);
        decorManager.setDraggingItemScale(1.3f);
        decorManager.setDraggingItemRotation(15);

        menuModel = new BoomMenuStore(this.settings.getSettings(), pageType, spanCount);
        // With isActive true auto-save is off; saveTheme still writes the store through
        // menuModel.save.
        if (isActive) {
            menuModel.setAutoSave(false);
        } else {
            menuModel.setAutoSave(true);
        }

        menuAdapter = new BoomMenuAdapter(activity, menuModel, themes, themeName, themeColor, highLight);
        menuAdapter.setOnItemClickListener(this::onItemClick);
        // The add button appears only in isActive mode, where tapping it opens the action chooser.
        menuAdapter.setShowAddButton(isActive);

        wrappedAdapter = decorManager.createWrappedAdapter(menuAdapter);

        final DraggableItemAnimator recyclerViewDragDropManager = new DraggableItemAnimator();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(recyclerViewDragDropManager);

        // Only below Lollipop is an item shadow decorator added to the list.
        if (!ScreenLockUtils.isLollipopOrLater()) {
            recyclerView.addItemDecoration(new com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator(
                    (NinePatchDrawable) ContextCompat.getDrawable(activity, R.drawable.material_shadow_z1)));
        }

        // Attached last, after the layout manager, wrapped adapter and animator are set on the
        // RecyclerView.
        decorManager.attachRecyclerView(recyclerView);
    }

    /**
     * Resets the slot in the store, then refreshes the whole list, since the adapter holds no
     * per-item change here.
     */
    private void refreshItem(final int position) {
        menuModel.resetItem(position);
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Delegates to the store only; theme fields and the adapter are left untouched.
     */
    public void resetTheme() {
        menuModel.resetAll();
    }

    public int getSavedSpan() {
        return settings.getItemCount();
    }

    public int getPageType() {
        return pageType;
    }

    public ViewGroup getPageView() {
        return pageView;
    }

    public void notifyDataChanged() {
        if (wrappedAdapter != null)
            wrappedAdapter.notifyDataSetChanged();
    }

    /**
     * Order matters: the drag manager is released before the adapter is detached, and the wrapper
     * chain is released last; each field is nulled so a second call does nothing.
     */
    public void release() {
        if (decorManager != null) {
            decorManager.release();
            decorManager = null;
        }
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
    }

    /**
     * Cancels any drag in progress so no item is left lifted while paused.
     */
    public void onPause() {
        if (decorManager != null)
            decorManager.cancelDrag();
    }

    public void onResume() {

    }

    /**
     * Callback for the action chooser: writes the chosen item into the adapter at the slot that
     * opened it.
     */
    private final ActionChooserDialog.MenuItemListener itemClickListener = new ActionChooserDialog.MenuItemListener() {
        @Override
        public void onMenuItemSelected(int position, BoomMenuItem selected) {
            if (menuAdapter != null)
                menuAdapter.setItem(position, selected);
        }
    };

    /**
     * In isActive mode, taps are ignored while a BoomMenuEditActivity reports blocked interaction.
     * A tap on a normal item resets that slot, and a tap on the add item opens the chooser.
     * Otherwise the item's action runs, with useAssist cleared for the listed type-2 custom ids
     * and for the add item.
     */
    protected void onItemClick(View view, int position, BoomMenuItem item) {
        if (fromLockScreen) {
            if (activity instanceof BoomMenuEditActivity && (((BoomMenuEditActivity) activity).isInteractionBlocked())) {
                return;
            }
            if (!item.isAddItem()) {
                // Posted to the view so the reset and full refresh run after the current click is
                // handled.
                view.post(() -> refreshItem(position));
            } else {
                ActionChooserDialog.show2(activity, 2010,
                        position, itemClickListener, null);
            }
            return;
        }
        boolean useAssist = true;
        if (item.getType() == 2) {
            switch (item.getCustomId()) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 21:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 35:
                case 36:
                case 37:
                    useAssist = false;
                    break;
            }
        } else if (item.isAddItem()) {
            useAssist = false;
        }
        // performAction returning true triggers a full refresh of the adapter.
        if (item.performAction(activity, pageMode, useAssist, true, 0L, null))
            menuAdapter.notifyDataSetChanged();
        if (item.getType() == 2) {
            final int sysAction = item.getCustomId();
            // Type-2 items with custom id 8 or 15 hide this page after their action runs.
            if (sysAction == 8 || sysAction == 15) {
                pageView.setVisibility(View.INVISIBLE);
            }
        } else if (item.isAddItem()) {
            // Outside isActive mode the add item still runs performAction first, then opens the
            // chooser.
            ActionChooserDialog.show2(activity, 2010,
                    position, itemClickListener, null);
        }
    }

    /**
     * Writes the store, then hands the page's current theme name and color to ThemeColors for
     * saving.
     */
    public void saveTheme() {
        menuModel.save();
        themes.setTheme(themeName, themeColor);
    }

    public void saveSpanCount(int spans) {
        this.settings.setItemCount(spans);
    }

    /**
     * The grid's span count is set from the second argument, while the first becomes the store's
     * column count and the saved value. Saving is skipped in isActive mode. The method returns
     * this for chaining and does nothing without a layout manager.
     */
    public BoomMenuPage setColumns(int mColumn, int position) {
        if (layoutManager == null)
            return this;
        layoutManager.setSpanCount(position);
        spanCount = mColumn;
        menuModel.setColumns(mColumn);
        if (wrappedAdapter != null)
            wrappedAdapter.notifyDataSetChanged();
        if (!fromLockScreen)
            saveSpanCount(spanCount);
        return this;
    }

    public void setHighlight(boolean highlight) {
        if (this.highlight == highlight)
            return;
        // The highlight flag is passed to the adapter as its show-names setting.
        menuAdapter.setShowNames(highlight);
        this.highlight = highlight;
    }

    /**
     * Changes only the grid's span count and refreshes the list; nothing is saved or passed to the
     * store.
     */
    public void setSpanCount(int spans) {
        layoutManager.setSpanCount(spans);
        wrappedAdapter.notifyDataSetChanged();
    }

    /**
     * Updates the fields and the adapter's colors, then refreshes through the wrapper; nothing is
     * saved until saveTheme.
     */
    public BoomMenuPage setTheme(String themeName, int primaryColor) {
        this.themeName = themeName;
        this.themeColor = primaryColor;
        if (this.menuAdapter != null)
            this.menuAdapter.setTheme(themeName, primaryColor);
        notifyDataChanged();
        return this;
    }
}
