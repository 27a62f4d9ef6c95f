/*
 * Subclass that adds nothing and inherits all of AdvancedSettingActivity unchanged.
 */
package com.welsaro.screenlock;

public class AdvancedSettingVariantActivity extends AdvancedSettingActivity {

}
