/*
 * Checks that badges are tracked per key: both keys start shown, and viewing one hides it for good
 * while the other stays shown.
 */
package com.welsaro.base.badge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeInfoTest {

    @Test
    public void badgeShowsUntilViewedOncePerKey() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(BadgeInfo.isShowBadge(context, "BADGE_BOOM_MENU_SETTING"));
        assertTrue(BadgeInfo.isShowBadge(context, "BADGE_LIST_NEW_ICON"));

        BadgeInfo.viewBadge(context, "BADGE_BOOM_MENU_SETTING");

        assertFalse(BadgeInfo.isShowBadge(context, "BADGE_BOOM_MENU_SETTING"));
        // Asked twice to show that reading the flag does not turn the badge back on.
        assertFalse(BadgeInfo.isShowBadge(context, "BADGE_BOOM_MENU_SETTING"));
        assertTrue(BadgeInfo.isShowBadge(context, "BADGE_LIST_NEW_ICON"));
    }
}
