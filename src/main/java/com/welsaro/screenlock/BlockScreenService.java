/*
 * Runs a foreground service that lays a full-screen overlay window over other apps so that touches
 * stop reaching them, optionally after an on-screen countdown, and takes the overlay down when the
 * user drags the unblock button onto the unblock region, taps the notification, or a call starts
 * ringing. onStartCommand chooses between the countdown layout and the blocked layout.
 * ServiceHandler drives the countdown ticks, the button dim timer and a once-a-second audio-mode
 * poll on the main looper. The state field is mirrored through ScreenLockUtils.setDisplayMode so
 * the static queries can read it without an instance. Both layouts are inflated into one
 * FrameLayout that onCreate adds to the WindowManager, and the unblock button position is always
 * persisted in portrait coordinates.
 */
package com.welsaro.screenlock;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.screenlock.util.BlockScreenSettings;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.AutoFullscreenRelativeLayout;
import com.welsaro.screenlock.widget.BackgroundService;
import com.welsaro.screenlock.widget.AnimationConfig;
import com.welsaro.screenlock.widget.HintBubble;
import com.welsaro.screenlockpaid.R;

import java.lang.ref.WeakReference;

public class BlockScreenService extends BackgroundService {

    private static final String TAG8 = BlockScreenService.class.getSimpleName();

    /**
     * Values of state, also written through ScreenLockUtils.setDisplayMode so isBlockedState and
     * isBlockScreenActive can check them from a static context.
     */
    private static final int STATE_COUNTDOWN = 1;
    private static final int STATE_BLOCKED = 2;
    private static final int STATE_UNLOCKING = 3;

    /**
     * Without overlay permission this opens the permission screen and starts nothing. On Android
     * 8.0 and later startForegroundService obliges the service to call startForeground soon after,
     * which onCreate and onStartCommand both do.
     */
    public static void startBlockScreen(Context context) {
        if (context == null) {
            return;
        }
        if (!VendorSettingsHelper.canDrawOverlays(context)) {
            VendorSettingsHelper.launchDrawOverlaysSetting(context);
            return;
        }
        Intent startIntent = new Intent(context, BlockScreenService.class);
        startIntent.setAction(ACTION_BLOCK_SCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startIntent);
        } else {
            context.startService(startIntent);
        }
    }

    /**
     * Maps a point saved in portrait coordinates onto the current landscape screen.
     *
     * @param p: Point in portrait coordinates.
     * @return Point that can be used on the landscape screen.
     */
    private Point toAlternateOrientation(Point p) {
        // Scales each axis by the ratio of the swapped screen sides; it does not rotate. With a
        // landscape screen of 2400x1080 and a saved point (540, 1200): x = 540/1080*2400 = 1200
        // and y = 1200/2400*1080 = 540. It relies on updateOrientation having set screenWidth and
        // screenHeight for the landscape screen.
        Point alternatePoint = new Point();
        alternatePoint.x = (int) ((p.x / ((float) screenHeight)) * screenWidth);
        alternatePoint.y = (int) ((p.y / ((float) screenWidth)) * screenHeight);
        return alternatePoint;
    }

    /**
     * Maps a point on the current landscape screen to portrait coordinates.
     *
     * @param p: Point on the landscape screen.
     * @return Point in portrait coordinates.
     */
    private Point toCurrentOrientation(Point p) {
        Point alternatePoint = new Point();
        // Inverse of toAlternateOrientation: on a 2400x1080 landscape screen (1200, 540) becomes
        // (540, 1200). Because each step truncates to int, a round trip can end up a pixel away
        // from where it started.
        alternatePoint.x = (int) ((p.x / ((float) screenWidth)) * screenHeight);
        alternatePoint.y = (int) ((p.y / ((float) screenHeight)) * screenWidth);
        return alternatePoint;
    }

    /**
     * Reached when the countdown runs out, or straight from onStartCommand or tickCountdown when
     * the duration is zero. blockStartTime is set only when the blocked layout appears, so the
     * time reported by finishBlocking leaves out the countdown.
     */
    private void onUnblockTimeout() {
        if (handler == null) {
            return;
        }
        if (countDownText != null && countDownText.getVisibility() == View.VISIBLE) {
            // Drops any pending tick so that none fires during the fade and calls this method a
            // second time.
            handler.removeMessages(MSG_WHAT_COUNTDOWN);
            ScreenLockUtils.fadeOutViewWithListener(countDownText, 0, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    blockStartTime = System.currentTimeMillis();
                    showBlockLayout();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            blockStartTime = System.currentTimeMillis();
            showBlockLayout();
        }
    }

    private void cancelAudioCheck() {
        if (handler == null) {
            return;
        }
        handler.removeMessages(MSG_WHAT_CHECK_AUDIO);
    }

    /**
     * Reached from a drop on the unblock region, from the notification's disable action, from a
     * ringing call and from the audio-mode poll. Setting state first makes isBlockScreenActive
     * report false right away, and it shows the floating shortcut icon again, which onStartCommand
     * hid when blocking began. The call listener is unregistered before the hint bubble plays, and
     * finishBlocking runs after AnimationConfig.ANIMATION_DURATION.
     */
    private void enterUnlockingState() {
        if (rootContainer == null) {
            return;
        }
        state = STATE_UNLOCKING;
        ScreenLockUtils.setDisplayMode(STATE_UNLOCKING);
        // The audio poll stops too, so a ringing call cannot unlock a second time.
        cancelAudioCheck();
        FloatingShortcutService.sendIconVisibility(this, true);
        if (BlockScreenSettings.getInstance().getIncomingCall()) {
            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                try {
                    tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // If no block layout has been inflated yet, for example while the countdown is still
        // running, these fields are null and the service stops at once, without the bubble, the
        // result screen or the toast.
        if (blockLayout == null || unblockRegion == null || unblockRegionRoot == null) {
            stopSelf();
            return;
        }
        if (unblockButton != null) {
            unblockButton.setVisibility(View.GONE);
        }
        unblockRegion.setVisibility(View.INVISIBLE);

        HintBubble.create(this, (ViewGroup) unblockRegionRoot).start(unblockRegion);
        // The Handler is created on the thread that calls this method; every caller in this class
        // runs on the main thread, either from view, drag or Handler callbacks or from
        // onStartCommand.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishBlocking();
            }
        }, AnimationConfig.ANIMATION_DURATION);
    }

    /**
     * Builds the same intent that startBlockScreen sends, but skips the overlay-permission check
     * and leaves starting the service to the caller.
     */
    public static Intent createBlockIntent() {
        Intent startIntent = new Intent(ScreenLockUtils.getAppContext(), BlockScreenService.class);
        startIntent.setAction(ACTION_BLOCK_SCREEN);
        return startIntent;
    }

    private WindowManager.LayoutParams blockLayoutParams = null;
    private WindowManager.LayoutParams countDownLayoutParams = null;

    /**
     * Creates the notification channel on first use on Android 8.0 and later. The content intent
     * sends ACTION_DISABLE_SERVICE back to this service, so tapping the notification unlocks the
     * screen. The string resource id serves only as a fixed request code, and FLAG_CANCEL_CURRENT
     * replaces any earlier pending intent that has the same code.
     */
    private Notification buildForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
                if (channel == null) {
                    channel = ScreenLockUtils.buildNotificationChannel(NOTIFICATION_CHANNEL_ID);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }

        String contentTitle = getString(R.string.touch_screen_blocked);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setContentText(getString(R.string.unblock_screen_notification_description))
                .setSmallIcon(R.drawable.ic_notification)
                .setShowWhen(false)
                .setAutoCancel(true)
                .setCategory("service");
        Intent disableIntent = new Intent(this, BlockScreenService.class);
        disableIntent.setAction(ACTION_DISABLE_SERVICE);
        disableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent disablePendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            disablePendingIntent = PendingIntent.getForegroundService(this,
                    R.string.boom_menu_block_screen,
                    disableIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            disablePendingIntent = PendingIntent.getService(this,
                    R.string.boom_menu_block_screen,
                    disableIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        builder.setContentIntent(disablePendingIntent);
        Notification notification = builder.build();
        VendorSettingsHelper.setMiuiNotificationIcon(this, notification);
        return notification;
    }

    /**
     * True only while the service runs and the blocked layout is showing; a running countdown
     * gives false.
     */
    public static boolean isBlockedState() {
        return ScreenLockUtils.isServiceRunning(ScreenLockUtils.getAppContext(), BlockScreenService.class) &&
                ScreenLockUtils.getDisplayMode() == STATE_BLOCKED;
    }

    /**
     * True while the service runs in the countdown or blocked state, and false once unlocking has
     * begun.
     */
    public static boolean isBlockScreenActive() {
        return ScreenLockUtils.isServiceRunning(ScreenLockUtils.getAppContext(), BlockScreenService.class) &&
                ScreenLockUtils.getDisplayMode() != STATE_UNLOCKING;
    }

    private boolean isDraggingGroupVisible() {
        return draggingGroup.getVisibility() == View.VISIBLE;
    }

    /**
     * Changed only by showCountdownLayout, showBlockLayout and enterUnlockingState, each of which
     * also writes the same value through ScreenLockUtils.setDisplayMode.
     */
    private int state = STATE_COUNTDOWN;

    /**
     * Number of taps on the blocked overlay, passed to the result screen together with the time
     * spent blocked.
     */
    private long tapCount;
    private long blockStartTime;

    /**
     * The elapsed time is now minus blockStartTime, so blocking at 10,000 ms and finishing at
     * 70,000 ms reports 60,000 ms. Only the inner layout is removed here; the window container
     * itself is removed in onDestroy, which follows stopSelf.
     */
    private void finishBlocking() {
        if (BlockScreenSettings.getInstance().getShowResult()) {
            BlockScreenResultActivity.start(System.currentTimeMillis() - blockStartTime, tapCount);
        } else {
            ScreenLockUtils.showLongToast(getResources().getString(R.string.touch_screen_unblocked));
        }
        if (blockLayout != null) {
            blockLayout.getViewTreeObserver().removeOnGlobalLayoutListener(null);
            if (rootContainer != null) {
                rootContainer.removeView(blockLayout);
            }
            blockLayout = null;
        }
        stopSelf();
    }

    /**
     * Each tap on the blocking surface is counted and wakes the unblock button, which restarts its
     * 3-second dim timer.
     */
    private void onBlockScreenTap(View view) {
        tapCount++;
        setDimmed(false);
        scheduleDimTimer();
    }

    /**
     * Puts the window into blocking mode. It discards any previous layout, picks the portrait or
     * landscape layout, wires the unblock button for repositioning and long-press dragging, starts
     * call detection, and then places the button either now or once the system bars are hidden.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showBlockLayout() {
        if (rootContainer == null) {
            return;
        }
        state = STATE_BLOCKED;
        ScreenLockUtils.setDisplayMode(STATE_BLOCKED);
        if (blockLayout != null) {
            blockLayout.getViewTreeObserver().removeOnGlobalLayoutListener(null);
            rootContainer.removeView(blockLayout);
            blockLayout = null;
        }
        initLayoutParams();
        // countDownLayoutParams lack FLAG_NOT_TOUCHABLE, so from here on the full-screen overlay
        // takes every touch. During the countdown the window uses blockLayoutParams, which let
        // touches pass through to the apps below.
        windowManager.updateViewLayout(rootContainer, countDownLayoutParams);
        LayoutInflater inflater = LayoutInflater.from(BlockScreenService.this);
        if (portrait) {
            blockLayout = (ViewGroup) inflater.inflate(R.layout.activity_screen_block, null, false);
        } else {
            blockLayout = (ViewGroup) inflater.inflate(R.layout.activity_screen_block_l, null, false);
        }
        rootContainer.addView(blockLayout);
        blockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBlockScreenTap(v);
            }
        });
        // This local is the inflated root view, not the window container; it shadows the field of
        // the same name only inside this method.
        final AutoFullscreenRelativeLayout rootContainer = (AutoFullscreenRelativeLayout) blockLayout.findViewById(R.id.root_view);
        rootContainer.setAutoHidNavigationBarEnabled(true);
        draggingGroup = blockLayout.findViewById(R.id.dragging_group);
        unblockButton = (ImageView) blockLayout.findViewById(R.id.unblock_button);
        unblockRegion = blockLayout.findViewById(R.id.unblock_region);
        unblockRegionRoot = blockLayout.findViewById(R.id.unblock_region_root);
        tipsView = blockLayout.findViewById(R.id.tips);
        indicatorView = blockLayout.findViewById(R.id.indicator);
        unblockButtonMsg = blockLayout.findViewById(R.id.unblock_button_msg);
        unblockButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onUnblockLongClick(v);
            }
        });
        // Handles repositioning the button by moving a finger on it, which is separate from the
        // long-press drag that unlocks. The listener returns false, so the view's own touch
        // handling still runs and can still detect the long click.
        unblockButton.setOnTouchListener(new View.OnTouchListener() {
            float lastX, lastY;
            float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                switch (event.getAction()) {
                    // touchX and touchY are view-local and let ServiceDragShadow put the shadow
                    // under the finger; the raw values are the screen-space origin for measuring
                    // movement.
                    case MotionEvent.ACTION_DOWN:
                        touchX = event.getX();
                        touchY = event.getY();
                        downX = lastX = event.getRawX();
                        downY = lastY = event.getRawY();
                        touchMoved = false;
                        cancelDimTimer();
                        setDimmed(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Move mode starts only after the finger leaves the slop around the down
                        // point, and never while the tips dragging group is visible.
                        if (!touchMoved && !isDraggingGroupVisible()) {
                            float dX = event.getRawX() - downX;
                            float dY = event.getRawY() - downY;
                            if (Math.abs(dX) > touchSlop || Math.abs(dY) > touchSlop) {
                                touchMoved = true;
                            }
                        }
                        if (touchMoved) {
                            float movedX = event.getRawX() - lastX;
                            float movedY = event.getRawY() - lastY;
                            // lastX and lastY advance only when a step is larger than touchSlop,
                            // so smaller motions build up until they pass it. With a system slop
                            // of 8 px, touchSlop is 8.8 and a 5 px move leaves the button where it
                            // is.
                            if (Math.abs(movedX) > touchSlop || Math.abs(movedY) > touchSlop) {
                                lastX = event.getRawX();
                                lastY = event.getRawY();
                                float nextX = v.getX() + movedX;
                                // The button may hang over each edge by buttonPadding. With
                                // screenWidth 1080, a measured width of 200 and a padding of 20, x
                                // stays within -20 to 900.
                                if (nextX < -buttonPadding) {
                                    nextX = -buttonPadding;
                                } else if (nextX > screenWidth - (unblockButton.getMeasuredWidth() - buttonPadding)) {
                                    nextX = (screenWidth - (unblockButton.getMeasuredWidth() - buttonPadding));
                                }
                                float nextY = v.getY() + movedY;
                                if (nextY < -buttonPadding) {
                                    nextY = -buttonPadding;
                                } else if (nextY > screenHeight - (unblockButton.getMeasuredHeight() - buttonPadding)) {
                                    nextY = (screenHeight - (unblockButton.getMeasuredHeight() - buttonPadding));
                                }
                                v.setX(nextX);
                                v.setY(nextY);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only a real move is saved, and it is saved in portrait coordinates so
                        // that the landscape layout can scale it back.
                        if (touchMoved) {
                            Point pos = new Point((int) v.getX(), (int) v.getY());
                            if (!portrait) {
                                // convert to portrait before saving
                                pos = toCurrentOrientation(pos);
                            }
                            BlockScreenSettings.getInstance().setUnBlockButtonPosition(pos.x, pos.y);
                        }
                        touchMoved = false;
                        // While the tips group is showing the button stays undimmed; otherwise the
                        // 3-second dim countdown starts again.
                        if (!isDraggingGroupVisible()) {
                            scheduleDimTimer();
                        }
                        break;
                }
                return result;
            }
        });
        // Two routes into enterUnlockingState: the ringing callback and a once-a-second poll of
        // the audio mode. Both are set up only here, so during the countdown a call does not end
        // blocking.
        if (BlockScreenSettings.getInstance().getIncomingCall()) {
            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                try {
                    tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                } catch (Exception e) {
                    // ignore
                }
            }
            scheduleAudioCheck();
        }
        // Cleared for each freshly inflated layout so that showUnblockButton places the button
        // exactly once for it.
        layoutApplied = false;
        // With a fixed position and the system bars still shown, placement waits until the bars
        // are hidden, reported by an insets listener on Android 11 and later and by the legacy
        // visibility listener before that. Otherwise any old listener is cleared and the button is
        // placed now.
        if (useFixedPosition && unblockButton.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (insetsListener == null) {
                    insetsListener = new BlockScreenInsetsListener(this);
                }
                unblockButton.setOnApplyWindowInsetsListener(insetsListener);
            } else {
                unblockButton.setOnSystemUiVisibilityChangeListener(systemUiListener);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                unblockButton.setOnApplyWindowInsetsListener(null);
            } else {
                unblockButton.setOnSystemUiVisibilityChangeListener(null);
            }
            showUnblockButton();
        }
    }

    /**
     * The countdown uses blockLayoutParams, which are not touchable, so the number is shown while
     * the apps below still get touches. It inflates the same layout files as the blocked state and
     * uses only their countdown text view.
     */
    private void showCountdownLayout() {
        if (rootContainer == null) {
            return;
        }
        state = STATE_COUNTDOWN;
        ScreenLockUtils.setDisplayMode(STATE_COUNTDOWN);
        if (blockLayout != null) {
            blockLayout.getViewTreeObserver().removeOnGlobalLayoutListener(null);
            rootContainer.removeView(blockLayout);
            blockLayout = null;
        }
        initLayoutParams();
        windowManager.updateViewLayout(rootContainer, blockLayoutParams);
        LayoutInflater inflater = LayoutInflater.from(BlockScreenService.this);
        if (portrait) {
            blockLayout = (ViewGroup) inflater.inflate(R.layout.activity_screen_block, null, false);
        } else {
            blockLayout = (ViewGroup) inflater.inflate(R.layout.activity_screen_block_l, null, false);
        }
        rootContainer.addView(blockLayout);
        countDownText = (TextView) blockLayout.findViewById(R.id.count_down_button);
        // The text starts at the full duration; ServiceHandler shows duration minus one after the
        // first second.
        countDownText.setText(String.valueOf(BlockScreenSettings.getInstance().getCountdownDuration()));
        showCountdownText();
    }

    /**
     * Rebuilt before each layout change, since the keep-screen-on setting and useFixedPosition can
     * differ between starts. Both sets fill the screen with START|TOP gravity, so view x and y
     * match screen pixels. The first is not touchable and not focusable; the second uses
     * FLAG_NOT_TOUCH_MODAL, and because it fills the screen every touch lands in the overlay.
     */
    private void initLayoutParams() {
        blockLayoutParams = new WindowManager.LayoutParams(
                -1, // MATCH_PARENT
                -1, // MATCH_PARENT
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        blockLayoutParams.gravity = Gravity.START | Gravity.TOP;

        countDownLayoutParams = new WindowManager.LayoutParams(
                -1, // MATCH_PARENT
                -1, // MATCH_PARENT
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        countDownLayoutParams.gravity = Gravity.START | Gravity.TOP;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // overlay windows must use TYPE_APPLICATION_OVERLAY from Android 8.0 on
            blockLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            countDownLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        if (BlockScreenSettings.getInstance().getKeepScreenOn()) {
            blockLayoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            countDownLayoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }
        // The blocking window can take focus only in fixed-position mode.
        if (!useFixedPosition) {
            countDownLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
    }

    /**
     * Separate what codes let each timer be cancelled on its own with removeMessages.
     */
    private static final int MSG_WHAT_DIM_TIMER = 1000;
    private static final int MSG_WHAT_COUNTDOWN = 1001;
    private static final int MSG_WHAT_CHECK_AUDIO = 1002;

    private final static String ACTION_BLOCK_SCREEN = "com.welsaro.screenlockpaid.BlockScreenService.action.BLOCK_SCREEN";
    private final static String ACTION_DISABLE_SERVICE = "com.welsaro.screenlockpaid.BlockScreenService.action.DISABLE_SERVICE";
    private static final String NOTIFICATION_CHANNEL_ID = "notification_background";

    private WindowManager windowManager;
    private ViewGroup rootContainer;
    private ViewGroup blockLayout;
    /**
     * Real display size in pixels for the current orientation, refreshed by updateOrientation; on
     * Android 4.2 and later it includes the system bars.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Keeps the "blocked" toast to once per service instance, even when a rotation inflates the
     * layout again.
     */
    private boolean toastShown = false;
    private boolean portrait = true;
    private ImageView unblockButton;
    private TextView countDownText;
    private View tipsView;
    private View toastLayout;
    private View indicatorView;
    private View draggingGroup;
    private View unblockButtonMsg;
    private View unblockRegionRoot;
    private View unblockRegion;
    private boolean dimmed = false;
    private ObjectAnimator alphaAnimator;
    private boolean dragging = false;
    /**
     * Set in onCreate to 1.1 times the system touch slop.
     */
    private float touchSlop = 0;
    private boolean touchMoved = false;
    private float touchX, touchY;
    private int buttonPadding;
    /**
     * Guard for showUnblockButton, cleared in showBlockLayout.
     */
    private boolean layoutApplied = false;
    /**
     * Recomputed on each ACTION_BLOCK_SCREEN; it is false only when both settings checks in
     * onStartCommand hold.
     */
    private boolean useFixedPosition = true;

    private ServiceHandler handler;

    /**
     * Only CALL_STATE_RINGING ends blocking; idle and off-hook changes are ignored.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int callState, String phoneNumber) {
            super.onCallStateChanged(callState, phoneNumber);
            if (callState == TelephonyManager.CALL_STATE_RINGING) {
                enterUnlockingState();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true only when the orientation flipped. Was portrait and now wider than tall:
     * returns the old value, true. Was landscape and still landscape: false. Was portrait and
     * still portrait: !true, false. Was landscape and now portrait: true. A square screen counts
     * as portrait.
     */
    private boolean updateOrientation() {
        if (windowManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final Display display = windowManager.getDefaultDisplay();
            Point outSize = new Point();
            display.getRealSize(outSize);
            screenWidth = outSize.x;
            screenHeight = outSize.y;
        } else {
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }

        if (screenHeight < screenWidth) {
            boolean oldValue = portrait;
            portrait = false;
            return oldValue;
        } else {
            boolean oldValue = portrait;
            portrait = true;
            return !oldValue;
        }
    }

    /**
     * On a flip the current layout is inflated again for the new orientation; the unlocking state
     * is left as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean orientationChanged = updateOrientation();
        if (orientationChanged) {
            if (state == STATE_COUNTDOWN) {
                showCountdownLayout();
            } else if (state == STATE_BLOCKED) {
                showBlockLayout();
            }
        }
    }

    /**
     * startForeground comes first even on the paths that stop at once, because a service launched
     * with startForegroundService must call it. The window container starts with the non-touchable
     * parameters until a layout is chosen. The handler is created after the window exists, and
     * every method that posts to it checks for null. The value updateOrientation returns is
     * ignored here; the call only sets the size and portrait.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
        // The permission is checked again here because it may have been revoked after
        // startBlockScreen checked it.
        if (!VendorSettingsHelper.canDrawOverlays(BlockScreenService.this)) {
            VendorSettingsHelper.launchDrawOverlaysSetting(BlockScreenService.this);
            stopSelf();
            return;
        }
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            stopSelf();
            return;
        }

        initLayoutParams();
        rootContainer = new FrameLayout(this);
        windowManager.addView(rootContainer, blockLayoutParams);
        handler = new ServiceHandler(this);

        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop() * 1.1f;
        buttonPadding = getResources().getDimensionPixelSize(R.dimen.block_screen_btn_padding);
        updateOrientation();
    }

    /**
     * Any exception from removing the window is logged and ignored. All pending messages are
     * cleared so that no dim, countdown or audio callback runs against a destroyed service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (windowManager != null && rootContainer != null) {
            try {
                windowManager.removeView(rootContainer);
            } catch (Exception e) {
                Logger.logDebug(TAG8, "onDestroy " + e.getMessage());
            }
            rootContainer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * A null intent comes from the system restarting the sticky service; it still has to call
     * startForeground before stopping. ACTION_BLOCK_SCREEN hides the floating icon and then runs
     * the countdown, or goes straight to blocking when the duration is zero.
     * ACTION_DISABLE_SERVICE, sent by the notification, starts unlocking.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            startForegroundNotification();
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        startForegroundNotification();
        if (ACTION_BLOCK_SCREEN.equals(action)) {
            // Without overlay permission nothing is shown for this command.
            if (!VendorSettingsHelper.canDrawOverlays(BlockScreenService.this)) {
                return START_NOT_STICKY;
            }
            FloatingShortcutService.sendIconVisibility(this, false);
            useFixedPosition = !BlockScreenSettings.getInstance().getNetflix() ||
                    !ScreenLockUtils.isTargetNetflix();
            if (BlockScreenSettings.getInstance().getCountdownDuration() > 0) {
                showCountdownLayout();
                startCountdown();
            } else {
                onUnblockTimeout();
            }
        } else if (ACTION_DISABLE_SERVICE.equals(action)) {
            enterUnlockingState();
        }
        return START_STICKY;
    }

    /**
     * Used only before Android 11 and only in fixed-position mode; otherwise showBlockLayout
     * attaches the insets listener instead.
     */
    private final View.OnSystemUiVisibilityChangeListener systemUiListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            onSystemUiVisibilityChanged(visibility);
        }
    };

    /**
     * Once the system bars are hidden, shows the countdown or the unblock button
     * depending on the current state.
     */
    private void onSystemUiVisibilityChanged(int visibility) {
        // Any non-zero flag counts as the bars being hidden, and then the countdown text or the
        // unblock button is placed for the current state.
        boolean hideSystemBars = (visibility != 0);
        if (hideSystemBars) {
            if (state == STATE_COUNTDOWN) {
                showCountdownText();
            } else if (state == STATE_BLOCKED) {
                showUnblockButton();
            }
        }
    }

    /**
     * Draws the dragged button 1.2 times larger. The touch point is scaled by the same factor, so
     * the finger keeps its relative spot: a 100x100 button touched at (30, 40) gives a 120x120
     * shadow touched at (36, 48).
     */
    private class ServiceDragShadow extends View.DragShadowBuilder {
        final float shadowScale;

        ServiceDragShadow(View v) {
            super(v);
            shadowScale = 1.2f;
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            canvas.scale(shadowScale, shadowScale); // same scale as the shadow image
            View v = getView();
            if (v != null) {
                v.draw(canvas);
            }
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            View v = getView();
            if (v != null) {
                size.set((int) (v.getWidth() * shadowScale), (int) (v.getHeight() * shadowScale));
                touch.set((int) (touchX * shadowScale), (int) (touchY * shadowScale));
            }
        }
    }

    /**
     * Runs on ACTION_DRAG_ENDED whether or not a drop happened. Without a drop the state is still
     * blocked and the real button comes back. After a drop the state is already unlocking and the
     * button stays hidden. Either way the tips are switched off in settings, so later blocks use
     * the saved position.
     */
    private void onDragEnded() {
        dragging = false;
        if (state == STATE_BLOCKED) {
            unblockButton.setVisibility(View.VISIBLE);
            scheduleDimTimer();
            draggingGroup.setVisibility(View.INVISIBLE);
        } else if (state == STATE_UNLOCKING) {
            unblockButton.setVisibility(View.GONE);
        }
        BlockScreenSettings.getInstance().setTips(false);
        tipsView.setVisibility(View.GONE);
        indicatorView.setVisibility(View.GONE);
        unblockButtonMsg.setVisibility(View.GONE);
        unblockRegion.setAnimation(null);
        unblockRegion.setOnDragListener(null);
    }

    private final View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            return onDragEvent(view, dragEvent);
        }
    };

    /**
     * Returns true for every action, including ACTION_DRAG_STARTED, which the framework requires
     * before it delivers further drag events to this view. Entering the region gives haptic
     * feedback, and dropping on it unlocks.
     */
    private boolean onDragEvent(View v, DragEvent dragEvent) {
        if (v == null || dragEvent == null) {
            return false;
        }
        boolean result = true;
        int action = dragEvent.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DROP:
                enterUnlockingState();
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                onDragEnded();
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * The drag listener is registered before the drag starts, so the region receives
     * ACTION_DRAG_STARTED. The real button is hidden after the drag begins, leaving only the
     * shadow under the finger.
     */
    private void beginDragging() {
        draggingGroup.setVisibility(View.VISIBLE);
        unblockButtonMsg.setVisibility(View.VISIBLE);
        unblockRegion.setVisibility(View.VISIBLE);
        unblockRegionRoot.setVisibility(View.VISIBLE);
        ScreenLockUtils.fadeOutView(toastLayout, 0);
        setDimmed(false);
        dragging = true;
        unblockRegion.setOnDragListener(dragListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            unblockButton.startDragAndDrop(null, new ServiceDragShadow(unblockButton), null, 0);
        } else {
            unblockButton.startDrag(null, new ServiceDragShadow(unblockButton), null, 0);
        }
        startPulseAnimation();
        unblockButton.setVisibility(View.GONE);
        unblockButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    /**
     * Scales the region between 100% and 90% about its centre every 400 ms, back and forth, with
     * no end; onDragEnded clears it with setAnimation(null).
     */
    private void startPulseAnimation() {
        AnimationSet animationSet = new AnimationSet(false);

        Animation myScaleAnimation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        myScaleAnimation.setDuration(400);
        myScaleAnimation.setRepeatCount(Animation.INFINITE);
        myScaleAnimation.setRepeatMode(Animation.REVERSE);
        animationSet.addAnimation(myScaleAnimation);

        unblockRegion.startAnimation(animationSet);
    }

    /**
     * A long press on the unblock button starts dragging it towards the unblock region.
     */
    private boolean onUnblockLongClick(View view) {
        // A long press after the finger has already moved past the slop counts as a reposition,
        // not the start of an unblock drag.
        if (!touchMoved) {
            beginDragging();
        }
        return true;
    }

    /**
     * Entry point for BlockScreenInsetsListener.
     */
    public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
        return handleWindowInsets(v, windowInsets);
    }

    /**
     * Called only on Android 11 and later. Once both the status bar and the navigation bar are
     * hidden, it places the countdown text or the unblock button; the insets are returned
     * unchanged.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private WindowInsets handleWindowInsets(View v, WindowInsets insets) {
        boolean isStatusBarVisible = insets.isVisible(WindowInsets.Type.statusBars());
        boolean isNavigationBarVisible = insets.isVisible(WindowInsets.Type.navigationBars());
        if (!isStatusBarVisible && !isNavigationBarVisible) {
            if (state == STATE_COUNTDOWN) {
                showCountdownText();
            } else if (state == STATE_BLOCKED) {
                showUnblockButton();
            }
        }
        return insets;
    }

    private View.OnApplyWindowInsetsListener insetsListener;

    /**
     * Created once, when first needed in showBlockLayout, and reused for every later layout.
     */
    private class BlockScreenInsetsListener implements View.OnApplyWindowInsetsListener {
        BlockScreenService mOwner;
        public BlockScreenInsetsListener(BlockScreenService p) {
            mOwner = p;
        }
        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            return mOwner.onApplyWindowInsets(v, insets);
        }
    }

    /**
     * Undimming sets full alpha at once. Dimming fades from the current alpha to 0.2 over 500 ms,
     * cancels any earlier fade, and does nothing if the alpha is already 0.2.
     */
    private void setDimmed(boolean dim) {
        dimmed = dim;
        float dimAlpha = dim ? 0.2f : 1.0f;
        if (dimAlpha == 1.0f) {
            unblockButton.setAlpha(1.0f);
        } else if (unblockButton.getAlpha() != dimAlpha) {
            if (alphaAnimator != null) {
                alphaAnimator.cancel();
            }
            alphaAnimator = ObjectAnimator.ofFloat(unblockButton, View.ALPHA, unblockButton.getAlpha(), dimAlpha);
            alphaAnimator.setDuration(500);
            alphaAnimator.start();
        }
    }

    /**
     * Runs on the main looper. The weak reference means queued messages do not keep a destroyed
     * service reachable; each message returns early once it has been cleared.
     */
    private static class ServiceHandler extends Handler {
        private final WeakReference<BlockScreenService> serviceRef;
        private int countdown;

        ServiceHandler(BlockScreenService serviceRef) {
            super(Looper.getMainLooper());
            this.serviceRef = new WeakReference<>(serviceRef);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_WHAT_DIM_TIMER) {
                BlockScreenService service = serviceRef.get();
                if (service == null) {
                    return;
                }
                service.setDimmed(true);
            } else if (msg.what == MSG_WHAT_COUNTDOWN) {
                BlockScreenService service = serviceRef.get();
                if (service == null) {
                    return;
                }
                // With a 3-second duration: tickCountdown sets 3 and posts; after 1 s the count is
                // 2 and "2" is shown, after 2 s it is 1, and after 3 s it is 0 and
                // onUnblockTimeout runs.
                --countdown;
                if (countdown <= 0) {
                    service.onUnblockTimeout();
                } else {
                    service.countDownText.setText(String.valueOf(countdown));
                    service.handler.removeMessages(MSG_WHAT_COUNTDOWN);
                    service.handler.sendEmptyMessageDelayed(MSG_WHAT_COUNTDOWN, 1000);
                }
            } else if (msg.what == MSG_WHAT_CHECK_AUDIO) {
                BlockScreenService service = serviceRef.get();
                if (service == null) {
                    return;
                }
                // The mode is polled once a second; MODE_RINGTONE means a call is ringing. If
                // AudioManager is unavailable, no new poll is scheduled.
                final AudioManager am = (AudioManager) service.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    final int mode = am.getMode();
                    if (mode == AudioManager.MODE_RINGTONE) {
                        service.enterUnlockingState();
                    } else {
                        service.scheduleAudioCheck();
                    }
                }
            }
        }

        /**
         * The duration is read again from settings, and a duration of zero or less goes straight
         * to blocking.
         */
        private void tickCountdown() {
            BlockScreenService service = serviceRef.get();
            if (service == null) {
                return;
            }
            countdown = BlockScreenSettings.getInstance().getCountdownDuration();
            if (countdown > 0) {
                service.handler.removeMessages(MSG_WHAT_COUNTDOWN);
                service.handler.sendEmptyMessageDelayed(MSG_WHAT_COUNTDOWN, 1000);
            } else {
                service.onUnblockTimeout();
            }
        }

    }

    private void startCountdown() {
        if (handler == null) {
            return;
        }
        handler.tickCountdown();
    }

    /**
     * Removing the earlier message first keeps a single dim pending, 3 seconds after the last
     * interaction.
     */
    private void scheduleDimTimer() {
        if (handler == null) {
            return;
        }
        dimmed = false;
        cancelDimTimer();
        handler.sendEmptyMessageDelayed(MSG_WHAT_DIM_TIMER, 3000);
    }

    /**
     * Replaces any pending poll with one due in a second; each poll that does not find ringing
     * schedules the next.
     */
    private void scheduleAudioCheck() {
        if (handler == null) {
            return;
        }
        cancelAudioCheck();
        handler.sendEmptyMessageDelayed(MSG_WHAT_CHECK_AUDIO, 1000);
    }

    private void cancelDimTimer() {
        if (handler == null) {
            return;
        }
        handler.removeMessages(MSG_WHAT_DIM_TIMER);
    }

    /**
     * Runs once per layout because of layoutApplied, however many insets or visibility callbacks
     * arrive. With tips on, it shows the guide and places the button above the right end of the
     * indicator, centred on it. With tips off, it restores the saved position, scaling it on a
     * landscape screen, starts the dim timer and shows the "blocked" toast the first time.
     */
    private void showUnblockButton() {
        if (layoutApplied) {
            return;
        }
        if (BlockScreenSettings.getInstance().getTips()) {
            unblockButton.setVisibility(View.INVISIBLE);
            ScreenLockUtils.fadeInView(unblockButton, 0);
            ScreenLockUtils.fadeInView(indicatorView, 0);
            ScreenLockUtils.fadeInView(tipsView, 0);
            ScreenLockUtils.fadeInView(unblockButtonMsg, 0);
            ScreenLockUtils.fadeInViewWithListener(unblockRegion, 0, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    startPulseAnimation();
                    if (!useFixedPosition) {
                        int[] xy = new int[2];
                        indicatorView.getLocationInWindow(xy);
                        // The button's horizontal centre sits on the indicator's right edge and
                        // its bottom on the indicator's top. With the indicator at (100, 800), 400
                        // wide, and a 120x120 button, this gives (440, 680).
                        int windowX = xy[0] + indicatorView.getMeasuredWidth() - unblockButton.getMeasuredWidth() / 2;
                        int windowY = xy[1] - unblockButton.getMeasuredHeight();
                        unblockButton.setX(windowX);
                        unblockButton.setY(windowY);
                        Point pos = new Point(windowX, windowY);
                        if (!portrait) {
                            // convert to portrait before saving
                            pos = toCurrentOrientation(pos);
                        }
                        BlockScreenSettings.getInstance().setUnBlockButtonPosition(pos.x, pos.y);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            draggingGroup.setVisibility(View.VISIBLE);
            // In fixed-position mode the layout has already been applied, since the bars are
            // hidden, so the button is placed now; otherwise it is placed after the region's
            // fade-in ends.
            if (useFixedPosition) {
                int[] xy = new int[2];
                indicatorView.getLocationInWindow(xy);
                int windowX = xy[0] + indicatorView.getMeasuredWidth() - unblockButton.getMeasuredWidth() / 2;
                int windowY = xy[1] - unblockButton.getMeasuredHeight();
                unblockButton.setX(windowX);
                unblockButton.setY(windowY);
                Point pos = new Point(windowX, windowY);
                if (!portrait) {
                    // convert to portrait before saving
                    pos = toCurrentOrientation(pos);
                }
                BlockScreenSettings.getInstance().setUnBlockButtonPosition(pos.x, pos.y);
            }
        } else {
            unblockButton.setVisibility(View.VISIBLE);
            tipsView.setVisibility(View.GONE);
            indicatorView.setVisibility(View.GONE);
            unblockButtonMsg.setVisibility(View.GONE);
            unblockRegion.setVisibility(View.GONE);
            unblockRegionRoot.setVisibility(View.GONE);
            draggingGroup.setVisibility(View.GONE);

            Point pos = BlockScreenSettings.getInstance().getUnBlockButtonPosition();
            if (!portrait) {
                // the saved position is in portrait coordinates
                pos = toAlternateOrientation(pos);
            }
            unblockButton.setX(pos.x);
            unblockButton.setY(pos.y);
            scheduleDimTimer();
            setDimmed(false);
            if (!toastShown) {
                toastLayout = blockLayout.findViewById(R.id.toast_layout);
                toastLayout.setVisibility(View.VISIBLE);
                TextView tw = (TextView) toastLayout.findViewById(R.id.text);
                tw.setText(R.string.touch_screen_blocked);
                ImageView iv = (ImageView) toastLayout.findViewById(R.id.image);
                iv.setImageResource(R.drawable.ic_block_screen);
                iv.setVisibility(View.VISIBLE);
                ScreenLockUtils.fadeOutView(toastLayout, 2000);
                toastShown = true;
            }
        }
        layoutApplied = true;
    }


    /**
     * With tips on, the number is centred on the screen: a 200x200 text on a 1080x2400 screen goes
     * to (440, 1100). Otherwise it appears at the saved button position, where the unblock button
     * will later be shown.
     */
    private void showCountdownText() {
        countDownText.setVisibility(View.VISIBLE);
        if (BlockScreenSettings.getInstance().getTips()) {
            countDownText.setX(screenWidth/ 2.0f - countDownText.getMeasuredWidth()/2.0f);
            countDownText.setY(screenHeight/ 2.0f - countDownText.getMeasuredHeight()/2.0f);
        } else {
            Point pos = BlockScreenSettings.getInstance().getUnBlockButtonPosition();
            if (!portrait) {
                // the saved position is in portrait coordinates
                pos = toAlternateOrientation(pos);
            }
            countDownText.setX(pos.x);
            countDownText.setY(pos.y);
        }

    }

    /**
     * The string resource id serves only as a fixed non-zero notification id, so each call updates
     * the same notification.
     */
    private void startForegroundNotification() {
        Notification notification = buildForegroundNotification();
        int startForegroundResId = R.string.unblock_screen;
        startForeground(startForegroundResId, notification);
    }
}
