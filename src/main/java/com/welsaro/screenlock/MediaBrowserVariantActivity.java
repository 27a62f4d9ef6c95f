/*
 * Subclass of MediaResultActivity that adds no members and inherits all its behaviour.
 */
package com.welsaro.screenlock;

public class MediaBrowserVariantActivity extends MediaResultActivity {
}
