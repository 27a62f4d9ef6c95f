/*
 * Runs a foreground service that keeps a draggable floating button in an overlay window above
 * other apps, plus a full-screen overlay for the drag trail and tooltips and, when fullscreen
 * hiding is on, a 1-pixel strip used to detect fullscreen. onStartCommand calls initUi2, which
 * loads the icon settings, sizes and places the button and attaches the windows. touchListener
 * hands each event to a GestureHelper, whose callbacks run tap, double-tap and swipe actions, and
 * also drags the window itself while recording trail points. On release the button is pulled back
 * along the trail, snapped to a side, left where it was or pinned, depending on positionMode, and
 * the position is saved in portrait-based coordinates. Local broadcasts from the static send
 * helpers show or hide the button, run capture and recording countdowns and react to foreground
 * app changes, while UiHandler on the main looper drives countdowns, long press, idle fade, edge
 * nudges and delayed weather status.
 */
package com.welsaro.screenlock;

import android.annotation.SuppressLint;
import android.animation.Animator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.fenchtose.tooltip.Tooltip;
import com.fenchtose.tooltip.TooltipAnimation;

import com.welsaro.base.AndroidUtils;
import com.welsaro.base.SettingsPrefs;
import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.base.icon.IconInfo;
import com.welsaro.base.icon.IconLoader;
import com.welsaro.screenlock.item.BoomMenuItem;
import com.welsaro.screenlock.screenrecorder.ScreenRecorderActivity;
import com.welsaro.screenlock.util.Analytics;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.FloatingButtonActions;
import com.welsaro.screenlock.util.GestureHelper;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.util.ScreenRecorderPrefs;
import com.welsaro.screenlock.util.VibratePatterns;
import com.welsaro.screenlock.weather.WeatherInfo;
import com.welsaro.screenlock.weather.WeatherUpdater;
import com.welsaro.screenlock.widget.AnalogClockView;
import com.welsaro.screenlock.widget.BackgroundService;
import com.welsaro.screenlock.widget.DrawerFrameLayout;
import com.welsaro.screenlock.widget.TouchPoint;
import com.welsaro.screenlock.widget.HintBubble;
import com.welsaro.screenlockpaid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;

/**
 * 浮動按鈕
 */
public class FloatingShortcutService extends BackgroundService implements WeatherUpdater.WeatherListener {
	private static final String TAG11 = FloatingShortcutService.class.getSimpleName();
	private SettingsPrefs settings;//全域設定值
	private WindowManager windowManager;//浮動WindowManager
	/**
	 * Usable screen size set by updateScreenSize; the height has the status bar taken off. Both
	 * are refreshed before initUi2 and on every configuration change.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Temporary offset that slideToEdge adds to iconLayoutParams and resetShift subtracts again; a
	 * drag zeroes it because the window is then placed straight from the finger.
	 */
	private int shiftX;
	private int shiftY;
	/**
	 * Set in initUi2; for source types other than 6 it never falls below the launcher icon size,
	 * because smaller icons are padded up to that size.
	 */
	private int iconWidth;//背景圖的尺寸 包含Padding
	private int iconHeight = 0;
	/**
	 * Zero when the scaled icon is at least launcher size; clampToScreen and the snap padding
	 * animator both move the image by trading padding between opposite sides while keeping their
	 * sum at twice this value.
	 */
	private int iconPadding;//圖示和背景間的Padding
	/**
	 * Set in onCreate to 1.1 times the platform touch slop; movement within it counts as a press,
	 * not a drag.
	 */
	private float touchSlop = 0;
	/**
	 * Orientation the current coordinates were computed for; setDockSide compares it with the
	 * target orientation to decide whether the position must be rescaled.
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Home position: trail recording starts here, positionMode 1 saves this instead of the live
	 * window position, and tooltips anchor to it.
	 */
	private float floatX;//浮動按鈕的座標
	private float floatY;
	/**
	 * Kept between 0 and 1 by updateRatios, with 1 meaning the icon reaches the right or bottom
	 * edge; setDockSide multiplies them by the new screen size after rotation.
	 */
	private float ratioX;//浮動X,Y座標 和 螢幕寬高比
	private float ratioY;
	//浮動按鈕設定值
	private IconInfo iconInfo;//浮動按鈕設定值
	/**
	 * Window parameters of rootView; x and y are changed in place by dragging, clamping, edge
	 * nudges and animators, and each change reaches the screen only through updateLayout. onCreate
	 * swaps the window type on newer platforms.
	 */
	private final WindowManager.LayoutParams iconLayoutParams =
			new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);//浮動圖示Layout Params
	/**
	 * Full-screen, not focusable and not touchable, so the trail and tooltips drawn in
	 * backgroundRoot never take input from the app underneath.
	 */
	private final WindowManager.LayoutParams overlayLayoutParams =
			new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
							WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT);//軌跡圖Layout Params
	/**
	 * A 1-pixel wide, full-height, untouchable strip allowed outside normal layout limits;
	 * isLayerAtTop reads its on-screen y to decide fullscreen.
	 */
	private final WindowManager.LayoutParams edgeLayoutParams =
			new WindowManager.LayoutParams(1,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
							WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
							WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					PixelFormat.TRANSPARENT);//偵測全螢幕用的Layout Params
	//元件
	private ViewGroup rootView;//浮動圖示的Root View
	/**
	 * Given a background and faded in for capture or record countdowns; it is cleared and set GONE
	 * when a countdown finishes or the clean tooltip is hidden.
	 */
	private ViewGroup notifyGroupRoot;//倒數提示的背景
	private ViewGroup backgroundRoot;//顯示軌跡圖和提示的背景
	private ViewGroup floatingGroup;
	/**
	 * A view inside backgroundRoot that is sized like the button and moved to floatX, floatY, so
	 * tooltips living in the overlay window can anchor to the button's place.
	 */
	private View fakeFloatingGroup;
	/**
	 * Holds the regular icon content; hidden during countdowns so the countdown number shows
	 * alone, and parent of the AnalogClockView when one is added.
	 */
	private ViewGroup normalGroup;
	private TextView countDownView;
	private TextView currentTempView;
	private TextView maxMinTempView;
	private ImageView iconView;
	private TextView statusView;
	private ImageView errorIconView;
	private TextView debugView;
	/**
	 * setPath with a list draws that trail; setPath(null) clears it.
	 */
	private DrawerFrameLayout drawerLayout;//軌跡圖Layout ROOT
	/**
	 * Created only when autoHideInFullscreenMode is set; while it is null isLayerAtTop returns
	 * false, so fullscreen never hides the button.
	 */
	private FrameLayout globalLayoutLayer;
	private AnalogClockView clockView;
	//動畫
	private ValueAnimator moveAnimator;//拉回或吸附動畫
	/**
	 * Built in initUi2: a 50 ms scale to 0.9 on press and back to 1 on release, both with fill
	 * after so the pressed size holds in between.
	 */
	private AnimationSet pressInAnimation;
	private AnimationSet pressOutAnimation;
	/**
	 * Runs the clock view's timer task; started by startClockTimer and cancelled on screen off,
	 * hide and destroy.
	 */
	private Timer clockTimer;
	//氣泡提示
	private Tooltip cleanTooltip;
	private Tooltip longPressTooltip;
	private HintBubble hintBubble;
	/**
	 * Created only for weather icons (sourceType 3) and stopped when another source type is
	 * loaded; a getState other than 0 makes screen-on and force-show retry the update.
	 */
	private WeatherUpdater weatherLoader = null;
	//互動事件
	private static final long ACTION_SINGLE_TAP = 100L;
	private static final long ACTION_DOUBLE_TAP = 101L;
	private static final long ACTION_LONG_PRESS = 102L;
	private static final long ACTION_SWIPE_UP = 103L;
	private static final long ACTION_SWIPE_DOWN = 104L;
	private static final long ACTION_SWIPE_RIGHT = 105L;
	private static final long ACTION_SWIPE_LEFT = 106L;
	//=========================================================
	// Handler
	//=========================================================
	private static final int UPDATE_WEATHER_DELAY = 2;
	private static final int READY_WEATHER_FORECAST = 1;
	private static final int SHOW_CLEAN_TOOLTIP = 7;
	private static final int START_TOOLTIP_COUNT_DOWN = 8;
	private static final int START_CAPTURE_COUNT_DOWN = 9;
	/**
	 * Posted 300 ms after a press or after the finger last moved beyond touchSlop, so it fires
	 * only once the finger has held still that long.
	 */
	private static final int DO_LONG_PRESS = 3;
	private static final int SHOW_IDLE_VIEW = 10;
	private static final int EDGE_SLIDE_TIMEOUT = 11;//停留一陣子後要錯開位置
	private static final int UPDATE_SCREEN_RECORD_COUNT_DOWN = 12;
	/**
	 * Bound to the main looper, so its messages and posted runnables run on the thread that owns
	 * the overlay views.
	 */
	private final FloatingShortcutService.UiHandler handler = new FloatingShortcutService.UiHandler();
	/**
	 * May hold the sentinel fromReCreate after a system restart, which refreshVisibility treats as
	 * an unknown foreground app.
	 */
	private String foregroundPackage = "";//目前正在活動中的App
	//設定值 0:放開後停留 1:拖曳後沿軌跡拉回 2:吸附左右兩側 3:不可拖曳
	private int positionMode = 1;
	/**
	 * Package sets read from settings in initUi2; isInAppList skips empty entries, and a null show
	 * list makes it report a hide for every package.
	 */
	private Set<String> autoHideAppList;
	private Set<String> autoShowAppList;
	
	/**
	 * Set while a capture countdown runs and cleared on FINISH_SCREEN_CAPTURE;
	 * setCleanTooltipShown refuses to show the tooltip while it is set.
	 */
	private boolean                         captureCountingDown     = false;
	//=============================================
	// 狀態旗標
	//=============================================
	private int     clickAction           = 0;
	private boolean initialized           = false;//是否已經初始化完畢
	private boolean dragging              = false;//是否正在被拖曳
	private boolean longPressed           = false;//是否已經觸發長按
	private boolean menuTriggered         = false;//是否已觸發滑動事件
	/**
	 * ACTION_UP then pins the button in place instead of pulling it back.
	 */
	private boolean lockPending           = false;//拖曳的過程中已經長按
	/**
	 * Time of the last accepted onIconTap; it starts at construction, so a tap within 750 ms of
	 * service creation is ignored.
	 */
	private long    lastTapTime           = System.currentTimeMillis();
	//軌跡座標陣列
	private final ArrayList<TouchPoint> trailPoints  = new ArrayList<>();
	/**
	 * The prefix of trailPoints that is drawn; applyTrail rebuilds it up to the animated index
	 * during a rewind, and ACTION_DOWN uses it to trim trailPoints.
	 */
	private final ArrayList<TouchPoint> visibleTrail = new ArrayList<>();
	/**
	 * Alpha last animated to; starting at -1 makes the first updateIconAlpha call animate, and an
	 * equal target skips the animation.
	 */
	private float currentAlpha = -1;
	/**
	 * Set by SHOW_IDLE_VIEW once the idle time passes; updateIconAlpha then applies the idle
	 * percentage, and scheduleIdleFade clears it again.
	 */
	private boolean idleFadeDue = false;
	
	//=================================================================
	// 功能相關
	//=================================================================
	@SuppressLint("HandlerLeak")
	private class UiHandler extends Handler {
		/**
		 * Shared by capture, record and tooltip countdowns; starting any countdown overwrites it.
		 */
		private int countdownSeconds;
		
		UiHandler() {
			super(Looper.getMainLooper());
		}
		
		/**
		 * Converts the configured milliseconds to whole seconds, truncating. 3000 ms shows 3, then
		 * the handler shows 2 and 1 and captures after three seconds; 900 ms gives 0, so a message
		 * is sent at once and the handler, decrementing to -1, captures without delay.
		 */
		private void tickCaptureCountDown() {
			countdownSeconds = AppSettings.getInstance().getScreenCaptureCountdown() / 1000;
			if (countdownSeconds <= 0) {
				handler.sendEmptyMessage(START_CAPTURE_COUNT_DOWN);
				normalGroup.setVisibility(View.INVISIBLE);
				countDownView.setVisibility(View.INVISIBLE);
			} else {
				handler.sendEmptyMessageDelayed(START_CAPTURE_COUNT_DOWN, 1000);
				normalGroup.setVisibility(View.INVISIBLE);
				countDownView.setVisibility(View.VISIBLE);
				countDownView.setText(String.valueOf(countdownSeconds));
			}
		}
		
		/**
		 * Arms a 10 second tooltip timeout; START_TOOLTIP_COUNT_DOWN ticks it down and hides the
		 * clean tooltip when it reaches zero.
		 */
		private void startTooltipCountDown() {
			countdownSeconds = 10;
			handler.sendEmptyMessageDelayed(START_TOOLTIP_COUNT_DOWN, 1000);
			countDownView.setVisibility(View.GONE);
		}
		
		/**
		 * Same sequence as tickCaptureCountDown but reads ScreenRecorderPrefs and drives
		 * UPDATE_SCREEN_RECORD_COUNT_DOWN, ending in ScreenRecorderActivity.startRecording.
		 */
		private void tickRecordCountDown() {
			countdownSeconds = ScreenRecorderPrefs.getInstance().getCountdown() / 1000;
			if (countdownSeconds <= 0) {
				handler.sendEmptyMessage(UPDATE_SCREEN_RECORD_COUNT_DOWN);
				normalGroup.setVisibility(View.INVISIBLE);
				countDownView.setVisibility(View.INVISIBLE);
			} else {
				handler.sendEmptyMessageDelayed(UPDATE_SCREEN_RECORD_COUNT_DOWN, 1000);
				normalGroup.setVisibility(View.INVISIBLE);
				countDownView.setVisibility(View.VISIBLE);
				countDownView.setText(String.valueOf(countdownSeconds));
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Immediate weather results (status 0 or 6); a missing status defaults to 4, which
				// handleWeatherResult shows as server unavailable.
				case READY_WEATHER_FORECAST: {
					Bundle bundle = msg.getData();
					if (bundle != null) {
						int statusCode = bundle.getInt("status", 4);
						WeatherInfo weatherInfo = bundle.getParcelable("weather_info");
						handleWeatherResult(weatherInfo, statusCode);
					}
					break;
				}
				// Any other status arrives here 5 seconds late; onWeatherResult removes the
				// pending message on each new result, so a success within that window replaces the
				// error.
				case UPDATE_WEATHER_DELAY: {
					Bundle bundle = msg.getData();
					if (bundle != null) {
						int statusCode = bundle.getInt("status", 4);
						WeatherInfo weatherInfo = bundle.getParcelable("weather_info");
						handleWeatherResult(weatherInfo, statusCode);
					}
					break;
				}
				case SHOW_CLEAN_TOOLTIP:
					setCleanTooltipShown(true);
					break;
				// Each tick decrements once; at zero or below the button and countdown background
				// are hidden and normalGroup restored before capture starts, otherwise the new
				// number shows and the next tick is posted a second later.
				case START_CAPTURE_COUNT_DOWN:
					countdownSeconds--;
					if (countdownSeconds <= 0) {
						setIconVisible(false);
						notifyGroupRoot.setBackground(null);
						notifyGroupRoot.setVisibility(View.GONE);
						normalGroup.setVisibility(View.VISIBLE);
						countDownView.setVisibility(View.GONE);
						// Drops any extra queued tick, such as one from a second countdown start,
						// so capture is not started twice.
						handler.removeMessages(START_CAPTURE_COUNT_DOWN);
						ScreenCaptureHelperActivity.startCapture(FloatingShortcutService.this, false);
					} else {
						countDownView.setVisibility(View.VISIBLE);
						countDownView.setText(String.valueOf(countdownSeconds));
						handler.sendEmptyMessageDelayed(START_CAPTURE_COUNT_DOWN, 1000);
					}
					break;
				// Recording counterpart of the capture tick, ending in startRecording instead of
				// startCapture.
				case UPDATE_SCREEN_RECORD_COUNT_DOWN:
					countdownSeconds--;
					if (countdownSeconds <= 0) {
						setIconVisible(false);
						notifyGroupRoot.setBackground(null);
						notifyGroupRoot.setVisibility(View.GONE);
						normalGroup.setVisibility(View.VISIBLE);
						countDownView.setVisibility(View.GONE);
						handler.removeMessages(UPDATE_SCREEN_RECORD_COUNT_DOWN);
						ScreenRecorderActivity.startRecording(FloatingShortcutService.this, false);
					} else {
						countDownView.setVisibility(View.VISIBLE);
						countDownView.setText(String.valueOf(countdownSeconds));
						handler.sendEmptyMessageDelayed(UPDATE_SCREEN_RECORD_COUNT_DOWN, 1000);
					}
					break;
				// Hides the countdown number on every tick; when the count runs out it also
				// removes a queued SHOW_CLEAN_TOOLTIP so the tooltip is not brought back right
				// after hiding.
				case START_TOOLTIP_COUNT_DOWN:
					countdownSeconds--;
					countDownView.setVisibility(View.GONE);
					if (countdownSeconds <= 0) {
						handler.removeMessages(SHOW_CLEAN_TOOLTIP);
						handler.removeMessages(START_TOOLTIP_COUNT_DOWN);
						setCleanTooltipShown(false);
					} else {
						handler.sendEmptyMessageDelayed(START_TOOLTIP_COUNT_DOWN, 1000);
					}
					break;
				// In positionMode 1 during a drag a long press only arms lockPending so the
				// release pins the button. Without a drag it runs the long-press action: the
				// configured item, or with none set the icon's own customType, customId and
				// autoHideOnLock fields choose between the boom menu, screen lock or nothing.
				case DO_LONG_PRESS:
					longPressed = true;
					if (positionMode == 1 && dragging) {
						lockPending = true;
					} else if (!dragging) {
						// A real long press clears the one-time long-press hint flag that
						// onIconTap reads.
						settings.putBoolean("TooltipFloatingButtonLongPress2", false);
						BoomMenuItem item = boomMenuHelper.getLongPressItem();
						if (item == null) {
							if (iconInfo.customType == -1) {
								if (iconInfo.autoHideOnLock) {
									sendIconAction(ACTION_LONG_PRESS, getString(R.string.floating_button_action_long_press));
								}
							} else if (iconInfo.customId == 22) {
								triggerScreenLock();
							} else if (iconInfo.customId == 16) {
								sendIconAction(ACTION_LONG_PRESS, getString(R.string.floating_button_action_long_press));
							}
						} else if (!item.isAddItem()) {
							if (item.getCustomId() == 22) {
								triggerScreenLock();
							} else if (item.getCustomId() == 16) {
								sendIconAction(ACTION_LONG_PRESS, getString(R.string.floating_button_action_long_press));
							} else {
								ScreenLockUtils.isBackgroundStartAllowed();
								FloatingActionActivity.start(FloatingShortcutService.this, 2002, ACTION_LONG_PRESS, getString(R.string.floating_button_action_long_press));
							}
						}
					}
					// Stops a running pull-back or snap and removes the pending long press, so the
					// action fires once per hold.
					cancelMoveAnimator();
					break;
				// The idle time has passed: mark the fade due and let updateIconAlpha animate to
				// the dimmed level.
				case SHOW_IDLE_VIEW:
					idleFadeDue = true;
					updateIconAlpha();
					break;
				// slideToEdge reschedules too, but scheduleEdgeSlide cancels first, so only one
				// EDGE_SLIDE_TIMEOUT stays queued.
				case EDGE_SLIDE_TIMEOUT:
					slideToEdge();
					scheduleEdgeSlide();
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Callbacks from GestureHelper. Tap and double tap clear dragging and stop animations after
	 * acting, while swipes set menuTriggered so ACTION_UP rewinds or snaps without the usual
	 * delay.
	 */
	private final GestureHelper.GestureCallback boomMenuCallback = new GestureHelper.GestureCallback() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A long press already handled this touch, so the confirmed tap that may follow is
			// dropped.
			if (longPressed) {
				return false;
			}
			BoostManager.notifyUserInteraction();
			if (rootView != null) {
				rootView.playSoundEffect(SoundEffectConstants.CLICK);
			}
			// With no single-tap item only clickAction 0 acts; custom id 14 calls onIconTap, 22
			// locks, 16 opens the boom menu and other ids open FloatingActionActivity with request
			// code 2000.
			BoomMenuItem item = boomMenuHelper.getSingleTapItem();
			if (item == null) {
				if (clickAction == 0) {
					onIconTap();//單擊
				}
			} else if (!item.isAddItem()) {
				if (item.getCustomId() == 14) {
					onIconTap();
				} else if (item.getCustomId() == 22) {
					triggerScreenLock();
				} else if (item.getCustomId() == 16) {
					sendIconAction(ACTION_SINGLE_TAP, getString(R.string.floating_button_action_single_tap));
				} else {
					ScreenLockUtils.isBackgroundStartAllowed();
					FloatingActionActivity.start(FloatingShortcutService.this, 2000, ACTION_SINGLE_TAP, getString(R.string.floating_button_action_single_tap));
				}
			}
			// Cleared after the action so the next ACTION_DOWN starts from a settled button.
			dragging = false;
			cancelMoveAnimator();
			return false;
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			BoostManager.notifyUserInteraction();
			// clickAction 1 gives double tap the single-tap behaviour; otherwise the double-tap
			// item runs, other ids using request code 2001.
			if (clickAction == 1) {
				onIconTap();//雙擊
			} else {
				BoomMenuItem item = boomMenuHelper.getDoubleTapItem();
				if (item != null && !item.isAddItem()) {
					if (item.getCustomId() == 22) {
						triggerScreenLock();
					} else if (item.getCustomId() == 16) {
						sendIconAction(ACTION_DOUBLE_TAP, getString(R.string.floating_button_action_double_tap));
					} else {
						ScreenLockUtils.isBackgroundStartAllowed();
						FloatingActionActivity.start(FloatingShortcutService.this, 2001, ACTION_DOUBLE_TAP, getString(R.string.floating_button_action_double_tap));
					}
				}
			}
			dragging = false;
			cancelMoveAnimator();
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
		                        float distanceY) {
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		                       float velocityY) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		
		// Runs the swipe-left item, request code 2006; only a real item sets menuTriggered, so an
		// unset swipe leaves the release behaviour unchanged.
		@Override
		public void onSwipeLeft() {
			BoostManager.notifyUserInteraction();
			BoomMenuItem item = boomMenuHelper.getSingleLeftItem();
			if (item != null && !item.isAddItem()) {
				menuTriggered = true;
				if (!item.isAddItem()) {
					if (item.getCustomId() == 22) {
						triggerScreenLock();
					} else if (item.getCustomId() == 16) {
						sendIconAction(ACTION_SWIPE_LEFT, getString(R.string.floating_button_action_swipe_left));
					} else {
						ScreenLockUtils.isBackgroundStartAllowed();
						FloatingActionActivity.start(FloatingShortcutService.this, 2006, ACTION_SWIPE_LEFT, getString(R.string.floating_button_action_swipe_left));
					}
				}
			}
		}
		
		// Swipe-right counterpart, request code 2005.
		@Override
		public void onSwipeRight() {
			BoostManager.notifyUserInteraction();
			BoomMenuItem item = boomMenuHelper.getSingleRightItem();
			if (item != null && !item.isAddItem()) {
				menuTriggered = true;
				if (!item.isAddItem()) {
					if (item.getCustomId() == 22) {
						triggerScreenLock();
					} else if (item.getCustomId() == 16) {
						sendIconAction(ACTION_SWIPE_RIGHT, getString(R.string.floating_button_action_swipe_right));
					} else {
						ScreenLockUtils.isBackgroundStartAllowed();
						FloatingActionActivity.start(FloatingShortcutService.this, 2005, ACTION_SWIPE_RIGHT, getString(R.string.floating_button_action_swipe_right));
					}
				}
			}
		}
		
		// Swipe-down counterpart, request code 2004.
		@Override
		public void onSwipeDown() {
			BoostManager.notifyUserInteraction();
			BoomMenuItem item = boomMenuHelper.getSingleDownItem();
			if (item != null && !item.isAddItem()) {
				menuTriggered = true;
				if (!item.isAddItem()) {
					if (item.getCustomId() == 22) {
						triggerScreenLock();
					} else if (item.getCustomId() == 16) {
						sendIconAction(ACTION_SWIPE_DOWN, getString(R.string.floating_button_action_swipe_down));
					} else {
						ScreenLockUtils.isBackgroundStartAllowed();
						FloatingActionActivity.start(FloatingShortcutService.this, 2004, ACTION_SWIPE_DOWN, getString(R.string.floating_button_action_swipe_down));
					}
				}
			}
		}
		
		// Swipe-up counterpart, request code 2003.
		@Override
		public void onSwipeUp() {
			BoostManager.notifyUserInteraction();
			BoomMenuItem item = boomMenuHelper.getSwipeUpItem();
			if (item != null && !item.isAddItem()) {
				menuTriggered = true;
				if (!item.isAddItem()) {
					if (item.getCustomId() == 22) {
						triggerScreenLock();
					} else if (item.getCustomId() == 16) {
						sendIconAction(ACTION_SWIPE_UP, getString(R.string.floating_button_action_swipe_up));
					} else {
						ScreenLockUtils.isBackgroundStartAllowed();
						FloatingActionActivity.start(FloatingShortcutService.this, 2003, ACTION_SWIPE_UP, getString(R.string.floating_button_action_swipe_up));
					}
				}
			}
		}
	};
	//=======================================================================
	// Touch Handler
	//=======================================================================
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		//起點
		private       float             downRawX;
		// Raw screen coordinates of the press; the drag threshold is measured from here, while
		// lastRawX and lastRawY follow the finger to restart the long-press timer.
		private       float             downRawY;
		private float lastRawX;
		private float lastRawY;
		private float offsetX;// distance between the view's top-left corner and touch event
		private float offsetY;
		
		// Every event goes to touchTracker for gestures first and is then handled for dragging;
		// each branch returns false, so the listener never consumes the event.
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Nothing can be moved until the window manager exists.
			if (windowManager == null || v == null) {
				return false;
			}
			touchTracker.onTouchEvent(event);
			switch (event.getAction()) {
				// Release: undo the pressed look, restart the 60 second edge nudge timer, and
				// settle the button according to positionMode.
				case MotionEvent.ACTION_UP: {//顯示為無選中樣式
					v.setPressed(false);
					floatingGroup.startAnimation(pressOutAnimation);
					cancelMoveAnimator();
					scheduleEdgeSlide();
					if (positionMode == 1) {
						// A long press during the drag pins the button, either directly or after
						// FloatingButtonPosChangeConfirmActivity asks; in that case the button is
						// hidden meanwhile and a later RETURN_BUTTON_POS or CHANGE_BUTTON_POS
						// shows it again.
						if (lockPending) {//固定位置
							if (AppSettings.getInstance().isUpdateFloatingButtonPositionDlg()) {
								drawerLayout.setPath(null);
								setIconVisible(false);
								FloatingButtonPosChangeConfirmActivity.start(FloatingShortcutService.this);
							} else {
								lockPosition();
							}
						} else {
							// Pull back along the trail; after a swipe action it starts at once
							// and runs faster, otherwise it waits the configured idle delay.
							animateTrailBack(!menuTriggered);
						}
					} else if (positionMode == 2) {
						if (dragging) {
							// Snaps from the release point minus the grip offset, with a 300 ms
							// delay unless a swipe action fired.
							animateSnapToEdge((int) (event.getRawX() - offsetX), (int) (event.getRawY() - offsetY), !menuTriggered);
						}
					} else {
						// Mode 0 adopts the dropped spot as the new home; mode 3 never moved the
						// window, so only the trail is cleared and the unchanged position saved.
						if (dragging) {
							if (positionMode == 0) {//只要記住上次位置就好
								floatX = iconLayoutParams.x;
								floatY = iconLayoutParams.y;
								updateRatios(iconLayoutParams.x, iconLayoutParams.y);
							}
							drawerLayout.setPath(null);
							savePosition();
						}
					}
					return false;
				}
				case MotionEvent.ACTION_DOWN: {//顯示為選中樣式
					v.setPressed(true);
					if (positionMode == 1 || positionMode == 2) {
						// A press during a running rewind or snap keeps dragging true, so the
						// button carries on from where the animation stopped.
						if (moveAnimator == null || !moveAnimator.isStarted()) {//拉回動畫進行中就維持拖曳狀態
							dragging = false;
						}
					} else {
						dragging = false;
					}
					longPressed = false;
					menuTriggered = false;
					lockPending = false;
					downRawX = lastRawX = event.getRawX();
					downRawY = lastRawY = event.getRawY();
					// Finger-to-corner offset that ACTION_MOVE subtracts to keep the same grip
					// point: a window at x 100 pressed at raw x 130 lands at x 370 when the finger
					// reaches 400.
					offsetX = downRawX - iconLayoutParams.x;
					offsetY = downRawY - iconLayoutParams.y;
					floatingGroup.startAnimation(pressInAnimation);
					// Replays an animated icon from its first frame on each press.
					Drawable drawable = iconView.getDrawable();
					if (drawable instanceof AnimationDrawable) {
						AnimationDrawable animatedIcon = (AnimationDrawable) drawable;
						animatedIcon.stop();
						animatedIcon.start();
					}
					// Each press restarts the idle timer, restores the normal alpha and arms the
					// 300 ms long press.
					scheduleIdleFade();
					updateIconAlpha();
					scheduleLongPress(false);
					boolean showTrail = false;//是否顯示軌跡圖
					if (AppSettings.getInstance().isFBTrack() && (positionMode == 1 || positionMode == 2)) {
						showTrail = true;
					}
					//------------------------------------------------------------------------------
					// 如果移動動畫正在進行 就要重新定位
					//------------------------------------------------------------------------------
					if (moveAnimator != null && moveAnimator.isStarted()) {
						// Interrupting a rewind trims trailPoints to the points still drawn, so
						// the new drag appends after the point where the button stopped and a
						// later rewind returns along the same path.
						moveAnimator.cancel();
						moveAnimator = null;
						setOverlayVisible(true);
						//只保留目前顯示中的軌跡點
						for (int i = trailPoints.size() - 1; i >= 0; i--) {
							TouchPoint touchPoint = trailPoints.get(i);
							if (touchPoint == null) {
								continue;
							}
							if (!visibleTrail.contains(touchPoint)) {
								trailPoints.remove(touchPoint);
							}
						}
						if (showTrail) {
							drawerLayout.setPath(visibleTrail);
						}
					} else {
						// A fresh drag restarts the trail from the home position floatX, floatY
						// rather than the finger, so a rewind ends exactly at home.
						trailPoints.clear();
						visibleTrail.clear();
						//------------------------------------------------------------------------------
						// 第一個點
						//------------------------------------------------------------------------------
						TouchPoint touchPoint = new TouchPoint();
						touchPoint.x = (int) floatX;
						touchPoint.y = (int) floatY;
						touchPoint.pressure = event.getPressure();
						touchPoint.touchMajor = event.getTouchMajor();
						touchPoint.touchMinor = event.getTouchMinor();
						touchPoint.axis24 = event.getAxisValue(24);
						touchPoint.axis25 = event.getAxisValue(25);
						touchPoint.orientation = event.getOrientation();
						touchPoint.paddingLeft = iconView.getPaddingLeft();
						touchPoint.paddingRight = iconView.getPaddingRight();
						touchPoint.paddingTop = iconView.getPaddingTop();
						touchPoint.paddingBottom = iconView.getPaddingBottom();
						trailPoints.add(touchPoint);
						visibleTrail.add(touchPoint);
					}
					return false;
				}
				case MotionEvent.ACTION_MOVE: {
					float dx = event.getRawX() - downRawX;
					float dy = event.getRawY() - downRawY;
					// The first move beyond touchSlop from the press point turns the press into a
					// drag, shows the overlay and, unless the tooltip is meant to stay, cancels
					// the clean tooltip and its timers.
					if (v.isPressed() && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
						v.setPressed(false);
						dragging = true;
						setOverlayVisible(true);
						if (!ScreenLockUtils.shouldKeepCleanTooltip()) {
							handler.removeMessages(SHOW_CLEAN_TOOLTIP);
							handler.removeMessages(START_TOOLTIP_COUNT_DOWN);
							setCleanTooltipShown(false);
						}
					}
					if (!dragging) {//確認是否拖曳
						return false;
					}
					float movedX = event.getRawX() - lastRawX;
					float movedY = event.getRawY() - lastRawY;
					// Measured from the last anchor, not the press point, so every real move
					// pushes the long press another 300 ms away; holding still lets it fire.
					if (Math.abs(movedX) > touchSlop || Math.abs(movedY) > touchSlop) {
						lastRawX = event.getRawX();
						lastRawY = event.getRawY();
						//移動中要重新計算長按
						scheduleLongPress(true);
					}
					// Mode 3 keeps drag state and long-press timing but never moves the window.
					if (positionMode == 3) {
						return false;
					}
					// The window is now placed from the finger, so any edge nudge offset no longer
					// applies.
					shiftX = 0;
					shiftY = 0;
					int x = (int) (event.getRawX() - offsetX);
					int y = (int) (event.getRawY() - offsetY);
					// Clamps and applies the new position, shifting the image with padding when it
					// runs past an edge.
					clampToScreen(x, y);
					boolean showTrail = false;//是否顯示軌跡圖
					if (AppSettings.getInstance().isFBTrack() && (positionMode == 1 || positionMode == 2)) {
						showTrail = true;
					}
					// Every move adds a point to trailPoints, but it joins visibleTrail only when
					// trail drawing is on; touch sizes are scaled by the icon scale percentage, so
					// 40 at scale 150 is stored as 60.
					TouchPoint touchPoint = new TouchPoint();
					touchPoint.x = iconLayoutParams.x;
					touchPoint.y = iconLayoutParams.y;
					touchPoint.pressure = event.getPressure();
					touchPoint.touchMajor = event.getTouchMajor() * iconInfo.scale / 100f;
					touchPoint.touchMinor = event.getTouchMinor() * iconInfo.scale / 100f;
					touchPoint.axis24 = event.getAxisValue(24);
					touchPoint.axis25 = event.getAxisValue(25);
					touchPoint.orientation = event.getOrientation();
					touchPoint.paddingLeft = iconView.getPaddingLeft();
					touchPoint.paddingRight = iconView.getPaddingRight();
					touchPoint.paddingTop = iconView.getPaddingTop();
					touchPoint.paddingBottom = iconView.getPaddingBottom();
					trailPoints.add(touchPoint);
					if (showTrail) {
						visibleTrail.add(touchPoint);
						drawerLayout.setPath(visibleTrail);
					}
					return false;
				}
			}
			return false;
		}
	};
	/**
	 * Dismisses and drops the hint bubble; posted on screen on and off, when the button is shown,
	 * and three seconds after a successful lock.
	 */
	private final Runnable hideHintRunnable = new Runnable() {
		@Override
		public void run() {
			if (hintBubble != null) {
				hintBubble.dismiss();
				hintBubble = null;
			}
		}
	};
	//顯示浮動按鈕Runnable
	private final Runnable showIconRunnable = new Runnable() {
		@Override
		public void run() {
			// Posted 300 ms after setIconVisible(true); a later hide removes it, and the
			// hide-to-notification flag set by animateHide keeps the button hidden until
			// ensureGlobalLayer clears it.
			if (settings.getBoolean("FloatingShortcutHideToNotification", false)) {
				return;
			}
			rootView.setVisibility(View.VISIBLE);
			scheduleEdgeSlide();
			startClockTimer();
		}
	};
	//BroadcastReceivers
	private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the local broadcasts registered in onCreate, many of them sent by this
			// class's static send helpers.
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			// RETURN pulls the button straight back along its trail and CHANGE pins it; both make
			// it visible again first.
			if (ACTION_RETURN_BUTTON_POS.equalsIgnoreCase(action)) {
				setIconVisible(true);
				animateTrailBack(false);
			} else if (ACTION_CHANGE_BUTTON_POS.equalsIgnoreCase(action)) {
				setIconVisible(true);
				lockPosition();
			} else if (ACTION_FOREGROUND_AP_CHANGED.equalsIgnoreCase(action)) {
				// The extra becomes the package isInAppList checks, and isLayerAtTop re-reads the
				// fullscreen state at the same time.
				foregroundPackage = intent.getStringExtra("packageName");
				refreshVisibility(isLayerAtTop(), true, foregroundPackage);
			} else if (ACTION_UPDATE_NOTIFICATION.equalsIgnoreCase(action)) {
				updateNotification();
			} else if (ACTION_SHOW_ICON.equals(action)) {
				if (hintBubble != null) {
					hintBubble.dismiss();
					hintBubble = null;
				}
				if ((iconInfo != null && (iconInfo.autoHideInApps || iconInfo.isVisible)) &&
						ScreenLockUtils.isAppAccessibilityEnabledForContext(FloatingShortcutService.this)) {
					refreshVisibility(isLayerAtTop(), true, foregroundPackage);
				} else {
					String screenName = ScreenLockApplication.getCurrentScreenName();
					if (!"Fake_Power_Off_Clock".equalsIgnoreCase(screenName) &&
							!"Fake_Power_Off_Clock_L".equalsIgnoreCase(screenName) &&
							!"Fake_Power_Off".equalsIgnoreCase(screenName) &&
							!"Fake_Power_Off_L".equalsIgnoreCase(screenName) &&
							!"Clean_Master".equalsIgnoreCase(screenName) &&
							!"IconChooser_Floating".equalsIgnoreCase(screenName) &&
							!"IconChooser_Home".equalsIgnoreCase(screenName) &&
							!"IconChooser_Notification".equalsIgnoreCase(screenName) &&
							!"CircleIcon".equalsIgnoreCase(screenName) &&
							!BlockScreenService.isBlockScreenActive()) {
						setIconVisible(true);
					}
				}
			} else if (ACTION_HIDE_ICON.equals(action)) {
				if (hintBubble != null) {
					hintBubble.dismiss();
					hintBubble = null;
				}
				setIconVisible(false);
			} else if (ACTION_START_SCREEN_CAPTURE_COUNT_DOWN.equals(action)) {
				if (iconInfo == null) {
					return;
				}
				// The background depends on the icon source type; countdowns up to 1000 ms fade in
				// with duration 0, longer ones over 300 ms.
				captureCountingDown = true;
				if (iconInfo.sourceType != 6) {
					notifyGroupRoot.setBackgroundResource(R.drawable.screen_lock_icon_ad);
				} else {
					notifyGroupRoot.setBackgroundColor(ContextCompat.getColor(FloatingShortcutService.this, R.color.tooltip_background));
				}
				if (AppSettings.getInstance().getScreenCaptureCountdown() <= 1000) {
					ScreenLockUtils.fadeInView(notifyGroupRoot, 0);
				} else {
					ScreenLockUtils.fadeInView(notifyGroupRoot, 300);
				}
				// Ticks start before the button is shown; setIconVisible(true) brings it back
				// after its 300 ms delay.
				handler.tickCaptureCountDown();
				setIconVisible(true);
			} else if (ACTION_START_SCREEN_RECORD_COUNT_DOWN.equals(action)) {
				// Recording counterpart; it does not set captureCountingDown, so the clean tooltip
				// is not blocked during it.
				if (iconInfo == null) {
					return;
				}
				if (iconInfo.sourceType != 6) {
					notifyGroupRoot.setBackgroundResource(R.drawable.screen_lock_icon_ad);
				} else {
					notifyGroupRoot.setBackgroundColor(ContextCompat.getColor(FloatingShortcutService.this, R.color.tooltip_background));
				}
				if (ScreenRecorderPrefs.getInstance().getCountdown() <= 1000) {
					ScreenLockUtils.fadeInView(notifyGroupRoot, 0);
				} else {
					ScreenLockUtils.fadeInView(notifyGroupRoot, 300);
				}
				handler.tickRecordCountDown();
				setIconVisible(true);
			} else if (ACTION_FINISH_SCREEN_CAPTURE.equals(action)) {
				Analytics.logDebugEvent("ACTION_FINISH_SCREEN_CAPTURE");
				// Clears captureCountingDown so the clean tooltip may show again, and brings the
				// button back.
				captureCountingDown = false;
				setIconVisible(true);
			} else if (ACTION_FINISH_SCREEN_RECORD.equals(action)) {
				Analytics.logDebugEvent("ACTION_FINISH_SCREEN_RECORD");
				setIconVisible(true);
			}
		}
	};
	/**
	 * Initialised from PowerManager.isInteractive in onCreate; while set, edge nudges neither run
	 * nor get scheduled.
	 */
	private       boolean           screenOff           = false;
	/**
	 * 螢幕ON/OFF廣播
	 */
	private final BroadcastReceiver screenReceiver     = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				if (screenOff) {
					refreshVisibility(isLayerAtTop(), true, foregroundPackage);
					if (weatherLoader != null) {//如果已經出現錯誤，要重新再重試
						if (weatherLoader.getState() != 0) {
							weatherLoader.updateWeather(false);
						}
					}
				}
				screenOff = false;
				if (backgroundRoot != null) {
					backgroundRoot.removeCallbacks(hideHintRunnable);
					backgroundRoot.post(hideHintRunnable);
				}
				scheduleEdgeSlide();
				startClockTimer();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				screenOff = true;
				if (backgroundRoot != null) {
					backgroundRoot.removeCallbacks(hideHintRunnable);
					backgroundRoot.post(hideHintRunnable);
				}
				cancelEdgeSlide();
				stopClockTimer();
			}
		}
	};
	
	/**
	 * Replaces any running Timer with one that runs the clock view's task immediately and then
	 * every 60 000 ms; nothing happens without a clock icon.
	 */
	private void startClockTimer() {
		if (clockView == null) {
			return;
		}
		stopClockTimer();
		clockTimer = new Timer();
		long delay = 0;
		long period = 1000 * 60;
		clockTimer.schedule(clockView.getTimerTask(), delay, period);
	}
	
	/**
	 * Direction slideToEdge tries next: 0 up, 1 down, 2 left, 3 right, advancing modulo 4.
	 */
	private int edgeIndex = 0;
	
	/**
	 * After each minute of rest the button is nudged by half its size and on the next timeout
	 * moved back, so it alternates between shifted and home. It skips while pressed, hidden,
	 * animating, with the screen off or with auto move disabled.
	 */
	private void slideToEdge() {
		if (rootView == null || rootView.isPressed() || rootView.getVisibility() != View.VISIBLE) {
			return;
		}
		if (moveAnimator != null && moveAnimator.isStarted()) {
			return;
		}
		if (!AppSettings.getInstance().isFBAutoMove()) {
			return;
		}
		if (screenOff) {
			return;
		}
		if (shiftX == 0 && shiftY == 0) {
			int sw, sh;
			// Landscape swaps the width and height used for the bounds checks.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				sw = screenWidth;
				sh = screenHeight;
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				sw = screenHeight;
				sh = screenWidth;
			} else {
				sw = screenWidth;
				sh = screenHeight;
			}
			// Tries directions from edgeIndex until one keeps the icon on screen, then advances
			// past it. With iconHeight 100 and y 30, index 0 fails because 30 - 50 is negative,
			// index 1 moves the icon down to 80 when 180 is below sh, and the next nudge starts at
			// index 2.
			while (true) {
				if (edgeIndex == 0) {
					int targetY = -iconHeight / 2;
					if (iconLayoutParams.y + targetY > 0) {
						shiftY = targetY;
						iconLayoutParams.y = iconLayoutParams.y + targetY;
						if (rootView != null) {
							updateLayout(rootView.getRootView(), iconLayoutParams);
						}
						edgeIndex = (++edgeIndex) % 4;
						break;
					}
				} else if (edgeIndex == 1) {
					int targetY = iconHeight / 2;
					if (iconLayoutParams.y + targetY + iconHeight < sh) {
						shiftY = targetY;
						iconLayoutParams.y = iconLayoutParams.y + targetY;
						if (rootView != null) {
							updateLayout(rootView.getRootView(), iconLayoutParams);
						}
						edgeIndex = (++edgeIndex) % 4;
						break;
					}
				} else if (edgeIndex == 3) {
					int targetX = iconWidth / 2;
					if (iconLayoutParams.x + targetX + iconWidth < sw) {
						shiftX = targetX;
						iconLayoutParams.x = iconLayoutParams.x + targetX;
						if (rootView != null) {
							updateLayout(rootView.getRootView(), iconLayoutParams);
						}
						edgeIndex = (++edgeIndex) % 4;
						break;
					}
				} else if (edgeIndex == 2) {
					int targetX = -iconWidth / 2;
					if (iconLayoutParams.x + targetX > 0) {
						shiftX = targetX;
						iconLayoutParams.x = iconLayoutParams.x + targetX;
						if (rootView != null) {
							updateLayout(rootView.getRootView(), iconLayoutParams);
						}
						edgeIndex = (++edgeIndex) % 4;
						break;
					}
				}
				edgeIndex = (++edgeIndex) % 4;
			}
		} else {
			// Already shifted, so this timeout undoes the nudge instead.
			resetShift();
		}
		scheduleEdgeSlide();
	}
	
	/**
	 * Restarts the idle timer; with idle dimming off the pending message is only removed and
	 * idleFadeDue is left as it was.
	 */
	private void scheduleIdleFade() {
		cancelIdleFade();
		if (!AppSettings.getInstance().isFloatingShortcutIdleEnabled()) {
			return;
		}
		idleFadeDue = false;
		handler.sendEmptyMessageDelayed(SHOW_IDLE_VIEW, AppSettings.getInstance().getFloatingShortcutIdleTime());
	}
	
	//==============================================================
	// BroadcastReceiver
	//==============================================================
	static final String ACTION_CHANGE_BUTTON_POS                       =
			"com.welsaro.screenlock.action.FloatingShortcutService.CHANGE_BUTTON_POS";
	/**
	 * Action strings: ENABLE_SERVICE, RESET_DATA, FORCE_SHOW_ICON and FORCE_HIDE_ICON arrive
	 * through service start intents in onStartCommand, the rest as local broadcasts to
	 * actionReceiver; an action sent through the other channel is not handled.
	 */
	static final String ACTION_RETURN_BUTTON_POS                       =
			"com.welsaro.screenlock.action.FloatingShortcutService.RETURN_BUTTON_POS";
	private static final String ACTION_FOREGROUND_AP_CHANGED           =
			"com.welsaro.screenlock.FloatingShortcutService.action.FOREGROUND_AP_CHANGED";
	private static final String ACTION_UPDATE_NOTIFICATION             =
			"com.welsaro.screenlock.FloatingShortcutService.action.UPDATE_NOTIFICATION";
	private static final String ACTION_START_SCREEN_CAPTURE_COUNT_DOWN =
			"com.welsaro.screenlock.FloatingShortcutService.action.START_SCREEN_CAPTURE_COUNT_DOWN";
	private static final String ACTION_START_SCREEN_RECORD_COUNT_DOWN  =
			"com.welsaro.screenlock.FloatingShortcutService.action.START_SCREEN_RECORD_COUNT_DOWN";
	private static final String ACTION_FINISH_SCREEN_CAPTURE           =
			"com.welsaro.screenlock.action.FloatingShortcutService.FINISH_SCREEN_CAPTURE";
	private static final String ACTION_FINISH_SCREEN_RECORD            =
			"com.welsaro.screenlock.action.FloatingShortcutService.FINISH_SCREEN_RECORD";
	private static final String ACTION_SHOW_ICON                       =
			"com.welsaro.screenlock.FloatingShortcutService.action.SHOW_ICON";
	private static final String ACTION_HIDE_ICON                       =
			"com.welsaro.screenlock.FloatingShortcutService.action.HIDE_ICON";
	private static final String ACTION_ENABLE_SERVICE                  =
			"com.welsaro.screenlock.FloatingShortcutService.action.ENABLE_SERVICE";
	private static final String ACTION_RESET_DATA                      =
			"com.welsaro.screenlock.FloatingShortcutService.action.RESET_DATA";
	private static final String ACTION_FORCE_SHOW_ICON                 =
			"com.welsaro.screenlock.FloatingShortcutService.action.FORCE_SHOW_ICON";
	private static final String ACTION_FORCE_HIDE_ICON                 =
			"com.welsaro.screenlock.FloatingShortcutService.action.FORCE_HIDE_ICON";
	
	/**
	 * Started only, never bound.
	 */
	@Nullable
	@Override
	public IBinder onBind(Intent Intent) {
		return null;
	}
	
	/**
	 * The nudge offset is undone first because setDockSide and clampToScreen work from the home
	 * position; then sizes are re-read, the position rescaled by its ratios and clamped, and
	 * floatX, floatY follow only if clamping hit an edge.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Read from newConfig before the super call; this value drives both the screen size and
		// the dock side.
		int oldOrientation = newConfig.orientation;
		super.onConfigurationChanged(newConfig);
		//要先還原錯開的位置，後面的計算才會正確
		resetShift();
		updateScreenSize(oldOrientation);
		setDockSide(oldOrientation, true);
		//轉向後的座標是否落在螢幕外面
		if (clampToScreen(iconLayoutParams.x, iconLayoutParams.y)) {
			floatX = iconLayoutParams.x;
			floatY = iconLayoutParams.y;
		}
	}
	
	/**
	 * Prepares views and window types, goes foreground and registers receivers; the overlay
	 * windows themselves are added by initUi2, which onStartCommand calls.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		boomMenuHelper = new FloatingButtonActions(this);
		settings = new SettingsPrefs(this, "Settings");
		// Screen state at start, so nudges and timers don't begin while the display is off.
		screenOff = !((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
		touchSlop = ViewConfiguration.get(this).getScaledTouchSlop() * 1.1f;
		windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		updateScreenSize(ScreenLockUtils.getOrientationType());
		// Inflated here but attached to the window manager only by initUi2.
		rootView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.floating_view_root, null, false);
		notifyGroupRoot = (ViewGroup) rootView.findViewById(R.id.notify_group_root);
		countDownView = (TextView) rootView.findViewById(R.id.count_down_large);
		floatingGroup = (ViewGroup) rootView.findViewById(R.id.floating_group);
		normalGroup = (ViewGroup) rootView.findViewById(R.id.floating_group_normal);
		currentTempView = (TextView) rootView.findViewById(R.id.current_temp);
		maxMinTempView = (TextView) rootView.findViewById(R.id.maxmin_temp);
		iconView = (ImageView) rootView.findViewById(R.id.icon_view);
		statusView = (TextView) rootView.findViewById(R.id.status);
		errorIconView = (ImageView) rootView.findViewById(R.id.error_icon_view);
		debugView = (TextView) rootView.findViewById(R.id.debug_view);
		currentTempView.setShadowLayer(1, 1, 1, Color.rgb(0, 0, 0));
		maxMinTempView.setShadowLayer(1, 1, 1, Color.rgb(0, 0, 0));
		statusView.setShadowLayer(1, 1, 1, Color.rgb(0, 0, 0));
		debugView.setShadowLayer(1, 1, 1, Color.rgb(0, 0, 0));
		// From API 26 apps cannot use the older overlay window types, so all three windows switch
		// to TYPE_APPLICATION_OVERLAY.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			iconLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			overlayLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			edgeLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		// Goes foreground before the permission check, so a service started with
		// startForegroundService meets that start rule even when it stops right away; the
		// notification under the id read before nextSecondaryNotificationId is then cancelled.
		Notification notification = ScreenLockUtils.buildForegroundNotification(this);
		if (notification != null) {
			NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			int id = ScreenLockUtils.getSecondaryNotificationId();
			startForeground(ScreenLockUtils.nextSecondaryNotificationId(), notification);
			manager.cancel(id);
		}
		// Without overlay permission the service stops before any receiver is registered; the
		// catch in onDestroy absorbs the resulting unregister error.
		if (!VendorSettingsHelper.canDrawOverlays(this)) {
			AppAccessibilityService.stopWindowStateMonitoring();
			requestStop();
			return;
		}
		//--------------------------------------------------------------------------------------------
		// 螢幕開關
		//--------------------------------------------------------------------------------------------
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, screenFilter);
		//--------------------------------------------------------------------------------------------
		// 應用程式事件
		//--------------------------------------------------------------------------------------------
		IntentFilter actionFilter = new IntentFilter();
		actionFilter.addAction(ACTION_RETURN_BUTTON_POS);
		actionFilter.addAction(ACTION_CHANGE_BUTTON_POS);
		actionFilter.addAction(ACTION_FOREGROUND_AP_CHANGED);
		actionFilter.addAction(ACTION_UPDATE_NOTIFICATION);
		actionFilter.addAction(ACTION_SHOW_ICON);
		actionFilter.addAction(ACTION_HIDE_ICON);
		actionFilter.addAction(ACTION_FINISH_SCREEN_CAPTURE);
		actionFilter.addAction(ACTION_FINISH_SCREEN_RECORD);
		actionFilter.addAction(ACTION_START_SCREEN_CAPTURE_COUNT_DOWN);
		actionFilter.addAction(ACTION_START_SCREEN_RECORD_COUNT_DOWN);
		// App events go through LocalBroadcastManager, so they are delivered only within this
		// process.
		LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, actionFilter);
	}
	
	@Override
	public void onDestroy() {
		// Tears down receivers, notification, timers, animators, weather updates and the three
		// overlay windows, then removes all pending handler work so no delayed message touches
		// removed views.
		super.onDestroy();
		//----------------------------------------------------------------------------------------------
		// BroadcastReceiver
		//----------------------------------------------------------------------------------------------
		try {
			unregisterReceiver(screenReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
		} catch (IllegalArgumentException e) {
		}
		updateNotification();
		//----------------------------------------------------------------------------------------------
		// View和動畫
		//----------------------------------------------------------------------------------------------
		if (clockTimer != null) {
			clockTimer.cancel();
			clockTimer = null;
		}
		if (clockView != null) {
			normalGroup.removeView(clockView);
			clockView = null;
		}
		if (moveAnimator != null) {
			moveAnimator.cancel();
			moveAnimator = null;
		}
		if (weatherLoader != null) {
			weatherLoader.stop();
			weatherLoader = null;
		}
		if (windowManager != null) {
			// rootView is removed only while attached, which it is once initUi2 has run.
			if (rootView != null && rootView.getParent() != null) {
				windowManager.removeView(rootView);
				rootView = null;
			}
			if (globalLayoutLayer != null) {
				windowManager.removeView(globalLayoutLayer);
				globalLayoutLayer = null;
			}
			if (backgroundRoot != null) {
				windowManager.removeView(backgroundRoot);
				backgroundRoot = null;
			}
		}
		//----------------------------------------------------------------------------------------------
		// Handler
		//----------------------------------------------------------------------------------------------
		handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is the system restarting the sticky service after it was killed; the
		// button is rebuilt with fromService true so per-app visibility waits for a real
		// foreground app.
		if (intent == null) {
			Logger.logDebug(TAG11, "onStartCommand intent == null");
			boolean enabled = AppSettings.getInstance().isFloatingShortcutEnabled();
			orientation = ScreenLockUtils.getOrientationType();
			updateScreenSize(orientation);
			if (enabled) {
				boolean initialized = initUi2(true);
				if (!initialized) {
					promoteToForeground();
				}
				return START_STICKY;
			} else {
				promoteToForeground();
				requestStop();
				return START_NOT_STICKY;
			}
		}
		String action = intent.getAction();
		// Explicit enable: sets up the button and stores the enabled flag only if setup succeeded.
		if (ACTION_ENABLE_SERVICE.equals(action)) {
			isRunning();
			orientation = ScreenLockUtils.getOrientationType();
			updateScreenSize(orientation);
			boolean inited = initUi2(false);
			if (inited) {
				AppSettings.getInstance().setFloatingShortcutEnabled(true);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					promoteToForeground();
				}
			}
		} else if (ACTION_RESET_DATA.equals(action)) {
			isRunning();
			promoteToForeground();
			resetData();
			requestStop();
		} else if (ACTION_FORCE_SHOW_ICON.equals(action)) {
			ensureGlobalLayer();
		} else if (ACTION_FORCE_HIDE_ICON.equals(action)) {
			// sendForceHide sets a 1000 ms delay when the caller is BoomMenuActivity; the delayed
			// hide is posted to a Handler on the main looper that runs onStartCommand.
			long delayTime = intent.getLongExtra("delayTime", 0);
			if (delayTime > 0) {
				new Handler().postDelayed(() -> animateHide(), delayTime);
			} else {
				animateHide();
			}
		} else {
			Analytics.logDebugEvent("undefine " + action);
		}
		// Any command leaves a disabled service stopping, so only an enabled one keeps running.
		if (!AppSettings.getInstance().isFloatingShortcutEnabled()) {
			requestStop();
		}
		return START_STICKY;
	}
	
	/**
	 * Same foreground start as in onCreate, used on paths that fail or stop.
	 */
	private void promoteToForeground() {
		Notification notification = ScreenLockUtils.buildForegroundNotification(this);
		if (notification != null) {
			NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			int id = ScreenLockUtils.getSecondaryNotificationId();
			startForeground(ScreenLockUtils.nextSecondaryNotificationId(), notification);
			manager.cancel(id);
		}
	}
	
	/**
	 * Slides the window toward x iconWidth/2, y 0 while shrinking it to half size around its
	 * top-left, then hides it and marks it hidden to the notification. Duration is 200 ms plus up
	 * to 300 ms by distance from the origin over the screen diagonal: at 300, 400 on 1080 by 1920
	 * that is 500 over about 2203, so 68 + 200 = 268 ms.
	 */
	private void animateHide() {
		if (iconInfo == null) {
			return;
		}
		int distantFromCenterX = iconLayoutParams.x;
		int distantFromCenterY = iconLayoutParams.y;
		double distance = Math.hypot(distantFromCenterX, distantFromCenterY);
		double otherSideDistance = Math.hypot(screenWidth, screenHeight);
		int distanceToEndDuration = (int) (distance * 300 / otherSideDistance);
		final int duration = distanceToEndDuration + 200;
		// Kept in a local rather than the moveAnimator field, so cancelMoveAnimator and touch
		// handling do not stop it; updateWindowFromAnimator reads play time rather than the
		// animated value.
		ValueAnimator moveAnimator = ValueAnimator.ofObject(new IntEvaluator(), 0, duration);
		moveAnimator.setStartDelay(0);
		moveAnimator.setDuration(duration);
		moveAnimator.addUpdateListener((ValueAnimator animation) -> {
			updateWindowFromAnimator(animation);
		});
		moveAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// iconLayoutParams was never changed by the slide, so this returns the hidden
				// window to its real position for the next show.
				updateLayout(rootView.getRootView(), iconLayoutParams);
				rootView.setVisibility(View.INVISIBLE);
				stopClockTimer();
				settings.putBoolean("FloatingShortcutHideToNotification", true);
				updateNotification();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				updateLayout(rootView.getRootView(), iconLayoutParams);
				updateNotification();
			}
			
			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		moveAnimator.start();
		AnimationSet animationSet = new AnimationSet(false);
		// Icons with alpha above 152 also fade to half opacity over the second half of the slide.
		if (iconInfo.alpha > 152) {
			AlphaAnimation fadeOut = new AlphaAnimation(1.f, 0.5f);
			fadeOut.setStartOffset(duration / 2);
			fadeOut.setDuration(duration / 2);
			animationSet.addAnimation(fadeOut);
		}
		ScaleAnimation shrink = new ScaleAnimation(1.f, 0.5f, 1.f, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.f, ScaleAnimation.RELATIVE_TO_SELF, 0.f);
		shrink.setDuration(duration);
		animationSet.addAnimation(shrink);
		floatingGroup.startAnimation(animationSet);
	}
	
	private void cancelIdleFade() {
		handler.removeMessages(SHOW_IDLE_VIEW);
	}
	
	/**
	 * Handles FORCE_SHOW_ICON: clears the hide-to-notification flag, then leaves the decision to
	 * refreshVisibility when per-app visibility can be checked, or shows the button at once with
	 * nudges, clock and a weather retry.
	 */
	private void ensureGlobalLayer() {
		if (iconInfo == null) {
			return;
		}
		settings.putBoolean("FloatingShortcutHideToNotification", false);
		// True when a per-app flag is set and the accessibility service can report the foreground
		// app.
		boolean hidden = iconInfo != null && (iconInfo.autoHideInApps || iconInfo.isVisible) &&
				ScreenLockUtils.isAppAccessibilityEnabledForContext(this);
		if (hidden) {
			refreshVisibility(isLayerAtTop(), true, foregroundPackage);
		} else {
			rootView.setVisibility(View.VISIBLE);
			scheduleEdgeSlide();
			startClockTimer();
			if (weatherLoader != null) {//如果已經出現錯誤，要重新再重試
				if (weatherLoader.getState() != 0) {
					weatherLoader.updateWeather(false);
				}
			}
		}
		updateNotification();
		scheduleIdleFade();
		updateIconAlpha();
	}
	
	/**
	 * Besides the move animation this drops a pending long press, so each caller that settles the
	 * button also cancels the hold timer.
	 */
	private void cancelMoveAnimator() {
		if (moveAnimator != null) {
			moveAnimator.cancel();
			moveAnimator = null;
		}
		handler.removeMessages(DO_LONG_PRESS);
	}
	
	/**
	 * Converts with F = C × 9 / 5 + 32 and truncates toward zero: 25 gives 77, and -3 gives 26.6,
	 * shown as 26.
	 */
	private String toFahrenheitText(int degree) {
		float f = degree * 9f / 5f + 32f;
		int value = (int) f;
		return "" + value;
	}
	
	/**
	 * iconInfo.alpha is on a 0–255 scale and idle dimming multiplies by a percentage, so alpha 204
	 * with idle alpha 50 goes from 0.8 to 0.4. One AlphaAnimation with fill after runs on all five
	 * parts, so they fade together and stay at the target.
	 */
	private void updateIconAlpha() {
		float alpha = iconInfo.alpha / 255f;
		if (AppSettings.getInstance().isFloatingShortcutIdleEnabled() && idleFadeDue) {
			alpha *= AppSettings.getInstance().getFloatingShortcutIdleAlpha() / 100f;
		}
		// No change in target, so no animation is started.
		if (currentAlpha == alpha) {
			return;
		}
		AlphaAnimation animation = new AlphaAnimation(currentAlpha, alpha);
		animation.setFillBefore(true);
		animation.setFillAfter(true);
		animation.setDuration(500);
		iconView.startAnimation(animation);
		currentTempView.startAnimation(animation);
		maxMinTempView.startAnimation(animation);
		errorIconView.startAnimation(animation);
		statusView.startAnimation(animation);
		currentAlpha = alpha;
	}
	
	/**
	 * Builds the FORCE_SHOW_ICON start intent; the caller decides how to start the service with
	 * it.
	 */
	public static Intent forceShowIntent() {
		Context context = ScreenLockUtils.getAppContext();
		Intent intent = new Intent(context, FloatingShortcutService.class);
		intent.setAction(ACTION_FORCE_SHOW_ICON);
		return intent;
	}
	
	//限制在螢幕範圍內，超出的部分用Padding補償，回傳是否碰到邊緣
	private boolean clampToScreen(int accX, int accY) {
		// Writes the clamped position into iconLayoutParams, adjusts the image padding for source
		// types other than 6, applies the layout, and returns true when any edge was reached.
		if (iconInfo == null) {
			return false;
		}
		boolean zeroToMax = false;//貼在邊緣
		int sw, sh;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			sw = screenWidth;
			sh = screenHeight;
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			sw = screenWidth;
			sh = screenHeight;
		} else {
			sw = screenWidth;
			sh = screenHeight;
		}
		int paddingLeft = iconPadding;
		int paddingRight = iconPadding;
		int paddingTop = iconPadding;
		int paddingBottom = iconPadding;
		iconLayoutParams.x = accX;
		// Past the right edge the window may travel up to iconPadding further while padding moves
		// from right to left. With iconPadding 10, iconWidth 100 and sw 1080, accX 985 gives left
		// 15, right 5 and x 985; accX 1000 caps left at 20, right 0 and x 990.
		if (accX > sw - iconWidth) {
			if (iconInfo.sourceType != 6) {
				paddingLeft = iconPadding + (accX - (sw - iconWidth));
				if (paddingLeft > iconPadding * 2) {
					paddingLeft = iconPadding * 2;
				}
				paddingRight = 2 * iconPadding - paddingLeft;
				iconLayoutParams.x = sw - iconWidth + (paddingLeft - iconPadding);
			} else {
				iconLayoutParams.x = sw - iconWidth;
			}
			zeroToMax = true;
		} else if (accX < 0) {
			if (iconInfo.sourceType != 6) {
				paddingRight = iconPadding + (-accX);
				if (paddingRight > iconPadding * 2) {
					paddingRight = iconPadding * 2;
				}
				paddingLeft = 2 * iconPadding - paddingRight;
				iconLayoutParams.x = -(paddingRight - iconPadding);
			} else {
				iconLayoutParams.x = 0;
			}
			zeroToMax = true;
		}
		iconLayoutParams.y = accY;
		// The same rule applies vertically with iconHeight and sh; type 6 icons just stop at the
		// edge.
		if (accY > sh - iconHeight) {
			if (iconInfo.sourceType != 6) {
				paddingTop = iconPadding + (accY - (sh - iconHeight));
				if (paddingTop > iconPadding * 2) {
					paddingTop = iconPadding * 2;
				}
				paddingBottom = 2 * iconPadding - paddingTop;
				iconLayoutParams.y = sh - iconHeight + (paddingTop - iconPadding);
			} else {
				iconLayoutParams.y = sh - iconHeight;
			}
			zeroToMax = true;
		} else if (accY < 0) {
			if (iconInfo.sourceType != 6) {
				paddingBottom = iconPadding + (-accY);
				if (paddingBottom > iconPadding * 2) {
					paddingBottom = iconPadding * 2;
				}
				paddingTop = 2 * iconPadding - paddingBottom;
				iconLayoutParams.y = -(paddingBottom - iconPadding);
			} else {
				iconLayoutParams.y = 0;
			}
			zeroToMax = true;
		}
		//超出螢幕時用Padding把圖往內推，才看得見原圖
		if (iconInfo.sourceType != 6) {
			iconView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
		// Reaches the screen only while rootView is attached; see updateLayout.
		updateLayout(rootView, iconLayoutParams);
		return zeroToMax;
	}
	
	/**
	 * Starts the service with RESET_DATA, which clears the icon settings and stops it; nothing is
	 * sent while the service is not enabled.
	 */
	public static void sendResetData(Context context) {
		if (context == null) {
			return;
		}
		if (!FloatingShortcutService.isServiceEnabled()) {
			return;
		}
		Intent intent = new Intent(context, FloatingShortcutService.class);
		intent.setAction(ACTION_RESET_DATA);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
	
	/**
	 * Stores the position as fractions of the screen for setDockSide after rotation: x 540 on a
	 * 1080 wide screen gives 0.5, and any x whose icon reaches the right edge gives exactly 1.
	 */
	private void updateRatios(float x, float y) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (x + iconWidth >= screenWidth) {
				ratioX = 1f;
			} else {
				ratioX = x / screenWidth;
			}
			if (y + iconHeight >= screenHeight) {
				ratioY = 1f;
			} else {
				ratioY = y / screenHeight;
			}
		} else {
			if (x + iconWidth >= screenWidth) {
				ratioX = 1f;
			} else {
				ratioX = x / screenWidth;
			}
			if (y + iconHeight >= screenHeight) {
				ratioY = 1f;
			} else {
				ratioY = y / screenHeight;
			}
		}
	}
	
	/**
	 * sendBroadcastSync delivers to actionReceiver before returning, on the calling thread, and
	 * that receiver changes views, so the caller must be on the main thread.
	 */
	public static void sendScreenCaptureCountDown(Context context) {
		if (context == null) {
			return;
		}
		if (!FloatingShortcutService.isServiceEnabled()) {
			return;
		}
		Intent intent = new Intent(context, FloatingShortcutService.class);
		intent.setAction(ACTION_START_SCREEN_CAPTURE_COUNT_DOWN);
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
	}
	
	/**
	 * Synchronous broadcast that clears the capture countdown state and shows the button again.
	 */
	public static void sendFinishScreenCapture(Context context) {
		if (context == null) {
			return;
		}
		if (!FloatingShortcutService.isServiceEnabled()) {
			return;
		}
		Intent intent = new Intent(context, FloatingShortcutService.class);
		intent.setAction(ACTION_FINISH_SCREEN_CAPTURE);
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
	}
	
	/**
	 * Synchronous broadcast that shows the button again after recording.
	 */
	public static void sendFinishScreenRecord(Context context) {
		if (context == null) {
			return;
		}
		if (!FloatingShortcutService.isServiceEnabled()) {
			return;
		}
		Intent intent = new Intent(context, FloatingShortcutService.class);
		intent.setAction(ACTION_FINISH_SCREEN_RECORD);
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
	}
	
	/**
	 * Reports whether the button should hide in packageName. With autoHideInApps only a package in
	 * the hide list hides it; with isVisible only a package in the show list keeps it, so the
	 * button shows just in listed apps. autoHideInApps is checked first when both flags are set.
	 */
	private boolean isInAppList(String packageName) {
		if (iconInfo == null) {
			return false;
		} else if (iconInfo.autoHideInApps) {
			if (autoHideAppList == null) {
				return false;
			}
			for (String pkg : autoHideAppList) {
				if (TextUtils.isEmpty(pkg)) {
					continue;
				}
				if (pkg.equals(packageName)) {
					return true;
				}
			}
		} else if (iconInfo.isVisible) {
			if (autoShowAppList == null) {
				return true;
			}
			for (String pkg : autoShowAppList) {
				if (TextUtils.isEmpty(pkg)) {
					continue;
				}
				if (pkg.equals(packageName)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 吸附到左右兩側
	 *
	 * @param x
	 * @param y
	 * @param delayed 是true的話延遲300毫秒才開始移動
	 */
	private void animateSnapToEdge(final int x, final int y, boolean delayed) {
		//沒過中線吸左，過了中線吸右
		int centerX = screenWidth / 2 - iconWidth / 2;
		// The threshold is the centre line less half an icon, compared with the icon's left edge:
		// on a 1080 wide screen with a 100 px icon, x 491 or more snaps right to 980 and 490 or
		// less snaps left to 0.
		int targetX;
		if (x > centerX) {//吸右
			targetX = screenWidth - iconWidth;
		} else {//吸左
			targetX = 0;
		}
		// Padding ends all on the left at the right edge and at zero left padding at the left
		// edge, matching what clampToScreen produces there.
		int targetPadding = targetX == 0 ? 0 : 2 * iconPadding;
		// Ratios come from the target, not the current position.
		updateRatios(targetX, y);
		ValueAnimator paddingAnimator = ValueAnimator.ofObject(new IntEvaluator(),
				iconView.getPaddingLeft(), targetPadding);
		ValueAnimator xAnimator = ValueAnimator.ofObject(new IntEvaluator(), iconLayoutParams.x, targetX);
		// Only the x animator is stored, so cancelling moveAnimator leaves the padding animator
		// running to its end.
		moveAnimator = xAnimator;
		if (delayed) {
			xAnimator.setStartDelay(300);
			moveAnimator.setDuration(300);
			paddingAnimator.setStartDelay(300);
			paddingAnimator.setDuration(300);
		} else {
			xAnimator.setStartDelay(0);
			moveAnimator.setDuration(300);
			paddingAnimator.setStartDelay(0);
			paddingAnimator.setDuration(300);
		}
		moveAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		paddingAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		moveAnimator.addUpdateListener((ValueAnimator animation) -> {
			updateXFromAnimator(animation);
		});
		paddingAnimator.addUpdateListener((ValueAnimator animation) -> {
			updatePaddingFromAnimator(animation);
		});
		moveAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Clears the trail, hides the overlay, saves, and adopts the snapped spot as home;
				// Animator also calls this after a cancel.
				drawerLayout.setPath(null);
				dragging = false;
				setOverlayVisible(false);
				savePosition();
				floatX = iconLayoutParams.x;
				floatY = iconLayoutParams.y;
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		moveAnimator.start();
		// With no padding to trade, the padding animator is not started.
		if (iconPadding > 0) {
			paddingAnimator.start();
		}
	}
	
	/**
	 * Returns settings to defaults: invalidates cached weather for a weather icon, stores a fresh
	 * IconInfo(-1) and clears the enabled and hide-to-notification flags.
	 */
	private void resetData() {
		if (iconInfo != null && iconInfo.sourceType == 3) {
			if (weatherLoader != null) {
				weatherLoader.invalidateData();
			}
		}
		IconRepository.saveIconInfo(this, new IconInfo(-1));
		settings.putBoolean("FloatingShortcutEnabled", false);
		settings.putBoolean("FloatingShortcutHideToNotification", false);
		updateNotification();
	}
	
	/**
	 * Re-arms DO_LONG_PRESS 300 ms out; with reset true a running rewind or snap is cancelled too,
	 * since the finger has taken over.
	 */
	private void scheduleLongPress(boolean reset) {
		if (reset && moveAnimator != null) {
			moveAnimator.cancel();
			moveAnimator = null;
		}
		handler.removeMessages(DO_LONG_PRESS);
		handler.sendEmptyMessageDelayed(DO_LONG_PRESS, 300);
	}
	
	/**
	 * From API 26 this uses startForegroundService, which requires the service to call
	 * startForeground soon; onCreate does so when a notification is built.
	 */
	public static void sendEnableService(Context context) {
		if (context == null) {
			return;
		}
		Intent intent = new Intent(context, FloatingShortcutService.class);
		intent.setAction(ACTION_ENABLE_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
	
	private void stopClockTimer() {
		// Without a clock icon there is no timer to stop.
		if (clockView == null) {
			return;
		}
		if (clockTimer != null) {
			clockTimer.cancel();
			clockTimer = null;
		}
	}
	
	//儲存目前位置
	private void savePosition() {
		// Stores the image's top-left (window position plus left and top padding) in portrait
		// terms; positionMode 1 saves the home position. In landscape with a 1920 by 1080 display
		// and a 60 px status bar (screenWidth 1920, screenHeight 1020), x 960 is saved as 540 and
		// y 510 as 930, the middle of a 1080 by 1860 portrait area.
		float x = iconLayoutParams.x;
		float y = iconLayoutParams.y;
		if (positionMode == 1) {
			x = floatX;
			y = floatY;
		}
		int pr = iconView.getPaddingLeft();
		int pt = iconView.getPaddingTop();
		x += pr;
		y += pt;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			x = x * (screenHeight + ScreenLockUtils.getStatusBarHeight());
			float newY = y * (screenWidth - ScreenLockUtils.getStatusBarHeight());
			y = newY / (float) screenHeight;
			AppSettings.getInstance().setFloatingShortcutIconX2(x / (float) screenWidth);
			AppSettings.getInstance().setFloatingShortcutIconY2(y);
		} else {
			AppSettings.getInstance().setFloatingShortcutIconX2(x);
			AppSettings.getInstance().setFloatingShortcutIconY2(y);
		}
	}
	
	private void resetShift() {
		// Undoes the slideToEdge nudge; skipped when auto move is off, since no nudge is then
		// applied.
		if (!AppSettings.getInstance().isFBAutoMove()) {
			return;
		}
		if (shiftX == 0 && shiftY == 0) {
			return;
		}
		iconLayoutParams.x -= shiftX;
		iconLayoutParams.y -= shiftY;
		shiftX = 0;
		shiftY = 0;
		if (rootView != null) {
			updateLayout(rootView.getRootView(), iconLayoutParams);
		}
	}
	
	//依方向重新計算位置
	private void setDockSide(int toOrientation, boolean update) {
		// Recomputes, applies and saves the home position for toOrientation. Mode 2 keeps the
		// side: floatX below one icon width goes to 0, anything else to the right edge, with y
		// from ratioY. Other modes rescale only on a real orientation change, e.g. ratioX 0.5
		// becomes x 960 on a 1920 wide screen.
		if (rootView == null) {
			return;
		}
		if (positionMode == 1 || positionMode == 2) {
			//取消移動動畫
			if (moveAnimator != null) {
				moveAnimator.cancel();
				moveAnimator = null;
			}
		}
		if (positionMode == 2) {
			//維持在左側或右側
			if (floatX < iconWidth) {
				floatX = 0;
			} else {
				floatX = screenWidth - iconWidth;
			}
			if (toOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				floatY = ratioY * screenHeight;
			} else {
				floatY = ratioY * screenHeight;
			}
		} else if (orientation != toOrientation) {//如果方向相同則不用計算新的位置
			if (toOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				floatX = ratioX * screenWidth;
				floatY = ratioY * screenHeight;
			} else {
				floatX = ratioX * screenWidth;
				floatY = ratioY * screenHeight;
			}
		}
		// Recorded before saving, because savePosition converts by orientation.
		orientation = toOrientation;
		iconLayoutParams.x = (int) floatX;
		iconLayoutParams.y = (int) floatY;
		if (update) {
			updateLayout(rootView, iconLayoutParams);
		}
		savePosition();
	}
	
	/**
	 * Builds or rebuilds the button from stored settings, returning false after requesting a stop
	 * when overlay permission or icon settings are missing. It can run again on a running service:
	 * views are reused, rootView is added only on the first run and backgroundRoot only once.
	 */
	private boolean initUi2(boolean fromService) {
		boolean canDrawOverlay = VendorSettingsHelper.canDrawOverlays(this);
		if (!canDrawOverlay) {
			// Without the permission the stored settings are reset as well.
			resetData();
			requestStop();
			return false;//提早結束
		}
		//------------------------------------------------
		// 載入資料
		//------------------------------------------------
		iconInfo = IconRepository.getIconInfo(2);
		if (iconInfo == null) {
			requestStop();
			return false;
		}
		clickAction = iconInfo.lockMethod;
		positionMode = AppSettings.getInstance().getFloatingShortcutPos();
		// Adds the fullscreen-detection strip first, when enabled, so isLayerAtTop can use it by
		// the end of setup.
		ensureGlobalLayerCheck();
		//------------------------------------------------
		// 重新計算圖示座標和Padding
		//------------------------------------------------
		LayoutInflater inflater = LayoutInflater.from(this);
		int scaledSize = getResources().getDimensionPixelSize(R.dimen.launcher_icon_size);
		final int topPadding = getResources().getDimensionPixelOffset(R.dimen.floating_bar_padding_top);
		final int lrPadding = getResources().getDimensionPixelOffset(R.dimen.floating_bar_padding_left_right);
		// Other source types keep at least launcher size: scaledSize 144 at scale 75 gives
		// iconSize 108, iconPadding 18 and a 144 square, while scale 125 gives 180 with no
		// padding.
		int iconSize = (int) (iconInfo.scale * (float) scaledSize / 100f);
		iconWidth = iconSize;
		// Source type 6 takes its height from the drawable's aspect ratio and adds fixed bar
		// paddings; a missing drawable falls back to a square.
		if (iconInfo.sourceType == 6) {
			Drawable drawable = ContextCompat.getDrawable(this, iconInfo.getIconResId());
			if (drawable == null) {
				iconHeight = (int) ((float) scaledSize * iconInfo.scale / 100f);
			} else {
				int rawHeight = drawable.getIntrinsicHeight();
				int rawWidth = drawable.getIntrinsicWidth();
				iconHeight = (int) (iconWidth * (float) rawHeight / (float) rawWidth);
			}
			iconWidth = iconWidth + (2 * lrPadding);
			iconHeight = iconHeight + topPadding;
			iconView.setPadding(lrPadding, topPadding, lrPadding, 0);
		} else {
			if (iconSize < scaledSize) {
				iconPadding = (scaledSize - iconSize) / 2;
				iconWidth = scaledSize;
				iconHeight = scaledSize;
			} else {
				iconPadding = 0;
				iconHeight = iconSize;
			}
			iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
		}
		float x;
		float y;
		// Handed to the position getters: mx puts the icon at the right edge and my puts its
		// bottom at the vertical middle.
		float mx = screenWidth - iconWidth;
		float my = screenHeight / 2f - iconHeight;
		//從設定中取得座標
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (iconInfo.sourceType == 6) {
				x = (AppSettings.getInstance().getFloatingShortcutIconX(mx) / (screenHeight + ScreenLockUtils.getStatusBarHeight())) * screenWidth;
				y = (AppSettings.getInstance().getFloatingShortcutIconY(my) / (screenWidth - ScreenLockUtils.getStatusBarHeight())) * screenHeight;
				x -= iconPadding + lrPadding;
				y -= iconPadding + topPadding;
			} else {
				x = (AppSettings.getInstance().getFloatingShortcutIconX(mx) / (screenHeight + ScreenLockUtils.getStatusBarHeight())) * screenWidth;
				y = (AppSettings.getInstance().getFloatingShortcutIconY(my) / (screenWidth - ScreenLockUtils.getStatusBarHeight())) * screenHeight;
				x -= iconPadding;
				y -= iconPadding;
			}
		} else {
			if (iconInfo.sourceType == 6) {
				x = AppSettings.getInstance().getFloatingShortcutIconX(mx);
				y = AppSettings.getInstance().getFloatingShortcutIconY(my);
				x -= iconPadding + lrPadding;
				y -= iconPadding + topPadding;
			} else {
				x = AppSettings.getInstance().getFloatingShortcutIconX(mx);
				y = AppSettings.getInstance().getFloatingShortcutIconY(my);
				x -= iconPadding;
				y -= iconPadding;
			}
		}
		//------------------------------------------------
		// 更新圖示
		//------------------------------------------------
		if (clockTimer != null) {
			clockTimer.cancel();
			clockTimer = null;
		}
		if (clockView != null) {
			normalGroup.removeView(clockView);
			clockView = null;
		}
		// Remote icon keyed by firebasePath, loaded at the icon size behind a running loading
		// placeholder; an empty path shows the unavailable marker.
		if (iconInfo.sourceType == 5) {
			if (TextUtils.isEmpty(iconInfo.firebasePath)) {
				errorIconView.setImageResource(R.drawable.question);
				errorIconView.setVisibility(View.VISIBLE);
				statusView.setText(R.string.icon_unavailable);
				statusView.setVisibility(View.VISIBLE);
			} else {
				errorIconView.setImageDrawable(null);
				statusView.setText("");
				errorIconView.setVisibility(View.GONE);
				statusView.setVisibility(View.GONE);
				AnimationDrawable loadingDrawable = (AnimationDrawable) ContextCompat.getDrawable(this, R.drawable.loading);
				loadingDrawable.start();
				IconLoader loader = IconRepository.getInstance().getIconSource().withKey(iconInfo.firebasePath)
						.setPlaceholder(loadingDrawable).withSize(iconWidth, iconHeight).into(iconView, null).build();
				if (loader != null) {
					loader.load(this);
				}
			}
		} else if (iconInfo.sourceType == 6) {
			int resId = iconInfo.getIconResId();
			// -1 means no resource exists for this icon, so the unavailable marker shows.
			if (resId == -1) {
				Logger.logDebug(TAG11, "initUi() not found resource id:" + resId);
				errorIconView.setImageResource(R.drawable.question);
				errorIconView.setVisibility(View.VISIBLE);
				statusView.setText(R.string.icon_unavailable);
				statusView.setVisibility(View.VISIBLE);
			} else {
				errorIconView.setImageDrawable(null);
				statusView.setText("");
				errorIconView.setVisibility(View.GONE);
				statusView.setVisibility(View.GONE);
				iconView.setImageResource(resId);
			}
		} else if (iconInfo.sourceType == 1) {
			int resId = iconInfo.getIconResId();
			if (resId == -1) {
				Logger.logDebug(TAG11, "initUi() not found resource id:" + resId);
				errorIconView.setImageResource(R.drawable.question);
				errorIconView.setVisibility(View.VISIBLE);
				statusView.setText(R.string.icon_unavailable);
				statusView.setVisibility(View.VISIBLE);
			} else {
				errorIconView.setImageDrawable(null);
				statusView.setText("");
				errorIconView.setVisibility(View.GONE);
				statusView.setVisibility(View.GONE);
				// Animated icons play once here; ACTION_DOWN restarts them on each press.
				if (iconInfo.isAnimatable) {
					AnimationDrawable ad = IconRepository.createAnimation(this, iconInfo);
					if (ad != null) {
						ad.setOneShot(true);
						iconView.setImageDrawable(ad);
					} else {
						iconView.setImageResource(resId);
					}
				} else {
					iconView.setImageResource(resId);
				}
			}
		} else if (iconInfo.sourceType == 4) {
			// Decoded by Glide at the icon size; the bitmap is copied before display, and a failed
			// load shows the unavailable marker.
			Glide.with(this).asBitmap().load(new File(iconInfo.iconPath)).into(new CustomTarget<Bitmap>(iconWidth, iconHeight) {
				@Override
				public void onResourceReady(Bitmap resource, Transition<? super Bitmap> b) {
					errorIconView.setImageDrawable(null);
					statusView.setText("");
					errorIconView.setVisibility(View.GONE);
					statusView.setVisibility(View.GONE);
					Bitmap bitmap = resource.copy(resource.getConfig(), resource.isMutable());
					iconView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
				}
				
				@Override
				public void onLoadCleared(Drawable placeholder) {
				
				}
				
				@Override
				public void onLoadFailed(Drawable errorDrawable) {
					super.onLoadFailed(errorDrawable);
					errorIconView.setImageResource(R.drawable.question);
					errorIconView.setVisibility(View.VISIBLE);
					statusView.setText(R.string.icon_unavailable);
					statusView.setVisibility(View.VISIBLE);
				}
			});
		} else if (iconInfo.sourceType == 8) {
			// Analog clock: themes 5 and 6 get their hand drawables and pivots and start the
			// minute timer; any other theme removes the clock and shows the unavailable marker.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			clockView = new AnalogClockView(this);
			normalGroup.addView(clockView, lp);
			errorIconView.setImageDrawable(null);
			statusView.setText("");
			errorIconView.setVisibility(View.GONE);
			statusView.setVisibility(View.GONE);
			iconView.setImageDrawable(null);
			long useClockCharacter = AppSettings.getInstance().getFBClockTheme();
			if (5L == useClockCharacter) {
				clockView.configureMinuteHand(R.drawable.clock_5_minute_hand, 0.1123f, 0.5f);
				clockView.configureHourHand(R.drawable.clock_5_hour_hand, 0.15f, 0.5f);
				clockView.setCenterPoint(R.drawable.clock_5_center_point);
				clockView.setBackgroundFace(R.drawable.clock_5_background);
				startClockTimer();
			} else if (6L == useClockCharacter) {
				clockView.configureMinuteHand(R.drawable.clock_6_minute_hand, 0.1831f, 0.5f);
				clockView.configureHourHand(R.drawable.clock_6_hour_hand, 0.25f, 0.5f);
				clockView.setCenterPoint(R.drawable.clock_6_center_point);
				clockView.setBackgroundFace(R.drawable.clock_6_background);
				startClockTimer();
			} else {
				if (clockTimer != null) {
					clockTimer.cancel();
					clockTimer = null;
				}
				if (clockView != null) {
					normalGroup.removeView(clockView);
					clockView = null;
				}
				errorIconView.setImageResource(R.drawable.question);
				errorIconView.setVisibility(View.VISIBLE);
				statusView.setText(R.string.icon_unavailable);
				statusView.setVisibility(View.VISIBLE);
				stopClockTimer();
			}
		}
		//------------------------------------------------
		// 更新天氣
		//------------------------------------------------
		if (iconInfo.sourceType == 3) {
			if (weatherLoader == null) {
				weatherLoader = new WeatherUpdater(this);
				weatherLoader.start(this);
			}
			iconView.setVisibility(View.GONE);
			if (weatherLoader.isDataReady()) {
				WeatherInfo weatherInfo = weatherLoader.getWeatherInfo();
				onWeatherResult(weatherInfo, weatherLoader.getState());
			} else {
				showStatusText(null, false, getString(R.string.data_expired));
			}
		} else {
			currentTempView.setVisibility(View.INVISIBLE);
			maxMinTempView.setVisibility(View.INVISIBLE);
			currentTempView.setText("");
			maxMinTempView.setText("");
			if (weatherLoader != null) {
				weatherLoader.stop();
				weatherLoader = null;
			}
		}
		// Fade, alpha and nudge timers restart for the new icon.
		scheduleIdleFade();
		updateIconAlpha();
		scheduleEdgeSlide();
		//------------------------------------------------
		// 依縮放比例調整圖示群組大小
		//------------------------------------------------
		float finalIconScale = iconInfo.scale / 100f;
		int sw;
		int sh;
		if (iconInfo.sourceType == 6) {
			sw = iconWidth;
			sh = iconHeight;
			finalIconScale = 1.f;
		} else if (iconInfo.sourceType == 3) {
			sw = scaledSize;
			sh = scaledSize;
		} else {
			if (finalIconScale >= 1.f) {
				sw = scaledSize;
				sh = scaledSize;
			} else {
				sw = iconWidth;
				sh = iconHeight;
				finalIconScale = 1.0f;
			}
		}
		if (rootView instanceof RelativeLayout) {
			RelativeLayout.LayoutParams fp = (RelativeLayout.LayoutParams) floatingGroup.getLayoutParams();
			fp.width = sw;
			fp.height = sh;
			floatingGroup.setLayoutParams(fp);
		}
		floatingGroup.setScaleX(finalIconScale);
		floatingGroup.setScaleY(finalIconScale);
		//------------------------------------------------
		// 按下效果動畫
		//------------------------------------------------
		ScaleAnimation animIn = new ScaleAnimation(
				1.f, 0.9f, 1.f, 0.9f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		pressInAnimation = new AnimationSet(true);
		pressInAnimation.setDuration(50);
		pressInAnimation.setFillAfter(true);
		pressInAnimation.setFillBefore(true);
		pressInAnimation.addAnimation(animIn);
		ScaleAnimation animOut = new ScaleAnimation(
				0.9f, 1.f, 0.9f, 1.f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		pressOutAnimation = new AnimationSet(true);
		pressOutAnimation.setDuration(50);
		pressOutAnimation.setFillAfter(true);
		pressOutAnimation.setFillBefore(true);
		pressOutAnimation.addAnimation(animOut);
		//------------------------------------------------
		// 圖示位置
		//------------------------------------------------
		iconLayoutParams.gravity = Gravity.TOP | Gravity.START;
		iconLayoutParams.x = (int) x;
		iconLayoutParams.y = (int) y;
		floatX = x;
		floatY = y;
		iconLayoutParams.width = iconWidth;
		iconLayoutParams.height = iconHeight;
		//------------------------------------------------
		// 加入WindowManager
		//------------------------------------------------
		if (backgroundRoot == null) {
			backgroundRoot = (ViewGroup) inflater.inflate(R.layout.floating_view_background, null, false);
			drawerLayout = (DrawerFrameLayout) backgroundRoot.findViewById(R.id.drawer_pannel);
			fakeFloatingGroup = backgroundRoot.findViewById(R.id.fake_floating_group);
			windowManager.addView(backgroundRoot, overlayLayoutParams);
		}
		setOverlayVisible(false);
		drawerLayout.setSize(iconWidth, iconHeight);
		// rootView and its touch listener are attached only on the first run; later runs just move
		// it.
		if (!initialized) {
			rootView.setOnTouchListener(touchListener);
			windowManager.addView(rootView, iconLayoutParams);
		}
		// Clamping may pull a stored position back on screen; if so, the clamped spot becomes
		// home.
		boolean zeroToMax = clampToScreen(iconLayoutParams.x, iconLayoutParams.y);
		updateRatios(iconLayoutParams.x, iconLayoutParams.y);
		if (zeroToMax) {
			floatX = iconLayoutParams.x;
			floatY = iconLayoutParams.y;
		}
		// Read here so the visibility check below uses the current lists.
		autoHideAppList = settings.getStringSet("AutoHideAppWhiteList", null);
		autoShowAppList = settings.getStringSet("AutoShowAppWhiteList", null);
		// Applies the current orientation and saves the resulting position.
		setDockSide(ScreenLockUtils.getOrientationType(), true);
		// Mode 2 snaps at once so the button starts against a side.
		if (positionMode == 2) {
			animateSnapToEdge(iconLayoutParams.x, iconLayoutParams.y, false);
		}
		if (iconInfo.autoHideInApps || iconInfo.isVisible) {
			if (ScreenLockUtils.isAppAccessibilityEnabledForContext(this)) {
				AppAccessibilityService.startWindowStateMonitoring();
			}
			// After a system restart the foreground app is unknown; the sentinel keeps the button
			// hidden while per-app visibility is active until a real package is reported.
			if (fromService) {
				foregroundPackage = "fromReCreate";
			}
		}
		refreshVisibility(isLayerAtTop(), true, foregroundPackage);
		//------------------------------------------------
		// State
		//------------------------------------------------
		initialized = true;
		updateNotification();
		// Built last so shouldShowBoomMenu sees the final clickAction and items.
		touchTracker = new GestureHelper(this, boomMenuCallback, shouldShowBoomMenu());
		return true;
	}
	
	/**
	 * Created at the end of initUi2 and replaced on each run; it sees every touch before drag
	 * handling.
	 */
	private GestureHelper           touchTracker;
	/**
	 * Supplies the item configured for each gesture; created in onCreate.
	 */
	private FloatingButtonActions       boomMenuHelper;
	
	/**
	 * Passes true as the second argument from API 26 on, or when the icon asks for a foreground
	 * service while enabled, false otherwise; icon info 3 supplies the notification's icon
	 * settings.
	 */
	private void updateNotification() {
		if (!initialized || iconInfo == null) {
			return;
		}
		boolean enabled = AppSettings.getInstance().isFloatingShortcutEnabled();
		boolean foreground = iconInfo.foregroundService && enabled;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || foreground) {
			ScreenLockUtils.displayNotification2(this, true, IconRepository.getIconInfo(3), true);
		} else {
			ScreenLockUtils.displayNotification2(this, false, IconRepository.getIconInfo(3), true);
		}
	}
	
	public static boolean isRunning() {
		Context context = ScreenLockUtils.getAppContext();
		return ScreenLockUtils.isServiceRunning(context, FloatingShortcutService.class);
	}
	
	/**
	 * Asynchronous broadcast, unlike the countdown senders, so the update runs later on the main
	 * thread.
	 */
	public static void sendUpdateNotification(Context context) {
		if (context == null) {
			return;
		}
		if (!FloatingShortcutService.isServiceEnabled()) {
			return;
		}
		Intent intent = new Intent(context, FloatingShortcutService.class);
		intent.setAction(ACTION_UPDATE_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	//偵測圖層位於螢幕最上方時代表目前是全螢幕
	private boolean isLayerAtTop() {
		// A strip top at screen y 0 is read as fullscreen; with no strip fullscreen never counts.
		if (globalLayoutLayer == null) {
			return false;
		}
		int[] location = new int[2];
		globalLayoutLayer.getLocationOnScreen(location);
		if (location[1] == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Decides visibility for packageName: fullscreen hides when autoHideInFullscreenMode is set,
	 * per-app rules apply with accessibility enabled and pooling true, the fromReCreate sentinel
	 * hides while those rules are active, and the hide-to-notification flag overrides everything.
	 * A wanted show still skips the listed screens; a wanted hide applies only with pooling.
	 */
	private void refreshVisibility(final boolean visibleInScreen, boolean pooling, String packageName) {
		if (!initialized || iconInfo == null) {
			return;
		}
		// True only when a per-app flag is set and the accessibility service can report the
		// foreground app.
		boolean alwaysHidden = iconInfo.autoHideInApps || iconInfo.isVisible;
		if (alwaysHidden && ScreenLockUtils.isAppAccessibilityEnabledForContext(FloatingShortcutService.this)) {
			alwaysHidden = true;//可以偵測前景App
		} else {
			alwaysHidden = false;//不用再看是否在App清單內
		}
		boolean wantedShow;
		//-----------------------------------------------------------------------------------
		// 決定顯示或隱藏
		//-----------------------------------------------------------------------------------
		if (iconInfo.autoHideInFullscreenMode) {
			if (visibleInScreen) {//全螢幕時隱藏
				wantedShow = false;
			} else {
				if (!"fromReCreate".equalsIgnoreCase(packageName)) {
					if (alwaysHidden && pooling) {
						wantedShow = !isInAppList(packageName);
					} else {
						wantedShow = true;
					}
				} else {
					if (alwaysHidden == false) {
						wantedShow = true;
					} else {
						wantedShow = false;
					}
				}
			}
		} else {
			if (!"fromReCreate".equalsIgnoreCase(packageName)) {
				if (alwaysHidden) {
					if (pooling) {
						wantedShow = !isInAppList(packageName);
					} else {
						wantedShow = true;
					}
				} else {
					wantedShow = true;
				}
			} else {
				if (alwaysHidden == false) {
					wantedShow = true;
				} else {
					wantedShow = false;
				}
			}
		}
		//已經隱藏到通知列時不顯示
		if (settings.getBoolean("FloatingShortcutHideToNotification", false)) {
			wantedShow = false;
		}
		if (wantedShow) {
			String name = ScreenLockApplication.getCurrentScreenName();
			if ("Fake_Power_Off_Clock".equalsIgnoreCase(name) ||
					"Fake_Power_Off_Clock_L".equalsIgnoreCase(name) ||
					"Fake_Power_Off".equalsIgnoreCase(name) ||
					"Fake_Power_Off_L".equalsIgnoreCase(name) ||
					"Clean_Master".equalsIgnoreCase(name) ||
					"IconChooser_Floating".equalsIgnoreCase(name) ||
					"IconChooser_Home".equalsIgnoreCase(name) ||
					"IconChooser_Notification".equalsIgnoreCase(name) ||
					"CircleIcon".equalsIgnoreCase(name) ||
					BlockScreenService.isBlockScreenActive()) {
				//這些畫面顯示時不要出現
			} else {
				setIconVisible(true);
			}
		} else if (pooling) {
			setIconVisible(wantedShow);
		}
	}
	
	/**
	 * Uses a service start intent rather than a broadcast, so it reaches onStartCommand; a
	 * BoomMenuActivity caller gets a one second delay.
	 */
	public static void sendForceHide(Context context) {
		if (context == null) {
			return;
		}
		if (!FloatingShortcutService.isServiceEnabled()) {
			return;
		}
		Intent intent = new Intent(context, FloatingShortcutService.class);
		if (context instanceof BoomMenuActivity) {
			intent.putExtra("delayTime", 1000L);
		}
		intent.setAction(ACTION_FORCE_HIDE_ICON);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
	
	public static boolean isServiceEnabled() {
		Context context = ScreenLockUtils.getAppContext();
		return ScreenLockUtils.isServiceEnabled(context, FloatingShortcutService.class);
	}
	
	/**
	 * WindowManager.updateViewLayout throws for a view that is not attached, so views without a
	 * window token are skipped; this lets animators and clamping run before attachment or after
	 * removal.
	 */
	private void updateLayout(View view, ViewGroup.LayoutParams params) {
		if (view == null || params == null) {
			return;
		}
		if (view.getWindowToken() == null) {
			return;
		}
		if (windowManager == null) {
			return;
		}
		windowManager.updateViewLayout(view, params);
	}
	
	private boolean shouldShowGuide() {
		return false;
	}
	
	/**
	 * Shows a weather outcome without the loading spinner.
	 */
	private void showStatusText(IconInfo iconInfo, boolean success, String message) {
		applyWeatherInfo(iconInfo, success, message, false);
	}
	
	/**
	 * Passed to GestureHelper: true when double tap is the tap action or no double-tap item is
	 * set, otherwise only for a real item whose type is not 0.
	 */
	private boolean shouldShowBoomMenu() {
		if (clickAction == 1) {
			return true;
		} else {
			BoomMenuItem item = boomMenuHelper.getDoubleTapItem();
			if (item == null) {
				return true;
			} else {
				return !item.isAddItem() && item.getType() != 0;
			}
		}
	}
	
	/**
	 * Acts only for weather icons. On success the condition icon is found by weatherCode, loaded
	 * from its source and shown with temperatures; otherwise icon and temperatures are cleared and
	 * a warning, or while loading an animated spinner, shows with the message.
	 */
	private void applyWeatherInfo(IconInfo iconInfo, boolean success, String message, boolean loading) {
		if (this.iconInfo.sourceType != 3) {
			return;
		}
		if (success && iconInfo != null) {
			// A condition icon whose source is neither 5 nor 1 is logged and the display is left
			// unchanged.
			IconInfo weatherIconInfo = IconRepository.getInstance().findIconByName(iconInfo.weatherCode);
			if (weatherIconInfo.sourceType == 5) {
				AnimationDrawable loadingDrawable = (AnimationDrawable) ContextCompat.getDrawable(this, R.drawable.downloading);
				loadingDrawable.start();
				IconLoader loader = IconRepository.getInstance().getIconSource().withKey(weatherIconInfo.firebasePath)
						.setPlaceholder(loadingDrawable).withSize(iconWidth, iconHeight).into(this.iconView, null).build();
				if (loader != null) {
					loader.load(this);
				}
			} else if (weatherIconInfo.sourceType == 1) {
				this.iconView.setImageResource(weatherIconInfo.iconResId);
			} else {
				Logger.logDebug(TAG11, "updateWeatherInfo unknown source type");
				return;
			}
			this.iconView.setVisibility(View.VISIBLE);
			currentTempView.setVisibility(View.VISIBLE);
			maxMinTempView.setVisibility(View.VISIBLE);
			// The temperature fields must hold integer text for parseInt. The range widens to
			// include the current value: 30 with 20–28 shows 30°/20°.
			int curTemp = Integer.parseInt(iconInfo.currentTempC);
			int minTemp = Integer.parseInt(iconInfo.minTempC);
			int maxTemp = Integer.parseInt(iconInfo.maxTempC);
			//目前溫度要落在最低和最高溫之間
			if (curTemp < minTemp) {
				minTemp = curTemp;
			}
			if (curTemp > maxTemp) {
				maxTemp = curTemp;
			}
			if (iconInfo.isCentigrade) {
				currentTempView.setText(String.format(Locale.getDefault(), "%1$d%2$s", curTemp, '\u00b0'));
				maxMinTempView.setText(String.format(Locale.getDefault(), "%1$d%2$s/%3$d%4$s", maxTemp, '\u00b0', minTemp, '\u00b0'));
			} else {
				currentTempView.setText(String.format(Locale.getDefault(), "%1$s%2$s", toFahrenheitText(curTemp), '\u00b0'));
				maxMinTempView.setText(String.format(Locale.getDefault(), "%1$s%2$s/%3$s%4$s", toFahrenheitText(maxTemp), '\u00b0', toFahrenheitText(minTemp), '\u00b0'));
			}
			errorIconView.setVisibility(View.INVISIBLE);
			statusView.setVisibility(View.INVISIBLE);
			errorIconView.setImageDrawable(null);
			statusView.setText("");
		} else {//取得天氣失敗
			iconView.setVisibility(View.INVISIBLE);
			currentTempView.setVisibility(View.INVISIBLE);
			maxMinTempView.setVisibility(View.INVISIBLE);
			currentTempView.setText("");
			maxMinTempView.setText("");
			iconView.setImageDrawable(null);
			errorIconView.setVisibility(View.VISIBLE);
			statusView.setVisibility(View.VISIBLE);
			if (loading) {
				AnimationDrawable loadingDrawable = (AnimationDrawable) ContextCompat.getDrawable(this, R.drawable.downloading);
				errorIconView.setImageDrawable(loadingDrawable);
				if (loadingDrawable != null) {
					loadingDrawable.start();
				}
			} else {
				errorIconView.setImageResource(R.drawable.triangular);
			}
			statusView.setText(message);
		}
	}
	
	/**
	 * Moves a copy of the params linearly with play time, so iconLayoutParams keeps the real
	 * position: x 500, iconWidth 100 and 250 of 500 ms give 500 - 450 × 0.5 = 275, while y falls
	 * linearly to 0.
	 */
	private void updateWindowFromAnimator(ValueAnimator valueAnimator) {
		WindowManager.LayoutParams newLayoutParams = new WindowManager.LayoutParams();
		newLayoutParams.copyFrom(iconLayoutParams);
		int playTime = (int) valueAnimator.getCurrentPlayTime();
		newLayoutParams.x = (int) (newLayoutParams.x - (newLayoutParams.x - iconWidth / 2) * playTime / valueAnimator.getDuration());
		newLayoutParams.y = (int) (newLayoutParams.y - (newLayoutParams.y) * playTime / valueAnimator.getDuration());
		updateLayout(rootView.getRootView(), newLayoutParams);
	}
	
	/**
	 * 依目前螢幕大小更新可用範圍，高度要扣除Status bar
	 */
	private void updateScreenSize(int orientation) {
		// Width and height come from AndroidUtils.getScreenSize, with the status bar height taken
		// off the height.
		Point p = AndroidUtils.getScreenSize(this, false);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenWidth = p.x;
			screenHeight = p.y - ScreenLockUtils.getStatusBarHeight();
		} else {
			screenWidth = p.x;
			screenHeight = p.y - ScreenLockUtils.getStatusBarHeight();
		}
	}
	
	/**
	 * 加入偵測全螢幕用的圖層
	 */
	private void ensureGlobalLayerCheck() {
		// Adds the fullscreen-detection strip once, only when autoHideInFullscreenMode is set;
		// each global layout of the strip re-runs the visibility check.
		if (!iconInfo.autoHideInFullscreenMode) {
			return;
		}
		if (globalLayoutLayer == null && windowManager != null) {
			globalLayoutLayer = new FrameLayout(this);
			globalLayoutLayer.setBackgroundColor(Color.TRANSPARENT);
			edgeLayoutParams.gravity = Gravity.START | Gravity.TOP;
			windowManager.addView(globalLayoutLayer, edgeLayoutParams);
			globalLayoutLayer.getViewTreeObserver().addOnGlobalLayoutListener(() -> onGlobalLayout());
		}
	}
	
	private void onGlobalLayout() {
		onLayoutRefresh(isLayerAtTop());
	}
	
	/**
	 * Moves the button to the trail point at the animated index, restores that point's padding
	 * when padding is in use, and redraws the trail up to but excluding that index; an index
	 * outside trailPoints is ignored.
	 */
	private void applyTrail(boolean visible, ValueAnimator valueAnimator) {
		if (valueAnimator == null) {
			return;
		}
		Object object = valueAnimator.getAnimatedValue();
		Integer offset = (Integer) object;
		if (offset < 0 || offset >= trailPoints.size()) {
			return;
		}
		TouchPoint touchPoint = trailPoints.get(offset);
		if (touchPoint == null) {
			return;
		}
		iconLayoutParams.x = touchPoint.x;
		iconLayoutParams.y = touchPoint.y;
		if (iconPadding > 0) {
			iconView.setPadding(touchPoint.paddingLeft, touchPoint.paddingTop, touchPoint.paddingRight, touchPoint.paddingBottom);
		}
		if (rootView != null) {
			updateLayout(rootView.getRootView(), iconLayoutParams);
		}
		visibleTrail.clear();
		//還原到目前位置為止的軌跡
		for (int i = 0; i < offset.intValue(); i++) {
			TouchPoint point = trailPoints.get(i);
			if (point == null) {
				continue;
			}
			visibleTrail.add(point);
		}
		if (visible) {
			drawerLayout.setPath(visibleTrail);
		}
	}
	
	/**
	 * Snap update: only x changes, y stays where the drag ended.
	 */
	private void updateXFromAnimator(ValueAnimator valueAnimator) {
		if (valueAnimator == null) {
			return;
		}
		Object object = valueAnimator.getAnimatedValue();
		iconLayoutParams.x = (Integer) object;
		if (rootView != null) {
			updateLayout(rootView.getRootView(), iconLayoutParams);
		}
	}
	
	/**
	 * Left padding follows the animation and right padding takes the rest of 2 × iconPadding, so
	 * the image keeps its width: with iconPadding 18, value 36 leaves right 0.
	 */
	private void updatePaddingFromAnimator(ValueAnimator valueAnimator) {
		if (valueAnimator == null) {
			return;
		}
		Object object = valueAnimator.getAnimatedValue();
		iconView.setPadding((Integer) object, iconView.getPaddingTop(), iconPadding * 2 - (Integer) object, iconView.getPaddingBottom());
	}
	
	/**
	 * Tooltip dismissal: hides the overlay and drops the reference so onIconTap and
	 * setCleanTooltipShown see no tooltip.
	 */
	private void onCleanTooltipDismissed() {
		setOverlayVisible(false);
		cleanTooltip = null;
	}
	
	private void onLongPressTooltipDismissed() {
		setOverlayVisible(false);
		longPressTooltip = null;
	}
	
	//沿著軌跡拉回原位
	private void animateTrailBack(boolean forceSlow) {
		// Only after a drag; a tap has no trail to follow.
		if (!dragging) {
			return;
		}
		boolean visible = false;//是否顯示軌跡圖
		if (AppSettings.getInstance().isFBTrack() && (positionMode == 1 || positionMode == 2)) {
			visible = true;
		}
		// Animates the trail index from the last point down to 0, the home point; slow mode waits
		// the configured idle time and then takes 800 ms, otherwise 500 ms starting at once.
		moveAnimator = ValueAnimator.ofObject(new IntEvaluator(), trailPoints.size() - 1, 0);
		if (forceSlow) {
			moveAnimator.setStartDelay(AppSettings.getInstance().getFloatingShortcutMoveBackIdleTime());
			moveAnimator.setDuration(800);
		} else {
			moveAnimator.setStartDelay(0);
			moveAnimator.setDuration(500);
		}
		moveAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		final boolean showTrail = visible;
		moveAnimator.addUpdateListener((ValueAnimator valueAnimator) -> {
			applyTrail(showTrail, valueAnimator);
		});
		moveAnimator.addListener(new Animator.AnimatorListener() {
			// onAnimationEnd follows a cancel too; this flag keeps dragging set when a press
			// interrupted the rewind, so that press continues the drag.
			boolean isCancelled;
			
			@Override
			public void onAnimationStart(Animator animation) {
				isCancelled = false;
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				drawerLayout.setPath(null);
				if (!isCancelled) {
					dragging = false;
				}
				setOverlayVisible(false);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				isCancelled = true;
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		moveAnimator.start();
	}
	
	/**
	 * Reports a foreground package change, delivered asynchronously to actionReceiver.
	 */
	public static void sendForegroundApp(Context context, String packageName) {
		if (context == null) {
			return;
		}
		if (!FloatingShortcutService.isServiceEnabled()) {
			return;
		}
		Intent intent = new Intent(context, FloatingShortcutService.class);
		intent.setAction(ACTION_FOREGROUND_AP_CHANGED);
		intent.putExtra("packageName", packageName);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	private void onLayoutRefresh(boolean visible) {
		refreshVisibility(visible, true, foregroundPackage);
	}
	
	/**
	 * 快速鎖定屏幕
	 */
	private void triggerScreenLock() {
		// Starts the block screen only when ScreenLockUtils.isBackgroundStartAllowed returns true.
		boolean isWaiting = ScreenLockUtils.isBackgroundStartAllowed();
		if (isWaiting) {
			BlockScreenService.startBlockScreen(this);
		}
	}
	
	/**
	 * Synchronous broadcast that starts the recording countdown on the button.
	 */
	public static void sendScreenRecordCountDown(Context context) {
		if (context == null) {
			return;
		}
		if (!FloatingShortcutService.isServiceEnabled()) {
			return;
		}
		Intent intent = new Intent(context, FloatingShortcutService.class);
		intent.setAction(ACTION_START_SCREEN_RECORD_COUNT_DOWN);
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
	}
	
	//=========================================================
	// Weather
	//=========================================================
	@Override
	public void onWeatherResult(WeatherInfo weatherInfo, int statusCode) {
		//------------------------------------------------------------------------
		// 延遲顯示狀態 如果不是成功更新的話 就要等5秒才顯示狀態
		//------------------------------------------------------------------------
		if (statusCode == 0 || statusCode == 6) {
			// Statuses 0 and 6 are posted at once, the rest after 5 seconds; both paths first
			// remove a delayed one, so an older error cannot overwrite a newer result. The Bundle
			// carries the result to the main-thread handler.
			handler.removeMessages(UPDATE_WEATHER_DELAY);
			Message message = handler.obtainMessage(READY_WEATHER_FORECAST);
			Bundle bundle = new Bundle();
			bundle.putInt("status", statusCode);
			bundle.putParcelable("weather_info", weatherInfo);
			message.setData(bundle);
			handler.sendMessage(message);
		} else {
			handler.removeMessages(UPDATE_WEATHER_DELAY);
			Message message = handler.obtainMessage(UPDATE_WEATHER_DELAY);
			Bundle bundle = new Bundle();
			bundle.putInt("status", statusCode);
			bundle.putParcelable("weather_info", weatherInfo);
			message.setData(bundle);
			handler.sendMessageDelayed(message, 5000);
		}
	}
	
	/**
	 * 處理天氣結果
	 */
	private void handleWeatherResult(WeatherInfo weatherInfo, int statusCode) {
		// Status 0 with data copies the readings into iconInfo and saves it before display; each
		// other known status maps to a message, 6 to the loading spinner, and an unlisted status
		// changes nothing.
		if (statusCode == 0) {
			if (weatherInfo != null) {
				iconInfo.currentTempC = weatherInfo.tempCelsius;
				iconInfo.minTempC = weatherInfo.tempMinCelsius;
				iconInfo.maxTempC = weatherInfo.tempMaxCelsius;
				iconInfo.conditionDescription = weatherInfo.conditionDescription;
				iconInfo.weatherCode = weatherInfo.icon;
				iconInfo.area = weatherInfo.area;
				IconRepository.saveIconInfo(this, iconInfo);
				//------------------------------------------------
				// 顯示狀態
				//------------------------------------------------
				showStatusText(iconInfo, true, "");
			} else {
				showStatusText(null, false, getString(R.string.data_expired));
			}
		} else if (statusCode == 1) {
			showStatusText(null, false, getString(R.string.data_expired));
		} else if (statusCode == 2) {
			showStatusText(null, false, getString(R.string.location_unavailable));
		} else if (statusCode == 3) {
			showStatusText(null, false, getString(R.string.network_unavailable));
		} else if (statusCode == -1) {
			showStatusText(null, false, getString(R.string.data_expired));
		} else if (statusCode == 4) {
			showStatusText(null, false, getString(R.string.server_unavailable));
		} else if (statusCode == 5) {
			showStatusText(null, false, getString(R.string.location_unavailable));
		} else if (statusCode == 6) {
			applyWeatherInfo(null, false, getString(R.string.loading), true);
		}
	}
	
	//==========================================================================================
	// Display
	//==========================================================================================
	private void onIconTap() {
		// While the clean tooltip shows, a tap opens BoostActivity and hides the tooltip instead
		// of locking.
		if (cleanTooltip != null) {
			BoostActivity.start(this, 1, true);
			countDownView.setVisibility(View.GONE);
			setCleanTooltipShown(false);
			return;
		}
		// Mode 1 ignores taps during a drag or rewind.
		if (positionMode == 1 && dragging) {
			return;
		}
		long now = System.currentTimeMillis();
		long diff = now - lastTapTime;
		// Taps within 750 ms of the last accepted one are ignored, and rejected taps do not move
		// lastTapTime: taps at 0, 500 and 900 ms lock at 0 and 900.
		if (diff >= 0 && diff <= 750) {
			return;//避免連續點兩次
		}
		lastTapTime = now;
		// The long-press hint shows once, only when the long-press item has custom id 16 and the
		// icon's own settings do not already ask for that; the flag is cleared when it is shown.
		boolean showToolTip = settings.getBoolean("TooltipFloatingButtonLongPress2", true);
		if (boomMenuHelper.getLongPressItem() != null && boomMenuHelper.getLongPressItem().getCustomId() == 16) {
			if (iconInfo.customType == -1 ? iconInfo.autoHideOnLock : iconInfo.customId == 16) {
				showToolTip = false;
			}
		} else {
			showToolTip = false;
		}
		if (showToolTip && longPressTooltip == null) {
			settings.putBoolean("TooltipFloatingButtonLongPress2", false);
			setLongPressTooltipShown(true);
		} else {
			setLongPressTooltipShown(false);
			// When the lock succeeds and fingerprint support or the AnimationEnabled setting is
			// on, a hint bubble shows over the button for 3 seconds.
			if (ScreenLockUtils.lockScreen(this)) {
				SettingsPrefs settingsPrefs = new SettingsPrefs(this, "Settings");
				boolean enabled = AppSettings.getInstance().isFingerprintSupportEnabled() || settingsPrefs.getBoolean("AnimationEnabled", false);
				if (enabled) {
					if (hintBubble == null) {
						hintBubble = HintBubble.create(this, backgroundRoot);
					}
					setOverlayVisible(true);
					hintBubble.show(rootView);
					backgroundRoot.removeCallbacks(hideHintRunnable);
					backgroundRoot.postDelayed(hideHintRunnable, 3000);
				}
			}
		}
	}
	
	/**
	 * 拖曳中長按後放開，固定在目前位置
	 */
	private void lockPosition() {
		// Pins the current spot as home, only in positionMode 1 and once per lockPending, then
		// confirms with a vibration and a toast.
		if (positionMode != 1) {
			return;
		}
		if (!lockPending) {
			return;
		}
		floatX = iconLayoutParams.x;
		floatY = iconLayoutParams.y;
		lockPending = false;
		updateRatios(iconLayoutParams.x, iconLayoutParams.y);
		setOverlayVisible(false);
		savePosition();
		drawerLayout.setPath(null);
		Context context = getApplicationContext();
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		ScreenLockUtils.vibratePattern(vibrator, VibratePatterns.vibratePattern, -1);
		ScreenLockUtils.showShortToast(getString(R.string.position_locked));
	}
	
	private void setOverlayVisible(boolean visible) {
		if (backgroundRoot == null) {
			return;
		}
		if (visible) {
			backgroundRoot.setVisibility(View.VISIBLE);
		} else {
			backgroundRoot.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens the boom menu centred on the button: the group's on-screen top-left plus half the icon
	 * size, so 900, 400 with a 144 icon gives 972, 472; without floatingGroup the location stays
	 * 0, 0.
	 */
	private void sendIconAction(long actionType, String actionTitle) {
		if (rootView == null) {
			return;
		}
		rootView.setPressed(false);
		setOverlayVisible(false);
		int[] location = new int[2];
		//取得圖示中心點位置
		if (floatingGroup != null) {
			floatingGroup.getLocationOnScreen(location);
			location[0] += iconWidth / 2;
			location[1] += iconHeight / 2;
		}
		BoomMenuActivity.start(this, 2, location[0], location[1], actionType, actionTitle);
	}
	
	/**
	 * Returns at once before initialisation and ignores show requests during a capture countdown;
	 * a show also needs shouldShowGuide, and any other call removes the countdown background and
	 * the clean tooltip.
	 */
	private void setCleanTooltipShown(boolean visible) {
		if (!initialized) {
			return;
		}
		if (captureCountingDown && visible) {
			return;
		}
		if (shouldShowGuide() && visible) {
			setOverlayVisible(true);
			if (iconInfo.sourceType != 6) {
				notifyGroupRoot.setBackgroundResource(R.drawable.screen_lock_icon_ad);
			} else {
				notifyGroupRoot.setBackgroundColor(ContextCompat.getColor(this, R.color.tooltip_background));
			}
			//=========================================================================================================
			// 提示背景
			//=========================================================================================================
			int autoTimeout = 500;
			ScreenLockUtils.fadeInView(notifyGroupRoot, autoTimeout);
			handler.startTooltipCountDown();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fakeFloatingGroup.getLayoutParams();
			params.width = iconWidth;
			params.height = iconHeight;
			fakeFloatingGroup.setX(floatX);
			fakeFloatingGroup.setY(floatY);
			//=========================================================================================================
			// Tooltip
			//=========================================================================================================
			int arrowWidth = getResources().getDimensionPixelSize(R.dimen.tooltip_arrow_width);
			int arrowHeight = getResources().getDimensionPixelSize(R.dimen.tooltip_arrow_height);
			TextView customView = (TextView) LayoutInflater.from(this).inflate(R.layout.tooltip_textview, null, false);
			customView.setText(R.string.tooltip_clean_master);
			customView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Tooltip position 1 when the button sits in the lower half of the screen, 3
			// otherwise.
			int position = floatY > screenHeight / 2f ? 1 : 3;
			cleanTooltip = new Tooltip.Builder(this).anchor(fakeFloatingGroup, position).animate(new TooltipAnimation(4, 500)).content(customView).
					withListener(() -> onCleanTooltipDismissed()).into(backgroundRoot).withTip(new Tooltip.Tip(arrowWidth, arrowHeight, ContextCompat.getColor(this, R.color.tooltip_background))).show();
			handler.sendEmptyMessageDelayed(START_TOOLTIP_COUNT_DOWN, 10000);
		} else {
			notifyGroupRoot.setVisibility(View.GONE);
			notifyGroupRoot.setBackground(null);
			if (cleanTooltip != null) {
				cleanTooltip.dismiss();
				cleanTooltip = null;
			}
		}
	}
	
	/**
	 * Synchronous broadcast to actionReceiver, sent only while the service is running and the
	 * floating shortcut is enabled.
	 */
	public static void sendIconVisibility(Context context, boolean visible) {
		if (context == null) {
			return;
		}
		boolean isRunning = ScreenLockUtils.isServiceRunning(context, FloatingShortcutService.class);
		if (!isRunning) {
			return;
		}
		boolean enabled = AppSettings.getInstance().isFloatingShortcutEnabled();
		if (!enabled) {
			return;
		}
		Intent intent = new Intent(context, FloatingShortcutService.class);
		if (visible) {
			intent.setAction(ACTION_SHOW_ICON);
		} else {
			intent.setAction(ACTION_HIDE_ICON);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
	}
	
	/**
	 * Shows after a 300 ms delay but hides at once; a hide cancels a pending show, so a quick hide
	 * after a show leaves the button hidden. Hiding also removes the clean tooltip and stops the
	 * clock.
	 */
	private void setIconVisible(boolean wantedShow) {
		if (rootView == null) {
			return;
		}
		if (wantedShow) {
			handler.removeCallbacks(showIconRunnable);
			handler.postDelayed(showIconRunnable, 300);
			if (backgroundRoot != null) {
				backgroundRoot.removeCallbacks(hideHintRunnable);
				backgroundRoot.post(hideHintRunnable);
			}
		} else {
			handler.removeCallbacks(showIconRunnable);
			setCleanTooltipShown(false);
			rootView.setVisibility(View.INVISIBLE);
			stopClockTimer();
		}
	}
	
	/**
	 * Restarts the 60 second nudge timer, only while auto move is enabled, the screen is on and
	 * the button is visible.
	 */
	private void scheduleEdgeSlide() {
		cancelEdgeSlide();
		if (!AppSettings.getInstance().isFBAutoMove()) {
			return;
		}
		if (screenOff) {
			return;
		}
		if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
			handler.sendEmptyMessageDelayed(EDGE_SLIDE_TIMEOUT, 60000);
		}
	}
	
	/**
	 * Anchors the long-press hint to fakeFloatingGroup at the home position inside the overlay; it
	 * cancels itself after 5 seconds, and its dismissal hides the overlay.
	 */
	private void setLongPressTooltipShown(boolean visible) {
		if (visible) {
			setOverlayVisible(true);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fakeFloatingGroup.getLayoutParams();
			params.width = iconWidth;
			params.height = iconHeight;
			fakeFloatingGroup.setX(floatX);
			fakeFloatingGroup.setY(floatY);
			//=========================================================================================================
			// Tooltip
			//=========================================================================================================
			int arrowWidth = getResources().getDimensionPixelSize(R.dimen.tooltip_arrow_width);
			int arrowHeight = getResources().getDimensionPixelSize(R.dimen.tooltip_arrow_height);
			TextView customView = (TextView) LayoutInflater.from(this).inflate(R.layout.tooltip_textview, null, false);
			customView.setText(R.string.long_press_launch_boom_menu);
			customView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			int position = floatY > screenHeight / 2f ? 1 : 3;
			longPressTooltip = new Tooltip.Builder(this).anchor(fakeFloatingGroup, position).animate(new TooltipAnimation(4, 500)).content(customView).
					withListener(() -> onLongPressTooltipDismissed()).autoCancel(5000).into(backgroundRoot).withTip(new Tooltip.Tip(arrowWidth, arrowHeight, ContextCompat.getColor(this, R.color.tooltip_background))).show();
		} else {
			setOverlayVisible(false);
			if (longPressTooltip != null) {
				longPressTooltip.dismiss();
				longPressTooltip = null;
			}
		}
	}
	
	private void cancelEdgeSlide() {
		handler.removeMessages(EDGE_SLIDE_TIMEOUT);
	}
}
