/*
 * Resolves a menu's theme colors from a theme name and a custom primary color kept in
 * SettingsPrefs. Named themes map to color resources, and unrecognized names fall back to the
 * default resources. THEME_CUSTOM uses the stored color and, on Android N and later, derives text
 * and highlight colors from it, otherwise falling back to defaultAccent. The constructor calls
 * load, and every getter resolves from the fields it fills. setTheme persists the name, and the
 * color only for THEME_CUSTOM.
 */
package com.welsaro.screenlock.boommenu;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

public class ThemeColors {
    /**
     * Serves as the default stored primary color and as the custom-theme text color before Android
     * N.
     */
    public static int defaultAccent = Color.parseColor("#00bcd4");

    private int themeColor;
    private String themeName;
    private Context appContext;
    private SettingsPrefs themeStore;

    public ThemeColors(Context context, long menuId) {
        this.appContext = context.getApplicationContext();
        this.themeStore = createThemeStore(menuId);
        this.load();
    }

    /**
     * Ids of zero or below share the plain "Theme" store; any positive id gets its own "Theme"+id
     * store, with "Theme" and "ThemeCurrent" passed as extra arguments.
     */
    public static SettingsPrefs createThemeStore(long menuId) {
        if (menuId <= 0L) {
            return new SettingsPrefs(ScreenLockUtils.getAppContext(), "Theme");
        }
        return new SettingsPrefs(ScreenLockUtils.getAppContext(), "Theme" + menuId, "Theme", "ThemeCurrent");
    }

    public static boolean supportsCustomTint() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Moves each RGB channel toward 255 for a positive percentage or toward 0 for a negative one,
     * by that fraction of the distance. For example, channel 128 at 0.5 becomes
     * 128+round(127*0.5)=192, and at -0.5 becomes 128-64=64.
     */
    private static int shiftColor(int color, double percentage) {
        // The hex round trip masks off alpha, so rgb holds only the 24 color bits and alpha is
        // restored separately at the end.
        final String hexColor = String.format("#%06X", color & 0x00FFFFFF);
        final long rgb = Long.parseLong(hexColor.substring(1), 16);
        final double goal = percentage < 0.0 ? 0.0 : 255.0;
        if (percentage < 0.0)
            percentage *= -1.0;
        long red = (rgb >> 16);
        red += Math.round((goal - red) * percentage);
        long green = ((rgb >> 8) & 0xFF);
        green += Math.round((goal - green) * percentage);
        long blue = (rgb & 0xFF);
        blue += Math.round((goal - blue) * percentage);
        final int alpha = Color.alpha(color);
        return Color.argb(alpha, (int) red, (int) green, (int) blue);
    }

    /**
     * Dark colors, with luminance up to 0.35, are lightened by 80% at luminance 0 up to 90% at
     * 0.35. Brighter colors are darkened by 70% at 0.35 down to 60% at 1. Color.luminance(int)
     * exists only from API 24, and resolvePrimaryText calls this only on Android N or later.
     */
    public static int getTextTint(int color) {
        final double luminance = Color.luminance(color);
        if (luminance <= 0.35) {
            return shiftColor(color, 0.9 - ((0.35 - luminance) * 0.28571428571428564));
        } else {
            return shiftColor(color, -0.6 - ((1 - luminance) * 0.1538461538461538));
        }
    }

    /**
     * Picks a fixed color by luminance band and strictly dominant channel; ties, such as any gray
     * where all channels are equal, fall through to the last branch of each band.
     */
    public static int getHighlightTint(int color) {
        final double luminance = ColorUtils.calculateLuminance(color);
        final int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
        if (luminance <= 0.35) {
            if (red > green && red > blue) {
                return Color.parseColor("#41EAD4");
            } else if (green > red && green > blue) {
                return Color.parseColor("#73D2DE");
            } else if (blue > green && blue > red) {
                return Color.parseColor("#EF3E36");
            } else {
                return Color.parseColor("#1eb9d3");
            }
        } else {
            if (red > green && red > blue) {
                return Color.parseColor("#3B60E4");
            } else if (green > red && green > blue) {
                return Color.parseColor("#FF4A1C");
            } else if (blue > green && blue > red) {
                return Color.parseColor("#D7263D");
            } else {
                return Color.parseColor("#F55D3E");
            }
        }
    }

    public int getPrimary() {
        return resolvePrimary(appContext, themeName, themeColor);
    }

    /**
     * Names are matched ignoring case; THEME_CUSTOM returns currentColor unchanged, and any
     * unrecognized name gets the default resource.
     */
    public int resolvePrimary(Context context, String name, int currentColor) {
        if (name.equalsIgnoreCase("THEME_PINK")) {
            return ContextCompat.getColor(context, R.color.pink_primary);
        } else if (name.equalsIgnoreCase("THEME_WHITE")) {
            return ContextCompat.getColor(context, R.color.white_primary);
        } else if (name.equalsIgnoreCase("THEME_GREEN")) {
            return ContextCompat.getColor(context, R.color.green_primary);
        } else if (name.equalsIgnoreCase("THEME_BLUE")) {
            return ContextCompat.getColor(context, R.color.blue_primary);
        } else if (name.equalsIgnoreCase("THEME_CUSTOM")) {
            return currentColor;
        } else {
            return ContextCompat.getColor(context, R.color.default_primary);
        }
    }

    public int getPrimaryText() {
        return resolvePrimaryText(appContext, themeName, themeColor);
    }

    public int resolvePrimaryText(Context context, String name, int currentColor) {
        if (name.equalsIgnoreCase("THEME_PINK")) {
            return ContextCompat.getColor(context, R.color.pink_primary_text);
        } else if (name.equalsIgnoreCase("THEME_WHITE")) {
            return ContextCompat.getColor(context, R.color.white_primary_text);
        } else if (name.equalsIgnoreCase("THEME_GREEN")) {
            return ContextCompat.getColor(context, R.color.green_primary_text);
        } else if (name.equalsIgnoreCase("THEME_BLUE")) {
            return ContextCompat.getColor(context, R.color.blue_primary_text);
        } else if (name.equalsIgnoreCase("THEME_CUSTOM") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getTextTint(currentColor);
        } else if (name.equalsIgnoreCase("THEME_CUSTOM")) {
            return defaultAccent;
        }
        return ContextCompat.getColor(context, R.color.default_primary_text);
    }

    public int getPrimaryTextHighlight() {
        return resolvePrimaryTextHighlight(appContext, themeName, themeColor);
    }

    /**
     * Follows the same name mapping as resolvePrimaryText, but the custom theme derives its color
     * from getHighlightTint.
     */
    public int resolvePrimaryTextHighlight(Context context, String name, int currentColor) {
        if (name.equalsIgnoreCase("THEME_PINK")) {
            return ContextCompat.getColor(context, R.color.pink_primary_text_highlight);
        } else if (name.equalsIgnoreCase("THEME_WHITE")) {
            return ContextCompat.getColor(context, R.color.white_primary_text_highlight);
        } else if (name.equalsIgnoreCase("THEME_GREEN")) {
            return ContextCompat.getColor(context, R.color.green_primary_text_highlight);
        } else if (name.equalsIgnoreCase("THEME_BLUE")) {
            return ContextCompat.getColor(context, R.color.blue_primary_text_highlight);
        } else if (name.equalsIgnoreCase("THEME_CUSTOM") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getHighlightTint(currentColor);
        } else if (name.equalsIgnoreCase("THEME_CUSTOM")) {
            return defaultAccent;
        }
        return ContextCompat.getColor(context, R.color.default_primary_text_highlight);
    }

    public String getThemeName() {
        return themeName;
    }

    /**
     * Missing values fall back to THEME_DEFAULT and defaultAccent.
     */
    public void load() {
        themeName = themeStore.getString("ThemeCurrent", "THEME_DEFAULT");
        themeColor = themeStore.getInt("ThemePrimaryColor", defaultAccent);
    }

    /**
     * Only the name field is updated in memory; the color is stored, only for THEME_CUSTOM, and
     * reaches themeColor on the next load.
     */
    public void setTheme(String themeName, int primaryColor) {
        this.themeName = themeName;
        themeStore.putString("ThemeCurrent", themeName);
        if (this.themeName.equalsIgnoreCase("THEME_CUSTOM"))
            themeStore.putInt("ThemePrimaryColor", primaryColor);
    }
}
