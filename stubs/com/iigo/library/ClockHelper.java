/*
 * Stand-in for ClockHelper of the iigo/samlss ClockView library, which no registry serves: while
 * started it gives its ClockView the current time, at once and then each second.
 */
package com.iigo.library;

import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;

public class ClockHelper {
    private final ClockView clockView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Calendar now = Calendar.getInstance();
            clockView.setTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
            // Next tick just after the next whole second.
            handler.postDelayed(this, 1000 - now.get(Calendar.MILLISECOND));
        }
    };

    public ClockHelper(ClockView clockView) {
        this.clockView = clockView;
    }

    public void start() {
        handler.removeCallbacks(tick);
        tick.run();
    }

    /** Safe to call when not started. */
    public void stop() {
        handler.removeCallbacks(tick);
    }
}
