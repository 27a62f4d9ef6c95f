/*
 * Reads and writes the layout options of one boom menu, in a SettingsPrefs file chosen by menu id.
 * Column counts are stored as -1 until set. getSpanCount fills in its own value on first read from
 * the item count. Both column getters cap their result at the count
 * ScreenLockUtils.computeFittingColumnCount gives for 100 and the name-visibility flag.
 */
package com.welsaro.screenlock.util;

import com.welsaro.base.SettingsPrefs;

import java.util.HashSet;

public class BoomMenuSettings {
    /**
     * An id of zero or below uses the plain "BoomMenu" file. A positive id, for example 7, uses
     * "BoomMenu7" and also passes "BoomMenu" and "menuItems" to SettingsPrefs.
     */
    public static SettingsPrefs createSettings(long menuId) {
        if (menuId <= 0)
            return new SettingsPrefs(ScreenLockUtils.getAppContext(), "BoomMenu");
        else
            return new SettingsPrefs(ScreenLockUtils.getAppContext(),
                    "BoomMenu" + menuId, "BoomMenu", "menuItems");
    }

    private final SettingsPrefs settings;

    public BoomMenuSettings(long menuId) {
        settings = createSettings(menuId);
    }

    public int getBackgroundOpacity() {
        return settings.getInt("BackgroundOpacity", 100);
    }

    public int getItemCount() {
        return settings.getInt("BoomMenuItemCount", 9);
    }

    public boolean isItemNameVisible() {
        return settings.getBoolean("ItemNameVisible", true);
    }

    /**
     * -1 means no limit and is returned unchanged. A stored 6 with a fitting count of 4 yields 4,
     * while a stored 3 stays 3. The capped value is not written back.
     */
    public int getMaxSpanCount() {
        int span = settings.getInt("MaxSpanCount", -1);
        int maxSpan = ScreenLockUtils.computeFittingColumnCount(100, isItemNameVisible());
        if (span != -1 && span > maxSpan)
            return maxSpan;
        return span;
    }

    public int getPageCount() {
        return settings.getInt("BoomMenuPageCount", 1);
    }

    public SettingsPrefs getSettings() {
        return settings;
    }

    /**
     * On the first read the count is computed from the item count and name visibility and then
     * saved, so later reads skip the computation. The cap applies only when a max span has been
     * set. With no max set, a computed 5 is returned even if only 4 fit.
     */
    public int getSpanCount() {
        int span = settings.getInt("SpanCount", -1);
        if (span == -1) {
            span = ScreenLockUtils.computeMenuColumns(getItemCount(), isItemNameVisible());
            setSpanCount(span);
        }
        int maxSpan = ScreenLockUtils.computeFittingColumnCount(100, isItemNameVisible());
        if (getMaxSpanCount() != -1 && span > maxSpan)
            return maxSpan;
        return span;
    }

    public boolean isInCenterScreen() {
        return settings.getBoolean("BoomMenuInCenterScreen", false);
    }

    public boolean isFirstLaunch() {
        return settings.getBoolean("menuFirstLaunch", true);
    }

    public boolean isQuickMenuAnimation() {
        return settings.getBoolean("QuickMenuAnimation", true);
    }

    public void setBackgroundOpacity(int opacity) {
        settings.putInt("BackgroundOpacity", opacity);
    }

    public void setInCenterScreen(boolean centerInScreen) {
        settings.putBoolean("BoomMenuInCenterScreen", centerInScreen);
    }

    public void setFirstLaunch(boolean isFisrtLaunch) {
        settings.putBoolean("menuFirstLaunch", isFisrtLaunch);
    }

    public void setItemCount(int itemCount) {
        settings.putInt("BoomMenuItemCount", itemCount);
    }

    public void setItemNameVisible(boolean isVisible) {
        settings.putBoolean("ItemNameVisible", isVisible);
    }

    public void setMaxSpanCount(int spanCount) {
        settings.putInt("MaxSpanCount", spanCount);
    }

    public void setMenuItems(HashSet<String> itemIds) {
        settings.putStringSet("menuItems", itemIds);
    }

    public void setPageCount(int pagerCount) {
        settings.putInt("BoomMenuPageCount", pagerCount);
    }

    public void setQuickMenuAnimation(boolean isAnimation) {
        settings.putBoolean("QuickMenuAnimation", isAnimation);
    }

    public void setSpanCount(int spanCount) {
        settings.putInt("SpanCount", spanCount);
    }
}
