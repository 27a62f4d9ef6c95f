/*
 * Keeps the system bars hidden while this layout is on screen. When auto-hide is enabled, each
 * report that a bar has reappeared posts MSG_HIDE_NAV, and 200 ms later hideSystemBars hides the
 * bars again. On R and later the report comes through window insets; before R it comes through
 * system UI visibility flags. Reports arriving within that window collapse into one hide. A second
 * loop, MSG_HIDE, runs while the window lacks focus and broadcasts ACTION_CLOSE_SYSTEM_DIALOGS
 * every 200 ms for a bounded number of tries. Both loops share one main-thread handler that exists
 * from init or attach until detach.
 */
package com.welsaro.screenlock.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.RelativeLayout;

import com.welsaro.screenlock.util.BlockScreenSettings;
import com.welsaro.screenlock.util.ScreenLockUtils;

import java.lang.ref.WeakReference;

public class AutoFullscreenRelativeLayout extends RelativeLayout {
    private static final String TAG = AutoFullscreenRelativeLayout.class.getSimpleName();

    private static final int MSG_HIDE = 1000;
    private static final int MSG_HIDE_DELAY_MS = 200;
    /**
     * Cap on MSG_HIDE retries. With the counter starting at 0, an unfocused window gets 31
     * broadcasts, one per 200 ms (about 6.2 s in all), before the loop stops.
     */
    private static final int HIDE_ATTEMPTS = 30;
    protected static final int MSG_HIDE_NAV = 1001;

    private int hideAttempts = 0;

    private FullscreenHandler handler;
    private boolean focused = false;

    /**
     * Static, so the tablet override made in init applies to every instance for the rest of the
     * process. It is also the mask that onSystemUiVisibilityChange checks for bars that came back.
     */
    private static int baseUiFlags =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;

    private OnApplyWindowInsetsListener insetsListener;
    private boolean autoHideNavigationBar = false;

    private final OnSystemUiVisibilityChangeListener systemUiVisibilityListener = this::onSystemUiVisibilityChange;

    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = this::onWindowFocusChange;

    public AutoFullscreenRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void cancelHideMessage() {
        handler.removeMessages(MSG_HIDE);
    }

    /**
     * Non-immediate calls drop any pending MSG_HIDE_NAV before posting a new one, so a burst of
     * callbacks yields a single hide 200 ms after the last one. Relies on handler being set, which
     * init and onAttachedToWindow ensure and onDetachedFromWindow clears.
     */
    private void scheduleHideSystemBars(boolean immediate) {
        if (immediate) {
            hideSystemBars();
        } else {
            handler.removeMessages(MSG_HIDE_NAV);
            handler.sendEmptyMessageDelayed(MSG_HIDE_NAV, MSG_HIDE_DELAY_MS);
        }
    }

    /**
     * Created lazily and cached, so enabling and attaching install the same listener object.
     * Detach on R and later drops the cache.
     */
    private OnApplyWindowInsetsListener getOnApplyWindowInsetsListener() {
        if (insetsListener != null) {
            return insetsListener;
        }
        return insetsListener = new FullscreenInsetsListener(this);
    }

    private void hideSystemBars() {
        int sdkInt = Build.VERSION.SDK_INT;
        // On R and later the WindowInsetsController API is used instead of visibility flags.
        // fitsSystemWindows is cleared so the view does not pad itself for the hidden bars. With
        // swipe behaviour a swipe reveals the bars, which the insets listener then sees and hides
        // again.
        if (sdkInt >= Build.VERSION_CODES.R) {
            setFitsSystemWindows(false);
            WindowInsetsController controller = getWindowInsetsController();
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE);
            }
        } else {
            // Below R the flag set depends on the version. IMMERSIVE exists from KitKat, so the
            // oldest branch leaves it out.
            int flags = baseUiFlags;
            if (sdkInt >= Build.VERSION_CODES.M) {
                flags = flags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE;
            } else if (sdkInt >= Build.VERSION_CODES.KITKAT) {
                flags = flags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE;
            } else {
                flags = flags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            setSystemUiVisibility(flags);
        }

        // When this BlockScreenSettings flag is set, each hide also restarts the MSG_HIDE loop
        // with a fresh retry count.
        if (BlockScreenSettings.getInstance().getNetflix()) {
            hideAttempts = 0;
            restartHideTimer();
        }
    }

    private void init() {
        if (ScreenLockUtils.isTabletDevice()) {
            // Only require the status bar to stay hidden
            baseUiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (handler == null)
            handler = new FullscreenHandler(this);

        if (autoHideNavigationBar) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setOnApplyWindowInsetsListener(getOnApplyWindowInsetsListener());
            } else {
                setOnSystemUiVisibilityChangeListener(systemUiVisibilityListener);
            }
            scheduleHideSystemBars(false);
        }
    }

    /**
     * Hides again with the 200 ms delay whenever either bar is reported visible. The insets are
     * always returned unchanged, so children are laid out as before.
     */
    private WindowInsets onWindowInsetsChanged(View view, WindowInsets windowInsets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean isStatusBarShowing = windowInsets.isVisible(android.view.WindowInsets.Type.statusBars());
            boolean isNavBarShowing = windowInsets.isVisible(android.view.WindowInsets.Type.navigationBars());

            if (isStatusBarShowing || isNavBarShowing) {
                scheduleHideSystemBars(false);
            }
        }
        return windowInsets;
    }

    private void onSystemUiVisibilityChange(int visibility) {
        int flags = baseUiFlags;
        // True when any bit of the mask is missing from the new visibility. Example with the phone
        // mask HIDE_NAVIGATION|FULLSCREEN: a visibility holding only FULLSCREEN means the
        // navigation bar came back, so a hide is scheduled.
        if ((visibility & flags) != flags) {
            scheduleHideSystemBars(false);
        }
    }

    private void onWindowFocusChange(boolean focused) {
        // The retry count resets only on a real change, so repeated events with the same focus
        // value do not extend the loop.
        if (this.focused != focused)
            hideAttempts = 0;

        this.focused = focused;
        // Runs on every focus event. The handler acts only if the window is still unfocused 200 ms
        // later.
        restartHideTimer();
    }

    private void restartHideTimer() {
        cancelHideMessage();
        handler.sendEmptyMessageDelayed(MSG_HIDE, MSG_HIDE_DELAY_MS);
    }

    public WindowInsets handleWindowInsets(View view, WindowInsets windowInsets) {
        onWindowInsetsChanged(view, windowInsets);
        return windowInsets;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (autoHideNavigationBar) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setOnApplyWindowInsetsListener(getOnApplyWindowInsetsListener());
            } else {
                setOnSystemUiVisibilityChangeListener(systemUiVisibilityListener);
            }
        }

        if (handler == null)
            handler = new FullscreenHandler(this);
        // ViewTreeObserver focus listeners exist from API 18, so older devices never run the focus
        // loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        int sdkInt = Build.VERSION.SDK_INT;

        if (sdkInt >= Build.VERSION_CODES.R) {
            setOnApplyWindowInsetsListener(null);
            insetsListener = null;
        } else {
            setOnSystemUiVisibilityChangeListener(null);
        }

        if (handler != null) {
            // Removing every queued message and dropping the handler stops both loops, so no hide
            // runs against a detached view.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        }
    }

    /**
     * Enabling installs the listener for this API level and schedules a first hide. Disabling
     * removes the listener but leaves any already-queued MSG_HIDE_NAV in place.
     */
    public void setAutoHidNavigationBarEnabled(boolean enabled) {
        autoHideNavigationBar = enabled;
        if (enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setOnApplyWindowInsetsListener(getOnApplyWindowInsetsListener());
            } else {
                setOnSystemUiVisibilityChangeListener(systemUiVisibilityListener);
            }
            scheduleHideSystemBars(false);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setOnApplyWindowInsetsListener(null);
            } else {
                setOnSystemUiVisibilityChangeListener(null);
            }
        }
    }

    /**
     * Posts to the main looper and holds the layout weakly, so queued messages do not keep a
     * discarded layout alive.
     */
    private static class FullscreenHandler extends Handler {
        private final WeakReference<AutoFullscreenRelativeLayout> layoutRef;

        FullscreenHandler(AutoFullscreenRelativeLayout layout) {
            super(Looper.getMainLooper());
            layoutRef = new WeakReference<>(layout);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == AutoFullscreenRelativeLayout.MSG_HIDE) {
                AutoFullscreenRelativeLayout layout = layoutRef.get();
                if (layout == null) return;

                // Acts only while the window lacks focus: it asks the system to close its dialogs,
                // then requeues itself until hideAttempts reaches HIDE_ATTEMPTS. When the window
                // is focused nothing is requeued, and the loop waits for the next focus change.
                if (!layout.focused) {
                    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    layout.getContext().sendBroadcast(closeDialog);

                    if (layout.hideAttempts < HIDE_ATTEMPTS) {
                        layout.hideAttempts++;
                        layout.restartHideTimer();
                    }
                }
            } else if (msg.what == MSG_HIDE_NAV) {
                AutoFullscreenRelativeLayout layout = layoutRef.get();
                if (layout == null) return;

                layout.hideSystemBars();
            }
        }
    }
}
