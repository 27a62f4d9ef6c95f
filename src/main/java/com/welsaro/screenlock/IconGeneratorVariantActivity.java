package com.welsaro.screenlock;

/**
 * Empty subclass; all behaviour comes from IconGeneratorActivity.
 */
public class IconGeneratorVariantActivity extends IconGeneratorActivity {
}
