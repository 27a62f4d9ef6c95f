/*
 * Takes one screenshot per request through a media projection and saves it as an image file, all
 * from a foreground service. A request arrives as a start intent in onStartCommand or, when the
 * service is already running, as a local broadcast to commandReceiver. Both routes end in
 * handleCountDownIntent or handleCaptureIntent. The countdown path runs a CountDownTimer that
 * updates a numbered notification and then re-enters the capture path with the stored projection
 * intent. The capture path sets up an ImageReader and a virtual display, and a background handler
 * thread turns the first frame into a file, registers it in MediaStore, opens the finish screen
 * and stops the service.
 */
package com.welsaro.screenlock;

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
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.Analytics;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.BackgroundService;
import com.welsaro.screenlockpaid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCaptureService extends BackgroundService {

  private static final String TAG22 = ScreenCaptureService.class.getSimpleName();

  /**
   * Both start actions are registered in onCreate's filter, and onStartCommand and commandReceiver
   * match them with equalsIgnoreCase.
   */
  private static final String ACTION_START_COUNT_DOWN
      = "com.welsaro.screenlockpaid.action.ScreenCaptureService.START_COUNT_DOWN";
  private static final String ACTION_START_CAPTURE
      = "com.welsaro.screenlockpaid.action.ScreenCaptureService.START_CAPTURE";
  /**
   * Sent as an activity intent once the file is written, with the saved path under
   * EXTRA_FILE_PATH.
   */
  private static final String ACTION_FINISH_SCREEN_CAPTURE
      = "com.welsaro.screenlock.action.FINISH_SCREEN_CAPTURE";

  private static final String EXTRA_PROJECTION_RESULT_DATA = "projectionResult";
  private static final String EXTRA_DELAY = "delay";
  private static final String EXTRA_FILE_PATH = "filePath";

  /**
   * One channel serves both the idle and countdown notifications; on Android O and later it is
   * created on first use if it is absent.
   */
  private static final String NOTIFICATION_CHANNEL_ID_CAPTURE_COUNTDOWN
      = "notification_capture_countdown";

  private static final int SCREEN_CAPTURE_PENDING_INTENT_REQUEST_CODE = 100;

  /**
   * Created in onCreate and quit in onDestroy; the handler receives both the image-available
   * callbacks and the save message.
   */
  private HandlerThread handlerThread = null;
  private CaptureHandler handler = null;
  /**
   * The projection and virtual display are built once per service instance, reused by later
   * requests while non-null, and released in onDestroy.
   */
  private MediaProjection mediaProjection = null;
  private VirtualDisplay virtualDisplay = null;

  /**
   * Lets only the first frame after a capture request schedule a save; captureAndSaveScreenshot
   * resets it to false on each call.
   */
  private boolean captureInProgress = false;

  /**
   * Sized to the real display size on the first capture and kept for the service's lifetime;
   * maxImages is 1, so it holds at most one frame.
   */
  private ImageReader imageReader = null;
  private Bitmap bitmap = null;

  private NotificationManager notificationManager;

  /**
   * Last seconds value posted to the notification; -1 means none, so the first tick after a
   * restart always posts.
   */
  private int lastCountdown = -1;
  private CountDownHandler countDownTimer;
  private Toast toast;
  /**
   * Text of the last toast shown; showCountdownToast skips a request that repeats it.
   */
  private String toastMessage;

  /**
   * When the service is already running, the intent goes to LocalBroadcastManager and reaches
   * commandReceiver, which onCreate registered for the same actions. Otherwise the service is
   * started, and onStartCommand handles the intent with startForegroundAfterStop set to true.
   */
  public static void startCapture(final Context context, final Intent projectionResultIntent,
                                  final boolean delay) {
    if (context == null) {
      return;
    }
    Intent countdownIntent = new Intent(context, ScreenCaptureService.class);
    countdownIntent.putExtra(EXTRA_PROJECTION_RESULT_DATA, projectionResultIntent);
    countdownIntent.putExtra(EXTRA_DELAY, delay);
    countdownIntent.setAction(ACTION_START_CAPTURE);

    if (isServiceRunning()) {
      LocalBroadcastManager.getInstance(context).sendBroadcast(countdownIntent);
    } else {
      // A service started this way must call startForeground soon, which onCreate does on Android
      // O and later.
      ContextCompat.startForegroundService(context, countdownIntent);
    }
  }

  /**
   * Uses the application context, so the check does not depend on the caller's context.
   */
  public static boolean isServiceRunning() {
    final Context context = ScreenLockUtils.getAppContext();
    return ScreenLockUtils.isServiceRunning(context, ScreenCaptureService.class);
  }

  /**
   * Routed the same way as startCapture but with no extras; the countdown length comes from
   * AppSettings.
   */
  public static void startCountDown(final Context context) {
    if (context == null) {
      return;
    }
    Intent countdownIntent = new Intent(context, ScreenCaptureService.class);
    countdownIntent.setAction(ACTION_START_COUNT_DOWN);

    if (isServiceRunning()) {
      LocalBroadcastManager.getInstance(context).sendBroadcast(countdownIntent);
    } else {
      ContextCompat.startForegroundService(context, countdownIntent);
    }
  }

  private void showForegroundNotification() {
    Notification notification = buildIdleNotification();
    // R.string.boom_menu_capture is the notification id throughout, so notify and cancel calls
    // replace or remove this same notification.
    startForeground(R.string.boom_menu_capture, notification);
  }

  private void showCountdownForeground() {
    // The setting is in milliseconds; for example, 3000 becomes 3 and selects the "3" icon.
    int initialCountdown = AppSettings.getInstance().getScreenCaptureCountdown() / 1000;
    Notification notification = buildCountdownNotification(initialCountdown);
    startForeground(R.string.boom_menu_capture, notification);
  }

  private void updateCountdownNotification(final int seconds) {
    // Ticks come every 500 ms, so most seconds values arrive twice; this check posts each value,
    // and shows its toast, only once.
    if (lastCountdown == seconds) {
      return;
    }
    lastCountdown = seconds;
    final Notification notification = buildCountdownNotification(seconds);
    if (notificationManager == null) {
      return;
    }
    notificationManager.notify(R.string.boom_menu_capture, notification);
  }

  private void dismissToast() {
    if (toast != null) {
      toast.cancel();
      toast = null;
    }
  }

  /**
   * Prepares the projection, reader and virtual display only; the file is written later, when the
   * first frame reaches onImageAvailable. The handler created in onCreate must already exist.
   */
  private void captureAndSaveScreenshot(final Intent projectionResultIntent,
                                        final boolean delayedCaptureRequested) {
    if (projectionResultIntent == null) {
      Logger.logDebug(TAG22, "captureAndSaveScreenshot projectionResultIntent == null");
      requestStop();
      return;
    }
    WindowManager wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    final DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);

    Point size = new Point();
    // getRealSize includes the system bar areas, so the reader and the virtual display cover the
    // full physical screen, while densityDpi comes from the metrics.
    display.getRealSize(size);
    int width = size.x;
    int height = size.y;

    if (imageReader == null) {
      imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
    }

    // A SecurityException here means the stored result intent cannot be used. It is then cleared
    // and ScreenCaptureHelperActivity.startCapture is called, and the service is left running.
    if (mediaProjection == null) {
      final MediaProjectionManager mMediaProjectionManager
          = (MediaProjectionManager) getApplicationContext()
          .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
      if (mMediaProjectionManager != null) {
        try {
          mediaProjection = mMediaProjectionManager
              .getMediaProjection(Activity.RESULT_OK, projectionResultIntent);
        } catch (SecurityException e) {
          Logger.logDebug(TAG22, "captureAndSaveScreenshot MediaProjectionManager exception "
              + e.getMessage());
          ScreenCaptureHelperActivity.clearProjectionIntent();
          ScreenCaptureHelperActivity.startCapture(this, false);
          return;
        }
      }
    }

    // The manager was missing or gave no projection, so the floating icon is shown again and the
    // service stops.
    if (mediaProjection == null) {
      Logger.logDebug(TAG22, "captureAndSaveScreenshot mMediaProjection == null");
      FloatingShortcutService.sendIconVisibility(this, true);
      requestStop();
      return;
    }
    captureInProgress = false;
    // The display and listener are set up only once per service, and the listener keeps the
    // delayedCaptureRequested value of the request that created it; later requests only reset
    // captureInProgress.
    if (virtualDisplay == null) {
      int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
          | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
      try {
        virtualDisplay = mediaProjection.createVirtualDisplay(
            "screen-mirror",
            width, height, metrics.densityDpi, flags,
            imageReader.getSurface(), null, null);
      } catch (SecurityException e) {
        Logger.logDebug(TAG22, "captureAndSaveScreenshot createVirtualDisplay exception 1 "
            + e.getMessage());
        // Second attempt with AUTO_MIRROR after the OWN_CONTENT_ONLY|PUBLIC display was refused.
        flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
        try {
          virtualDisplay = mediaProjection.createVirtualDisplay(
              "screen-mirror",
              width, height, metrics.densityDpi, flags,
              imageReader.getSurface(), null, null);
        } catch (SecurityException e2) {
          Logger.logDebug(TAG22, "captureAndSaveScreenshot createVirtualDisplay exception 2 "
              + e2.getMessage());
          // Both attempts failed, so the projection is stopped and set to null, and the next call
          // builds a new one from a fresh result intent.
          mediaProjection.stop();
          mediaProjection = null;
          ScreenCaptureHelperActivity.clearProjectionIntent();
          ScreenCaptureHelperActivity.startCapture(this, false);
          return;
        }
      }
      // Passing the handler makes frame callbacks run on handlerThread instead of the main thread.
      imageReader.setOnImageAvailableListener(
          reader -> onImageAvailable(delayedCaptureRequested, reader),
          handler);
    }
  }

  private void cancelNotification() {
    if (notificationManager == null) {
      return;
    }
    notificationManager.cancel(R.string.boom_menu_capture);
    // Cancels the toast but keeps the field, unlike dismissToast.
    cancelToast();
  }

  /**
   * Also shows a digit toast when the vendor setting allows it. Values of 5 or more all show "5",
   * and 0 or below show a transparent icon and dismiss the toast; for example, 2600 ms remaining
   * gives 2, icon 2 and toast "2".
   */
  private Notification buildCountdownNotification(final int seconds) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel must exist before a notification is posted on it on Android O and later.
      if (notificationManager != null
          && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_CAPTURE_COUNTDOWN) == null) {
        notificationManager.createNotificationChannel(
            ScreenLockUtils.buildNotificationChannel(NOTIFICATION_CHANNEL_ID_CAPTURE_COUNTDOWN));
      }
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_CAPTURE_COUNTDOWN);
    builder.setContentTitle(getString(R.string.boom_menu_capture));
    builder.setContentText(String.valueOf(seconds));
    if (seconds >= 5) {
      builder.setSmallIcon(R.drawable.notification_small_5);
      if (VendorSettingsHelper.isCountdownToastEnabled(this)) {
        showCountdownToast("5");
      }
    } else if (seconds == 4) {
      builder.setSmallIcon(R.drawable.notification_small_4);
      if (VendorSettingsHelper.isCountdownToastEnabled(this)) {
        showCountdownToast("4");
      }
    } else if (seconds == 3) {
      builder.setSmallIcon(R.drawable.notification_small_3);
      if (VendorSettingsHelper.isCountdownToastEnabled(this)) {
        showCountdownToast("3");
      }
    } else if (seconds == 2) {
      builder.setSmallIcon(R.drawable.notification_small_2);
      if (VendorSettingsHelper.isCountdownToastEnabled(this)) {
        showCountdownToast("2");
      }
    } else if (seconds == 1) {
      builder.setSmallIcon(R.drawable.notification_small_1);
      if (VendorSettingsHelper.isCountdownToastEnabled(this)) {
        showCountdownToast("1");
      }
    } else {
      builder.setSmallIcon(R.drawable.notification_transparent);
      if (VendorSettingsHelper.isCountdownToastEnabled(this)) {
        dismissToast();
      }
    }
    builder.setShowWhen(false);
    builder.setAutoCancel(true);
    builder.setCategory(Notification.CATEGORY_SERVICE);
    return builder.build();
  }

  private Notification buildIdleNotification() {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_CAPTURE_COUNTDOWN);
    builder.setContentTitle(getString(R.string.boom_menu_capture));
    builder.setSmallIcon(R.drawable.ic_notification);
    builder.setShowWhen(false);
    builder.setAutoCancel(true);
    builder.setCategory(Notification.CATEGORY_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (notificationManager != null
          && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_CAPTURE_COUNTDOWN) == null) {
        notificationManager.createNotificationChannel(
            ScreenLockUtils.buildNotificationChannel(NOTIFICATION_CHANNEL_ID_CAPTURE_COUNTDOWN));
      }
    }
    return builder.build();
  }

  private void cancelToast() {
    if (toast != null) {
      toast.cancel();
    }
  }

  /**
   * The reader reports every new frame; the first one sets the flag and posts message 0. With a
   * delay, the save runs 1000 ms later and reads the newest frame available then, not the one that
   * triggered this callback.
   */
  private void onImageAvailable(final boolean delayedCaptureRequested, ImageReader reader) {
    if (captureInProgress) {
      return;
    }
    if (reader == null) {
      return;
    }
    captureInProgress = true;
    if (delayedCaptureRequested) {
      handler.sendEmptyMessageDelayed(0, 1000L);
    } else {
      handler.sendEmptyMessage(0);
    }
  }

  /**
   * Holds the service weakly so queued messages do not keep it alive; only message 0 does
   * anything.
   */
  private static class CaptureHandler extends Handler {

    private final WeakReference<ScreenCaptureService> serviceRef;

    private CaptureHandler(final ScreenCaptureService service, final Looper looper) {
      super(looper);
      serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
      final ScreenCaptureService service = serviceRef.get();
      if (service == null) {
        return;
      }
      if (msg.what == 0) {
        final long timeDateTaken = System.currentTimeMillis();
        final String filePath = ScreenLockUtils.getScreenshotFilePath();
        // Takes the text after the last '/', so "/x/y/shot.png" gives "shot.png".
        final String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

        if (service.imageReader != null) {
          Image image = service.imageReader.acquireLatestImage();
          // No frame is available, so the service stops without saving.
          if (image == null) {
            service.requestStop();
            return;
          }
          int width = image.getWidth();
          int height = image.getHeight();
          final Image.Plane[] planes = image.getPlanes();
          final ByteBuffer buffer = planes[0].getBuffer();
          int pixelStride = planes[0].getPixelStride();
          int rowStride = planes[0].getRowStride();
          // Padding is in bytes. For example, width 1080, pixelStride 4 and rowStride 4352 give
          // 4352 - 4320 = 32 bytes, or 8 extra pixels, so the bitmap is 1088 wide and matches the
          // buffer layout; it is then cropped back to 1080.
          int rowPadding = rowStride - pixelStride * width;

          service.bitmap = Bitmap.createBitmap(
              width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);

          service.bitmap.copyPixelsFromBuffer(buffer);

          // crop away the row padding
          service.bitmap = Bitmap.createBitmap(service.bitmap, 0, 0, width, height);

          if (service.bitmap != null) {
            FileOutputStream fos;
            try {
              // Created if absent, then overwritten through the stream.
              File mImageFile = new File(filePath);
              if (!mImageFile.exists()) {
                mImageFile.createNewFile();
              }
              fos = new FileOutputStream(mImageFile);
              // extension setting 1 selects PNG
              if (AppSettings.getInstance().getScreenshotExtension() == 1) {
                service.bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
              } else {
                service.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
              }
              fos.flush();
              fos.close();
              // MediaStore stores DATE_ADDED and DATE_MODIFIED in seconds and DATE_TAKEN in
              // milliseconds.
              final long currentTimeMillis = System.currentTimeMillis();
              final long currentTimeSeconds = currentTimeMillis / 1000;

              Uri contentUri = null;
              try {
                final ContentValues values = new ContentValues();

                ContentResolver resolver = service.getContentResolver();
                // The file path goes into DATA only below API 30; from API 30 the row is inserted
                // with IS_PENDING set to 1.
                if (Build.VERSION.SDK_INT < 30) {
                  values.put(MediaStore.Images.ImageColumns.DATA, filePath);
                }
                values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);

                if (Build.VERSION.SDK_INT >= 29) {
                  values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, currentTimeMillis);
                }
                if (Build.VERSION.SDK_INT >= 30) {
                  values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);
                }
                values.put(MediaStore.Images.ImageColumns.DATE_ADDED, currentTimeSeconds);
                values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, currentTimeSeconds);
                if (AppSettings.getInstance().getScreenshotExtension() == 1) {
                  values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
                } else {
                  values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                }
                values.put(MediaStore.Images.ImageColumns.WIDTH, service.bitmap.getWidth());
                values.put(MediaStore.Images.ImageColumns.HEIGHT, service.bitmap.getHeight());
                values.put(MediaStore.Images.ImageColumns.SIZE, new File(filePath).length());
                // Either caught exception is logged and contentUri stays null, which triggers the
                // scan broadcast below.
                contentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
              } catch (UnsupportedOperationException e) {
                Logger.logDebug(TAG22, "insertScreenshot UnsupportedOperationException");
                Analytics.logException("insertScreenshot ", e);
              } catch (IllegalArgumentException e) {
                Logger.logDebug(TAG22, "insertScreenshot IllegalArgumentException");
                Analytics.logException("insertScreenshot ", e);
              }
              // A media-scan broadcast is sent when the insert gave no URI, and always on API 30
              // and later.
              if (contentUri == null || Build.VERSION.SDK_INT >= 30) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri fileContentUri = Uri.fromFile(mImageFile);
                mediaScanIntent.setData(fileContentUri);
                service.sendBroadcast(mediaScanIntent);
              }
              Intent intent = new Intent(ACTION_FINISH_SCREEN_CAPTURE);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.putExtra(EXTRA_FILE_PATH, filePath);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                  | Intent.FLAG_ACTIVITY_NEW_TASK);
              // One-shot PendingIntent sent at once; if send throws, the intent is started
              // directly, and NEW_TASK is needed to start an activity from a service context.
              final PendingIntent pending
                  = PendingIntent.getActivity(
                  service, SCREEN_CAPTURE_PENDING_INTENT_REQUEST_CODE, intent,
                  PendingIntent.FLAG_ONE_SHOT);
              try {
                pending.send();
              } catch (Exception e) {
                service.startActivity(intent);
              }
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          // Frees the reader's single buffer slot.
          image.close();
        }
        // Every path through message 0 ends by requesting a stop.
        service.requestStop();
      }
    }
  }

  /**
   * Handles requests that arrive while the service runs; it passes false because startForeground
   * was already called in this service's lifetime.
   */
  private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
    public void onReceive(final Context context, Intent intent) {
      if (intent == null) {
        return;
      }
      final String action = intent.getAction();
      if (ACTION_START_COUNT_DOWN.equalsIgnoreCase(action)) {
        handleCountDownIntent(intent, false);
      } else if (ACTION_START_CAPTURE.equalsIgnoreCase(action)) {
        handleCaptureIntent(intent, false);
      }
    }
  };

  private void handleCaptureIntent(Intent intent, boolean startForegroundAfterStop) {
    // The floating icon is hidden while capturing and shown again in onDestroy.
    FloatingShortcutService.sendIconVisibility(ScreenCaptureService.this, false);
    if (startForegroundAfterStop) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        showForegroundNotification();
      }
    }
    // On API 29 and later, with the warning setting off, the screenshot is delegated to
    // AppAccessibilityService and no projection is used.
    if (Build.VERSION.SDK_INT >= 29) {
      if (!AppSettings.getInstance().isScreenCaptureWarning()) {
        AppAccessibilityService.takeScreenshot(ScreenCaptureService.this);
        requestStop();
        return;
      }
    }
    captureAndSaveScreenshot(intent.getParcelableExtra(EXTRA_PROJECTION_RESULT_DATA),
        intent.getBooleanExtra(EXTRA_DELAY, false));
  }

  /**
   * With the floating shortcut enabled, the countdown is handed to FloatingShortcutService and
   * this service stops. Otherwise a local timer drives the notification.
   */
  private void handleCountDownIntent(Intent intent, boolean startForegroundAfterStop) {
    if (AppSettings.getInstance().isFloatingShortcutEnabled()) {
      if (startForegroundAfterStop) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          showForegroundNotification();
        }
      }
      FloatingShortcutService.sendScreenCaptureCountDown(this);
      requestStop();
      return;
    }
    if (startForegroundAfterStop) {
      // Replaces the idle notification from onCreate with the countdown one, on any SDK level.
      showCountdownForeground();
    }
    int initialDelay = AppSettings.getInstance().getScreenCaptureCountdown();
    // A zero or negative setting skips the countdown and goes straight to the helper activity.
    if (initialDelay <= 0) {
      ScreenCaptureHelperActivity.startCapture(this, false);
      ScreenCaptureService.this.requestStop();
      return;
    }
    if (countDownTimer == null) {
      // Created once per service, so a changed setting takes effect only in a new service. The
      // extra 1000 ms lets the count show 1: a 3000 ms setting runs 4000 ms, and remaining times
      // such as 3999, 2999 and 1999 ms show 3, 2 and 1.
      countDownTimer = new CountDownHandler(this, initialDelay + 1000, 500);
    }
    // Cancel then start restarts a running countdown from the full length, and the reset makes its
    // first tick post.
    lastCountdown = -1;
    countDownTimer.cancel();
    countDownTimer.start();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return super.onBind(intent);
  }

  private static class CountDownHandler extends CountDownTimer {

    private final WeakReference<ScreenCaptureService> serviceRef;

    private CountDownHandler(
        final ScreenCaptureService service, long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
      serviceRef = new WeakReference<>(service);
    }

    @Override
    public void onFinish() {
      final ScreenCaptureService service = serviceRef.get();
      if (service == null) {
        return;
      }
      // With a stored projection intent, capture goes through startCapture, which reaches this
      // running service as a local broadcast. Otherwise the notification is cleared, the helper
      // activity is started and the service stops.
      final Intent intent = ScreenCaptureHelperActivity.getProjectionIntent();
      if (intent != null) {
        ScreenCaptureService.startCaptureWithoutDelay(service, intent);
      } else {
        service.cancelNotification();
        ScreenCaptureHelperActivity.startCapture(service, false);
        service.requestStop();
      }
    }

    @Override
    public void onTick(long millisUntilFinished) {
      final ScreenCaptureService service = serviceRef.get();
      if (service == null) {
        return;
      }
      // Integer division truncates, so 1999 ms shows 1 and anything under 1000 ms shows 0.
      int seconds = (int) (millisUntilFinished / 1000);
      service.updateCountdownNotification(seconds);
    }
  }

  private void showCountdownToast(final String message) {
    if (TextUtils.isEmpty(message)) {
      return;
    }
    if (message.equalsIgnoreCase(toastMessage)) {
      return;
    }
    // No toast while the floating shortcut is enabled; any earlier toast is cancelled before a new
    // one is shown.
    if (AppSettings.getInstance().isFloatingShortcutEnabled()) {
      return;
    }
    toastMessage = message;
    cancelToast();
    toast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT);
    toast.show();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    notificationManager = (NotificationManager)
        getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    // Meets the startForegroundService requirement before any intent is handled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      showForegroundNotification();
    }

    // The handler must exist before captureAndSaveScreenshot passes it to
    // setOnImageAvailableListener.
    handlerThread = new HandlerThread(
        getClass().getSimpleName() + "-NoneUIHandlerThread", Process.THREAD_PRIORITY_FOREGROUND);
    handlerThread.start();
    handler = new CaptureHandler(this, handlerThread.getLooper());

    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_START_COUNT_DOWN);
    filter.addAction(ACTION_START_CAPTURE);
    LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, filter);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent only posts the foreground notification; the service is not stopped here.
    if (intent == null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        showForegroundNotification();
      }
      return START_NOT_STICKY;
    }
    final String action = intent.getAction();
    if (ACTION_START_COUNT_DOWN.equalsIgnoreCase(action)) {
      handleCountDownIntent(intent, true);
      return START_NOT_STICKY;
    }
    if (ACTION_START_CAPTURE.equalsIgnoreCase(action)) {
      handleCaptureIntent(intent, true);
      return START_NOT_STICKY;
    }
    // An unknown action still posts the foreground notification before stopping, which the
    // startForegroundService route requires.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      showForegroundNotification();
    }
    requestStop();
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    try {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
    } catch (Exception e) {
    }

    // The explicit cancel runs only below Android O.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      notificationManager.cancel(R.string.boom_menu_capture);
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
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    if (handlerThread != null) {
      handlerThread.quit();
      handlerThread = null;
    }
    if (countDownTimer != null) {
      countDownTimer.cancel();
      countDownTimer = null;
    }
    // The stored projection intent is kept only while the floating shortcut or the notification
    // feature is enabled.
    if (!(AppSettings.getInstance().isFloatingShortcutEnabled()
        || AppSettings.getInstance().isNotificationEnabled())) {
      ScreenCaptureHelperActivity.clearProjectionIntent();
    }
    FloatingShortcutService.sendIconVisibility(this, true);
  }

  public static void startCaptureWithoutDelay(Context context,
                                              Intent projectionResultIntent) {
    startCapture(context, projectionResultIntent, false);
  }
}
