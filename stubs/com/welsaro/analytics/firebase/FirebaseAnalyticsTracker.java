/*
 * Stand-in for the Firebase Analytics tracker (the analytics service is not rebuilt): every call
 * is written to the log through Logger.
 */
package com.welsaro.analytics.firebase;

import android.content.Context;

import com.welsaro.base.analytics.AnalyticsTracker;
import com.welsaro.base.icon.IconInfo;
import com.welsaro.base.log.Logger;

public class FirebaseAnalyticsTracker implements AnalyticsTracker {
    private static final String TAG = "Analytics";

    private void write(String what) {
        Logger.getInstance().debug(TAG, what);
    }

    @Override
    public void init(Context context) {
        write("init");
    }

    @Override
    public void start() {
        write("start");
    }

    @Override
    public void stop() {
        write("stop");
    }

    @Override
    public void flush() {
        write("flush");
    }

    @Override
    public void dispatch() {
        write("dispatch");
    }

    @Override
    public void setLogLevel(int level) {
        write("logLevel " + level);
    }

    @Override
    public void setDispatchInterval(int interval) {
        write("dispatchInterval " + interval);
    }

    @Override
    public void setSessionTimeout(int timeout) {
        write("sessionTimeout " + timeout);
    }

    @Override
    public void setUserId(String userId) {
        write("userId " + userId);
    }

    @Override
    public void setUserProperty(String name, String value) {
        write("userProperty " + name + "=" + value);
    }

    @Override
    public void trackScreen(String name) {
        write("screen " + name);
    }

    @Override
    public void trackPage(String name) {
        write("page " + name);
    }

    @Override
    public void trackError(String name) {
        write("error " + name);
    }

    @Override
    public void trackException(String name) {
        write("exception " + name);
    }

    @Override
    public void trackEvent(String category, String action) {
        write("event " + category + " " + action);
    }

    @Override
    public void trackIcon(IconInfo icon) {
        write("icon " + (icon == null ? null : icon.getKey()));
    }
}
