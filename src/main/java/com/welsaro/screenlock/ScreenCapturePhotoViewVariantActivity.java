package com.welsaro.screenlock;

import android.os.Bundle;

/**
 * Performs the redirect action (view, edit, share or delete), then closes itself at once.
 */
public class ScreenCapturePhotoViewVariantActivity extends ScreenCaptureRedirectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        performAction();
        finish();
    }
}
