/*
 * Robolectric shadows for screen capture, which take effect for tests that list them in their
 * config. The manager grants a projection only for a RESULT_OK answer that carries data. The
 * projection backs its virtual display with a DisplayManager display and passes it to
 * ScreenMirror, and the recorder writes its file when stopped. Each step reuses the width and
 * height it was given, so the recording's size matches the mirrored display.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import com.welsaro.screenlock.device.ScreenMirror;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;

/**
 * Robolectric has no MediaProjection and its MediaRecorder writes nothing: these shadows hand the
 * app the device stand-in (stubs/.../device/ScreenMirror). A granted consent gives a projection,
 * its virtual display mirrors the screen, and a stopped recorder leaves its output file.
 */
public class DeviceScreenShadows {

    @Implements(MediaProjectionManager.class)
    public static class Manager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // Any other answer, such as a cancelled consent or missing data, yields null, so the
            // app's refusal path runs.
            return resultCode == Activity.RESULT_OK && resultData != null
                    ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback,
                                                      Handler handler) {
            // The display comes from the application's DisplayManager. Its overload takes the
            // surface before the flags, so the arguments are reordered.
            DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.DISPLAY_SERVICE);
            VirtualDisplay display = displays.createVirtualDisplay(name, width, height, dpi, surface, flags);
            ScreenMirror.mirror(display, width, height);
            return display;
        }

        /**
         * Stopping does nothing here; the virtual display created above is not released by it.
         */
        @Implementation
        protected void stop() {
        }
    }

    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Override
        @Implementation
        protected void stop() {
            // The parent stop runs first to update the shadow's recorder state, then the output
            // file is written at the recorder's path and video size.
            super.stop();
            try {
                ScreenMirror.writeRecording(getOutputPath(), getVideoWidth(), getVideoHeight());
            } catch (IOException e) {
                // stop() declares no checked exceptions, so a write failure is rethrown unchecked
                // and fails the calling test.
                throw new IllegalStateException(e);
            }
        }
    }
}
