/*
 * Static helpers for joining string arrays, changing letter case, converting dp to pixels, reading
 * screen size, loading a stored icon list, checking background restriction and checking whether an
 * intent resolves. The methods share no state and need no call order. Each method that takes a
 * Context returns a neutral value when it is null: an empty point, null or false. getIconSet reads
 * through SettingsPrefs from the preferences named "Settings".
 */
package com.welsaro.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndroidUtils {
    /**
     * Joins the arrays in argument order. For example, {"a"} and {"b","c"} give a total of 3, so
     * copyOf yields {"a",null,null} and the loop fills it to {"a","b","c"}.
     */
    public static String[] concatArrays(String[]... arrays) {
        // Determine the length of the result array
        if (arrays.length == 0) {
            // With no arguments, an empty array is returned before arrays[0] is indexed.
            return new String[0];
        }
        int totalLength = 0;
        for (int i = 0; i < arrays.length; i++) {
            totalLength += arrays[i].length;
        }

        // Create the result array
        String[] result = Arrays.copyOf(arrays[0], totalLength);

        // Copy the values
        int offset = arrays[0].length;
        // Starts at 1 because copyOf has already placed arrays[0] at the front.
        for (int i = 1; i < arrays.length; i++) {
            System.arraycopy(arrays[i], 0, result, offset, arrays[i].length);
            offset += arrays[i].length;
        }

        return result;
    }

    public static String capitalize(String string) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }
        // Uses the default locale, so "hELLO" becomes "Hello". A null or empty input is returned
        // unchanged by the check above.
        return string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
    }

    // 将dp转换为px
    public static float dpToPx(float dp) {
        // Uses the system-wide display density, not a given context's, so 16 dp at density 2.0
        // gives 32.0.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return dp * metrics.density;
    }

    /**
     * When includeDecorView is true, this returns the display's real size. When it is false, it
     * returns the system metrics' width and height.
     */
    public static Point getScreenSize(Context ctx, boolean includeDecorView) {
        Point point = new Point();
        if (ctx == null) return point;
        if (includeDecorView) {
            // Below API level 17 this branch is skipped, so the point stays at (0,0).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                WindowManager windowManager = (WindowManager) ctx.getApplicationContext()
                        .getSystemService(Context.WINDOW_SERVICE);
                if (windowManager != null) {
                    windowManager.getDefaultDisplay().getRealSize(point);
                } else {
                    return point;
                }
            }
        } else {
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            point.x = dm.widthPixels;
            point.y = dm.heightPixels;
        }
        return point;
    }

    /**
     * Parses the comma-separated "IconSet" value, so "3,7,12" becomes [3,7,12]. A missing key
     * gives an empty list, and any non-numeric or empty entry makes parseInt throw
     * NumberFormatException.
     */
    public static ArrayList<Integer> getIconSet(Context ctx) {
        if (ctx == null) return null;
        SettingsPrefs prefs = new SettingsPrefs(ctx, "Settings");
        String iconSetString = prefs.getString("IconSet", null);
        if (iconSetString == null) {
            return new ArrayList<>();
        }
        String[] iconListArray = iconSetString.split(",");
        ArrayList<Integer> iconSet = new ArrayList<>();
        for (String string : iconListArray) {
            iconSet.add(Integer.parseInt(string));
        }
        return iconSet;
    }

    public static boolean isBackgroundRestricted(Context ctx) {
        if (ctx == null) return false;
        ActivityManager activityManager = (ActivityManager) ctx.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null)
            return false;
        // isBackgroundRestricted exists only from API 28, so earlier versions report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return activityManager.isBackgroundRestricted();
        }
        return false;
    }

    public static boolean canResolveIntent(Context ctx, Intent intent) {
        if (ctx == null || intent == null) return false;
        PackageManager pm = ctx.getPackageManager();
        int flags = PackageManager.MATCH_DEFAULT_ONLY;
        List<ResolveInfo> list = pm.queryIntentActivities(intent, flags);
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category. The result
        // is true when at least one activity matches.
        return list.size() > 0;
    }
}
