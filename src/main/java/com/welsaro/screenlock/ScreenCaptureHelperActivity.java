/*
 * Runs a screen capture. It gets storage permission and a MediaProjection consent result, hands
 * them to ScreenCaptureService, and when opened with the FINISH_SCREEN_CAPTURE action shows the
 * saved image in a shrink-and-fly-out animation before posting a notification. The consent result
 * is kept in a static field, so later calls to startCapture can start the service directly without
 * opening this screen. The usual path is: startCapture checks what is missing and launches this
 * activity, onCreate requests permission or calls init, init asks for consent with request code
 * 1000, and onActivityResult stores the grant and calls startCapture again.
 */
package com.welsaro.screenlock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.welsaro.screenlock.util.Analytics;
import com.welsaro.screenlock.util.PermissionRequester;
import com.welsaro.screenlock.util.RemoteConfig;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("Registered")
public class ScreenCaptureHelperActivity extends BaseActivity {

    private static final String TAG = ScreenCaptureHelperActivity.class.getSimpleName();

    public static boolean active = true;

    private PermissionRequester permissionHelper;
    /**
     * Read from the "countDown" extra. It decides whether the service is started with
     * startCountDown or with an immediate capture.
     */
    private boolean countDown;
    /**
     * True only on the finish-action path. It switches the reported screen name.
     */
    private boolean finishAction;

    /**
     * Static, so the consent result outlives this activity and is shared by every caller of
     * startCapture. It stays set until clearProjectionIntent is called, and after that the next
     * capture asks again.
     */
    private static Intent projectionIntent;

    public static void clearProjectionIntent() {
        projectionIntent = null;
    }

    /**
     * Returns null for a null context. The caller is expected to start the returned intent.
     * NEW_TASK lets it be started from a service.
     */
    public static Intent createCountDownIntent(final Context context) {
        if (context == null) {
            return null;
        }

        final Intent intent = new Intent(context, ScreenCaptureVariantActivity.class);
        intent.putExtra("countDown", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent getProjectionIntent() {
        return projectionIntent;
    }

    /**
     * A missing or empty "filePath" extra closes the screen without animation or notification.
     */
    private void handleFilePath(Intent intent) {
        String filePath = intent.getStringExtra("filePath");
        if (TextUtils.isEmpty(filePath)) {
            finish();
            return;
        }

        showScreenshotAnimation(filePath);
    }

    /**
     * On Android Q and above with the capture warning setting off, the app's accessibility service
     * is required, and setup is opened instead. Once storage is granted, the warning-off case
     * starts the service with no projection intent, and the warning-on case needs the stored
     * grant. In both cases the last argument is true exactly when the configured countdown is 0 or
     * less, for example a countdown of 3 gives false.
     */
    public static void startCapture(final Context context, final boolean countDown) {
        if (context == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !AppSettings.getInstance().isScreenCaptureWarning() &&
                !ScreenLockUtils.isAppAccessibilityEnabledForContext(context)) {
            ScreenLockUtils.openAccessibilitySetup(context, true);
            return;
        }
        if (!PermissionRequester.anyDenied(PermissionRequester.PermissionGroups.storagePermissions)) {
            if (!AppSettings.getInstance().isScreenCaptureWarning()) {
                if (countDown) {
                    ScreenCaptureService.startCountDown(context);
                } else {
                    ScreenCaptureService.startCapture(context, null, AppSettings.getInstance().getScreenCaptureCountdown() > 0 ? false : true);
                }
                return;
            }
            if (getProjectionIntent() != null) {
                if (countDown) {
                    ScreenCaptureService.startCountDown(context);
                } else {
                    ScreenCaptureService.startCapture(context, getProjectionIntent(), AppSettings.getInstance().getScreenCaptureCountdown() > 0 ? false : true);
                }
                return;
            }
        }

        // Permissions or the projection grant are still missing, so open this screen to ask for them
        final Intent intent = new Intent(context, ScreenCaptureVariantActivity.class);
        intent.putExtra("countDown", countDown);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Turns off the open transition, which only an Activity caller can do.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    @Override
    protected String getScreenName() {
        if (finishAction) {
            return "Screen_Capture_Finish";
        }

        return "Screen_Capture";
    }

    /**
     * With no stored grant it requests consent using code 1000, which onActivityResult matches. If
     * the projection service is unavailable it shows a toast and returns. If no consent screen
     * exists it shows a toast and finishes. With a grant it starts the service and finishes at
     * once, because no UI is needed.
     */
    protected void init() {
        if (getProjectionIntent() == null) {
            final MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (mediaProjectionManager == null) {
                Toast.makeText(this, getString(R.string.warning_not_support), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                startActivityForResult(
                        mediaProjectionManager.createScreenCaptureIntent(),
                        1000);
            } catch (ActivityNotFoundException e) {
                ScreenLockUtils.showLongToast(ScreenLockUtils.getAppContext().getString(R.string.warning_not_support));
                finish();
            }
        } else {
            if (countDown) {
                ScreenCaptureService.startCountDown(this);
            } else {
                // On Q and above with the warning off, the countdown setting is ignored and the
                // service captures without delay and without a projection intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !AppSettings.getInstance().isScreenCaptureWarning()) {
                    ScreenCaptureService.startCaptureWithoutDelay(this, null);
                } else {
                    ScreenCaptureService.startCapture(this, getProjectionIntent(), AppSettings.getInstance().getScreenCaptureCountdown() > 0 ? false : true);
                }
            }
            finish();
        }
    }

    /**
     * Records the capture and tells the floating shortcut that it finished before decoding. If the
     * file cannot be decoded the screen finishes with no notification.
     */
    protected void showScreenshotAnimation(final String filePath) {
        Analytics.recordScreenCapture(true);

        if (AppSettings.getInstance().isFloatingShortcutEnabled()) {
            FloatingShortcutService.sendFinishScreenCapture(this);
        }

        final ImageView screenshot = findViewById(R.id.screenshot);
        final View rootView = findViewById(R.id.root_view);
        final Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null || bitmap.isRecycled()) {
            finishCapture();
        } else {
            final int bigPictureMaxWidth = getResources()
                    .getDimensionPixelOffset(R.dimen.notification_big_picture_max_width);
            final int bigPictureMaxHeight = getResources()
                    .getDimensionPixelOffset(R.dimen.notification_big_picture_max_height);

            final Bitmap scaledBitmap;
            final int bitmapWidth = bitmap.getWidth();
            final int bitmapHeight = bitmap.getHeight();
            int scaledWidth = bigPictureMaxWidth;
            int scaledHeight = bigPictureMaxHeight;
            // The image is fitted into the notification's big-picture bounds. A portrait image no
            // wider than the max width, or a landscape or square image taller than the max height,
            // is scaled to the max height. Any other image is scaled to the max width. With bounds
            // of 512 by 256, a 2400x1080 image becomes 568x256, and a 1080x2400 image becomes
            // 512x1137.
            if (bitmapHeight > bitmapWidth ? bitmapWidth <= bigPictureMaxWidth : bitmapHeight > bigPictureMaxHeight) {
                scaledWidth = (int) ((float) bitmapWidth * bigPictureMaxHeight / bitmapHeight);
            } else {
                scaledHeight = (int) ((float) bitmapHeight * bigPictureMaxWidth / bitmapWidth);
            }
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

            // Passing false means each animation keeps its own interpolator. During the first 800
            // ms the image scales toward half size around its centre. Then, over 300 ms, it slides
            // left by half and up by the full parent size while fading to transparent.
            final AnimationSet set = new AnimationSet(false);
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.f, 0.5f, 1.f, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(800);
            scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            set.addAnimation(scaleAnimation);

            TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.f, TranslateAnimation.RELATIVE_TO_PARENT, -0.5f, TranslateAnimation.RELATIVE_TO_PARENT, 0.f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f);
            ta.setDuration(300);
            ta.setStartOffset(800);
            set.addAnimation(ta);

            AlphaAnimation alphaAnimation = new AlphaAnimation(1.f, 0.f);
            alphaAnimation.setDuration(300);
            alphaAnimation.setStartOffset(800);
            set.addAnimation(alphaAnimation);

            // A second 800 ms half-scale is added to the set, and since the set composes its
            // transforms the image ends at a quarter of its size.
            scaleAnimation = new ScaleAnimation(1.f, 0.5f, 1.f, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(300);
            scaleAnimation.setDuration(800);
            set.addAnimation(scaleAnimation);

            screenshot.setImageBitmap(scaledBitmap);
            rootView.setVisibility(View.VISIBLE);
            // The notification is posted with the scaled bitmap before the root is hidden and the
            // activity finishes, so the bitmap is still in use when this runs.
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ScreenLockUtils.showScreenshotNotification(ScreenCaptureHelperActivity.this, scaledBitmap, filePath);
                    rootView.setVisibility(View.INVISIBLE);
                    finishCapture();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            rootView.startAnimation(set);
        }
    }

    protected void finishCapture() {
        finish();
    }

    /**
     * On consent, the grant is stored and startCapture runs again, and this time it finds the
     * grant and starts the service. On refusal, the floating shortcut service is asked to show its
     * icon. The screen closes in both cases.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                projectionIntent = data;
                startCapture(this, countDown);
                finish();
            } else {
                FloatingShortcutService.sendIconVisibility(this, true);
                finish();
            }
        }
    }

    /**
     * The finish action returns early, before any permission or capture logic. The result screen
     * opens only when both the remote flag and the user setting allow it, and otherwise the
     * animation runs here. countDown is read only for a capture launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        active = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_capture);

        Intent intent = getIntent();
        if (intent != null) {
            if ("com.welsaro.screenlock.action.FINISH_SCREEN_CAPTURE".equalsIgnoreCase(intent.getAction())) {
                if (RemoteConfig.isScreenCaptureResultEnabled() && AppSettings.getInstance().isScreenCaptureResult()) {
                    MediaResultActivity.openImage(this, ScreenLockUtils.getResultSource(),
                            getIntent().getStringExtra("filePath"));
                    finish();
                } else {
                    finishAction = true;
                    handleFilePath(intent);
                }
                return;
            }
            countDown = intent.getBooleanExtra("countDown", false);
        }
        permissionHelper = new PermissionRequester(this);

        // This is the same accessibility gate as in startCapture, so a direct launch of this
        // screen cannot skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !AppSettings.getInstance().isScreenCaptureWarning() &&
                !ScreenLockUtils.isAppAccessibilityEnabledForContext(this)) {
            ScreenLockUtils.openAccessibilitySetup(this, true);
            return;
        }
        if (PermissionRequester.anyDenied(PermissionRequester.PermissionGroups.storagePermissions)) {
            permissionHelper.requestPermissions(PermissionRequester.PermissionGroups.storagePermissions);
        } else {
            init();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Transitions are turned off on both pause and start, so the screen appears and leaves without
     * animation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    /**
     * The storage group is checked again rather than grantResults. Any permission still denied
     * shows the floating icon and closes, and otherwise the capture goes on in init.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionRequester.anyDenied(PermissionRequester.PermissionGroups.storagePermissions)) {
            FloatingShortcutService.sendIconVisibility(this, true);
            finish();
        } else {
            init();
        }
    }

    @Override
    protected void onStart() {
        overridePendingTransition(0, 0);
        super.onStart();
    }
}
