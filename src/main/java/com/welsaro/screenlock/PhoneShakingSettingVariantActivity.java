/*
 * Subclass of PhoneShakingAdvancedActivity that adds no members and inherits all its behaviour.
 */
package com.welsaro.screenlock;

public class PhoneShakingSettingVariantActivity extends PhoneShakingAdvancedActivity {
}
