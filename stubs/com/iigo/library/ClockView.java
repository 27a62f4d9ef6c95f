/*
 * Stand-in for ClockView of the iigo/samlss ClockView library, which no registry serves: an analog
 * face with hour, minute and second hands drawn on a Canvas for the time ClockHelper gives it.
 */
package com.iigo.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ClockView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int hour;
    private int minute;
    private int second;

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Hour 0-23, minute and second 0-59. */
    public void setTime(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(radius * 0.04f);
        canvas.drawCircle(cx, cy, radius * 0.98f, paint);

        drawHand(canvas, (hour % 12) * 30 + minute / 2f, radius * 0.5f, radius * 0.07f, Color.WHITE, cx, cy);
        drawHand(canvas, minute * 6 + second / 10f, radius * 0.75f, radius * 0.045f, Color.WHITE, cx, cy);
        drawHand(canvas, second * 6, radius * 0.85f, radius * 0.02f, Color.RED, cx, cy);
    }

    /** Draws a hand of the given length, turned clockwise from 12 o'clock by degrees. */
    private void drawHand(Canvas canvas, float degrees, float length, float width, int color, float cx, float cy) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.save();
        canvas.rotate(degrees, cx, cy);
        canvas.drawLine(cx, cy, cx, cy - length, paint);
        canvas.restore();
    }
}
