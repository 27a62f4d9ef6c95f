/*
 * Wraps a platform GestureDetector, forwards each gesture event to a GestureCallback and adds
 * swipe-direction detection on fling. Touch events enter through onTouchEvent, and the detector
 * calls the inner listeners, which pass events to the callback or return defaults when it is null.
 * The double-tap listener is attached only when double tap is enabled. Otherwise onSingleTapUp
 * also reports onSingleTapConfirmed at once, so a single tap does not wait for a double-tap
 * window.
 */
package com.welsaro.screenlock.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureHelper {
    private final GestureDetector detector;
    private final GestureCallback callback;
    private final boolean doubleTapEnabled;
    private int minDistance;
    private int minVelocity;
    private Context context;
    /**
     * Swipe window in milliseconds, measured from the last down event; only onFling reads it.
     */
    private final int doubleTapTimeout = 300;

    private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (callback != null) {
                return callback.onSingleTapConfirmed(e);
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (callback != null) {
                return callback.onDoubleTap(e);
            }
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            if (callback != null) {
                return callback.onDoubleTapEvent(e);
            }
            return false;
        }
    };

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        // Wall-clock time of the latest down event, set in onDown and read in onFling to time the
        // gesture.
        private long lastDownTime = 0;

        @Override
        public boolean onDown(MotionEvent e) {
            lastDownTime = System.currentTimeMillis();
            if (callback != null) {
                return callback.onDown(e);
            } else {
                // Returning true marks the down event as handled, so onTouchEvent reports it
                // consumed even without a callback.
                return true;
            }
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (callback != null) {
                callback.onShowPress(e);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (callback != null) {
                boolean result = callback.onSingleTapUp(e);
                // Without a double-tap listener the detector never calls onSingleTapConfirmed, so
                // it is raised here right after onSingleTapUp, and its result replaces the tap-up
                // result.
                if (!doubleTapEnabled) {
                    return callback.onSingleTapConfirmed(e);
                }
                return result;
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (callback != null) {
                return callback.onScroll(e1, e2, distanceX, distanceY);
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            boolean result = false;
            // An exception while measuring, such as from a null start event, skips swipe
            // detection, but the callback's onFling is still reached below.
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                long timeSinceLastDownEvent = System.currentTimeMillis() - lastDownTime;

                // a swipe only counts when the fling ends shortly after the down event
                if (timeSinceLastDownEvent < doubleTapTimeout) {
                    // The larger absolute offset picks the axis, and a tie goes to the vertical
                    // branch; for example diffX 120 and diffY -40 is horizontal, and with both
                    // thresholds passed and diffX positive it reports a right swipe.
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        // Both comparisons are strict, and the constructor sets both thresholds to
                        // 0, so a nonzero move with nonzero velocity on that axis passes.
                        if (Math.abs(diffX) > minDistance && Math.abs(velocityX) > minVelocity) {
                            if (diffX > 0) {
                                if (callback != null) {
                                    callback.onSwipeRight();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onSwipeLeft();
                                }
                            }
                            result = true;
                        }
                    } else {
                        if (Math.abs(diffY) > minDistance && Math.abs(velocityY) > minVelocity) {
                            // Screen y grows downward, so a positive diffY is a downward swipe.
                            if (diffY > 0) {
                                if (callback != null) {
                                    callback.onSwipeDown();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onSwipeUp();
                                }
                            }
                            result = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When a callback exists, its onFling result is returned instead of whether a swipe
            // was detected; the swipe callbacks have already run by this point.
            if (callback != null) {
                return callback.onFling(e1, e2, velocityX, velocityY);
            }
            return result;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (callback != null) {
                callback.onLongPress(e);
            }
        }
    };

    /**
     * Builds the detector with the gesture listener and attaches double-tap handling only when it
     * is enabled; both swipe thresholds start at zero.
     */
    public GestureHelper(Context context, GestureCallback callback, boolean doubleTapEnabled) {
        this.context = context;
        this.callback = callback;
        detector = new GestureDetector(context, gestureListener);
        this.doubleTapEnabled = doubleTapEnabled;
        if (doubleTapEnabled) {
            detector.setOnDoubleTapListener(doubleTapListener);
        }
        minDistance = 0;
        minVelocity = 0;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        return detector.onTouchEvent(ev);
    }

    public interface GestureCallback {

        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onDoubleTap(MotionEvent e);

        boolean onDoubleTapEvent(MotionEvent e);

        boolean onDown(MotionEvent e);

        void onShowPress(MotionEvent e);

        boolean onSingleTapUp(MotionEvent e);

        boolean onScroll(MotionEvent e1, MotionEvent e2,
                         float distanceX, float distanceY);

        void onSwipeLeft();

        void onSwipeUp();

        void onSwipeDown();

        void onSwipeRight();

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY);

        void onLongPress(MotionEvent e);
    }
}
