/*
 * Builds the bubble once per instance as a plain View with an oval background, and reuses it after
 * that. Before either animation starts, placeOver attaches it to the container or just resizes it,
 * then positions it. dismiss clears any running animation and detaches the view, so a later show
 * or start attaches it again.
 */
package com.welsaro.screenlock.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import androidx.core.content.ContextCompat;

import com.welsaro.screenlockpaid.R;

/**
 * A round bubble drawn in a container over another view. show keeps it pulsing over its anchor
 * until dismiss; start plays it once, growing and fading over ANIMATION_DURATION, and then
 * removes it.
 */
public class HintBubble {
    private final ViewGroup container;
    private final View bubble;

    private HintBubble(Context context, ViewGroup container) {
        this.container = container;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(context, R.color.hint_bubble));
        bubble = new View(context);
        bubble.setBackground(circle);
    }

    public static HintBubble create(Context context, ViewGroup container) {
        return new HintBubble(context, container);
    }

    /** Pulses over the anchor until dismiss is called. */
    public void show(View anchor) {
        placeOver(anchor);
        // Pivots at the bubble's centre, so it grows by 30 % on every side; REVERSE with INFINITE
        // makes each 500 ms leg alternate between growing and shrinking.
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.3f, 1f, 1.3f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(AnimationConfig.ANIMATION_DURATION);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        bubble.startAnimation(pulse);
    }

    /** Plays once over the target and removes itself at the end. */
    public void start(View target) {
        placeOver(target);
        // true makes both children share the set's interpolator.
        AnimationSet burst = new AnimationSet(true);
        burst.addAnimation(new ScaleAnimation(0.5f, 1.5f, 0.5f, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        burst.addAnimation(new AlphaAnimation(1f, 0f));
        burst.setDuration(AnimationConfig.ANIMATION_DURATION);
        // Keeps the faded, enlarged last frame until the view is removed, so it does not flash
        // back at full size and opacity.
        burst.setFillAfter(true);
        burst.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted so the view leaves its parent after this callback returns, not while the
                // animation is still reporting its end.
                bubble.post(HintBubble.this::dismiss);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        bubble.startAnimation(burst);
    }

    public void dismiss() {
        bubble.clearAnimation();
        container.removeView(bubble);
    }

    /**
     * Sizes the bubble to the view's longer side and centres it on the view. Positions are taken
     * on screen, so the view may sit in another window than the container.
     */
    private void placeOver(View view) {
        // Example: a 120 × 80 view gives a 120 px square, and the y offset (80 − 120) / 2 = −20
        // makes it stick out 20 px above and below the view.
        int size = Math.max(view.getWidth(), view.getHeight());
        int[] viewXy = new int[2];
        int[] containerXy = new int[2];
        view.getLocationOnScreen(viewXy);
        container.getLocationOnScreen(containerXy);
        if (bubble.getParent() == null) {
            container.addView(bubble, new ViewGroup.LayoutParams(size, size));
        } else {
            bubble.getLayoutParams().width = size;
            bubble.getLayoutParams().height = size;
            bubble.requestLayout();
        }
        // Subtracting the container's screen position turns the view's screen position into
        // container coordinates: a view at screen x 300 and a container at x 100, with width 120,
        // give x = 200.
        bubble.setX(viewXy[0] - containerXy[0] + (view.getWidth() - size) / 2f);
        bubble.setY(viewXy[1] - containerXy[1] + (view.getHeight() - size) / 2f);
    }
}
