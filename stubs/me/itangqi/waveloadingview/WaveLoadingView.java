/*
 * Stand-in for WaveLoadingView of the itangqi waveloadingview library, which no registry serves:
 * a shape filled with water up to the progress it is given (0 to 100), its surface drawn as a
 * sine wave.
 */
package me.itangqi.waveloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Clips to a circle or the full rectangle and fills water up to progress clamped to 0–100, its
 * surface one still sine wave, flat at 0 and 100; unlike the library's view, nothing here animates
 * the wave.
 */
public class WaveLoadingView extends View {
    public enum ShapeType {
        CIRCLE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wave = new Path();
    private ShapeType shapeType;
    private int progress;

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setProgressValue(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        Path shape = new Path();
        if (shapeType == ShapeType.CIRCLE) {
            shape.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
        } else {
            shape.addRect(0, 0, w, h, Path.Direction.CW);
        }
        canvas.save();
        canvas.clipPath(shape);
        canvas.drawColor(Color.rgb(0xE3, 0xF2, 0xFD));
        // Water level: the bottom at 0 %, the top at 100 %; one wave length across the view
        float level = h * (100 - progress) / 100f;
        float amplitude = progress == 0 || progress == 100 ? 0 : h / 25f;
        wave.reset();
        wave.moveTo(0, h);
        for (int x = 0; x <= w; x += 4) {
            wave.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * x / w));
        }
        wave.lineTo(w, h);
        wave.close();
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        canvas.drawPath(wave, paint);
        canvas.restore();
    }
}
