/*
 * Shows an analog clock face built from drawable layers. onCreateView inflates the layout and
 * configures the minute hand, hour hand, centre point and background on the AnalogClockView. It
 * then schedules that view's timer task to run at once and every 60 seconds. The Timer lives from
 * onCreateView until onDestroyView, where it is cancelled and dropped so no run outlives the view.
 * Instances come from newInstance, which goes through the COMPANION factory.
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

public final class Clock5Fragment extends Fragment {
    /**
     * Log and Debug
     */
    private final String tag = Reflection.getOrCreateKotlinClass(Clock5Fragment.class).getSimpleName();

    /**
     * Static factory holder; its public constructor takes a marker argument that it ignores.
     */
    public static final Clock5FragmentCompanion COMPANION = new Clock5FragmentCompanion(null);
    private View rootView;
    private AnalogClockView clockView;
    private Timer timer;

    public static final Clock5Fragment newInstance() {
        return COMPANION.create();
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        // attachToRoot is false because the container adds the view itself when the fragment is
        // attached.
        rootView = inflater.inflate(R.layout.fragment_clock_view5, container, false);
        this.clockView = (AnalogClockView)(rootView == null ? null : rootView.findViewById(R.id.clockView));
        // Each configure step is guarded separately, so a layout without the clockView id skips
        // all of them.
        if (clockView != null) {
            clockView.configureMinuteHand(R.drawable.clock_5_minute_hand, 0.1123F, 0.5F);
        }

        if (clockView != null) {
            clockView.configureHourHand(R.drawable.clock_5_hour_hand, 0.15F, 0.5F);
        }

        if (clockView != null) {
            clockView.setCenterPoint(R.drawable.clock_5_center_point);
        }

        if (clockView != null) {
            clockView.setBackgroundFace(R.drawable.clock_5_background);
        }

        // set Minute and Hour positions
        timer = new Timer();
        // A delay of 0 places the hands immediately, and the 60000 ms period moves them once a
        // minute. java.util.Timer runs the task on its own background thread, not on the UI
        // thread.
        timer.schedule(clockView != null ? clockView.getTimerTask() : null, 0, 60000);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopClock();
        // Cancelling stops further runs. Nulling the field lets a later onCreateView build a fresh
        // Timer, since a cancelled Timer cannot schedule again.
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
     * create returns a new fragment on every call.
     */
    public static final class Clock5FragmentCompanion {
        public final Clock5Fragment create() {
            return new Clock5Fragment();
        }

        private Clock5FragmentCompanion() {
        }

        public Clock5FragmentCompanion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
