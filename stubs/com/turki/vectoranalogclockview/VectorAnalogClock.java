/*
 * Stand-in for VectorAnalogClock of the vectoranalogclockview library (com.turki), which no
 * registry serves: an analog clock drawn on a Canvas. It shows the time given by setCalendar and
 * runs on from it, redrawing once a second.
 */
package com.turki.vectoranalogclockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

public class VectorAnalogClock extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Calendar calendar = Calendar.getInstance();
    private long calendarSetAt = SystemClock.elapsedRealtime();
    private float diameterPx;
    private float opacity = 1f;
    private boolean showSeconds;
    private boolean simpleFace;

    public VectorAnalogClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** The simple face: a ring with a mark at each hour. */
    public void initializeSimple() {
        simpleFace = true;
        invalidate();
    }

    /** The time to show; the clock runs on from it. */
    public void setCalendar(Calendar calendar) {
        this.calendar = (Calendar) calendar.clone();
        calendarSetAt = SystemClock.elapsedRealtime();
        invalidate();
    }

    public void setDiameterInDp(float diameterInDp) {
        diameterPx = diameterInDp * getResources().getDisplayMetrics().density;
        requestLayout();
    }

    /** 0 (invisible) to 1 (opaque). */
    public void setOpacity(float opacity) {
        this.opacity = opacity;
        invalidate();
    }

    public void setShowSeconds(boolean showSeconds) {
        this.showSeconds = showSeconds;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (diameterPx > 0) {
            setMeasuredDimension(resolveSize((int) diameterPx, widthMeasureSpec),
                    resolveSize((int) diameterPx, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Calendar now = (Calendar) calendar.clone();
        now.add(Calendar.MILLISECOND, (int) (SystemClock.elapsedRealtime() - calendarSetAt));
        int hour = now.get(Calendar.HOUR);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        paint.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, opacity))));

        if (simpleFace) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * 0.03f);
            canvas.drawCircle(cx, cy, radius * 0.97f, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 12; i++) {
                float a = (float) Math.toRadians(i * 30);
                canvas.drawCircle(cx + (float) Math.sin(a) * radius * 0.85f,
                        cy - (float) Math.cos(a) * radius * 0.85f, radius * 0.03f, paint);
            }
        }

        drawHand(canvas, hour * 30 + minute / 2f, radius * 0.5f, radius * 0.06f, cx, cy);
        drawHand(canvas, minute * 6 + second / 10f, radius * 0.75f, radius * 0.04f, cx, cy);
        if (showSeconds) {
            drawHand(canvas, second * 6, radius * 0.85f, radius * 0.015f, cx, cy);
        }
        postInvalidateDelayed(1000);
    }

    /** Draws a hand of the given length, turned clockwise from 12 o'clock by degrees. */
    private void drawHand(Canvas canvas, float degrees, float length, float width, float cx, float cy) {
        paint.setStrokeWidth(width);
        canvas.save();
        canvas.rotate(degrees, cx, cy);
        canvas.drawLine(cx, cy, cx, cy - length, paint);
        canvas.restore();
    }
}
