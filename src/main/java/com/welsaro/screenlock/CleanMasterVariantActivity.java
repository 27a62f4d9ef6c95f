package com.welsaro.screenlock;

/**
 * The boost screen as the manifest registers it; BoostActivity.start and createIntent target it.
 */
public class CleanMasterVariantActivity extends BoostActivity {
}
