/*
 * Animates an image moving from fromView's screen position into toView. toView is first shifted
 * back by the offset between the two content origins and slid home. At the same time its layout
 * size grows from fromView's width relative to toView's target width up to the full target size.
 * Both views must be set before startAnimation. cancelAnimation stops both animations, and their
 * cancel listeners snap toView to its final size and original position.
 */
package com.welsaro.screenlock.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

public class ViewTransition {

    private final static String TAG = "g0";

    protected final Context context;

    private ValueAnimator animator;

    private ImageView fromView;

    private ImageView toView;

    /**
     * Length in milliseconds of both the size animation and the position animation.
     */
    private int duration = 200;

    /**
     * Created lazily by ensureInterpolator and shared by both animations.
     */
    private Interpolator interpolator;

    public ViewTransition(Context context) {
        this.context = context;
    }

    /**
     * Scales padding plus content by the current ratio. Content 200x100 with 8px padding on each
     * side at ratio 0.5 gives 216*0.5 by 116*0.5, that is 108x58 pixels. The single width-based
     * ratio drives both dimensions.
     */
    private void applyAnimatedSize(int toWidth, int toHeight, ValueAnimator animation) {
        float ratio = ((Float) animation.getAnimatedValue()).floatValue();
        ViewGroup.LayoutParams animatedViewLp = this.toView.getLayoutParams();
        animatedViewLp.width = (int) (((float) (this.toView.getPaddingLeft() + toWidth + this.toView.getPaddingRight())) * ratio);
        animatedViewLp.height = (int) (((float) (this.toView.getPaddingTop() + toHeight + this.toView.getPaddingBottom())) * ratio);
        this.toView.setLayoutParams(animatedViewLp);
    }

    public void cancelAnimation() {
        if (this.animator != null) {
            // Cancelling runs the onAnimationCancel listeners added in startAnimation, which
            // restore toView's full size and position.
            this.animator.cancel();
        }
        if (this.toView != null) {
            this.toView.animate().cancel();
        }
    }

    protected void ensureInterpolator() {
        if (this.interpolator == null) {
            this.interpolator = new AccelerateDecelerateInterpolator();
        }
    }

    public void setToView(ImageView toView) {
        this.toView = toView;
    }

    public void setFromView(ImageView fromView) {
        this.fromView = fromView;
    }

    public void startAnimation() {
        if (this.fromView == null || this.toView == null) {
            return;
        }
        ensureInterpolator();
        int[] fromViewLocation = new int[2];
        this.fromView.getLocationOnScreen(fromViewLocation);
        int[] toViewLocation = new int[2];
        this.toView.getLocationOnScreen(toViewLocation);
        // Start and end points are the top-left corners of each view's content area, in screen
        // coordinates.
        int startX = fromViewLocation[0] + this.fromView.getPaddingLeft();
        int startY = fromViewLocation[1] + this.fromView.getPaddingTop();
        int endX = toViewLocation[0] + this.toView.getPaddingLeft();
        int endY = toViewLocation[1] + this.toView.getPaddingTop();
        int fromWidth = (this.fromView.getWidth() - this.fromView.getPaddingLeft()) - this.fromView.getPaddingRight();
        int fromHeight = (this.fromView.getHeight() - this.fromView.getPaddingTop()) - this.fromView.getPaddingBottom();
        ViewGroup.LayoutParams toLayoutParams = this.toView.getLayoutParams();
        // The target size comes from toView's layout params, so they must hold exact pixel sizes,
        // not MATCH_PARENT or WRAP_CONTENT. The content width must also be non-zero, since it is
        // the divisor below.
        int toWidth = (toLayoutParams.width - this.toView.getPaddingLeft()) - this.toView.getPaddingRight();
        int toHeight = (toLayoutParams.height - this.toView.getPaddingTop()) - this.toView.getPaddingBottom();
        // The starting ratio is fromWidth/toWidth: 50/200 = 0.25, so toView begins at a quarter of
        // its full size and grows to 1.0.
        this.animator = ValueAnimator.ofFloat(((float) fromWidth) / ((float) toWidth), 1.0f);
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                // On cancel, toView jumps to its full target size including padding.
                ViewGroup.LayoutParams animatedViewLp = ViewTransition.this.toView.getLayoutParams();
                animatedViewLp.width = toWidth + ViewTransition.this.toView.getPaddingLeft() + ViewTransition.this.toView.getPaddingRight();
                animatedViewLp.height = toHeight + ViewTransition.this.toView.getPaddingTop() + ViewTransition.this.toView.getPaddingBottom();
                ViewTransition.this.toView.setLayoutParams(animatedViewLp);
            }
        });
        this.animator.addUpdateListener(animation -> applyAnimatedSize(toWidth, toHeight, animation));
        this.animator.setInterpolator(this.interpolator);
        this.animator.setDuration((long) this.duration);
        this.animator.start();
        // Saved before the shift so that both the slide and its cancel listener return toView
        // here.
        final float originalX = this.toView.getX();
        final float originalY = this.toView.getY();
        // Example: start (100,400) and end (300,150) set X to originalX - 200 and Y to originalY +
        // 250, placing toView over fromView before it slides back.
        this.toView.setX(originalX - (float) (endX - startX));
        this.toView.setY(originalY - (float) (endY - startY));
        this.toView.animate().setInterpolator(this.interpolator).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                ViewTransition.this.toView.setX(originalX);
                ViewTransition.this.toView.setY(originalY);
            }
        }).x(originalX).y(originalY).setDuration((long) this.duration).start();
        // toView shows fromView's image. A BitmapDrawable gets a copied bitmap so the two views do
        // not share one Bitmap, and if copying throws, the original drawable is used.
        Drawable toDrawable = this.fromView.getDrawable();
        if (toDrawable instanceof BitmapDrawable) {
			try {
				Bitmap bestImage = ((BitmapDrawable)toDrawable).getBitmap();
            	toDrawable = new BitmapDrawable(this.context.getResources(), bestImage.copy(bestImage.getConfig(), bestImage.isMutable()));
			}
			catch (Exception ex) {
				Logger.logDebug(TAG, "startAnimation fail to copy bitmap" + ex.getMessage());
			}
        }
        this.toView.setImageDrawable(toDrawable);
    }
}
