package com.welsaro.screenlock;

/**
 * Empty subclass; all behaviour comes from IconChooserActivity.
 */
public class IconChooserAdActivity extends IconChooserActivity {
}
