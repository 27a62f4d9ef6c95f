package com.welsaro.screenlock.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.welsaro.screenlock.util.RemoteConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherUpdaterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalForecastServer server = new LocalForecastServer("k1");
    private final List<Integer> states = new ArrayList<>();
    private WeatherInfo info;
    private WeatherUpdater updater;

    @Before
    public void setUp() throws Exception {
        server.start();
        Files.write(new File(app.getFilesDir(), "remote_config.json").toPath(),
                ("{\"weather_key\": \"k1\", \"weather_host\": \"" + server.getHost() + "\"}").getBytes(StandardCharsets.UTF_8));
        RemoteConfig.fetchRemoteConfig(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location berlin = new Location(LocationManager.GPS_PROVIDER);
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.40);
        berlin.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin);
        updater = new WeatherUpdater(app);
    }

    @After
    public void tearDown() throws Exception {
        updater.stop();
        server.stop();
    }

    private void startAndWait(int finalState) throws InterruptedException {
        updater.start((weatherInfo, state) -> {
            states.add(state);
            info = weatherInfo;
        });
        for (int i = 0; i < 200 && updater.getState() != finalState; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void forecastForTheDeviceLocationComesFromTheServer() throws Exception {
        startAndWait(0);

        assertEquals(0, updater.getState());
        JSONObject answer = new JSONObject(server.getLastAnswer());
        assertEquals(52.52, answer.getDouble("lat"), 0);
        JSONObject current = answer.getJSONObject("current");
        assertEquals(String.valueOf((int) current.getDouble("temp")), info.tempCelsius);
        assertEquals(current.getJSONArray("weather").getJSONObject(0).getString("icon"), info.icon);
        assertEquals(current.getLong("sunset") * 1000, info.sunsetTime);
    }

    @Test
    public void withoutANetworkTheStateIsNoNetwork() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();

        startAndWait(3);

        assertEquals(Integer.valueOf(3), states.get(states.size() - 1));
        assertNull(info);
        assertNull(server.getLastAnswer());
    }
}
