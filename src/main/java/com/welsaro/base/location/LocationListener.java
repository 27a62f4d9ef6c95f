/*
 * Callback for location updates, registered through LocationManager2 and passed on to its proxy.
 */
package com.welsaro.base.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
