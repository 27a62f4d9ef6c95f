/*
 * Hands each view and its window insets to the service's onApplyWindowInsets, then returns the
 * same insets object, so nothing is consumed or altered here.
 */
package com.welsaro.screenlock;

import android.view.View;
import android.view.WindowInsets;

// Forwards window insets to the block screen service
public final class BlockScreenInsetsListener implements View.OnApplyWindowInsetsListener {
    public final BlockScreenService service;

    public BlockScreenInsetsListener(BlockScreenService service) {
        this.service = service;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        service.onApplyWindowInsets(v, insets);
        return insets;
    }
}
