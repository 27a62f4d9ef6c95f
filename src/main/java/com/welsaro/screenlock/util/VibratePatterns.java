/*
 * Holds one shared vibration pattern; final fixes the reference, not the array contents.
 */
package com.welsaro.screenlock.util;

/**
 * 震动振动数列
 */
public class VibratePatterns {
    public final static long[] vibratePattern = new long[]{0, 20, 40, 20};
}
