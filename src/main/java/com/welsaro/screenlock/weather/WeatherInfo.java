/*
 * Carries one forecast as public mutable fields and flattens it to a Parcel and back.
 * writeToParcel writes nine strings and then the two sun times. The private constructor, reached
 * through CREATOR, reads them back in that same order, so a new field has to go into both at the
 * same position. The "0", "" and -1 defaults apply only to objects made with the public
 * constructor; an unparceled copy holds exactly what was written.
 */
package com.welsaro.screenlock.weather;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One forecast answer as WeatherParser fills it: temperatures as whole-degree strings, the API's
 * icon code (e.g. "10d", switched to day or night by WeatherUpdater) and the sun times in epoch
 * milliseconds (-1 while unknown). It travels to the floating button in a Bundle.
 */
public class WeatherInfo implements Parcelable {
    /**
     * Unparceling looks this field up by its name, so it must stay public, static and called
     * CREATOR.
     */
    public static final Creator<WeatherInfo> CREATOR = new Creator<WeatherInfo>() {
        @Override
        public WeatherInfo createFromParcel(Parcel in) {
            return new WeatherInfo(in);
        }

        @Override
        public WeatherInfo[] newArray(int size) {
            return new WeatherInfo[size];
        }
    };

    public String tempCelsius = "0";
    public String tempFahrenheit = "0";
    public String tempMinCelsius = "0";
    public String tempMaxCelsius = "0";
    public String tempMinFahrenheit = "0";
    public String tempMaxFahrenheit = "0";
    public String icon = "";
    public String conditionDescription = "";
    public String area = "";
    public long sunriseTime = -1;
    public long sunsetTime = -1;

    public WeatherInfo() {
    }

    // Field order must match writeToParcel.
    private WeatherInfo(Parcel in) {
        tempCelsius = in.readString();
        tempFahrenheit = in.readString();
        tempMinCelsius = in.readString();
        tempMaxCelsius = in.readString();
        tempMinFahrenheit = in.readString();
        tempMaxFahrenheit = in.readString();
        icon = in.readString();
        conditionDescription = in.readString();
        area = in.readString();
        sunriseTime = in.readLong();
        sunsetTime = in.readLong();
    }

    @Override
    public int describeContents() {
        // 0 because no field carries a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tempCelsius);
        dest.writeString(tempFahrenheit);
        dest.writeString(tempMinCelsius);
        dest.writeString(tempMaxCelsius);
        dest.writeString(tempMinFahrenheit);
        dest.writeString(tempMaxFahrenheit);
        dest.writeString(icon);
        dest.writeString(conditionDescription);
        dest.writeString(area);
        dest.writeLong(sunriseTime);
        dest.writeLong(sunsetTime);
    }
}
