/*
 * Superclass for the app's Quick Settings tiles; its onClick only defers to TileService, so each
 * subclass does its own work after calling it.
 */
package com.welsaro.screenlock;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.quicksettings.TileService;

/**
 * Base of the app's Quick Settings tiles (the tile API exists from Android N). Each tile opens one
 * of the app's screens from onClick, after calling this one.
 */
@TargetApi(Build.VERSION_CODES.N)
public abstract class QuickSettingsTileBase extends TileService {

    @Override
    public void onClick() {
        super.onClick();
    }
}
