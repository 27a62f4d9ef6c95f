package com.welsaro.screenlock;

/**
 * The component the boom menu is declared and started as; all behaviour comes from
 * BoomMenuActivity.
 */
public class BoomMenuVariantActivity extends BoomMenuActivity {
}
