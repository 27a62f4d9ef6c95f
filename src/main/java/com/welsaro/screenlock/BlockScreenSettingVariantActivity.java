/*
 * Subclass with no members, behaving exactly as AdvancedSettingActivity2.
 */
package com.welsaro.screenlock;

public class BlockScreenSettingVariantActivity extends AdvancedSettingActivity2 {
}
