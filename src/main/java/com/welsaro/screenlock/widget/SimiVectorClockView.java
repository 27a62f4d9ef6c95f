/*
 * An analog clock from the vectoranalogclockview library that calls initializeSimple() during
 * construction, so it needs no further setup when inflated from XML.
 */
package com.welsaro.screenlock.widget;

import android.content.Context;
import android.util.AttributeSet;

public final class SimiVectorClockView extends com.turki.vectoranalogclockview.VectorAnalogClock {

    public SimiVectorClockView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initClock();
    }

    /**
     * Runs initializeSimple() once, after the superclass constructor has finished.
     */
    private final void initClock() {
        initializeSimple();
    }
}
