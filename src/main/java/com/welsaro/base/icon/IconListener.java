/*
 * No-argument callback passed to IconRequestBuilder.into together with the target ImageView.
 */
package com.welsaro.base.icon;

public interface IconListener {
    void onLoaded();
}
