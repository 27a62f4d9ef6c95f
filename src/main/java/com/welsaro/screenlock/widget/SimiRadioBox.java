/*
 * An image-based radio indicator. Checked shows radio_enable tinted with toggle_button_on;
 * unchecked shows radio_disable with the view's colour filter cleared. The state lives only in the
 * checked field.
 */
package com.welsaro.screenlock.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.welsaro.screenlockpaid.R;

public class SimiRadioBox extends AppCompatImageView {
    private boolean checked;

    public SimiRadioBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.checked = false;
        init();
    }
    
    protected void init() {
        setChecked(this.checked);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checked) {
            setImageResource(R.drawable.radio_enable);
            // SRC_IN keeps the drawable's shape and replaces its colours with the tint.
            getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.toggle_button_on), PorterDuff.Mode.SRC_IN);
            return;
        }
        setImageResource(R.drawable.radio_disable);
        clearColorFilter();
    }
}
