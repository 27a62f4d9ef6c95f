/*
 * Shows an analog clock face in the clock_6 style, inflated into the fragment_clock_view5 layout.
 * onCreateView looks up the AnalogClockView and gives it the clock_6 minute hand, hour hand,
 * centre point and background. It then starts a Timer that runs the view's timer task at once and
 * every minute. The Timer is cancelled and cleared in onDestroyView, tying its life to the view's.
 * New instances are made through newInstance and the COMPANION factory.
 */
package com.welsaro.screenlock.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welsaro.screenlockpaid.R;

import java.util.Timer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Reflection;

public final class Clock6Fragment extends Fragment {
    private final String tag = Reflection.getOrCreateKotlinClass(Clock6Fragment.class).getSimpleName();

    /**
     * Static factory holder; the marker argument of its public constructor is ignored.
     */
    public static final Clock6FragmentCompanion COMPANION = new Clock6FragmentCompanion(null);
    private View rootView;
    private AnalogClockView clockView;
    private Timer timer;

    public static final Clock6Fragment newInstance() {
        return COMPANION.create();
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view.
        rootView = inflater.inflate(R.layout.fragment_clock_view5, container, false);
        this.clockView = (com.welsaro.screenlock.widget.AnalogClockView)(rootView == null ? null : rootView.findViewById(R.id.clockView));
        // A null root or a missing clockView id leaves the view unconfigured, because every setter
        // below is guarded on its own.
        if (clockView != null) {
            clockView.configureMinuteHand(R.drawable.clock_6_minute_hand, 0.1831F, 0.5F);
        }

        if (clockView != null) {
            clockView.configureHourHand(R.drawable.clock_6_hour_hand, 0.25F, 0.5F);
        }

        if (clockView != null) {
            clockView.setCenterPoint(R.drawable.clock_6_center_point);
        }

        if (clockView != null) {
            clockView.setBackgroundFace(R.drawable.clock_6_background);
        }

        // set Minute and Hour positions
        timer = new Timer();
        // Runs the view's task immediately, then every 60000 ms on the Timer's own thread.
        timer.schedule(clockView != null ? clockView.getTimerTask() : null, 0, 60000);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopClock();
        // A cancelled Timer cannot be reused, so the field is nulled and the next onCreateView
        // creates a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        startClock();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopClock();
    }

    private void startClock() {

    }

    private void stopClock() {

    }
    /**
     * create builds a fresh Clock6Fragment each time it is called.
     */
    public static final class Clock6FragmentCompanion {
        public final Clock6Fragment create() {
            return new Clock6Fragment();
        }

        private Clock6FragmentCompanion() {
        }

        public Clock6FragmentCompanion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
