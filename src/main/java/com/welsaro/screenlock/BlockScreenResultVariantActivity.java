/*
 * Subclass with no members, behaving exactly as BlockScreenResultActivity.
 */
package com.welsaro.screenlock;

public class BlockScreenResultVariantActivity extends BlockScreenResultActivity {

}
