/*
 * Toggles the torch of the first camera that reports a flash unit. The believed torch state lives
 * in a static flag that both toggle and a registered torch callback write. The activity entry
 * point only calls toggle and finishes, so it never shows anything. Every failure ends in the same
 * not-supported toast: an old API level, a missing flash or a camera access error.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

/**
 * Switches the camera's torch on or off (boom-menu action 9). As an activity with no display it
 * is also what the flashlight shortcut (action com.welsaro.screenlock.action.FLASHLIGHT) starts.
 */
public class FlashlightHelper extends Activity {

    /**
     * Shared by every caller and the callback; it starts false, so the first toggle after a
     * process start asks for on.
     */
    private static boolean torchOn = false;
    private static CameraManager.TorchCallback torchCallback;

    public static void toggle(Activity activity) {
        // setTorchMode and TorchCallback exist only from API 23 (M), so older devices just get the
        // toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ScreenLockUtils.showShortToast(activity.getString(R.string.warning_not_support));
            return;
        }
        final CameraManager cameraManager = (CameraManager) activity.getApplicationContext()
                .getSystemService(Context.CAMERA_SERVICE);
        try {
            final String cameraId = findFlashCamera(cameraManager);
            if (cameraId == null) {
                ScreenLockUtils.showShortToast(activity.getString(R.string.warning_not_support));
                return;
            }
            // Registered before the flip so that later outside changes keep torchOn in step with
            // the real torch.
            watchTorch(cameraManager, cameraId);
            final boolean on = !torchOn;
            cameraManager.setTorchMode(cameraId, on);
            // Written only after setTorchMode returns; when it throws, the flag keeps its old
            // value.
            torchOn = on;
        } catch (CameraAccessException e) {
            ScreenLockUtils.showShortToast(activity.getString(R.string.warning_not_support));
        }
    }

    private static String findFlashCamera(CameraManager cameraManager) throws CameraAccessException {
        for (String id : cameraManager.getCameraIdList()) {
            final Boolean flash = cameraManager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (Boolean.TRUE.equals(flash)) {
                return id;
            }
        }
        return null;
    }

    /** Follows the torch also when something else (the quick settings tile) switches it. */
    private static void watchTorch(CameraManager cameraManager, final String cameraId) {
        // Registered once per process; the callback keeps the camera id of the first call.
        if (torchCallback != null) {
            return;
        }
        torchCallback = new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String id, boolean enabled) {
                if (cameraId.equals(id)) {
                    torchOn = enabled;
                }
            }
        };
        cameraManager.registerTorchCallback(torchCallback, new Handler(Looper.getMainLooper()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toggle(this);
        finish();
    }
}
