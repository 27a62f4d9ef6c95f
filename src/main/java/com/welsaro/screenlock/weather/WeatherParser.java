/*
 * Reads an HTTP response body into a string and fills a WeatherInfo supplied by the caller from
 * its JSON. The current temperature becomes whole-degree Celsius and Fahrenheit strings. Sunrise
 * and sunset in milliseconds, the first weather icon and today's minimum and maximum from the
 * daily array are each optional: if missing, they are logged and skipped. A missing current object
 * or temperature stops all filling.
 */
package com.welsaro.screenlock.weather;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.welsaro.screenlock.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherParser {

    private static final String TAG = "e";

    /**
     * Returns "0" for empty or non-numeric input; otherwise it multiplies by 1.8, adds 32 and
     * truncates toward zero, so "21" gives 69.8 and then "69".
     */
    private static String toFahrenheit(String c_deg_str) {
        if (TextUtils.isEmpty(c_deg_str)) {
            return "0";
        }
        float c_deg = 0;
        try {
            c_deg = Float.parseFloat(c_deg_str);
        } catch (NumberFormatException l_e) {
            return "0";
        }
        int f_deg_int = (int) (c_deg * 1.8 + 32);
        String f_deg_str = "0";
        try {
            f_deg_str = String.valueOf(f_deg_int);
        } catch (NumberFormatException ignored) {
        }
        return f_deg_str;
    }


    protected static void parseForecast(Context context, InputStream inputStream, String language,
                                        WeatherInfo weatherInfo) {
        if (weatherInfo == null) {
            return;
        }
        if (inputStream == null) {
            Logger.logDebug(TAG, "is is null");
            return;
        }
        if (context == null) {
            Logger.logDebug(TAG, "context is null");
            return;
        }
        BufferedReader br = null;
        String string = null;
        StringBuilder l_sb = new StringBuilder();

        // Lines are joined with their line breaks dropped, which JSON does not need between
        // tokens; the stream is left for the caller to close.
        br = new BufferedReader(new InputStreamReader(inputStream));
        try {
            while ((string = br.readLine()) != null) {
                l_sb.append(string);
            }
        } catch (IOException l_e) {
            Logger.logDebug(TAG, "parseForecastInputStream() fail to read input stream");
            return;
        }

        JSONObject root = null;
        try {
            root = new JSONObject(l_sb.toString());
            JSONObject currentObj = root.getJSONObject("current");

            double temperature = currentObj.getDouble("temp");
            try {
                long sunset = currentObj.getLong("sunset");
                // Times are treated as seconds and scaled to milliseconds; if sunrise is missing,
                // sunset is still kept.
                weatherInfo.sunsetTime = sunset * 1000;
                long sunrise = currentObj.getLong("sunrise");
                weatherInfo.sunriseTime = sunrise * 1000;
            } catch (JSONException l_e) {
                Logger.logDebug(TAG, "parseForecastInputStream() fail to parse to sunset/sunrise");
            }

            // Celsius is truncated first and Fahrenheit is derived from that integer, so 21.9
            // becomes "21" and then "69", not 71.
            weatherInfo.tempCelsius = String.valueOf((int) temperature);
            weatherInfo.tempFahrenheit = toFahrenheit(weatherInfo.tempCelsius);
            try {
                JSONArray currentWeatherArr = currentObj.getJSONArray("weather");
                JSONObject firstWeatherObj = currentWeatherArr.getJSONObject(0);
                weatherInfo.icon = firstWeatherObj.getString("icon");
            } catch (JSONException l_e) {
                Logger.logDebug(TAG, "parseForecastInputStream() fail to parse to icon data");
            }

            double tempMin = temperature;
            double tempMax = temperature;
            try {
                JSONArray dailyArr = root.getJSONArray("daily");
                for (int i = 0; i < dailyArr.length(); i++) {
                    JSONObject dayObj = dailyArr.getJSONObject(i);
                    long l_tm = dayObj.getLong("dt");
                    // Only the first daily entry whose dt falls on the current local day is used;
                    // if there is none, min and max both stay at the current temperature.
                    if (DateUtils.isToday(l_tm * 1000)) {
                        JSONObject tempObj = dayObj.getJSONObject("temp");
                        double dayMin = tempObj.getDouble("min");
                        tempMax = tempObj.getDouble("max");
                        tempMin = dayMin;
                        // The range is widened to include the current temperature, so with min 12,
                        // max 18 and current 19.5 the max becomes 19.5.
                        if (!(temperature > tempMin)) {
                            tempMin = temperature;
                        }
                        if (!(temperature < tempMax)) {
                            tempMax = temperature;
                        }
                        break;
                    }
                }
            } catch (JSONException l_e) {
                Logger.logDebug(TAG, "parseForecastInputStream() fail to parse min/max temp");
            }
            weatherInfo.tempMinCelsius = String.valueOf((int) tempMin);
            weatherInfo.tempMaxCelsius = String.valueOf((int) tempMax);
            // Unlike the current value, min and max in Fahrenheit come from the untruncated
            // Celsius value, so 21.9 gives "71" here while its Celsius string is "21".
            weatherInfo.tempMinFahrenheit = String.valueOf((int) (tempMin * 1.8 + 32));
            weatherInfo.tempMaxFahrenheit = String.valueOf((int) (tempMax * 1.8 + 32));
        } catch (JSONException l_e) {
            Logger.logDebug(TAG, "parseForecastInputStream() fail to parse to JSONObject");
        }
    }

}
