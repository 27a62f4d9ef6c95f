/*
 * Stand-in for the fenchtose Tooltip library (com.fenchtose:tooltip, served by no registry): a
 * content view with a small arrow ("tip"), added to a container and placed beside an anchor view
 * on the side the builder names (0 left, 1 top, 2 right, 3 bottom), the arrow pointing at the
 * anchor. It animates in, dismisses itself after the auto-cancel time if one is set, and tells its
 * listener when it goes.
 */
package com.fenchtose.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class Tooltip {
    public interface Listener {
        void onDismissed();
    }

    /** The arrow between the content and the anchor. */
    public static class Tip {
        final int width;
        final int height;
        final int color;

        public Tip(int width, int height, int color) {
            this.width = width;
            this.height = height;
            this.color = color;
        }
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private int position;
        private TooltipAnimation animation;
        private View content;
        private Listener listener;
        private int autoCancelMs;
        private ViewGroup container;
        private Tip tip;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchor(View anchor, int position) {
            this.anchor = anchor;
            this.position = position;
            return this;
        }

        public Builder animate(TooltipAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Builder content(View content) {
            this.content = content;
            return this;
        }

        public Builder withListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder autoCancel(int milliseconds) {
            this.autoCancelMs = milliseconds;
            return this;
        }

        public Builder into(ViewGroup container) {
            this.container = container;
            return this;
        }

        public Builder withTip(Tip tip) {
            this.tip = tip;
            return this;
        }

        public Tooltip show() {
            Tooltip tooltip = new Tooltip(this);
            tooltip.show();
            return tooltip;
        }
    }

    private final Builder config;
    private final LinearLayout frame;
    private final Runnable autoCancel = this::dismiss;
    private boolean dismissed;

    private Tooltip(Builder config) {
        this.config = config;
        boolean vertical = config.position == 1 || config.position == 3;
        frame = new LinearLayout(config.context);
        frame.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        View arrow = config.tip == null ? null : new ArrowView(config.context, config.tip, config.position);
        // The arrow goes on the side that faces the anchor.
        boolean arrowFirst = config.position == 2 || config.position == 3;
        if (arrow != null && arrowFirst) {
            frame.addView(arrow, new LinearLayout.LayoutParams(config.tip.width, config.tip.height));
        }
        if (config.content.getParent() instanceof ViewGroup) {
            ((ViewGroup) config.content.getParent()).removeView(config.content);
        }
        frame.addView(config.content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (arrow != null && !arrowFirst) {
            frame.addView(arrow, new LinearLayout.LayoutParams(config.tip.width, config.tip.height));
        }
        if (arrow != null) {
            ((LinearLayout.LayoutParams) arrow.getLayoutParams()).gravity = Gravity.CENTER;
        }
    }

    private void show() {
        config.container.addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        place();
        frame.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> place());
        if (config.animation != null) {
            config.animation.start(frame, config.position);
        }
        if (config.autoCancelMs > 0) {
            frame.postDelayed(autoCancel, config.autoCancelMs);
        }
    }

    /** Centres the tooltip on the anchor along its side and puts it right beside the anchor. */
    private void place() {
        View anchor = config.anchor;
        int anchorWidth = anchor.getWidth() > 0 ? anchor.getWidth() : Math.max(anchor.getLayoutParams() == null ? 0 : anchor.getLayoutParams().width, 0);
        int anchorHeight = anchor.getHeight() > 0 ? anchor.getHeight() : Math.max(anchor.getLayoutParams() == null ? 0 : anchor.getLayoutParams().height, 0);
        int[] anchorXy = new int[2];
        int[] containerXy = new int[2];
        anchor.getLocationOnScreen(anchorXy);
        config.container.getLocationOnScreen(containerXy);
        float ax = anchorXy[0] - containerXy[0];
        float ay = anchorXy[1] - containerXy[1];
        frame.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = frame.getMeasuredWidth();
        int h = frame.getMeasuredHeight();
        switch (config.position) {
            case 0:
                frame.setX(ax - w);
                frame.setY(ay + (anchorHeight - h) / 2f);
                break;
            case 1:
                frame.setX(ax + (anchorWidth - w) / 2f);
                frame.setY(ay - h);
                break;
            case 2:
                frame.setX(ax + anchorWidth);
                frame.setY(ay + (anchorHeight - h) / 2f);
                break;
            default:
                frame.setX(ax + (anchorWidth - w) / 2f);
                frame.setY(ay + anchorHeight);
                break;
        }
        // Kept inside the container, so a tooltip of a button at the screen's edge stays readable.
        int width = config.container.getWidth();
        if (width > 0) {
            frame.setX(Math.max(0, Math.min(frame.getX(), width - w)));
        }
    }

    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        frame.removeCallbacks(autoCancel);
        frame.clearAnimation();
        config.container.removeView(frame);
        if (config.listener != null) {
            config.listener.onDismissed();
        }
    }

    /** A filled triangle pointing from the content toward the anchor. */
    private static class ArrowView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int position;

        ArrowView(Context context, Tip tip, int position) {
            super(context);
            this.position = position;
            paint.setColor(tip.color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            path.reset();
            switch (position) {
                case 0:
                    path.moveTo(0, 0); path.lineTo(w, h / 2f); path.lineTo(0, h);
                    break;
                case 1:
                    path.moveTo(0, 0); path.lineTo(w, 0); path.lineTo(w / 2f, h);
                    break;
                case 2:
                    path.moveTo(w, 0); path.lineTo(0, h / 2f); path.lineTo(w, h);
                    break;
                default:
                    path.moveTo(0, h); path.lineTo(w, h); path.lineTo(w / 2f, 0);
                    break;
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
