/*
 * Shows a vector analog clock. onCreateView inflates fragment_clock_view4 and then, only when the
 * clock view was found, sets its calendar to the current time and sets its diameter, opacity,
 * seconds display and colour. This fragment schedules no timer of its own. Instances come from
 * newInstance through the COMPANION factory.
 */
package com.welsaro.screenlock.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welsaro.screenlockpaid.R;

import java.util.Calendar;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Reflection;

public final class VectorClockFragment extends Fragment {
    /**
     * Log and Debug
     */
    private final String TAG = Reflection.getOrCreateKotlinClass(VectorClockFragment.class).getSimpleName();

    /**
     * Static factory holder; its public constructor ignores its marker argument.
     */
    public static final VectorClockFragmentCompanion COMPANION =
            new VectorClockFragmentCompanion(null);

    private View rootView;
    private SimiVectorClockView clockView;

    public static final VectorClockFragment newInstance() {
        return COMPANION.create();
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_clock_view4, container, false);
        // A null root or a missing id leaves clockView null, and then every setter below is
        // skipped.
        this.clockView = this.rootView == null ? null : (SimiVectorClockView) this.rootView.findViewById(R.id.clockView);
        /*Views parameters*/
        Calendar currentTime = Calendar.getInstance();
        // Typed as the library's VectorAnalogClock, so the setters below are that type's; the
        // local is re-read from the field before each call.
        com.turki.vectoranalogclockview.VectorAnalogClock clockView = this.clockView;
        if (clockView != null) {
            clockView.setCalendar(currentTime);
        }
        // Its only use is as the argument to setDiameterInDp, as 135f.
        int initHour = 135;
        clockView = this.clockView;
        if (clockView != null) {
            clockView.setDiameterInDp((float) initHour);
        }
        // Its only use is as the argument to setShowSeconds, which receives true.
        boolean animateTime = true;
        // Whatever its name, this value only goes to setOpacity.
        float timeAnimationStep = 1.0F;
        clockView = this.clockView;
        if (clockView != null) {
            clockView.setOpacity(timeAnimationStep);
        }
        clockView = this.clockView;
        if (clockView != null) {
            clockView.setShowSeconds(animateTime);
        }
        // -1 as an ARGB int is 0xFFFFFFFF, opaque white, and it is passed to setColor.
        int intSecondsAxleColor = -1;
        clockView = this.clockView;
        if (clockView != null) {
            clockView.setColor(intSecondsAxleColor);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopClock();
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


    public static final class VectorClockFragmentCompanion {
        public final VectorClockFragment create() {
            return new VectorClockFragment();
        }

        private VectorClockFragmentCompanion() {
        }

        public VectorClockFragmentCompanion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
