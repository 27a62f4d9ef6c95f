/*
 * Holds one timing constant, in milliseconds, and cannot be instantiated.
 */
package com.welsaro.screenlock.widget;

/**
 * Timing shared by the app's short view animations.
 */
public final class AnimationConfig {
    /** Length of one hint-bubble play, in ms; callers wait this long for it to finish. */
    public static final int ANIMATION_DURATION = 500;

    private AnimationConfig() {
    }
}
