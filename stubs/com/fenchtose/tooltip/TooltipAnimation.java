/*
 * Stand-in for the fenchtose Tooltip library's TooltipAnimation (served by no registry): how a
 * tooltip comes in. Type 0 shows it at once; any other type grows it from the anchor's side while
 * fading it in, over the given duration.
 */
package com.fenchtose.tooltip;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class TooltipAnimation {
    private final int type;
    private final int duration;

    public TooltipAnimation(int type, int duration) {
        this.type = type;
        this.duration = duration;
    }

    /** position: the tooltip's side of the anchor (0 left, 1 top, 2 right, 3 bottom). */
    void start(View view, int position) {
        if (type == 0) {
            return;
        }
        float pivotX = position == 0 ? 1f : position == 2 ? 0f : 0.5f;
        float pivotY = position == 1 ? 1f : position == 3 ? 0f : 0.5f;
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY));
        set.addAnimation(new AlphaAnimation(0f, 1f));
        set.setDuration(duration);
        view.startAnimation(set);
    }
}
