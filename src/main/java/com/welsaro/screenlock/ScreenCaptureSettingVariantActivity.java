/*
 * Subclass that adds nothing to AdvancedScreenCaptureSettingActivity.
 */
package com.welsaro.screenlock;

public class ScreenCaptureSettingVariantActivity
    extends AdvancedScreenCaptureSettingActivity {
}
