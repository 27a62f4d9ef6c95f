/*
 * Plain mutable record with public fields and no behaviour; every field but intensity starts at 0,
 * so whoever builds a point sets the fields it uses afterwards.
 */
package com.welsaro.screenlock.widget;

/**
 * One point of the floating button's drag trail: where the icon window was, the icon padding at
 * that moment, and the touch the finger made there. DrawerFrameLayout draws it as a dot that fades
 * as intensity decays.
 */
public class TouchPoint {
	public int x;
	public int y;
	public int paddingLeft;
	public int paddingTop;
	public int paddingRight;
	public int paddingBottom;
	public float pressure;
	public float touchMajor;
	public float touchMinor;
	public float axis24;
	public float axis25;
	public float orientation;
	/**
	 * Dot size; 0 draws the layout's minimum diameter.
	 */
	public float width;
	public float height;
	public float rotation;
	/**
	 * 1 when the point is made; the trail's decay scales it down toward 0.
	 */
	public float intensity = 1f;
}
