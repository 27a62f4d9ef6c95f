/*
 * Keeps lock-screen weather current. Screen-on broadcasts, connectivity changes, location fixes
 * and a periodic timer are turned into messages on a main-thread handler, and the handler decides
 * whether a fetch is needed. A fetch waits for one location fix, then passes the language and
 * location to a WeatherSource. The source's onDownloadFinished reply either publishes the result
 * and restarts the timer or schedules a limited number of retries. Each outcome becomes an integer
 * state that setState stores and pushes to the WeatherListener given to start, and stop undoes
 * start's registrations.
 */
package com.welsaro.screenlock.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.base.location.LocationListener;
import com.welsaro.base.location.LocationManager2;
import com.welsaro.screenlock.util.Analytics;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.PermissionRequester;
import com.welsaro.screenlock.util.RemoteConfig;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class WeatherUpdater implements NetworkChangeReceiver.NetworkListener, LocationListener,
        WeatherSource.WeatherSourceListener {
    private static final String logTag = "f";

    private Context context;
    private SettingsPrefs settings;

    /**
     * Delivers the connectivity callback: start registers this object with it and stop unregisters
     * it.
     */
    private NetworkChangeReceiver locationMonitor;

    /**
     * Makes start and stop no-ops when repeated, so registrations are made and undone once per
     * cycle.
     */
    private boolean started = false;

    /**
     * Wall-clock millis of the last successful download, persisted under WeatherLastUpdateTime; 0
     * means none, which makes isStale true.
     */
    private long lastUpdateTime = 0;
    /**
     * True only while state 0 holds weather data; setDataReady mirrors it to settings and start
     * reloads it.
     */
    private boolean dataReady = false;
    private WeatherListener listener = null;

    /**
     * Created in start and shut down in stop; while it is null, scheduleRefresh does nothing, so
     * no periodic refresh exists outside a start/stop cycle.
     */
    private ScheduledExecutorService executor = null;
    /**
     * The single pending periodic refresh; scheduleRefresh cancels it before replacing it.
     */
    private ScheduledFuture scheduledUpdate = null;

    private WeatherSource weatherSource;
    private String language = "";

    /**
     * Failed downloads are retried up to maxRetries times, each posted as message 2 after
     * retryDelayMs (20 seconds); messages 0 and 1 reset the count.
     */
    private int retryCount = 0;
    private int maxRetries = 3;
    private int retryDelayMs = 20000;

    /**
     * Bound to the main looper, so every fetch decision and state change runs on the main thread,
     * even when posted from the executor thread or a broadcast.
     */
    private UpdateHandler handler = new UpdateHandler();
    /**
     * Location of the last successful download; isLocationChanged measures new fixes against it.
     */
    private Location lastLocation;

    private IntentFilter screenOnFilter = new IntentFilter();

    /**
     * Result last stored by setState; it is null or carries failed-download data for states other
     * than 0.
     */
    private WeatherInfo weatherInfo;
    /**
     * Status reported to the listener: -1 before start or after stop, 0 data ready, 1 update
     * needed or no location, 2 location service off, 3 no network, 4 download failed, 5 permission
     * denied, 6 update running.
     */
    private int state = -1;

    private class UpdateHandler extends Handler
    {
        private UpdateHandler()
        {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0: // screen on, network available or scheduled refresh
                    // A new trigger starts a fresh retry budget and drops any queued retry before
                    // checking for an update.
                    resetRetry();
                    updateWeather(false);
                    break;

                case 1: // new location or location changed
                    resetRetry();
                    updateWeather(true);
                    break;

                case 2: // retry on http error
                    // Keeps retryCount, so the limit in onDownloadFinished counts this attempt.
                    updateWeather(false);
                    break;

                case 3: // location service not enabled
                    setState(null, 2);
                    break;

                case 4: // failed querying location because permission is denied
                    setState(null, 5);
                    break;
            }
        }
    }

    /**
     * Registered with screenOnFilter in start and unregistered in stop; each screen-on becomes
     * message 0.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent) {
            if (context != null && intent != null) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action) && handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        }
    };

    public WeatherUpdater(Context context) {
        this.context = context;
        locationMonitor = new NetworkChangeReceiver();
        weatherSource = new WeatherFetcher(context);
        weatherSource.setListener(this);
        settings = new SettingsPrefs(context, "Settings");
        screenOnFilter.addAction(Intent.ACTION_SCREEN_ON);
    }

    /**
     * Clears the retry budget and removes any queued message 2, so an old retry cannot fire after
     * a success or a new trigger.
     */
    private void resetRetry() {
        retryCount = 0;
        if (handler != null)
            handler.removeMessages(2);
    }

    public void updateWeather(boolean locationChanged) {
        // Makes sure a periodic refresh is pending without pushing back one that is already
        // scheduled.
        scheduleAutoRefresh(false);

        final boolean isExpiredData = isStale();
        final boolean isDataReady = isDataReady();
        // A fetch happens when the data is older than the interval, the location moved, or nothing
        // usable is stored; otherwise the call only does the scheduling above.
        if (isExpiredData || locationChanged || !isDataReady)  {
            // 6 means an update is already running
            if (state != 6)
                setState(null, 1);

            // The network and location-service checks come before the running-update check, so an
            // error state can replace 6 and let the next trigger start over.
            if (!NetworkChangeReceiver.isNetworkAvailable(context)) {
                setState(null, 3);
                Logger.logDebug(logTag, "startUpdate() network is not connected");
                return;
            }

            if (!isLocationEnabled()) {
                setState(null, 2);
                Logger.logDebug(logTag, "startUpdate() location service is not enabled");
                return;
            }

            // Only one fetch runs at a time; a running update is left to finish.
            if (state == 6)
                return;

            // One fix per request: the listener takes itself off before it starts the download.
            LocationManager2.getInstance().addListener(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    LocationManager2.getInstance().removeListener(this);
                    startUpdate2(location);
                }
            });
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Check location, update weather when it has been changed by 5 km
        if (location != null) {
            if (isLocationChanged(location)) {
                if (handler != null)
                    handler.sendEmptyMessage(1);
            }
        }
        else {
            // A null fix is explained first by the service being off (message 3), then by denied
            // permission (message 4); otherwise nothing is reported.
            if(!isLocationEnabled()) {
                if (handler != null)
                    handler.sendEmptyMessage(3);
            }
            else if (PermissionRequester.anyDenied(PermissionRequester.PermissionGroups.locationPermissions)) {
                if (handler != null)
                    handler.sendEmptyMessage(4);
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean active) {
        // Only a connection coming up triggers a refresh check; losing it is noticed at the next
        // update attempt.
        if (active) {
            if (handler != null)
                handler.sendEmptyMessage(0);
        }
    }

    /**
     * With reschedule true, the timer restarts from now, so after a success the next refresh lands
     * one full interval later; with false, a pending timer is kept.
     */
    private void scheduleAutoRefresh(boolean reschedule) {
        if (reschedule || scheduledUpdate == null || scheduledUpdate.isDone()) {
            long weatherUpdateInterval = RemoteConfig.getWeatherUpdateInterval();
            scheduleRefresh(weatherUpdateInterval);
        }
    }

    private void scheduleRefresh(long delayMinutes) {
        if (executor == null)
            return;

        if (scheduledUpdate != null) {
            scheduledUpdate.cancel(false);
        }

        // The delay is in minutes; the task runs on the executor thread, so it only posts message
        // 0 to the main-thread handler.
        scheduledUpdate = executor.schedule(() -> requestRefresh(), delayMinutes, TimeUnit.MINUTES);
    }

    public int getState() {
        return state;
    }

    public WeatherInfo getWeatherInfo() {
        return weatherInfo;
    }

    public boolean isLocationEnabled() {
        return LocationManager2.getInstance().isAvailable();
    }

    /**
     * Maps the default locale's string form (language, or language_COUNTRY) by exact,
     * case-insensitive match: "fr" gives "fr" but "fr_FR" gives "", as does any unlisted locale;
     * "zh_TW" is the only result that keeps a region.
     */
    private String getLanguageCode() {
        String lang = Locale.getDefault().toString();
        if (TextUtils.isEmpty(lang)) {
            return "";
        } else if(lang.equalsIgnoreCase("ar") ) {
            return "ar";
        } else if(lang.equalsIgnoreCase("fa") ) {
            return "fa";
        } else if(lang.equalsIgnoreCase("bn") ) {
            return "bn";
        } else if(lang.equalsIgnoreCase("bg_BG") ) {
            return "bg";
        } else if(lang.equalsIgnoreCase("cs_CZ") ) {
            return "cs";
        } else if (lang.equalsIgnoreCase("zh_CN") ) {
            return "zh";
        } else if (lang.equalsIgnoreCase("nl_NL") || lang.equalsIgnoreCase("nl_BE")) {
            return "nl";
        } else if (lang.equalsIgnoreCase("zh_TW")) {
            return "zh_tw";
        } else if (lang.equalsIgnoreCase("fi_FI")) {
            return "fi";
        } else if (lang.equalsIgnoreCase("fr")) {
            return "fr";
        } else if (lang.equalsIgnoreCase("de")) {
            return "de";
        } else if (lang.equalsIgnoreCase("it")) {
            return "it";
        } else if (lang.equalsIgnoreCase("ja") ) {
            return "ja";
        } else if (lang.equalsIgnoreCase("ko") ) {
            return "ko";
        } else if (lang.equalsIgnoreCase("el_GR") ) {
            return "el";
        } else if(lang.equalsIgnoreCase("hi_IN")) {
            return "hi";
        } else if (lang.equalsIgnoreCase("hu_HU") ) {
            return "hu";
        } else if (lang.equalsIgnoreCase("pl_PL") ) {
            return "pl";
        } else if (lang.equalsIgnoreCase("pt_BR") || lang.equalsIgnoreCase("pt_PT")) {
            return "pt";
        } else if (lang.equalsIgnoreCase("ro_RO") ) {
            return "ro";
        } else if (lang.equalsIgnoreCase("ru_RU")) {
            return "ru";
        } else if (lang.equalsIgnoreCase("sv_SE") ) {
            return "sv";
        } else if (lang.equalsIgnoreCase("sr_RS")) {
            return "sr";
        } else if (lang.equalsIgnoreCase("sk_SK") ) {
            return "sk";
        } else if (lang.equalsIgnoreCase("es_US") ) {
            return "es";
        } else if (lang.equalsIgnoreCase("uk_UA") ) {
            return "uk";
        } else if (lang.equalsIgnoreCase("vi_VN") ) {
            return "vi";
        }else if (lang.equalsIgnoreCase("tr_TR") ) {
            return "tr";
        } else {
            return "";
        }
    }

    /**
     * Marks the data unusable, so the next updateWeather call fetches even if the data is not
     * stale.
     */
    public void invalidateData() {
        setDataReady(false);
    }

    public boolean isDataReady() {
        return dataReady;
    }

    private boolean isStale() {
        // Converts interval minutes to milliseconds: 30 becomes 30 × 60 × 1000 = 1,800,000 ms, and
        // data exactly that old is not yet stale.
        final long maxTime = RemoteConfig.getWeatherUpdateInterval() * 60L * 1000;
        return getTimeSinceUpdate() > maxTime;
    }

    @Override
    public void onDownloadFinished(WeatherInfo info, Location location, int error) {
        if (error == 0) {
            // Set only on success, so isLocationChanged measures moves from the last delivered
            // weather.
            this.lastLocation = location;

            // Night is before sunrise or after sunset
            boolean isNight = false;
            // Without a sunset time (-1), isNight stays false and the day icon is used.
            if(info.sunsetTime != -1) {
                isNight = (System.currentTimeMillis() < info.sunriseTime);
                if(!isNight) {
                    isNight = (System.currentTimeMillis() > info.sunsetTime);
                }
            }

            // Replaces every 'd' with 'n' in the icon string, or the reverse, so one source icon
            // yields its night or day form.
            if (isNight)
                info.icon = info.icon.replace('d', 'n');
            else
                info.icon = info.icon.replace('n', 'd');

            // setState marks the data ready, then the retry budget is cleared, the time is saved
            // and the timer restarts from this success.
            setState(info, 0);
            resetRetry();
            markUpdateTime();
            scheduleAutoRefresh(true);

            Analytics.trackOverlayWindow(0);
        } else {
            Logger.logDebug(logTag, "OnHttpDownloadFinished() error " + error);
            // With maxRetries 3, failures on the first three attempts each post a retry and the
            // fourth failure lands here, so a trigger gets at most four attempts.
            if (retryCount >= maxRetries) {
                if (NetworkChangeReceiver.isNetworkAvailable(context))
                    Analytics.trackOverlayWindow(1);
                else
                    Analytics.trackOverlayWindow(2);

                resetRetry();
                setState(info, 4);
                // Falls back to the regular interval timer instead of retrying sooner.
                scheduleAutoRefresh(false);
            } else {
                // Repeated failures keep state 4, and setState ignores repeats, so the listener
                // hears only the first failure of a run.
                setState(info, 4);
                ++retryCount;
                if (handler != null)
                    handler.sendEmptyMessageDelayed(2, retryDelayMs);
            }
        }
    }

    /**
     * Returns true for the first fix when no download has succeeded yet, or when the distance in
     * meters exceeds 5000; a fix 4,999 m away returns false.
     */
    private boolean isLocationChanged(Location location) {
        if (location == null)
            return false;

        if (lastLocation != null) {
            float delta = lastLocation.distanceTo(location);
            if (delta > 5000) {
                return true;
            }
        }
        else {
            return true;
        }

        return false;
    }

    private void requestRefresh() {
        if (handler != null)
            handler.sendEmptyMessage(0);
    }

    /**
     * Called once per fetch by the one-shot location listener: it reports 6, then hands the
     * language and location to the source, whose reply arrives in onDownloadFinished.
     */
    private void startUpdate2(Location location){
        setState(null, 6);

        // A null fix is explained by the service being off or by denied permission; otherwise the
        // last location given to the source is reused, and without one the state drops back to 1.
        if (location == null) {
            Logger.logDebug(logTag, "startUpdate() location is null");

            if (!isLocationEnabled()) {
                if (handler != null) {
                    handler.sendEmptyMessage(3);
                    return;
                }
            } else {
                if (PermissionRequester.anyDenied(PermissionRequester.PermissionGroups.locationPermissions)) {
                    if (handler != null) {
                        handler.sendEmptyMessage(4);
                        return;
                    }
                }
            }

            if (weatherSource != null) {
                location = weatherSource.getLocation();
            }

            if (location == null) {
                Logger.logDebug(logTag, "startUpdate() report expired data since location is null");
                setState(null, 1);
                return;
            }
        }

        weatherSource.setRequest(language, location);
    }

    private void markUpdateTime() {
        lastUpdateTime = System.currentTimeMillis();
        settings.putLong("WeatherLastUpdateTime", lastUpdateTime);
    }

    private void setDataReady(boolean ready) {
        dataReady = ready;
        settings.putBoolean("WeatherIsDataReady", dataReady);
    }

    /**
     * A call that repeats the current state changes nothing, not even weatherInfo, so the listener
     * sees only changes; dataReady is true only for state 0 with non-null info.
     */
    private void setState(WeatherInfo info, int state) {
        if (this.state == state) {
            return;
        }

        this.state = state;
        this.weatherInfo = info;

        if (weatherInfo != null && state == 0) {
            setDataReady(true);
        } else {
            setDataReady(false);
        }

        // Before start or after stop the state is still recorded, but nobody is told.
        if (listener == null)
            return;

        listener.onWeatherResult(info, state);
    }

    public long getTimeSinceUpdate() {

        return System.currentTimeMillis() - lastUpdateTime;
    }

    /**
     * Clears the state and listener, drops every queued message including retries, stops the timer
     * thread and undoes start's registrations; the started flag makes a second call a no-op.
     */
    public void stop() {
        if(!started)
            return;

        started = false;

        state = -1;
        weatherInfo = null;
        listener = null;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (scheduledUpdate != null && !scheduledUpdate.isDone()) {
            scheduledUpdate.cancel(false);
            scheduledUpdate = null;
        }

        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }

        context.unregisterReceiver(screenReceiver);
        locationMonitor.unregisterListener(context, this);

        LocationManager2.getInstance().release();
    }

    /**
     * The first updateWeather call passes true, so every start fetches regardless of the stored
     * data.
     */
    public void start(WeatherListener listener) {
        if(started)
            return;

        started = true;

        language = getLanguageCode();

        // Restores the persisted time and readiness, so staleness is judged across restarts.
        lastUpdateTime = settings.getLong("WeatherLastUpdateTime", 0);
        dataReady = settings.getBoolean("WeatherIsDataReady", false);

        // The executor must exist before the first updateWeather, because scheduleAutoRefresh does
        // nothing without it.
        if (executor == null)
            executor = Executors.newScheduledThreadPool(1);

        if (handler == null)
            handler = new UpdateHandler();

        locationMonitor.registerListener(context, this);

        // Adds this object as a standing location listener, separate from the one-shot listener
        // each fetch adds.
        LocationManager2.getInstance().addListener(this);

        // Set before the first update so its states reach the caller.
        this.listener = listener;

        context.registerReceiver(screenReceiver, screenOnFilter);

        // Initial update
        updateWeather(true);
    }

    public interface WeatherListener {
        void onWeatherResult(WeatherInfo weatherInfo, int state);
    }
}
