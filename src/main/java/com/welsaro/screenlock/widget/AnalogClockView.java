/*
 * Draws an analog clock from drawable resources: a face, second, minute and hour hand bitmaps, and
 * a center cap, each rotated about a shared pivot by the current time. Callers set resource ids
 * and hand offsets, and the time is set through the setters. prepareBitmaps decodes the images
 * once, after the view has a size, and sizes them against the face. draw paints the face, hands
 * and cap in that order, so later layers cover earlier ones. init sets the time at construction,
 * and the TimerTask from getTimerTask refreshes it once the caller schedules it.
 */
package com.welsaro.screenlock.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Calendar;
import java.util.TimerTask;

public class AnalogClockView extends View {
    private static final String logTag = AnalogClockView.class.getSimpleName();

    /**
     * Rotation center: half the view size from onSizeChanged until preparation, then half the face
     * bitmap; -1 means not yet measured.
     */
    private float pivotX = -1;
    private float pivotY = -1;

    /**
     * Hold the raw hour (0-23), minute and second values; draw converts them to degrees.
     */
    private float hourAngle;
    private float minuteAngle;
    private float secondAngle;

    /**
     * -1 means no image, and prepareBitmaps skips that layer.
     */
    private int secondHandRes = -1;
    private int minuteHandRes = -1;
    private int hourHandRes = -1;
    private int centerRes = -1;
    private int faceRes = -1;

    /**
     * Offsets are fractions of the hand bitmap's width or height marking the point placed on the
     * pivot, and -1 selects the default placement; the X/Y fields are the resulting draw origins.
     */
    private float minuteOffsetX = -1;
    private float minuteOffsetY = -1;
    private float minuteX = -1;
    private float minuteY = -1;
    private float hourOffsetX = -1;
    private float hourOffsetY = -1;
    private float hourX = -1;
    private float hourY = -1;
    private float secondOffsetX = -1;
    private float secondOffsetY = -1;
    private float secondX = -1;
    private float secondY = -1;

    private Paint paint;
    private Resources resources;
    private TimerTask timerTask;

    private Bitmap secondHandBitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap hourHandBitmap;

    private Bitmap centerBitmap;
    private float centerBitmapX;
    private float centerBitmapY;

    private Bitmap faceBitmap;

    /**
     * Face-to-view ratios; scaled is true when either ratio is below 1, meaning the bitmaps were
     * resized to the view instead of the canvas being scaled in draw.
     */
    private float scaleX;
    private float scaleY;
    private boolean scaled;
    /**
     * Set at the first prepareBitmaps call so decoding happens once; resource ids set after that
     * are not loaded.
     */
    private boolean prepared;

    /**
     * Gives prepareBitmaps one chance before the first frame if the view is already measured, then
     * removes itself, so it acts only once.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            boolean measured = pivotX != -1 && getWidth() > 0;

            if (measured) {
                prepareBitmaps();
            }

            try {
                getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            }
            catch (Exception e) {
            }

            return true;
        }
    };

    public AnalogClockView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public AnalogClockView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The order is required: the face sets the scale and pivot, the cap sets centerBitmapX for the
     * default hand positions, and the hands come last.
     */
    private void prepareBitmaps() {
        if (prepared)
            return;

        prepared = true;

        if (faceRes != -1 && faceBitmap == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(resources, faceRes);

            // A 400×400 face in a 300×300 view gives 0.75, so the face is resized to 300×300; a
            // 200×200 face gives 1.5, stays as decoded and is enlarged by canvas.scale in draw.
            scaleX = (float)getWidth() / bitmap.getWidth();
            scaleY = (float)getHeight() / bitmap.getHeight();

            if (scaleX < 1.0f || scaleY < 1.0f) {
                scaled = true;
                faceBitmap = Bitmap.createScaledBitmap(bitmap, getWidth(), getHeight(), true);
                bitmap.recycle();
            }
            else {
                faceBitmap = bitmap;
            }

            // The pivot moves to the face center, in the coordinates the face is drawn in.
            pivotX = faceBitmap.getWidth() / 2.0f;
            pivotY = faceBitmap.getHeight() / 2.0f;
        }

        if (centerRes != -1 && centerBitmap == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(resources, centerRes);

            if (scaled) {
                // Other images get the same ratios, truncated and floored at 1 pixel: a 20×150
                // hand at 0.75 becomes 15×112.
                int w = (int) (bitmap.getWidth() * scaleX);
                if (w <= 0) w = 1;

                int h = (int) (bitmap.getHeight() * scaleY);
                if (h <= 0) h = 1;

                centerBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                bitmap.recycle();
            }
            else {
                centerBitmap = bitmap;
            }

            centerBitmapX = centerBitmap.getWidth() / 2.0f;
            centerBitmapY = centerBitmap.getHeight() / 2.0f;
        }

        if (secondHandRes != -1 && secondHandBitmap == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(resources, secondHandRes);

            if (scaled) {
                int w = (int) (bitmap.getWidth() * scaleX);
                if (w <= 0) w = 1;

                int h = (int) (bitmap.getHeight() * scaleY);
                if (h <= 0) h = 1;

                secondHandBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                bitmap.recycle();
            }
            else {
                secondHandBitmap = bitmap;
            }

            // By default the hand's vertical middle sits on the pivot and its left edge sits
            // centerBitmapX left of the pivot (zero without a cap), so the hand extends rightward.
            float secondOffsetYP = secondHandBitmap.getHeight() / 2.0f;

            // With offset 0.1 on a 200-pixel-wide hand, the point 20 pixels from its left edge
            // sits on the pivot.
            if (secondOffsetX == -1)
                secondX = pivotX - centerBitmapX;
            else
                secondX = pivotX - secondOffsetX * secondHandBitmap.getWidth();

            if (secondOffsetY == -1)
                secondY = pivotY - secondOffsetYP;
            else
                secondY = pivotY - secondOffsetY * secondHandBitmap.getHeight();
        }

        if (minuteHandRes != -1 && minuteHandBitmap == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(resources, minuteHandRes);

            if (scaled) {
                int w = (int) (bitmap.getWidth() * scaleX);
                if (w <= 0) w = 1;

                int h = (int) (bitmap.getHeight() * scaleY);
                if (h <= 0) h = 1;

                minuteHandBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                bitmap.recycle();
            }
            else {
                minuteHandBitmap = bitmap;
            }

            float minuteOffsetYP = minuteHandBitmap.getHeight() / 2.0f;

            if (minuteOffsetX == -1)
                minuteX = pivotX - centerBitmapX;
            else
                minuteX = pivotX - minuteOffsetX * minuteHandBitmap.getWidth();

            if (minuteOffsetY == -1)
                minuteY = pivotY - minuteOffsetYP;
            else
                minuteY = pivotY - minuteOffsetY * minuteHandBitmap.getHeight();
        }

        if (hourHandRes != -1 && hourHandBitmap == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(resources, hourHandRes);

            if (scaled) {
                int w = (int) (bitmap.getWidth() * scaleX);
                if (w <= 0) w = 1;

                int h = (int) (bitmap.getHeight() * scaleY);
                if (h <= 0) h = 1;

                hourHandBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
            else {
                hourHandBitmap = bitmap;
            }

            float hourOffsetYP = hourHandBitmap.getHeight() / 2.0f;

            if (hourOffsetX == -1)
                hourX = pivotX - centerBitmapX;
            else
                hourX = pivotX - hourOffsetX * hourHandBitmap.getWidth();

            if (hourOffsetY == -1)
                hourY = pivotY - hourOffsetYP;
            else
                hourY = pivotY - hourOffsetY * hourHandBitmap.getHeight();
        }
    }

    /**
     * Shows the current time at once, before any timer runs.
     */
    private void init(Context context) {
        resources = context.getResources();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        final Calendar calendar = Calendar.getInstance();
        final int h = calendar.get(Calendar.HOUR_OF_DAY);
        final int m = calendar.get(Calendar.MINUTE);
        final int s = calendar.get(Calendar.SECOND);

        setHour(h);
        setMinute(m);
        setSecond(s);

        // The pre-draw hook gives preparation one more chance before the first frame; a failure to
        // add it is ignored.
        try {
            this.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
        catch (Exception e) {
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        try {
            if (faceBitmap != null) {
                canvas.save();

                // Unscaled bitmaps are in face coordinates, so the canvas is scaled to the view;
                // pre-scaled bitmaps already match it.
                if (!scaled) {
                    canvas.scale(scaleX, scaleY);
                }

                canvas.drawBitmap(faceBitmap, 0, 0, paint);

                canvas.restore();
            }

            if (secondHandBitmap != null) {
                canvas.save();

                if (!scaled) {
                    canvas.scale(scaleX, scaleY);
                }

                // Hand bitmaps point right (three o'clock) at rotation 0, so -90 turns them to
                // twelve; each second adds 6 degrees, so 15 s gives 0.
                final float totalSecondAngle = (-90f + secondAngle * 6f );
                canvas.rotate(totalSecondAngle, pivotX, pivotY);
                canvas.drawBitmap(secondHandBitmap, secondX, secondY, paint);

                canvas.restore();
            }

            if (minuteHandBitmap != null) {
                canvas.save();

                if (!scaled) {
                    canvas.scale(scaleX, scaleY);
                }

                // The minute hand moves 6 degrees per minute plus 0.1 per second: 30 min 15 s
                // gives -90 + 180 + 1.5 = 91.5.
                final float d = secondAngle / 60.0f * 6.0f;
                final float dm = -90f + minuteAngle * 6.0f + d;
                canvas.rotate(dm, pivotX, pivotY);
                canvas.drawBitmap(minuteHandBitmap, minuteX, minuteY, paint);

                canvas.restore();
            }

            if (hourHandBitmap != null) {
                canvas.save();

                if (!scaled) {
                    canvas.scale(scaleX, scaleY);
                }

                // The hour hand moves 30 degrees per hour plus 0.5 per minute; 24-hour values
                // wrap, so 14:30 gives -90 + 420 + 15 = 345, the same as 2:30.
                final float d = minuteAngle / 60.0f * 30.0f;
                final float dh = -90f + hourAngle * 30.0f + d;
                canvas.rotate(dh, pivotX, pivotY);
                canvas.drawBitmap(hourHandBitmap, hourX, hourY, paint);

                canvas.restore();
            }

            // The cap is drawn last, centered on the pivot, over the roots of the hands.
            if (centerBitmap != null) {
                canvas.save();

                if (!scaled) {
                    canvas.scale(scaleX, scaleY);
                }

                canvas.drawBitmap(centerBitmap, pivotX - centerBitmapX, pivotY - centerBitmapY, paint);

                canvas.restore();
            }

        }
        catch (Exception e) {
        }
    }

    /**
     * The offsets only affect placement if they are set before the bitmaps are prepared; pass -1
     * for the default.
     */
    public void configureHourHand(int resId, float offsetX, float offsetY) {
        this.hourOffsetX = offsetX;
        this.hourOffsetY = offsetY;
        setHourHand(resId);
    }

    public void configureMinuteHand(int resId, float offsetX, float offsetY) {
        this.minuteOffsetX = offsetX;
        this.minuteOffsetY = offsetY;
        setMinuteHand(resId);
    }

    /**
     * Cancels the task handed out before, so only the newest one updates the view; the caller
     * schedules it, and the setters use postInvalidate, so it may run off the UI thread.
     */
    public TimerTask getTimerTask() {
        if (timerTask != null) {
            timerTask.cancel();
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                final Calendar calendar = Calendar.getInstance();
                final int h = calendar.get(Calendar.HOUR_OF_DAY);
                final int m = calendar.get(Calendar.MINUTE);
                final int s = calendar.get(Calendar.SECOND);

                setHour(h);
                setMinute(m);
                setSecond(s);
            }
        };

        return timerTask;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        boolean measured = pivotX != -1 && getWidth() > 0;

        if (measured) {
            prepareBitmaps();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // A cancelled TimerTask cannot be rescheduled, so a new one must come from getTimerTask
        // after reattaching.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        // The pivot follows the view size only until preparation; after that the face center
        // stays.
        if (!prepared) {
            pivotX = w / 2.0f;
            pivotY = h / 2.0f;
        }

        boolean measured = pivotX != -1 && getWidth() > 0;

        if (measured) {
            prepareBitmaps();
        }
    }

    public void setBackgroundFace(int resId) {
        this.faceRes = resId;
        postInvalidate();
    }

    public void setCenterPoint(int resId) {
        this.centerRes = resId;
        postInvalidate();
    }

    /**
     * Stores an hour value (0-23 as supplied by init and the timer); draw turns it into degrees.
     */
    public void setHour(int angle) {
        this.hourAngle = angle;
        postInvalidate();
    }

    public void setHourHand(int resId) {
        this.hourHandRes = resId;
        postInvalidate();
    }

    public void setMinute(int angle) {
        this.minuteAngle = angle;
        postInvalidate();
    }

    public void setMinuteHand(int resId) {
        this.minuteHandRes = resId;
        postInvalidate();
    }

    public void setSecond(int angle) {
        this.secondAngle = angle;
        postInvalidate();
    }

    public void setSecondHand(int resId) {
        this.secondHandRes = resId;
        postInvalidate();
    }
}
