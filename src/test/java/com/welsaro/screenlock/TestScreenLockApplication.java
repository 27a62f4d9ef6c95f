/*
 * Resets a fixed list of singletons by reflection each time Robolectric starts the application,
 * and only then hands over to the regular start-up. Every class found must declare a field named
 * "instance", which is set to null; a class that cannot be loaded is skipped, while any other
 * reflection failure stops start-up with the class name.
 */
package com.welsaro.screenlock;

import java.lang.reflect.Field;

/**
 * The application under Robolectric (robolectric.properties): the app's singletons cache the
 * context and preferences of the first test that used them, so each test's application drops
 * them before it starts the app as ScreenLockApplication does.
 */
public class TestScreenLockApplication extends ScreenLockApplication {
    /**
     * Names are given as strings so that a class missing from a build is skipped at run time
     * instead of breaking compilation.
     */
    private static final String[] SINGLETONS = {
            "com.welsaro.screenlock.util.AppSettings",
            "com.welsaro.screenlock.util.BlockScreenSettings",
            "com.welsaro.screenlock.util.ScreenRecorderPrefs",
            "com.welsaro.screenlock.util.AppShortcutStore",
            "com.welsaro.screenlock.IconRepository",
            "com.welsaro.screenlock.BoostManager",
            "com.welsaro.screenlock.AppAccessibilityService",
            "com.welsaro.base.config.ConfigManager",
            "com.welsaro.base.crash.CrashManager",
            "com.welsaro.base.location.LocationManager2",
            "com.welsaro.base.messaging.MessagingManager",
            "com.welsaro.base.analytics.AnalyticsManager",
    };

    @Override
    public void onCreate() {
        for (String name : SINGLETONS) {
            try {
                // getDeclaredField only finds a field declared on that class itself; a missing or
                // renamed field throws NoSuchFieldException, which is rethrown below as
                // IllegalStateException naming the class.
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                // The null target works because the field is static; the null value drops the
                // cached instance.
                field.set(null, null);
            } catch (ClassNotFoundException e) {
                // not in the build (yet)
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        // The reset has to run before super.onCreate, so that singletons created during start-up
        // bind to this test's application and not to an earlier one.
        super.onCreate();
    }
}
