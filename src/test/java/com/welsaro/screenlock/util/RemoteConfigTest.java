/*
 * Checks the values RemoteConfig returns before any fetch, then writes remote_config.json into the
 * app's files directory and fetches it. Every key present in the file must override its default,
 * the callback must have run by the time the fetch returns, and keys absent from the file keep
 * their defaults.
 */
package com.welsaro.screenlock.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void defaultsUntilAFetchBringsTheFileValues() throws Exception {
        // Defaults before any fetch: VIP off, show result on, a daily check every 24 hours and an
        // empty weather key.
        assertFalse(RemoteConfig.isVipRequired());
        assertTrue(RemoteConfig.isShowResultEnabled());
        assertEquals(24, RemoteConfig.getDailyCheckIntervalHours());
        assertEquals("", RemoteConfig.getWeatherKey());

        Context context = RuntimeEnvironment.getApplication();
        // "vip_required" is written as the number 1 and "show_result_enabled" as a JSON boolean,
        // and both are read back as booleans.
        Files.write(new File(context.getFilesDir(), "remote_config.json").toPath(),
                "{\"vip_required\": 1, \"show_result_enabled\": false, \"daily_check_interval_hours\": 6, \"weather_key\": \"k1\"}"
                        .getBytes(StandardCharsets.UTF_8));
        // A one-element array, because a lambda may only capture effectively final locals but may
        // still write into an array.
        final boolean[] fetched = {false};
        RemoteConfig.fetchRemoteConfig(() -> fetched[0] = true);

        // Checked right after the call returns, so both the fetch and the callback must have run
        // synchronously.
        assertTrue(fetched[0]);
        assertTrue(RemoteConfig.isVipRequired());
        assertFalse(RemoteConfig.isShowResultEnabled());
        assertEquals(6, RemoteConfig.getDailyCheckIntervalHours());
        assertEquals("k1", RemoteConfig.getWeatherKey());
        // Keys the file does not hold keep their defaults.
        assertEquals(30, RemoteConfig.getWeatherUpdateInterval());
    }
}
