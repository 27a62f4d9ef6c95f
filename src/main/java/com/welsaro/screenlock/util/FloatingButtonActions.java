/*
 * Maps floating-button gestures to menu items. Each item is kept as a JSON string under its own
 * key in the "FloatingButtonAction" prefs file. Setters write the item's JSON, or an empty string
 * for null, and getters turn an empty string back into null. The assistant and shake-phone getters
 * instead fall back to a new BoomMenuItem(-1, 14). serializeItems reads the seven tap, press and
 * swipe bindings through a fresh instance and joins their custom ids into one string.
 */
package com.welsaro.screenlock.util;

import android.content.Context;
import android.text.TextUtils;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.screenlock.item.BoomMenuItem;

/**
 * 悬浮按钮手势动作设置
 */
public class FloatingButtonActions {
    /**
     * Joins ids in the fixed order single tap, double tap, long press, swipe up, down, left,
     * right, with "/" between them and -1 for an unbound gesture. With only single tap bound to id
     * 3 and swipe up to 8, the result is "3/-1/-1/8/-1/-1/-1". Assistant and shake-phone bindings
     * are not included, and a reader has to split on "/" in this same order.
     */
    public static String serializeItems(Context context) {
        StringBuilder itemKeys = new StringBuilder();
        FloatingButtonActions actions = new FloatingButtonActions(context);
        BoomMenuItem item = actions.getSingleTapItem();
        if (item != null)
            itemKeys.append(item.getCustomId());
        else
            itemKeys.append(-1);
        itemKeys.append("/");

        item = actions.getDoubleTapItem();
        if (item != null)
            itemKeys.append(item.getCustomId());
        else
            itemKeys.append(-1);
        itemKeys.append("/");
        
        item = actions.getLongPressItem();
        if (item != null)
            itemKeys.append(item.getCustomId());
        else
            itemKeys.append(-1);
        itemKeys.append("/");

        item = actions.getSwipeUpItem();
        if (item != null)
            itemKeys.append(item.getCustomId());
        else
            itemKeys.append(-1);
        itemKeys.append("/");

        item = actions.getSingleDownItem();
        if (item != null)
            itemKeys.append(item.getCustomId());
        else
            itemKeys.append(-1);
        itemKeys.append("/");

        item = actions.getSingleLeftItem();
        if (item != null)
            itemKeys.append(item.getCustomId());
        else
            itemKeys.append(-1);
        itemKeys.append("/");

        item = actions.getSingleRightItem();
        if (item != null)
            itemKeys.append(item.getCustomId());
        else
            itemKeys.append(-1);
        // No separator follows the last entry, so the string always has seven fields and six
        // slashes.
        return itemKeys.toString();
    }

    private final Context context;
    private final SettingsPrefs settings;

    public FloatingButtonActions(Context context) {
        this.context = context;
        this.settings = new SettingsPrefs(context, "FloatingButtonAction");
    }

    /**
     * An empty or missing value gives a new BoomMenuItem(-1, 14) rather than null, so this getter
     * never returns null.
     */
    public BoomMenuItem getAssistantItem() {
        String json = settings.getString("assistant", "");
        if (TextUtils.isEmpty(json))
            return new BoomMenuItem(-1, 14);
        else
            return new BoomMenuItem(json);
    }

    /**
     * Returns null when nothing is stored or the stored string is empty, which is what
     * setDoubleTapItem(null) writes. Otherwise the BoomMenuItem constructor parses the JSON.
     */
    public BoomMenuItem getDoubleTapItem() {
        String json = settings.getString("doubleTap", "");
        if (TextUtils.isEmpty(json))
            return null;
        else
            return new BoomMenuItem(json);
    }

    public BoomMenuItem getLongPressItem() {
        String json = settings.getString("longPress", "");
        if (TextUtils.isEmpty(json))
            return null;
        else
            return new BoomMenuItem(json);
    }

    /**
     * Like getAssistantItem, this never returns null: an unset binding falls back to
     * BoomMenuItem(-1, 14).
     */
    public BoomMenuItem getShakePhoneItem() {
        String json = settings.getString("shakePhone", "");
        if (TextUtils.isEmpty(json))
            return new BoomMenuItem(-1, 14);
        else
            return new BoomMenuItem(json);
    }

    public BoomMenuItem getSingleTapItem() {
        String json = settings.getString("singleTap", "");
        if (TextUtils.isEmpty(json))
            return null;
        else
            return new BoomMenuItem(json);
    }

    public BoomMenuItem getSingleDownItem() {
        String json = settings.getString("singleDown", "");
        if (TextUtils.isEmpty(json))
            return null;
        else
            return new BoomMenuItem(json);
    }

    public BoomMenuItem getSingleLeftItem() {
        String json = settings.getString("singleLeft", "");
        if (TextUtils.isEmpty(json))
            return null;
        else
            return new BoomMenuItem(json);
    }

    public BoomMenuItem getSingleRightItem() {
        String json = settings.getString("singleRight", "");
        if (TextUtils.isEmpty(json))
            return null;
        else
            return new BoomMenuItem(json);
    }

    public BoomMenuItem getSwipeUpItem() {
        String json = settings.getString("swipeUp", "");
        if (TextUtils.isEmpty(json))
            return null;
        else
            return new BoomMenuItem(json);
    }

    /**
     * Null clears the binding by storing an empty string. For this key, getAssistantItem then
     * returns its fallback item rather than null.
     */
    public void setAssistantItem(BoomMenuItem item) {
        if (item == null)
            settings.putString("assistant", "");
        else
            settings.putString("assistant", item.toJson().toString());
    }

    public void setDoubleTapItem(BoomMenuItem item) {
        if (item == null)
            settings.putString("doubleTap", "");
        else
            settings.putString("doubleTap", item.toJson().toString());

    }

    public void setLongPressItem(BoomMenuItem item) {
        if (item == null)
            settings.putString("longPress", "");
        else
            settings.putString("longPress", item.toJson().toString());
    }

    /**
     * Null stores an empty string, which getShakePhoneItem turns back into its fallback item.
     */
    public void setShakePhoneItem(BoomMenuItem item) {
        if (item == null)
            settings.putString("shakePhone", "");
        else
            settings.putString("shakePhone", item.toJson().toString());
    }

    /**
     * Writing null here makes getSingleTapItem return null and serializeItems write -1 in its
     * first field.
     */
    public void setSingleTapItem(BoomMenuItem item) {
        if (item == null)
            settings.putString("singleTap", "");
        else
            settings.putString("singleTap", item.toJson().toString());
    }

    public void setSingleDownItem(BoomMenuItem item) {
        if (item == null)
            settings.putString("singleDown", "");
        else
            settings.putString("singleDown", item.toJson().toString());
    }

    public void setSingleLeftItem(BoomMenuItem item) {
        if (item == null)
            settings.putString("singleLeft", "");
        else
            settings.putString("singleLeft", item.toJson().toString());
    }

    public void setSingleRightItem(BoomMenuItem item) {
        if (item == null)
            settings.putString("singleRight", "");
        else
            settings.putString("singleRight", item.toJson().toString());
    }


    public void setSwipeUpItem(BoomMenuItem item) {
        if (item == null)
            settings.putString("swipeUp", "");
        else
            settings.putString("swipeUp", item.toJson().toString());
    }
}
