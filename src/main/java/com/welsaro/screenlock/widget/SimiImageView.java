/*
 * An image view that, if drawing throws a RuntimeException, switches to the question drawable and
 * draws once more. A failure on that second draw is not caught.
 */
package com.welsaro.screenlock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.welsaro.screenlockpaid.R;

public class SimiImageView extends AppCompatImageView {
    public SimiImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (RuntimeException unused) {
            setImageResource(R.drawable.question);
            super.onDraw(canvas);
        }
    }
}
