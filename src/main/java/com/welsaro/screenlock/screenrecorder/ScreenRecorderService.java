/*
 * Runs screen recording as a foreground service. Start requests arrive as service commands or,
 * when the service is already in the foreground, as local broadcasts; both paths read a config,
 * prepare a MediaRecorder, build a MediaProjection from consent data stored by the activity, and
 * mirror the screen into the recorder's surface. An optional countdown comes first, driven either
 * by a CountDownTimer that rewrites one shared notification or by the floating shortcut service.
 * While recording, a timer refreshes the notification with elapsed time, and screen monitors can
 * stop the recording. Finishing goes through finishWithAction, which reports the outcome and stops
 * the service so that onDestroy releases the recorder, display and projection.
 */
package com.welsaro.screenlock.screenrecorder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.screenlock.FloatingShortcutService;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenRecorderPrefs;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.ScreenStateMonitor;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.BackgroundService;
import com.welsaro.screenlockpaid.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecorderService extends BackgroundService {
    private static final String TAG = ScreenRecorderService.class.getSimpleName();
    /**
     * One id is shared by the foreground, countdown and elapsed-time notifications, so each post
     * replaces the previous one instead of stacking. The start receiver posts with the same
     * literal 1111.
     */
    private final int notificationId = 1111;
    /**
     * Small icon for the recording notifications. readConfig replaces it with the config's icon
     * when that id is positive and restores this default otherwise.
     */
    private int iconResId = R.drawable.ic_notification_screen_record;
    /**
     * Placeholder title and text shown only until readConfig runs. readConfig sets both to the
     * config's values, or to empty strings when the config leaves them empty.
     */
    private String title = "No Title";
    private String contentText = "No Context";
    /**
     * Fired when the recording notification is tapped. By default it targets this service with
     * STOP_RECORD, so a tap ends recording through onStartCommand; a config may supply its own
     * intent instead.
     */
    private Intent stopIntent;
    /**
     * Created on the first countdown that runs here, then reused and cancelled in onDestroy.
     */
    private RecordCountDownTimer countDownTimer;
    /**
     * Last whole second shown in the countdown notification. -1 means none has been shown yet, so
     * the first tick always posts.
     */
    private int lastTick = -1;
    /**
     * The current countdown toast and its text, kept so the same digit is not shown twice in a
     * row.
     */
    private Toast toast;
    private String lastToastText;
    private NotificationManager notificationManager;
    private ScreenRecorderConfig config;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder mediaRecorder;
    /**
     * Never reassigned, so startRecording always starts the elapsed timer.
     */
    private boolean showElapsedTime = true;
    /**
     * Allows one retry of a failed start. startScreenRecord clears it before retrying, so a second
     * failure ends with an error.
     */
    private boolean retryOnFailure = true;
    private ElapsedTimerTask elapsedTimer;
    /**
     * Set just before MediaRecorder.start and cleared by stopRecording. It blocks double starts
     * and decides whether stop() may be called.
     */
    private boolean isRecording;
    /**
     * Screen-state monitor that stops recording on screen-on when shake-stop is enabled; null
     * otherwise.
     */
    private ScreenStateMonitor timeoutTimer;
    /**
     * Handles START_RECORD when startRecord finds the service already in the foreground and
     * delivers the request as a local broadcast instead of a service command.
     */
    private final BroadcastReceiver startReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if ("com.welsaro.screenrecorder.action.ScreenRecorderService.START_RECORD".equalsIgnoreCase(action)) {
                // A second start while recording is ignored, and the running recorder is kept.
                if (isRecording) {
                    Logger.logDebug(TAG, "onReceive ACTION_RECORD_START do nothing since recorder is started");
                    return;
                }
                readConfig(intent);
                // Projection data comes from the consent activity. Without it, or without any
                // config, no projection can be made, so the service ends with an error.
                if (ScreenRecorderActivity.getProjectionData() == null || config == null) {
                    Logger.logDebug(TAG, "ACTION_RECORD_START error "
                            + ScreenRecorderActivity.getProjectionData()
                            + " " + config);
                    finishWithAction("com.welsaro.screenlock.action.FINISH_RECORD_ERROR");
                } else {
                    // Replaces any countdown notification with the plain recording one before
                    // starting.
                    Notification notification = buildRecordingNotification(null);
                    notificationManager.notify(1111, notification);
                    startScreenRecord();
                }
            }
        }
    };
    /**
     * Receives the system screen-off broadcast and stops recording only when the current config
     * asks for that.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (config != null && config.isScreenOffStop()) {
                    stopRecording();
                }
            }
        }
    };

    public ScreenRecorderService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        // Default stop intent, used until readConfig builds one that carries the config or takes
        // the config's own intent.
        stopIntent = new Intent(this, ScreenRecorderService.class);
        stopIntent.setAction("com.welsaro.screenrecorder.action.ScreenRecorderService.STOP_RECORD");

        IntentFilter startActionfilter = new IntentFilter();
        startActionfilter.addAction("com.welsaro.screenrecorder.action.ScreenRecorderService.START_RECORD");
        // Start requests come as local broadcasts. Screen-off is a system broadcast, so it needs a
        // context-registered receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(startReceiver, startActionfilter);

        IntentFilter screenOffFilter = new IntentFilter();
        screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, screenOffFilter);


        // Enters the foreground at once, because a service launched with startForegroundService
        // must do so promptly.
        showForegroundNotification();
    }

    /**
     * Releases what setup created: receivers first, then timers, recorder, virtual display,
     * projection and the countdown timer. Each step checks for null, so any of these may be absent
     * after a partial start.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Before O the notification was posted with notify rather than startForeground. It is
        // therefore not removed with the service and must be cancelled here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationManager.cancel(notificationId);
        }

        // Each receiver is unregistered in its own try, so a missing registration of one does not
        // skip the other.
        try {
            unregisterReceiver(screenOffReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(startReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }

        if (timeoutTimer != null) {
            timeoutTimer.stop();
            timeoutTimer = null;
        }

        // The listener is cleared before stopping, so a timer run that reads it afterwards posts
        // no elapsed notification.
        if (elapsedTimer != null) {
            elapsedTimer.setListener(null);
            elapsedTimer.stopTimer();
            elapsedTimer = null;
        }

        // The recorder is stopped only if it was started, then reset and released. Exceptions are
        // logged, so the display and projection below are still released.
        try {
            if (mediaRecorder != null) {
                if (isRecording) {
                    mediaRecorder.stop();
                    isRecording = false;
                }
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            Logger.logDebug(TAG, "onDestroy " + e.getMessage());
        }

        // The virtual display is released before the projection that created it is stopped.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Dispatches on the intent action. START_COUNT_DOWN and START_RECORD return START_STICKY;
     * STOP_RECORD and start failures return START_NOT_STICKY; any other action stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // The system passes a null intent when it restarts a sticky service, so no config is
        // available to resume from.
        if (intent == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // No intent: still enter foreground before stopping
                showForegroundNotification();
                requestStop();
            }
            return START_NOT_STICKY;
        } else {
            action = intent.getAction();
        }

        if ("com.welsaro.screenrecorder.action.ScreenRecorderService.START_COUNT_DOWN".equalsIgnoreCase(action)) {
            if (isRecording) {
                Logger.logDebug(TAG, "onStartCommand ACTION_COUNT_DOWN_START do nothing since recorder is started");
            } else {
                readConfig(intent);

                // With the floating shortcut on, the countdown is handed to the shortcut service,
                // and this service only holds the foreground notification.
                if (AppSettings.getInstance().isFloatingShortcutEnabled()) {
                    showForegroundNotification();
                    FloatingShortcutService.sendScreenRecordCountDown(this);
                } else {
                    showForegroundNotification();
                    if (countDownTimer == null) {
                        // Adds one second to the configured countdown. With 3000 ms the timer runs
                        // 4000 ms and ticks every 500 ms; onTick shows millis/1000, so about 3999
                        // shows 3 and 2500 shows 2, while ticks under 1000 show 0.
                        countDownTimer = new RecordCountDownTimer(this, config.getCountdown() + 1000L, 500L);
                    }
                    // lastTick is reset so the first tick of a new countdown always posts. cancel
                    // before start restarts a timer that may still be running.
                    lastTick = -1;
                    countDownTimer.cancel();
                    countDownTimer.start();
                }
            }
        } else if ("com.welsaro.screenrecorder.action.ScreenRecorderService.START_RECORD".equalsIgnoreCase(action)) {
            // There is no isRecording check on this path. If a recorder exists, the init methods
            // reuse it and startRecording returns because isRecording is already set.
            readConfig(intent);
            showForegroundNotification();


            // The foreground notification is posted before this check, so the error path has also
            // entered the foreground.
            if (ScreenRecorderActivity.getProjectionData() == null || config == null) {
                Logger.logDebug(TAG, "ACTION_RECORD_START error "
                        + ScreenRecorderActivity.getProjectionData()
                        + " " + config);
                finishWithAction("com.welsaro.screenlock.action.FINISH_RECORD_ERROR");
                return START_NOT_STICKY;
            }
            startScreenRecord();
        } else if ("com.welsaro.screenrecorder.action.ScreenRecorderService.STOP_RECORD".equalsIgnoreCase(action)) {
            // Enters the foreground first, because on O and later this command arrives through the
            // notification's getForegroundService PendingIntent.
            showForegroundNotification();

            stopRecording();
            return START_NOT_STICKY;
        } else {
            // An unknown action stops the service without reporting a result.
            stopSelf();
            return START_NOT_STICKY;
        }

        return START_STICKY;
    }

    /**
     * The service is only started, never bound, so binding returns null.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends START_COUNT_DOWN as a foreground service command, with the config as a parcelable
     * extra. A null context does nothing.
     */
    public static void startCountDown(Context context, @NonNull ScreenRecorderConfig config) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, ScreenRecorderService.class);
        intent.setAction("com.welsaro.screenrecorder.action.ScreenRecorderService.START_COUNT_DOWN");
        intent.putExtra("record_config", config);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Sends START_RECORD as a local broadcast when the service is already in the foreground, so
     * the running instance handles it without a new start command. Otherwise it starts the service
     * in the foreground.
     */
    public static void startRecord(Context context, @NonNull ScreenRecorderConfig config) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, ScreenRecorderService.class);
        intent.setAction("com.welsaro.screenrecorder.action.ScreenRecorderService.START_RECORD");
        intent.putExtra("record_config", config);
        if (ScreenLockUtils.isServiceForeground(context, ScreenRecorderService.class)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * Static, holding the service only through a weak reference, so a pending countdown holds no
     * strong reference to the service. Each callback returns quietly once the service is gone.
     */
    private static class RecordCountDownTimer extends CountDownTimer {
        private final WeakReference<ScreenRecorderService> serviceRef;

        private RecordCountDownTimer(@NonNull ScreenRecorderService service, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void onFinish() {
            ScreenRecorderService service = serviceRef.get();
            if (service == null) {
                return;
            }
            // When the countdown ends, recording is requested again through the consent activity
            // rather than by calling startScreenRecord directly.
            ScreenRecorderActivity.startRecording(service, false);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            ScreenRecorderService service = serviceRef.get();
            if (service == null) {
                return;
            }
            // Integer division floors the value: 2999 ms gives 2 and 999 ms gives 0.
            int sec = (int) (millisUntilFinished / 1000);
            service.updateCountdownNotification(sec);
        }
    }

    /**
     * Cancels any notification posted under the click_to_see_recording id, then posts the plain
     * recording notification. On O and later this uses startForeground; before O it is a normal
     * notify on the same id.
     */
    private void showForegroundNotification() {
        notificationManager.cancel(R.string.click_to_see_recording);
        Notification notification = buildRecordingNotification(null);
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            startForeground(notificationId, notification);
        } else {
            notificationManager.notify(notificationId, notification);
        }
    }

    private void updateCountdownNotification(int sec) {
        // Ticks come every 500 ms, so most seconds are reported twice; this check posts each
        // second only once.
        if (lastTick == sec) {
            return;
        }
        lastTick = sec;

        Notification notification = buildCountdownNotification(sec);
        notificationManager.notify(notificationId, notification);
    }

    /**
     * On O and later the channel is created on first use. The countdown and recording
     * notifications share this one channel.
     */
    private Notification buildCountdownNotification(int sec) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null == notificationManager.getNotificationChannel(
                    "notification_capture_countdown")) {
                notificationManager.createNotificationChannel(
                        ScreenLockUtils.buildNotificationChannel(
                                "notification_capture_countdown"));
            }
        }

        NotificationCompat.Builder noti = new NotificationCompat.Builder(this, "notification_capture_countdown");
        noti.setContentTitle(getString(R.string.boom_menu_screen_recorder));
        noti.setContentText(String.valueOf(sec));
        // Five or more seconds show the 5 icon, so a 10 second countdown shows 5 until fewer than
        // five seconds remain. Zero falls through to the default icon and clears the toast.
        if (sec >= 5) {
            noti.setSmallIcon(R.drawable.notification_small_5);
            if (VendorSettingsHelper.isCountdownToastEnabled(this)) {
                showToast("5");
            }
        } else if (sec == 4) {
            noti.setSmallIcon(R.drawable.notification_small_4);
            if (VendorSettingsHelper.isCountdownToastEnabled(this)) {
                showToast("4");
            }
        } else if (sec == 3) {
            noti.setSmallIcon(R.drawable.notification_small_3);
            if (VendorSettingsHelper.isCountdownToastEnabled(this)) {
                showToast("3");
            }
        } else if (sec == 2) {
            noti.setSmallIcon(R.drawable.notification_small_2);
            if (VendorSettingsHelper.isCountdownToastEnabled(this)) {
                showToast("2");
            }
        } else if (sec == 1) {
            noti.setSmallIcon(R.drawable.notification_small_1);
            if (VendorSettingsHelper.isCountdownToastEnabled(this)) {
                showToast("1");
            }
        } else {
            noti.setSmallIcon(iconResId);
            if (VendorSettingsHelper.isCountdownToastEnabled(this)) {
                clearToast();
            }
        }
        noti.setShowWhen(false);
        noti.setOngoing(true);
        noti.setAutoCancel(true);
        // Silent and alert-once, so the frequent reposts under the same id make no sound.
        noti.setOnlyAlertOnce(true);
        noti.setNotificationSilent();
        noti.setCategory(NotificationCompat.CATEGORY_SERVICE);

        Notification notification = noti.build();
        return notification;
    }

    /**
     * Without elapsed text the title is plain. With title T and elapsed text E the title reads "T
     * (E)", and a stop image becomes the large icon.
     */
    private Notification buildRecordingNotification(String elapsed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null == notificationManager.getNotificationChannel(
                    "notification_capture_countdown")) {
                notificationManager.createNotificationChannel(
                        ScreenLockUtils.buildNotificationChannel(
                                "notification_capture_countdown"));
            }
        }

        NotificationCompat.Builder noti = new NotificationCompat.Builder(this, "notification_capture_countdown");
        if (TextUtils.isEmpty(elapsed)) {
            noti.setContentTitle(title);
        } else {
            noti.setContentTitle(String.format("%s (%s)", title, elapsed));
            noti.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_media_stop_color));
        }
        noti.setContentText(contentText);
        noti.setSmallIcon(iconResId);
        noti.setShowWhen(false);
        noti.setOngoing(true);
        noti.setAutoCancel(true);
        noti.setOnlyAlertOnce(true);
        noti.setNotificationSilent();
        noti.setCategory(NotificationCompat.CATEGORY_SERVICE);
        // On O and later the tap goes through getForegroundService, so it starts the service as a
        // foreground service. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this
        // request code, so the latest stopIntent and its extras are used.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            noti.setContentIntent(PendingIntent.getForegroundService(this, notificationId,
                    stopIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        } else {
            noti.setContentIntent(PendingIntent.getService(this, notificationId,
                    stopIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        }

        Notification notification = noti.build();
        return notification;
    }

    /**
     * Called on the elapsed timer's thread. A null elapsedTimer means recording has stopped, so a
     * late callback posts nothing.
     */
    private void updateElapsedNotification(String elapsed) {
        if (elapsedTimer == null) {
            return;
        }

        Notification notification = buildRecordingNotification(elapsed);
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Prepares the recorder, then the projection, then the virtual display, and then starts. The
     * display needs the prepared recorder's surface, so this order must stay.
     */
    private void startScreenRecord() {
        boolean recordStarted = false;
        try {
            recordStarted = initMediaRecorder();
            // A false result means initMediaRecorder has already ended the service with an error.
            if (!recordStarted) {
                return;
            }
        } catch (Exception e) {
            // An exception from a setter or from prepare leaves recordStarted false, which leads
            // to the retry below.
            Logger.logDebug(TAG, "startScreenRecord exception " + e.getMessage());
        }

        if (!recordStarted) {
            // On the first failure, the half-built recorder is torn down, the consent data is
            // cleared and recording is requested again through the activity. The flag allows this
            // only once per service instance.
            if (retryOnFailure) {
                if (timeoutTimer != null) {
                    timeoutTimer.stop();
                    timeoutTimer = null;
                }
                if (mediaRecorder != null) {
                    try {
                        // stop and release are tried separately, because stop throws on a recorder
                        // that never started and release must still run.
                        mediaRecorder.stop();
                    } catch (Exception e) {
                        Logger.logDebug(TAG, "startScreenRecord exception e2 " + e.getMessage());
                    }
                    try {
                        mediaRecorder.reset();
                        mediaRecorder.release();
                    } catch (Exception e) {
                        Logger.logDebug(TAG, "startScreenRecord exception e3 " + e.getMessage());
                    }
                    mediaRecorder = null;
                }
                Logger.logDebug(TAG, "startScreenRecord exception start re-try");
                retryOnFailure = false;
                ScreenRecorderActivity.resetProjectionData();
                ScreenRecorderActivity.startRecording(this, false);
            } else {
                finishWithAction("com.welsaro.screenlock.action.FINISH_RECORD_ERROR");
            }
            return;
        }

        // A false return means the projection could not be built, including after the
        // SecurityException path re-requested consent, and the service ends with an error.
        if (initMediaProjection()) {
            initVirtualDisplay();
            startRecording();
        } else {
            Logger.logDebug(TAG, "startScreenRecord fail to init MediaProjection");
            finishWithAction("com.welsaro.screenlock.action.FINISH_RECORD_ERROR");
        }
    }

    /**
     * Takes the intent's config if it has one and keeps the previous config otherwise. It then
     * derives the icon, title, text and tap intent from that config.
     */
    private void readConfig(Intent intent) {
        if (intent == null) {
            return;
        }

        ScreenRecorderConfig cfg = intent.getParcelableExtra("record_config");
        if (cfg != null) {
            config = cfg;
        }
        // With no config at all there is nothing to read; START_RECORD then ends with an error.
        if (config == null) {
            return;
        }
        // Zero or a negative id restores the default icon.
        if (config.getNotificationIconId() > 0) {
            iconResId = config.getNotificationIconId();
        } else {
            iconResId = R.drawable.ic_notification_screen_record;
        }

        // An empty title or description becomes an empty string, not the placeholder defaults.
        if (TextUtils.isEmpty(config.getNotificationTitle())) {
            title = "";
        } else {
            title = config.getNotificationTitle();
        }

        if (TextUtils.isEmpty(config.getNotificationDescription())) {
            contentText = "";
        } else {
            contentText = config.getNotificationDescription();
        }

        // The default tap intent carries the config, so STOP_RECORD has it even in a new service
        // instance.
        if (config.getNotificationIntent() == null) {
            stopIntent = new Intent(this, ScreenRecorderService.class);
            stopIntent.putExtra("record_config", config);
            stopIntent.setAction("com.welsaro.screenrecorder.action.ScreenRecorderService.STOP_RECORD");
        } else {
            stopIntent = config.getNotificationIntent();
        }
    }

    /**
     * Stops the timers first, then the recorder. The media scan and FINISH_RECORD happen only if a
     * recorder existed, so a repeat call only resets the fields.
     */
    private void stopRecording() {
        if (elapsedTimer != null) {
            elapsedTimer.setListener(null);
            elapsedTimer.stopTimer();
            elapsedTimer = null;
        }
        if (timeoutTimer != null) {
            timeoutTimer.stop();
            timeoutTimer = null;
        }
        if (mediaRecorder != null) {
            try {
                // stop() is called only after start(), because MediaRecorder throws
                // IllegalStateException otherwise. Failures are logged, and the media scan still
                // runs.
                if (isRecording) {
                    mediaRecorder.stop();
                }
                mediaRecorder.reset();
                mediaRecorder.release();
            } catch (Exception e) {
                Logger.logDebug(TAG, "ACTION_RECORD_STOP " + e.getMessage());
            }
            notifyMediaStore();
            finishWithAction("com.welsaro.screenlock.action.FINISH_RECORD");
        }
        mediaRecorder = null;
        isRecording = false;
    }

    /**
     * Does nothing without a prepared recorder or while already recording. A fresh
     * ElapsedTimerTask is created each time, because a TimerTask cannot be scheduled again once
     * its Timer is cancelled.
     */
    private void startRecording() {
        if (mediaRecorder == null) {
            return;
        }
        if (isRecording) {
            return;
        }
        isRecording = true;
        if (showElapsedTime) {
            if (elapsedTimer != null) {
                elapsedTimer.stopTimer();
                elapsedTimer = null;
            }
            elapsedTimer = new ElapsedTimerTask();
            elapsedTimer.setListener(this::updateElapsedNotification);
            elapsedTimer.startTimer();
        }
        mediaRecorder.start();

        // With shake-stop enabled, a ScreenStateMonitor at the configured sensitivity stops
        // recording on its screen-on callback; screen-off is ignored here.
        if (ScreenRecorderPrefs.getInstance().isShakeStop()) {
            timeoutTimer = new ScreenStateMonitor();
            timeoutTimer.start(new ScreenStateMonitor.ScreenStateListener() {
                                   @Override
                                   public void onScreenOn() {
                                       if (isRecording) {
                                           // When shake-phone is on, the stop is posted 100 ms
                                           // later on the main looper instead of running directly.
                                           if (AppSettings.getInstance().isShakePhoneEnabled()) {
                                               new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       ScreenRecorderService.this.stopRecording();
                                                   }
                                               }, 100);
                                           } else {
                                               ScreenRecorderService.this.stopRecording();
                                           }
                                       }
                                   }

                                   @Override
                                   public void onScreenOff() {
                                   }
                               },
                    ScreenRecorderPrefs.getInstance().getShakeStopSensitivity());
        }
    }

    /**
     * Errors clear the stored consent data. A result intent is sent for every finish when
     * show-result is on, and otherwise only for FINISH_RECORD, so errors then send nothing.
     * Stopping the service leads to onDestroy, which releases everything.
     */
    private void finishWithAction(String action) {
        if ("com.welsaro.screenlock.action.FINISH_RECORD_ERROR".equalsIgnoreCase(action)) {
            ScreenRecorderActivity.resetProjectionData();
        }
        if (ScreenRecorderPrefs.getInstance().isShowResult()) {
            ScreenRecorderActivity.sendRecordIntent(this, action, config);
        } else if ("com.welsaro.screenlock.action.FINISH_RECORD".equalsIgnoreCase(action)) {
            ScreenRecorderActivity.sendRecordIntent(this, action, config);
        }
        Intent stopIntent = new Intent(this, ScreenRecorderService.class);
        stopService(stopIntent);
    }

    /**
     * Ignores empty text and the digit shown last, compared case-insensitively. The previous toast
     * is cancelled before the new one is shown, so digits do not queue up.
     */
    private void showToast(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (text.equalsIgnoreCase(lastToastText)) {
            return;
        }
        lastToastText = text;

        cancelToast();

        toast = Toast.makeText(getApplicationContext(), lastToastText, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * Unlike cancelToast, this also drops the reference.
     */
    private void clearToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * Reuses an existing projection, or builds one from the consent data the activity stored. On a
     * SecurityException that data is cleared and consent is requested again; the false return
     * makes the caller finish with an error.
     */
    private boolean initMediaProjection() {
        if (mediaProjection != null) {
            Logger.logError(TAG, "initMediaProjection() MediaProjection is ready");
            return true;
        }
        MediaProjectionManager projectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(MEDIA_PROJECTION_SERVICE);
        if (projectionManager == null) {
            Logger.logDebug(TAG, "initMediaProjection MediaProjectionManager is not available");
            return false;
        }
        try {
            mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, ScreenRecorderActivity.getProjectionData());
        } catch (SecurityException e) {
            Logger.logDebug(TAG, "initMediaProjection " + e.getMessage());
            ScreenRecorderActivity.resetProjectionData();
            ScreenRecorderActivity.startRecording(this, false);
            return false;
        }
        return true;
    }

    /**
     * MediaRecorder setters must follow its state order: sources, then output format, then
     * encoders, size, rate and output file, then prepare. Audio settings are applied only when the
     * config enables audio.
     */
    private boolean initMediaRecorder() throws IllegalStateException, IOException {
        if (mediaRecorder != null) {
            Logger.logError(TAG, "initMediaRecorder() MediaRecorder is ready");
            return true;
        }
        mediaRecorder = new MediaRecorder();

        if (config.isAudioEnabled()) {
            mediaRecorder.setAudioSource(config.getAudioSource());
        }
        mediaRecorder.setVideoSource(config.getVideoSource());
        mediaRecorder.setOutputFormat(config.getOutputFormat());

        // -1 means no orientation hint is set.
        if (config.getOrientationHint() != -1) {
            mediaRecorder.setOrientationHint(config.getOrientationHint());
        }

        if (config.isAudioEnabled()) {
            mediaRecorder.setAudioEncoder(config.getAudioEncoder());
            mediaRecorder.setAudioEncodingBitRate(config.getAudioBitRate());
            mediaRecorder.setAudioSamplingRate(config.getAudioSamplingRate());
        }
        mediaRecorder.setVideoEncoder(config.getVideoEncoder());
        mediaRecorder.setVideoSize(config.getVideoWidth(), config.getVideoHeight());
        mediaRecorder.setVideoFrameRate(config.getVideoFrameRate());

        // A content URI takes precedence over a file path and is opened read-write through the
        // ContentResolver. A failure there, or an empty path, reports an error and returns false.
        if (config.getOutputUri() != null) {
            try {
                FileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(config.getOutputUri(), "rw").getFileDescriptor();
                mediaRecorder.setOutputFile(fileDescriptor);
            } catch (Exception e) {
                Logger.logDebug(TAG, "initMediaRecorder " + e.getMessage());
                finishWithAction("com.welsaro.screenlock.action.FINISH_RECORD_ERROR");
                return false;
            }
        } else {
            if (TextUtils.isEmpty(config.getOutputPath())) {
                Logger.logDebug(TAG, "initMediaRecorder output path is empty");
                finishWithAction("com.welsaro.screenlock.action.FINISH_RECORD_ERROR");
                return false;
            }
            mediaRecorder.setOutputFile(config.getOutputPath());
        }

        mediaRecorder.setVideoEncodingBitRate(config.getVideoBitRate());
        mediaRecorder.setMaxFileSize(config.getMaxFileSize());
        // Listeners are attached after prepare, and both route to handlers that can finish the
        // service.
        mediaRecorder.prepare();

        mediaRecorder.setOnErrorListener((recorder, what, extra) -> {
            onRecorderError(recorder, what, extra);
        });
        mediaRecorder.setOnInfoListener((recorder, what, extra) -> {
            onRecorderInfo(recorder, what, extra);
        });

        return true;
    }

    /**
     * Mirrors the screen at the config's size and the system density into the recorder's input
     * surface, which getSurface provides only after prepare.
     */
    private void initVirtualDisplay() {
        if (virtualDisplay != null) {
            Logger.logError(TAG, "initVirtualDisplay() VirtualDisplay is ready");
            return;
        }
        virtualDisplay = mediaProjection.createVirtualDisplay(
                "screen-recorder",
                config.getVideoWidth(),
                config.getVideoHeight(),
                Resources.getSystem().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(),
                null,
                null);
    }

    /**
     * Any error, whatever its code, ends with FINISH_RECORD_ERROR; the branches only choose the
     * log text.
     */
    private void onRecorderError(MediaRecorder recorder, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
            Logger.logDebug(TAG, "mMediaRecorder onError what: MEDIA_RECORDER_ERROR_UNKNOWN");
        } else if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
            Logger.logDebug(TAG, "mMediaRecorder onError what: MEDIA_ERROR_SERVER_DIED");
        } else {
            Logger.logDebug(TAG, "mMediaRecorder onError what:" + what);
        }
        finishWithAction("com.welsaro.screenlock.action.FINISH_RECORD_ERROR");
    }

    /**
     * When the recorder reports maximum duration or maximum file size reached, recording ends
     * normally with FINISH_RECORD. Other info codes are only logged.
     */
    private void onRecorderInfo(MediaRecorder recorder, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN) {
            Logger.logDebug(TAG, "mMediaRecorder onInfo what: MEDIA_RECORDER_INFO_UNKNOWN");
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Logger.logDebug(TAG, "mMediaRecorder onInfo what: MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
            finishWithAction("com.welsaro.screenlock.action.FINISH_RECORD");
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            Logger.logDebug(TAG, "mMediaRecorder onInfo what: MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
            finishWithAction("com.welsaro.screenlock.action.FINISH_RECORD");
        }
    }

    /**
     * Registers the finished file with MediaStore by output path. Only the two caught exceptions
     * are absorbed.
     */
    private void notifyMediaStore() {
        if (config == null) {
            Logger.logDebug(TAG, "notifyMediaStore() config is null");
            return;
        }

        // DATE_ADDED and DATE_MODIFIED are in seconds and DATE_TAKEN in milliseconds:
        // 1,700,000,123,456 ms gives a dateAdded of 1,700,000,123.
        long dateTaken = System.currentTimeMillis();
        long dateAdded = dateTaken / 1000;
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            ContentResolver resolver = getContentResolver();
            values.put(MediaStore.Video.Media.DATA, config.getOutputPath());
            values.put(MediaStore.Video.Media.TITLE, config.getFileName());
            values.put(MediaStore.Video.Media.DISPLAY_NAME, config.getFileName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
            }
            values.put(MediaStore.Video.Media.WIDTH, config.getVideoWidth());
            values.put(MediaStore.Video.Media.HEIGHT, config.getVideoHeight());
            values.put(MediaStore.Video.Media.DATE_ADDED, dateAdded);
            values.put(MediaStore.Video.Media.DATE_MODIFIED, dateAdded);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");

            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (UnsupportedOperationException e) {
            Logger.logDebug(TAG, "insertScreenshot UnsupportedOperationException");
        } catch (IllegalArgumentException e) {
            Logger.logDebug(TAG, "insertScreenshot IllegalArgumentException");
        }
        // A scan broadcast for the output path is sent when no row was inserted, and on R and
        // later regardless of the insert result.
        if (uri == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(config.getOutputPath())));
            sendBroadcast(intent);
        }
    }

    /**
     * A TimerTask that schedules itself on its own Timer and reports elapsed time since startTimer
     * through a listener. Each instance can run only once.
     */
    private static class ElapsedTimerTask extends TimerTask {
        /**
         * Each task owns one Timer thread. stopTimer cancels it, which ends the thread and leaves
         * this task unusable.
         */
        private final Timer timer = new Timer();
        private String lastElapsed = "";
        private ElapsedListener listener;
        private long startTime;

        ElapsedTimerTask() {
        }

        public String formatElapsed() {
            long elapsedMills = System.currentTimeMillis() - startTime;
            return ScreenLockUtils.formatElapsedTime(elapsedMills);
        }

        public void setListener(ElapsedListener listener) {
            this.listener = listener;
        }

        public void startTimer() {
            startTime = System.currentTimeMillis();
            // Runs immediately, then every 500 ms on the Timer thread.
            timer.schedule(this, 0, 500);
        }

        public void stopTimer() {
            timer.cancel();
            lastElapsed = "";
        }

        @Override
        public void run() {
            if (listener != null) {
                String content = formatElapsed();
                // Notifies only when the formatted text changes, so two runs that produce the same
                // displayed value post once.
                if (!lastElapsed.equalsIgnoreCase(content)) {
                    lastElapsed = content;
                    listener.onElapsedChanged(content);
                }
            }
        }

        public interface ElapsedListener {
            void onElapsedChanged(String text);
        }
    }
}
