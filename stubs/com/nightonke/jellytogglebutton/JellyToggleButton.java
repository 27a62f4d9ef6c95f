/*
 * Stand-in for the JellyToggleButton library (com.nightonke:jellytogglebutton, served by no
 * registry): a plain toggle switch. It draws a rounded track and a round thumb in the left ("off")
 * or right ("on") colours, slides the thumb when the state changes, and toggles on click before the
 * click listener is notified.
 */
package com.nightonke.jellytogglebutton;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class JellyToggleButton extends View {
    private static final long ANIMATION_MS = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final ArgbEvaluator evaluator = new ArgbEvaluator();

    private int leftThumbColor = Color.WHITE;
    private int leftBackgroundColor = Color.GRAY;
    private int rightThumbColor = Color.WHITE;
    private int rightBackgroundColor = Color.DKGRAY;

    private boolean checked;
    /** Thumb position: 0 at the left ("off") end, 1 at the right ("on") end. */
    private float progress;
    private ValueAnimator animator;

    public JellyToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isChecked() {
        return checked;
    }

    /** Sets the state, sliding the thumb to its end. */
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(progress, checked ? 1f : 0f);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /** Sets the state with the thumb placed at its end at once. */
    public void setCheckedImmediately(boolean checked) {
        if (animator != null) {
            animator.cancel();
        }
        this.checked = checked;
        progress = checked ? 1f : 0f;
        invalidate();
    }

    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    public void setLeftThumbColorRes(int res) {
        leftThumbColor = ContextCompat.getColor(getContext(), res);
        invalidate();
    }

    public void setLeftBackgroundColorRes(int res) {
        leftBackgroundColor = ContextCompat.getColor(getContext(), res);
        invalidate();
    }

    public void setRightThumbColorRes(int res) {
        rightThumbColor = ContextCompat.getColor(getContext(), res);
        invalidate();
    }

    public void setRightBackgroundColorRes(int res) {
        rightBackgroundColor = ContextCompat.getColor(getContext(), res);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = (int) (44 * density) + getPaddingLeft() + getPaddingRight();
        int height = (int) (24 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float height = bottom - top;
        if (right - left <= 0 || height <= 0) {
            return;
        }
        float radius = height / 2f;

        track.set(left, top, right, bottom);
        paint.setColor((int) evaluator.evaluate(progress, leftBackgroundColor, rightBackgroundColor));
        canvas.drawRoundRect(track, radius, radius, paint);

        float thumbRadius = radius * 0.8f;
        float cx = left + radius + (right - left - 2 * radius) * progress;
        paint.setColor((int) evaluator.evaluate(progress, leftThumbColor, rightThumbColor));
        canvas.drawCircle(cx, top + radius, thumbRadius, paint);
    }
}
