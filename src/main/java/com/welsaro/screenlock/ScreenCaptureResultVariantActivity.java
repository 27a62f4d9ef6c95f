/*
 * A screen-capture result activity that adds nothing to its base class.
 */
package com.welsaro.screenlock;

public class ScreenCaptureResultVariantActivity extends ScreenCaptureResultBaseActivity {}
