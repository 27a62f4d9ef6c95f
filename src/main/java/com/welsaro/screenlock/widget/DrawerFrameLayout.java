/*
 * Draws a fading trail of white dots on top of its child views. setPath supplies the points as
 * offsets from the center that setSize fixes. While a point list is set, DecayHandler calls
 * decayParticles every 80 ms, which scales each point's intensity by 0.8 and redraws, so every dot
 * fades out. The intensities are changed in the caller's own list.
 */
package com.welsaro.screenlock.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.welsaro.screenlockpaid.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DrawerFrameLayout extends FrameLayout {
    private static final String TAG = DrawerFrameLayout.class.getSimpleName();

    /*  UI Refresh rate (in milli seconds) */
    private static final int REFRESH_RATE = 80;

    private ArrayList<Bitmap> bitmaps = null;

    /**
     * Dot size in pixels for points that report no positive width and height.
     */
    private int minDiameter;

    private Paint paint;

    /**
     * Trail points to draw, relative to the center of the layout
     */
    private ArrayList<TouchPoint> particles;

    private int halfWidth;
    private int halfHeight;
    private int centerX;
    private int centerY = 0;

    private DecayHandler handler;

    /**
     * Reused for every dot, so draw does not allocate a RectF per point.
     */
    private final RectF oval = new RectF();

    public DrawerFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void drawDot(Canvas canvas, float centerX, float centerY, float height, float width, float rotation, Paint paint) {
        canvas.save();

        this.oval.left = centerX - (width / 2);
        this.oval.right = centerX + (width / 2);
        this.oval.top = centerY - (height / 2);
        this.oval.bottom = centerY + (height / 2);
        canvas.drawOval(this.oval, paint);

        canvas.restore();
    }

    private void decayParticles() {
        if (handler == null) return;

        // Removing a pending tick first keeps at most one queued, even right after setPath has
        // posted one.
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }

        if (particles == null) return;

        for (TouchPoint point : particles) {
            // After n ticks the intensity is 0.8^n times its start value. Starting from 1.0 it
            // falls below 0.001 after 31 ticks (about 2.5 s) and is then set to 0, so the dot is
            // drawn fully transparent.
            point.intensity = point.intensity * 0.8f;
            if (point.intensity <= 0.001f) {
                point.intensity = 0;
            }
        }

        invalidate();

        // The loop keeps running while particles is non-null; setPath(null) stops it.
        handler.sendEmptyMessageDelayed(0, REFRESH_RATE);
    }

    protected void init() {
        this.handler = new DecayHandler(this);

        final Resources resources = getResources();

        minDiameter = resources.getDimensionPixelSize(R.dimen.min_diameter);

        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
        this.paint.setColor(Color.WHITE);

        // FrameLayout skips its own drawing by default, and clearing that flag lets the draw
        // override below run.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super.draw puts the dots above the children.
        super.draw(canvas);

        if (canvas == null) {
            return;
        }

        if (this.particles != null) {
            for (TouchPoint point : this.particles) {
                if (point == null)
                    continue;

                final int centerX = point.x + this.centerX;
                final int centerY = point.y + this.centerY;

                // Touch width is scaled to 30%. Points without a positive width and height use
                // minDiameter instead, and each dot is a circle of that size.
                final float width = point.width * 0.3f;
                final float height = point.height * 0.3f;
                final float pressure = point.pressure;
                final float rotation = point.rotation;
                final float intensity = point.intensity;

                final float size;
                if (width > 0 && height > 0) {
                    size = width;
                } else {
                    size = minDiameter;
                }
                // Since 850 × 0.3 = 255, alpha is pressure × intensity × 255. Pressure 1.0 at full
                // intensity gives 255, pressure 0.5 after one decay gives 102, and results over
                // 255 are clamped.
                final int alpha = (int) (pressure * 850 * intensity * 0.3f);
                this.paint.setAlpha(Math.min(alpha, 255));
                drawDot(canvas, centerX, centerY, size, size, rotation, this.paint);
            }
        }
    }

    /**
     * Sets the center that turns point offsets into canvas coordinates; for example, a 1080 × 1920
     * size puts it at (540, 960).
     */
    public void setSize(int sizeX, int sizeY) {
        this.halfWidth = sizeX / 2;
        this.halfHeight = sizeY / 2;
        this.centerX = this.halfWidth;
        this.centerY = this.halfHeight;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Set the particles that will make up the dot trail.
     */
    public void setPath(ArrayList<TouchPoint> particles) {
        // Starts the decay loop when a list arrives and none is queued, and stops it on null.
        this.particles = particles;

        if (this.handler != null) {
            if (particles == null) {
                this.handler.removeMessages(0);
            } else if (!this.handler.hasMessages(0)) {
                this.handler.sendEmptyMessageDelayed(0, REFRESH_RATE);
            }
        }

        invalidate();
    }

    private static class DecayHandler extends Handler {
        private WeakReference<DrawerFrameLayout> layoutRef;

        DecayHandler(DrawerFrameLayout layout) {
            this.layoutRef = new WeakReference<>(layout);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                DrawerFrameLayout layout = layoutRef.get();
                if (layout != null) {
                    layout.decayParticles();
                }
            }
        }
    }
}
