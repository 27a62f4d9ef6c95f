package com.welsaro.screenlock;

/**
 * Empty subclass; all behaviour comes from FakePowerOffActivity.
 */
public class FingerprintFakePowerOffVariantActivity extends FakePowerOffActivity {
}
