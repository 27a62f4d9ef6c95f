/*
 * Maps numeric icon ids to IconInfo descriptors, maps weather condition codes to Firebase Storage
 * image paths, and builds the ordered icon list. createInfo is the single id table: a few ids get
 * fixed drawables or frame animations, ids 2 to 129 fall back to numbered asset files, and ids of
 * -10000 or below are checked against the icon set from AndroidUtils. getIconInfo returns one
 * entry from that table. getIconInfos gathers entries through putInfo into a map keyed by id, each
 * stamped with an order, then sorts them ascending by that order. newRequest hands out a fresh
 * DefaultIconBuilder on each call.
 */
package com.welsaro.icon.provider;

import android.content.Context;
import android.text.TextUtils;

import com.welsaro.base.AndroidUtils;
import com.welsaro.base.icon.IconInfo;
import com.welsaro.base.icon.IconProvider;
import com.welsaro.base.icon.IconRequestBuilder;
import com.welsaro.screenlockpaid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

public class IconInfoProvider implements IconProvider {

    /**
     * Same as putInfo with isNew false, used for every entry not flagged as new.
     */
    private static void putDefault(Context context, ConcurrentHashMap<Integer, IconInfo> infoMap, int id, int order) {
        putInfo(context, infoMap, id, order, false);
    }

    /**
     * Ids that createInfo does not know are skipped silently. Putting an id a second time replaces
     * the earlier entry, order included, so each id appears at most once.
     */
    private static void putInfo(Context context, ConcurrentHashMap<Integer, IconInfo> infoMap, int id, int order, boolean isNew) {
        IconInfo info = createInfo(context, id);
        if (info == null) {
            return;
        }
        info.order = order;
        info.isNew = isNew;
        infoMap.put(id, info);
    }

    /**
     * The exact-id checks come before the range checks, so ids such as 21, 59, 70, 106, 113, 116
     * and 117 never reach the asset-file ranges. Returns null for any id no branch covers.
     */
    private static IconInfo createInfo(Context context, int id) {
        if (id == 2000) {
            IconInfo info = new IconInfo(id, -1);
            info.sourceType = 8;
            info.iconResId = R.drawable.ic_rail;
            return info;
        } else if (id == -2) {
            IconInfo info = new IconInfo(id, -1);
            info.sourceType = 2;
            info.iconResId = R.drawable.app_icon;
            return info;
        } else if (id == 0) {
            // Id 0 gets only a source type and no drawable or asset.
            IconInfo info = new IconInfo(id, -1);
            info.sourceType = 7;
            return info;
        } else if (id == 21) {
            IconInfo info = new IconInfo(id, -1);
            info.sourceType = 3;
            info.iconResId = R.drawable.z_inside_battery_icon_32;
            return info;
        } else if (id == 113) {
            IconInfo info = new IconInfo(id, -1);
            info.sourceType = 6;
            info.iconResId = R.drawable.z_fa_automobile_icon_32;
            return info;
        } else if (id <= -10000) {
            // An id of -10000 or below always yields an entry. sourceType is set to 4 only when
            // the id is in the current icon set, and a null set counts as no match.
            IconInfo info = new IconInfo(id, -1);
            ArrayList<Integer> iconSet = AndroidUtils.getIconSet(context);
            if (iconSet != null) {
                for (int value : iconSet) {
                    if (id == value) {
                        info.sourceType = 4;
                        break;
                    }
                }
            }
            return info;
        } else if (id == 1) {
            return new IconInfo(id, -1, R.drawable.googlus_g_circle_icon);
        } else if (id == 59) {
            // The frame array and the duration array are parallel: each frame shows for the
            // duration at the same index, here 1, 500 and 500.
            return new IconInfo(id, -1,
                    R.drawable.googlus_g_plus_icon,
                    new int[]{R.drawable.googlus_g_square_pressed_icon, R.drawable.googlus_g_plus_icon, R.drawable.googlus_g_square_pressed_icon},
                    new int[]{1, 500, 500}
            );
        } else if (id == 70) {
            return new IconInfo(id, -1,
                    R.drawable.screen_lock_youtube_icon,
                    new int[]{R.drawable.screen_lock_youtube_top_half_icon, R.drawable.screen_lock_youtube_icon, R.drawable.screen_lock_youtube_top_half_icon},
                    new int[]{1, 500, 500}
            );
        } else if (id == 106) {
            return new IconInfo(id, -1, R.drawable.clock_icon);
        } else if (id == 116) {
            return new IconInfo(id, -1,
                    R.drawable.facebook_blue_square_round_icon,
                    new int[]{R.drawable.facebook_f_blue_normal_icon, R.drawable.facebook_blue_square_round_icon, R.drawable.facebook_f_blue_normal_icon},
                    new int[]{1, 500, 500}
            );
        } else if (id == 117) {
            return new IconInfo(id, -1,
                    R.drawable.fb_messenger_circle_colored_icon,
                    new int[]{R.drawable.fb_messenger_circle_colored_icon, R.drawable.fb_messenger_colored_icon, R.drawable.fb_messenger_circle_colored_icon},
                    new int[]{1, 500, 500}
            );
        } else if (2 <= id && id <= 20) {
            // Ids 2 to 20 use their own number, e.g. 7 gives icon/screen_lock_icon_7.png. The next
            // branch uses id - 1, so 22 gives icon/screen_lock_icon_21.png and 92 gives
            // icon/screen_lock_icon_91.png.
            return new IconInfo(id, -1, "icon/screen_lock_icon_" + id + ".png");
        } else if (21 <= id && id <= 129) {
            // asset numbering skips one from id 21 on
            return new IconInfo(id, -1, "icon/screen_lock_icon_" + (id - 1) + ".png");
        } else {
            // Anything else, e.g. 130, -1 or -5, has no entry. getIconInfo turns that into
            // IconInfo(-1), and putInfo skips it.
            return null;
        }
    }

    @Override
    public IconInfo getIconInfo(Context context, int id) {
        IconInfo info = createInfo(context, id);
        // Never returns null; unknown ids get a placeholder entry with id -1.
        return info == null ? new IconInfo(-1) : info;
    }

    @Override
    public IconInfo findIconInfo(String url) {
        // Every call starts from this default, so a null or empty code, or any code not listed
        // below, gets the sun-with-clouds image with sourceType 5.
        IconInfo info = new IconInfo(21, 1);
        info.sourceType = 5;
        info.firebasePath = "weather/weather_sun_minimal_clouds.png";
        if (TextUtils.isEmpty(url)) {
            return info;
        }
        // Codes are matched ignoring case, so "10N" gives the night rain image. Some codes share
        // an image: 03d and 04d, 03n and 04n, 09n and 10n. 02d equals the default.
        if (url.equalsIgnoreCase("01d")) {
            info.firebasePath = "weather/weather_sun.png";
        } else if (url.equalsIgnoreCase("01n")) {
            info.firebasePath = "weather/weezle_fullmoon.png";
        } else if (url.equalsIgnoreCase("02d")) {
            info.firebasePath = "weather/weather_sun_minimal_clouds.png";
        } else if (url.equalsIgnoreCase("02n")) {
            info.firebasePath = "weather/weezle_moon_cloud.png";
        } else if (url.equalsIgnoreCase("03d")) {
            info.firebasePath = "weather/weather_overcast.png";
        } else if (url.equalsIgnoreCase("03n")) {
            info.firebasePath = "weather/weezle_moon_cloud_medium.png";
        } else if (url.equalsIgnoreCase("04d")) {
            info.firebasePath = "weather/weather_overcast.png";
        } else if (url.equalsIgnoreCase("04n")) {
            info.firebasePath = "weather/weezle_moon_cloud_medium.png";
        } else if (url.equalsIgnoreCase("09d")) {
            info.firebasePath = "weather/weather_rain.png";
        } else if (url.equalsIgnoreCase("09n")) {
            info.firebasePath = "weather/weezle_night_rain.png";
        } else if (url.equalsIgnoreCase("10d")) {
            info.firebasePath = "weather/weather_sun_and_rain.png";
        } else if (url.equalsIgnoreCase("10n")) {
            info.firebasePath = "weather/weezle_night_rain.png";
        } else if (url.equalsIgnoreCase("11d")) {
            info.firebasePath = "weather/weather_sun_thunder_rain.png";
        } else if (url.equalsIgnoreCase("11n")) {
            info.firebasePath = "weather/weezle_night_thunder_rain.png";
        } else if (url.equalsIgnoreCase("13d")) {
            info.firebasePath = "weather/weather_snow.png";
        } else if (url.equalsIgnoreCase("13n")) {
            info.firebasePath = "weather/weezle_night_and_snow.png";
        } else if (url.equalsIgnoreCase("50d")) {
            info.firebasePath = "weather/weather_fog.png";
        } else if (url.equalsIgnoreCase("50n")) {
            info.firebasePath = "weather/weezle_night_fog.png";
        }
        return info;
    }

    @Override
    public IconRequestBuilder newRequest() {
        // A new builder per call, because a builder keeps its key, size and flag between builds.
        return new DefaultIconBuilder();
    }

    @Override
    public ArrayList<IconInfo> getIconInfos(Context context, int profileId, boolean useWaniKani) {
        // Keyed by id, so an id put twice keeps only its last order. The map's iteration order
        // plays no part once the list is sorted.
        ConcurrentHashMap<Integer, IconInfo> infoMap = new ConcurrentHashMap<>();
        System.currentTimeMillis();
        // pinned to the top of the sorted list
        putDefault(context, infoMap, -2, -1000);
        // Order -1000 for id -2 and -100 for id 0 put them before all icon-set entries unless the
        // set has more than 99 ids.
        putDefault(context, infoMap, 0, -100);

        // icon set entries get negative orders, so they come before the built-in icons
        ArrayList<Integer> iconSet = AndroidUtils.getIconSet(context);
        if (iconSet != null) {
            // The first set id gets order -1, the next -2 and so on, so later set entries sort
            // earlier. With set ids -10001 then -10002, the orders are -1 and -2, and -10002 comes
            // first. The 100th entry gets -100 and ties with id 0, and the 101st sorts before it.
            int insertOrder = -1;
            for (Integer iconId : iconSet) {
                // A null entry is skipped without using up an order value.
                if (iconId == null) {
                    continue;
                }
                // Built directly rather than through createInfo, so each set entry gets sourceType
                // 4 without a second lookup. A set id of -2 or 0 would replace the pinned entry
                // for that id.
                IconInfo info = new IconInfo(iconId, insertOrder);
                info.sourceType = 4;
                infoMap.put(iconId, info);
                insertOrder--;
            }
        }

        // Profile 2 adds id 21 at order 1, just ahead of the slot-2 icon.
        if (profileId == 2) {
            putDefault(context, infoMap, 21, 1);
        }

        // useWaniKani swaps ids 1 and 106 between order 2 and the later slot after id 92, so both
        // ids appear exactly once either way.
        if (useWaniKani) {
            putDefault(context, infoMap, 1, 2);
        } else {
            putDefault(context, infoMap, 106, 2);
        }
        int insertOrder;
        // Profile 2 takes orders 3 and 4 for ids 2000 and 113, so the running counter starts at 5
        // instead of 3. Id 92 thus gets 5 under profile 2 and 3 otherwise.
        if (profileId == 2) {
            putDefault(context, infoMap, 2000, 3);
            putDefault(context, infoMap, 113, 4);
            insertOrder = 5;
        } else {
            insertOrder = 3;
        }
        // Id 92 falls in the asset range and maps to icon/screen_lock_icon_91.png.
        putDefault(context, infoMap, 92, insertOrder++);
        if (useWaniKani) {
            putDefault(context, infoMap, 106, insertOrder++);
        } else {
            putDefault(context, infoMap, 1, insertOrder++);
        }
        // Ids 123 to 129 are the only entries flagged isNew, and they sit right after the first
        // few icons.
        putInfo(context, infoMap, 123, insertOrder++, true);
        putInfo(context, infoMap, 124, insertOrder++, true);
        putInfo(context, infoMap, 125, insertOrder++, true);
        putInfo(context, infoMap, 126, insertOrder++, true);
        putInfo(context, infoMap, 127, insertOrder++, true);
        putInfo(context, infoMap, 128, insertOrder++, true);
        putInfo(context, infoMap, 129, insertOrder++, true);

        // From here the order of the calls is the display order, since each call takes the next
        // counter value. Moving a line moves that icon in the list.
        putDefault(context, infoMap, 2, insertOrder++);
        putDefault(context, infoMap, 3, insertOrder++);
        putDefault(context, infoMap, 4, insertOrder++);
        putDefault(context, infoMap, 41, insertOrder++);
        putDefault(context, infoMap, 54, insertOrder++);
        putDefault(context, infoMap, 103, insertOrder++);
        putDefault(context, infoMap, 80, insertOrder++);
        putDefault(context, infoMap, 84, insertOrder++);
        putDefault(context, infoMap, 71, insertOrder++);
        putDefault(context, infoMap, 68, insertOrder++);
        putDefault(context, infoMap, 81, insertOrder++);
        putDefault(context, infoMap, 56, insertOrder++);
        putDefault(context, infoMap, 6, insertOrder++);
        putDefault(context, infoMap, 44, insertOrder++);
        putDefault(context, infoMap, 39, insertOrder++);
        putDefault(context, infoMap, 117, insertOrder++);
        putDefault(context, infoMap, 116, insertOrder++);
        putDefault(context, infoMap, 70, insertOrder++);
        putDefault(context, infoMap, 59, insertOrder++);
        putDefault(context, infoMap, 93, insertOrder++);
        putDefault(context, infoMap, 94, insertOrder++);
        putDefault(context, infoMap, 95, insertOrder++);
        putDefault(context, infoMap, 63, insertOrder++);
        putDefault(context, infoMap, 64, insertOrder++);
        putDefault(context, infoMap, 65, insertOrder++);
        putDefault(context, infoMap, 86, insertOrder++);
        putDefault(context, infoMap, 60, insertOrder++);
        putDefault(context, infoMap, 61, insertOrder++);
        putDefault(context, infoMap, 87, insertOrder++);
        putDefault(context, infoMap, 88, insertOrder++);
        putDefault(context, infoMap, 23, insertOrder++);
        putDefault(context, infoMap, 22, insertOrder++);
        putDefault(context, infoMap, 13, insertOrder++);
        putDefault(context, infoMap, 9, insertOrder++);
        putDefault(context, infoMap, 12, insertOrder++);
        putDefault(context, infoMap, 15, insertOrder++);
        putDefault(context, infoMap, 114, insertOrder++);
        putDefault(context, infoMap, 90, insertOrder++);
        putDefault(context, infoMap, 91, insertOrder++);
        putDefault(context, infoMap, 89, insertOrder++);
        putDefault(context, infoMap, 96, insertOrder++);
        putDefault(context, infoMap, 97, insertOrder++);
        putDefault(context, infoMap, 98, insertOrder++);
        putDefault(context, infoMap, 118, insertOrder++);
        putDefault(context, infoMap, 119, insertOrder++);
        putDefault(context, infoMap, 120, insertOrder++);
        putDefault(context, infoMap, 121, insertOrder++);
        putDefault(context, infoMap, 122, insertOrder++);
        putDefault(context, infoMap, 30, insertOrder++);
        putDefault(context, infoMap, 19, insertOrder++);
        putDefault(context, infoMap, 20, insertOrder++);
        putDefault(context, infoMap, 115, insertOrder++);
        putDefault(context, infoMap, 110, insertOrder++);
        putDefault(context, infoMap, 111, insertOrder++);
        putDefault(context, infoMap, 112, insertOrder++);
        putDefault(context, infoMap, 109, insertOrder++);
        putDefault(context, infoMap, 108, insertOrder++);
        putDefault(context, infoMap, 107, insertOrder++);
        putDefault(context, infoMap, 72, insertOrder++);
        putDefault(context, infoMap, 105, insertOrder++);
        putDefault(context, infoMap, 104, insertOrder++);
        putDefault(context, infoMap, 102, insertOrder++);
        putDefault(context, infoMap, 99, insertOrder++);
        putDefault(context, infoMap, 100, insertOrder++);
        putDefault(context, infoMap, 101, insertOrder++);
        putDefault(context, infoMap, 82, insertOrder++);
        putDefault(context, infoMap, 83, insertOrder++);
        putDefault(context, infoMap, 85, insertOrder++);
        putDefault(context, infoMap, 77, insertOrder++);
        putDefault(context, infoMap, 78, insertOrder++);
        putDefault(context, infoMap, 79, insertOrder++);
        putDefault(context, infoMap, 75, insertOrder++);
        putDefault(context, infoMap, 76, insertOrder++);
        putDefault(context, infoMap, 73, insertOrder++);
        putDefault(context, infoMap, 74, insertOrder++);
        putDefault(context, infoMap, 66, insertOrder++);
        putDefault(context, infoMap, 67, insertOrder++);
        putDefault(context, infoMap, 69, insertOrder++);
        putDefault(context, infoMap, 62, insertOrder++);
        putDefault(context, infoMap, 57, insertOrder++);
        putDefault(context, infoMap, 58, insertOrder++);
        putDefault(context, infoMap, 5, insertOrder++);
        putDefault(context, infoMap, 7, insertOrder++);
        putDefault(context, infoMap, 8, insertOrder++);
        putDefault(context, infoMap, 11, insertOrder++);
        putDefault(context, infoMap, 17, insertOrder++);
        putDefault(context, infoMap, 18, insertOrder++);
        putDefault(context, infoMap, 24, insertOrder++);
        putDefault(context, infoMap, 25, insertOrder++);
        putDefault(context, infoMap, 26, insertOrder++);
        putDefault(context, infoMap, 27, insertOrder++);
        putDefault(context, infoMap, 28, insertOrder++);
        putDefault(context, infoMap, 29, insertOrder++);
        putDefault(context, infoMap, 31, insertOrder++);
        putDefault(context, infoMap, 32, insertOrder++);
        putDefault(context, infoMap, 33, insertOrder++);
        putDefault(context, infoMap, 34, insertOrder++);
        putDefault(context, infoMap, 35, insertOrder++);
        putDefault(context, infoMap, 36, insertOrder++);
        putDefault(context, infoMap, 37, insertOrder++);
        putDefault(context, infoMap, 38, insertOrder++);
        putDefault(context, infoMap, 40, insertOrder++);
        putDefault(context, infoMap, 42, insertOrder++);
        putDefault(context, infoMap, 46, insertOrder++);
        putDefault(context, infoMap, 48, insertOrder++);
        putDefault(context, infoMap, 49, insertOrder++);
        putDefault(context, infoMap, 50, insertOrder++);
        putDefault(context, infoMap, 51, insertOrder++);
        putDefault(context, infoMap, 52, insertOrder++);
        putDefault(context, infoMap, 53, insertOrder++);
        // Last entry: with the counter starting at 3 it gets order 122, and under profile 2 it
        // gets 124.
        putDefault(context, infoMap, 55, insertOrder++);

        ArrayList<IconInfo> infos = new ArrayList<>(infoMap.values());
        // Ascending by order. The orders here stay far from int limits, so the subtraction cannot
        // overflow. Ties happen only through the icon-set case with id 0. Their relative order
        // then follows the map's iteration order, which is not the order of insertion.
        Collections.sort(infos, new Comparator<IconInfo>() {
            @Override
            public int compare(IconInfo lhs, IconInfo rhs) {
                return lhs.order - rhs.order;
            }
        });
        // A new list on every call, rebuilt from scratch, including a fresh icon-set lookup.
        return infos;
    }
}
