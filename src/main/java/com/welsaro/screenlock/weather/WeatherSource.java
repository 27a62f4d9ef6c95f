/*
 * Base for weather providers: stores the request language and location set by setRequest, the
 * Context from construction, and the listener that receives the finished WeatherInfo, its location
 * and an error code.
 */
package com.welsaro.screenlock.weather;

import android.content.Context;
import android.location.Location;

public abstract class WeatherSource {
    protected String language = "";
    protected Location location;
    protected Context context;
    protected WeatherSourceListener listener;

    public WeatherSource(Context context) {
        this.context = context;
    }

    public interface WeatherSourceListener {
        void onDownloadFinished(WeatherInfo info, Location location, int error);
    }

    public void setRequest(String language, Location location) {
        this.location = location;
        this.language = language;
    }

    public Location getLocation() {
        return location;
    }

    public void setListener(WeatherSourceListener listener) {
        this.listener = listener;
    }
}
