/*
 * A single static lookup of a menu string, read through the given context so it follows that
 * context's language.
 */
package com.welsaro.screenlock.util;

import android.content.Context;

import com.welsaro.screenlockpaid.R;

/**
 * Texts of the boom menu's slots.
 */
public class ActionTextHelper {

    /** The label of an empty slot, which the editor fills with an action when tapped. */
    public static String getAddActionText(Context context) {
        return context.getString(R.string.boom_menu_add_action);
    }
}
