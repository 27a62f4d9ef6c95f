/*
 * Declares what every analytics backend must answer: its lifecycle, control over when collected
 * data is sent, user identity and properties, and the tracking of screens, pages, errors, events
 * and icons.
 */
package com.welsaro.base.analytics;

import android.content.Context;

import com.welsaro.base.icon.IconInfo;

/**
 * An analytics backend. AnalyticsManager creates implementations with newInstance, so each needs
 * a public no-argument constructor.
 */
public interface AnalyticsTracker {
    /**
     * AnalyticsManager passes the application context here before it publishes the tracker.
     */
    void init(Context context);

    void start();

    void stop();

    void flush();

    void dispatch();

    void setLogLevel(int level);

    void setDispatchInterval(int interval);

    void setSessionTimeout(int timeout);

    void setUserId(String userId);

    void setUserProperty(String name, String value);

    void trackScreen(String name);

    void trackPage(String name);

    void trackError(String name);

    void trackException(String name);

    void trackEvent(String category, String action);

    void trackIcon(IconInfo icon);
}
