/*
 * Stand-in for the device's screen as MediaProjection mirrors it, and for its video encoder,
 * neither of which exists off a device. A mirroring virtual display gets the app's windows drawn
 * into its surface, frame after frame, while the display lives; a stopped recording leaves its
 * output file, holding the screen's last frame as a PNG (no video is encoded). The tests' shadows
 * of MediaProjectionManager, MediaProjection and MediaRecorder call it.
 */
package com.welsaro.screenlock.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.io.FileOutputStream;
import java.io.IOException;

public final class ScreenMirror {

    /**
     * At most ten frames a second reach the surface, where a device mirrors every screen refresh.
     */
    private static final long FRAME_INTERVAL_MS = 100;

    private ScreenMirror() {
    }

    /** Draws a frame into the display's surface now and then every 100 ms, until the display is released. */
    public static void mirror(final VirtualDisplay display, final int width, final int height) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Surface surface = display.getSurface();
                if (!display.getDisplay().isValid() || surface == null || !surface.isValid()) {
                    return;
                }
                Canvas canvas = surface.lockHardwareCanvas();
                canvas.drawBitmap(frame(width, height), 0, 0, null);
                surface.unlockCanvasAndPost(canvas);
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        });
    }

    /** What the encoder leaves at the output path when a recording stops. */
    public static void writeRecording(String outputPath, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(outputPath)) {
            frame(width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The visible windows at their places on the screen, scaled from the screen's size to width x height. */
    private static Bitmap frame(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);
        // Only this process's windows are drawn, over black; a device's mirror also shows the
        // system bars and other apps.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.getVisibility() != View.VISIBLE || window.getWidth() == 0) {
                continue;
            }
            Point screen = new Point();
            window.getDisplay().getRealSize(screen);
            int[] place = new int[2];
            window.getLocationOnScreen(place);
            int saved = canvas.save();
            canvas.scale((float) width / screen.x, (float) height / screen.y);
            canvas.translate(place[0], place[1]);
            window.draw(canvas);
            canvas.restoreToCount(saved);
        }
        return frame;
    }
}
