/*
 * Subclass adding only a TAG; all behavior comes from BoomMenuEditActivity.
 */
package com.welsaro.screenlock;

public class BoomMenuEditVariantActivity extends com.welsaro.screenlock.BoomMenuEditActivity {
	private static final String TAG = BoomMenuEditVariantActivity.class.getSimpleName();
}
