/*
 * Filters the key events the system hands to this accessibility service: returning true consumes a
 * key, and false lets it reach the device as usual.
 */
package com.welsaro.screenlock;

import android.accessibilityservice.AccessibilityService;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.welsaro.screenlock.util.BlockScreenSettings;

/**
 * Swallows the hardware keys chosen in HardwareButtonsDialogFragment (BlockScreenSettings) while
 * the block screen is blocking touches. Every other key, and every key at other times, passes on.
 */
public class HardwareButtonAccessibilityService extends AccessibilityService {

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        final BlockScreenSettings settings = BlockScreenSettings.getInstance();
        // Both the master switch and the block screen's blocked state must hold before any per-key
        // setting is consulted.
        if (!settings.getBlockHardwareButtons() || !BlockScreenService.isBlockedState()) {
            return false;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                return settings.getKeyBack();
            case KeyEvent.KEYCODE_HOME:
                return settings.getKeyAppHome();
            case KeyEvent.KEYCODE_APP_SWITCH:
                return settings.getKeyAppSwitch();
            case KeyEvent.KEYCODE_VOLUME_UP:
            // The three volume keys share one switch, as do the camera and focus keys.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return settings.getKeyVolumeKey();
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                return settings.getKeyCamera();
            default:
                return false;
        }
    }

    /**
     * Required by AccessibilityService; this service acts only on key events.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
