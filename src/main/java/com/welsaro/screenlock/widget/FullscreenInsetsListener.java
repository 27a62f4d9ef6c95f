/*
 * Forwards every insets dispatch to the layout's handleWindowInsets, which may schedule hiding the
 * bars, and passes the insets through unchanged.
 */
package com.welsaro.screenlock.widget;

import android.view.View;
import android.view.WindowInsets;

public final class FullscreenInsetsListener implements View.OnApplyWindowInsetsListener {
   public final AutoFullscreenRelativeLayout layout;

   public FullscreenInsetsListener(AutoFullscreenRelativeLayout layout) {
      this.layout = layout;
   }

   @Override
   public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
      this.layout.handleWindowInsets(view, windowInsets);
      return windowInsets;
   }
}
