/*
 * Runs the floating weather button end to end against a LocalForecastServer started for each test.
 * Setup points RemoteConfig's weather host, key and storage folder at that server and at a bucket
 * folder under the files directory, grants both location permissions and gives GPS a current
 * last-known fix. startWeatherButton turns on the floating shortcut with icon 21 and starts
 * FloatingShortcutService, then picks out the overlay window that holds the temperature view. One
 * test fills the bucket with single-colour PNGs and checks that the temperature and image shown
 * match the server's last answer; the other removes every network and expects the no-network
 * status.
 */
package com.welsaro.screenlock.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsaro.base.icon.IconInfo;
import com.welsaro.screenlock.FloatingShortcutService;
import com.welsaro.screenlock.IconRepository;
import com.welsaro.screenlock.util.RemoteConfig;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WeatherUpdaterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server is created with key "k1", the same key written into the config below.
     */
    private final LocalForecastServer server = new LocalForecastServer("k1");
    /**
     * The bucket is the storage_dir from which the weather images are expected to be read.
     */
    private final File bucket = new File(app.getFilesDir(), "bucket");

    @Before
    public void setUp() throws Exception {
        server.start();
        Files.write(new File(app.getFilesDir(), "remote_config.json").toPath(),
                ("{\"weather_key\": \"k1\", \"weather_host\": \"" + server.getHost()
                        + "\", \"storage_dir\": \"" + bucket.getPath() + "\"}").getBytes(StandardCharsets.UTF_8));
        // With a null callback the fetch completes inside this call, so the server's host and key
        // are in place before any test starts.
        RemoteConfig.fetchRemoteConfig(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location berlin = new Location(LocationManager.GPS_PROVIDER);
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.40);
        berlin.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A fix stamped with the current time at 52.52, 13.40 on an enabled GPS provider, so a
        // last-known location is available to the weather update.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Turns the floating button on with the weather icon as the chooser saves it; its overlay window. */
    private View startWeatherButton() {
        ShadowSettings.setCanDrawOverlays(true);
        IconInfo weather = IconRepository.getInstance().queryIcon(app, 21);
        weather.shortcutType = 2;
        ScreenLockUtils.updateFloatingShortcut(app, true, weather);
        // The service is built from the intent that updateFloatingShortcut queued, and its start
        // adds the overlay window.
        Robolectric.buildService(FloatingShortcutService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Scans every view added to the window manager and returns the first one holding
        // current_temp; if none does, the method returns null and the caller fails on its first
        // lookup.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window.findViewById(R.id.current_temp) != null) {
                return window;
            }
        }
        return null;
    }

    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void floatingButtonShowsTheServersForecast() throws Exception {
        // Every weather image the API's icon codes name, in the storage folder, coloured after its name.
        for (String sky : new String[]{"01", "02", "03", "04", "09", "10", "11", "13", "50"}) {
            for (String time : new String[]{"d", "n"}) {
                // Each icon code with a "d" or "n" suffix, such as "10n", names an IconInfo whose
                // firebasePath, resolved under the bucket, is where its image is written.
                File image = new File(bucket, IconRepository.getInstance().findIconByName(sky + time).firebasePath);
                image.getParentFile().mkdirs();
                Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                // The colour comes from the file name's hash with the alpha forced to 0xff; a
                // fully opaque colour comes back exactly from the lossless PNG, and the assertion
                // recomputes it from the name.
                bitmap.eraseColor(0xff000000 | image.getName().hashCode());
                try (FileOutputStream out = new FileOutputStream(image)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
        View button = startWeatherButton();
        ImageView icon = button.findViewById(R.id.icon_view);
        // Waits up to 200 × 50 ms = 10 s of real time for a BitmapDrawable, idling the looper each
        // round so results posted from elsewhere reach the view.
        for (int i = 0; i < 200 && !(icon.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        // The expected values come from whatever the server last sent rather than from fixed
        // numbers.
        JSONObject current = new JSONObject(server.getLastAnswer()).getJSONObject("current");
        // The temperature is cut to an int by the cast and followed by a degree sign: 21.7 is
        // expected as "21°", and -3.7 as "-3°".
        assertEquals((int) current.getDouble("temp") + "\u00b0", text(button, R.id.current_temp));
        String code = current.getJSONArray("weather").getJSONObject(0).getString("icon");
        String image = new File(IconRepository.getInstance().findIconByName(code).firebasePath).getName();
        // The centre pixel (4, 4) of the 8 × 8 image must carry the colour of the file that the
        // current icon code names.
        assertEquals(0xff000000 | image.hashCode(), ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(4, 4));
    }

    @Test
    public void floatingButtonWithoutANetworkShowsNoNetwork() {
        // With every network cleared, the update has no connection to use.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        View button = startWeatherButton();
        // Five seconds of looper time give the update time to give up and show its status.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertEquals(app.getString(R.string.network_unavailable), text(button, R.id.status));
        assertEquals(View.VISIBLE, button.findViewById(R.id.status).getVisibility());
        // The temperature is INVISIBLE rather than GONE, so it keeps its place in the layout while
        // the status is shown.
        assertEquals(View.INVISIBLE, button.findViewById(R.id.current_temp).getVisibility());
    }
}
