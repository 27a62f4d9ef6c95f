/*
 * Final class with no members; its private constructor prevents instances.
 */
package com.welsaro.base;

public final class R$dimen {
    private R$dimen() {}
}
