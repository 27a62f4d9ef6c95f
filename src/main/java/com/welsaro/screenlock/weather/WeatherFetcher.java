/*
 * Downloads current weather and today's forecast over HTTP in a background task and reports the
 * parsed result to the listener inherited from WeatherSource. setRequest passes the language and
 * location to the superclass, then starts a FetchTask unless one is still pending. The task builds
 * the request URL from remote config and the location, then reads the response through
 * WeatherParser. When it finishes, it clears the pending task and calls onDownloadFinished with
 * status 0, or with an empty WeatherInfo and -1 when nothing was fetched.
 */
package com.welsaro.screenlock.weather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.RemoteConfig;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WeatherFetcher extends WeatherSource {

    private static final String TAG = "d";

    public WeatherFetcher(Context context) {
        super(context);
    }

    @Override
    public void setRequest(String language, Location location) {
        super.setRequest(language, location);
        // A call made while a task is pending starts nothing new; the pending task reads location
        // and language from this object when it runs.
        if (task != null) {
            Logger.logDebug(TAG, "asyncSearchWeather() one download task is already running !!");
            return;
        }
        task = new FetchTask(this);
        task.execute();
    }

    private void notifyFailure() {
        if (listener == null) {
            return;
        }
        WeatherInfo l_info = new WeatherInfo();
        // -1 marks failure; the success path in onPostExecute passes 0.
        listener.onDownloadFinished(l_info, location, -1);
    }

    @SuppressLint("StaticFieldLeak")
    private static class FetchTask extends AsyncTask<Void, Void, WeatherInfo> {
        private final WeakReference<WeatherFetcher> owner;

        public FetchTask(WeatherFetcher ref) {
            owner = new WeakReference<>(ref);
        }

        private String buildUrl() {
            final WeatherFetcher owner = this.owner.get();
            if (owner == null || owner.location == null) {
                return "";
            }
            // A location of exactly 0,0 counts as unset and yields an empty URL, which the URL
            // constructor rejects, so the task ends with null.
            if (owner.location.getLatitude() == 0 && owner.location.getLongitude() == 0) {
                Logger.logDebug(TAG, "getForecastRequestURL() latitude & longitude are not set");
                return "";
            }
            String l_url = RemoteConfig.getWeatherHost() + "/data/2.5/onecall";
            l_url += "?appid=" + RemoteConfig.getWeatherKey();
            l_url += "&lon=" + owner.location.getLongitude();
            l_url += "&lat=" + owner.location.getLatitude();
            l_url += "&units=metric" + "&exclude=minutely,hourly,alerts";
            return l_url;
        }

        @Override
        protected WeatherInfo doInBackground(Void... param) {
            final WeatherFetcher owner = this.owner.get();
            if (owner == null) {
                return null;
            }
            String l_url_str = buildUrl();
            URL mURL = null;
            try {
                mURL = new URL(l_url_str);
            } catch (MalformedURLException l_e) {
                Logger.logDebug(TAG, "Incorrect URL");
                return null;
            }
            HttpURLConnection httpConnection = null;
            InputStream is = null;
            WeatherInfo m_weather_info = null;
            try {
                httpConnection = (HttpURLConnection) mURL.openConnection();
                httpConnection.setReadTimeout(10000);
                httpConnection.setConnectTimeout(10000);
                httpConnection.setRequestMethod("GET");
                httpConnection.setDoInput(true);
                httpConnection.connect();
                is = httpConnection.getInputStream();
                // The WeatherInfo is created only after the stream opens, so a connection failure
                // returns null and is reported as a failure. A parse failure still returns the
                // partly filled object.
                m_weather_info = new WeatherInfo();
                WeatherParser.parseForecast(owner.context, is, owner.language, m_weather_info);
            } catch (IOException l_e) {
                Logger.logDebug(TAG, "fail to query weather info !" + l_e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException l_e) {
                        Logger.logDebug(TAG, "fail to close input stream !");
                    }
                }
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }
            return m_weather_info;
        }

        @Override
        protected void onPostExecute(WeatherInfo weatherInfo) {
            final WeatherFetcher owner = this.owner.get();
            if (owner == null) {
                return;
            }
            // The task is cleared first so that the next setRequest can start a new download.
            owner.task = null;
            if (weatherInfo == null) {
                owner.notifyFailure();
                return;
            }
            if (owner.listener != null) {
                owner.listener.onDownloadFinished(weatherInfo, owner.location, 0);
            }
        }
    }

    private FetchTask task;
}
