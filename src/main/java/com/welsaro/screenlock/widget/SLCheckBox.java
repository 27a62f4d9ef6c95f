/*
 * A JellyToggleButton in the app's off and on colours that is neither clickable nor focusable, so
 * its owner changes its state through calls such as setCheckedNoAnimation.
 */
package com.welsaro.screenlock.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.nightonke.jellytogglebutton.JellyToggleButton;
import com.welsaro.screenlockpaid.R;

public class SLCheckBox extends JellyToggleButton {

    public SLCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        setupColors();
    }

    public void setCheckedNoAnimation(boolean checked) {
        setCheckedImmediately(checked);
    }

    /**
     * Called from the constructor. Subclasses override it to change colours, and the override runs
     * before their own constructor bodies.
     */
    protected void setupColors() {
        setLeftThumbColorRes(R.color.switch_button_foreground_off);
        setLeftBackgroundColorRes(R.color.switch_button_background_off);
        setRightThumbColorRes(R.color.switch_button_foreground_on);
        setRightBackgroundColorRes(R.color.switch_button_background_on);
        setClickable(false);
        setFocusable(false);
    }
}
