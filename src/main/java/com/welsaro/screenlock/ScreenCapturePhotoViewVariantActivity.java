package com.welsaro.screenlock;

import android.os.Bundle;

/**
 * Opens the photo viewer, then closes itself at once.
 */
public class ScreenCapturePhotoViewVariantActivity extends ScreenCapturePhotoViewBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openPhotoViewer();
        finish();
    }
}
