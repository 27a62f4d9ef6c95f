/*
 * Empty settings activity whose behavior all comes from BaseActivity.
 */
package com.welsaro.screenlock.screenrecorder;

public class ScreenRecorderSettingVariantActivity extends BaseActivity {

}
