package com.welsaro.screenlock;

import android.appwidget.AppWidgetProvider;

/**
 * The home-screen widget (res/xml/appwidget_provider.xml). AppWidgetConfigureActivity draws each
 * new widget's icon and sets what its tap starts.
 */
public class ScreenLockAppWidgetProvider extends AppWidgetProvider {
}
