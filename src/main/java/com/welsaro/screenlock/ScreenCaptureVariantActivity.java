/*
 * Subclass that adds nothing to ScreenCaptureHelperActivity.
 */
package com.welsaro.screenlock;

public class ScreenCaptureVariantActivity extends ScreenCaptureHelperActivity {}
