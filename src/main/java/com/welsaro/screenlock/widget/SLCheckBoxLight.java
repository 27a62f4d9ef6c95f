/*
 * The same toggle with light variants of the on-state thumb and background colours; the off
 * colours stay as in SLCheckBox. Its setupColors runs from the SLCheckBox constructor.
 */
package com.welsaro.screenlock.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.welsaro.screenlockpaid.R;

public class SLCheckBoxLight extends SLCheckBox {
    
    public SLCheckBoxLight(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void setupColors() {
        super.setupColors();

        setLeftThumbColorRes(R.color.switch_button_foreground_off);
        setLeftBackgroundColorRes(R.color.switch_button_background_off);
        setRightThumbColorRes(R.color.switch_button_foreground_light_on);
        setRightBackgroundColorRes(R.color.switch_button_background_light_on);
    }
}
