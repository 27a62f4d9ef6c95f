/*
 * Starts screen recording and handles what happens after it ends. It gets the storage permission,
 * plus microphone permission when audio is enabled, then the screen capture consent, and keeps the
 * consent result in a static field. With that result it starts ScreenRecorderService, either
 * directly or after a countdown. When a finish action arrives, it either opens the result screen
 * or decodes the recorded file into a bitmap. It then plays a shrink-and-fly-away animation before
 * posting the video notification and closing. Nearly every path ends in finish(), so the activity
 * is only a short-lived gate.
 */
package com.welsaro.screenlock.screenrecorder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjectionManager;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.welsaro.base.AndroidUtils;
import com.welsaro.screenlock.BaseActivity;
import com.welsaro.screenlock.FloatingShortcutService;
import com.welsaro.screenlock.MediaResultActivity;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.PermissionRequester;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.util.ScreenRecorderPrefs;
import com.welsaro.screenlockpaid.R;

import java.io.File;

@TargetApi(21)
public class ScreenRecorderActivity extends BaseActivity {
    private static final String TAG = ScreenRecorderActivity.class.getSimpleName();

    // Result data of the screen capture permission dialog
    private static Intent projectionData = null;

    /**
     * Audio recording needs both the microphone and the storage permission groups joined into one
     * array. Video-only recording (videoPermissions) needs storage alone.
     */
    private static final String[] audioPermissions =
            AndroidUtils.concatArrays(new String[][]{PermissionRequester.PermissionGroups.microphonePermissions,
                    PermissionRequester.PermissionGroups.storagePermissions});

    private static final String[] videoPermissions =
            AndroidUtils.concatArrays(new String[][]{PermissionRequester.PermissionGroups.storagePermissions});

    private PermissionRequester permissionHelper;

    /**
     * Set in onCreate to whichever of audioPermissions or videoPermissions matches the current
     * config. onRequestPermissionsResult re-checks this same set.
     */
    private String[] currentPermissions;
    /**
     * Read from the "countDown" extra. It decides whether init and onActivityResult call
     * startCountDown or startRecord on the service.
     */
    private boolean countDown;
    /**
     * True only when the intent carried one of the finish actions. It switches the screen name
     * reported by getScreenName.
     */
    private boolean isFinishRecord;

    public static void resetProjectionData() {
        projectionData = null;
    }

    /**
     * Returns null for a null context, so callers must check the result. The countdown flag comes
     * from saved preferences, not from the caller.
     */
    public static Intent createIntent(Context context) {
        if (context == null) {
            return null;
        }
        Intent intent = new Intent(context, ScreenRecorderActivity.class);
        intent.putExtra("countDown", ScreenRecorderPrefs.getInstance().isCountdownEnabled());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    public static Intent getProjectionData() {
        return projectionData;
    }

    /**
     * With a null config, or an empty output path, the activity just finishes. Otherwise the
     * result preference picks between the result screen and the animated notification. The
     * floating shortcut is told the recording ended before any of these branches.
     */
    private void handleFinishRecord(ScreenRecorderConfig config) {
        if (AppSettings.getInstance().isFloatingShortcutEnabled()) {
            FloatingShortcutService.sendFinishScreenRecord(this);
        }
        if (config == null) {
            finish();
        } else {
            if (ScreenRecorderPrefs.getInstance().isShowResult()) {
                MediaResultActivity.openVideo(this, ScreenRecorderConfig.outputDirectory, config.getOutputPath());
                finish();
            } else {
                final String s = config.getOutputPath();
                if (TextUtils.isEmpty(s)) {
                    finish();
                    return;
                }
                int width = getResources().getDimensionPixelOffset(R.dimen.notification_big_picture_max_width);
                int height = getResources().getDimensionPixelOffset(R.dimen.notification_big_picture_max_height);
                // Glide loads the output file asynchronously, bounded to the notification
                // big-picture size. On success the bitmap goes to showScreenshotAnimation; on
                // failure the activity finishes, so it never stays open without a result.
                Glide.with(this)
                        .asBitmap()
                        .load(new File(s))
                        .into(new CustomTarget<Bitmap>(width, height) {
                            @Override
                            public void onLoadFailed(Drawable placeholder) {
                                super.onLoadFailed(placeholder);
                                finish();
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                showScreenshotAnimation(s, resource);
                            }
                        });
            }
        }
    }

    /**
     * Called from the Glide callback with the output path and its decoded bitmap. A null or
     * recycled bitmap finishes at once. Otherwise the image is fitted into the notification
     * picture box, animated, and handed to the notification once the animation ends.
     */
    private void showScreenshotAnimation(final String s, final Bitmap bm) {
        ImageView screenshot = (ImageView)findViewById(R.id.screenshot);
        final View screenshotRootView = findViewById(R.id.root_view);

        if (bm == null || bm.isRecycled()) {
            finish();
            return;
        }

        int width = getResources().getDimensionPixelOffset(R.dimen.notification_big_picture_max_width);
        int height = getResources().getDimensionPixelOffset(R.dimen.notification_big_picture_max_height);
        int bitmapWidth = bm.getWidth();
        int bitmapHeight = bm.getHeight();
        // Picks which side to fit. For a portrait bitmap, it fits the height only when the bitmap
        // width already fits the box. For a landscape one, it fits the height only when the bitmap
        // height overflows. Example with a 512 by 256 box: a 1080x1920 bitmap fails 1080<=512, so
        // height = 1920*512/1080 = 910. A 1920x1080 bitmap has 1080>256, so width = 1920*256/1080
        // = 455.
        if (bitmapHeight > bitmapWidth ? bitmapWidth <= width : bitmapHeight > height) {
            width = (int) (((float)bitmapWidth * height / bitmapHeight));
        } else {
            height = (int) (((float)bitmapHeight * width / bitmapWidth));
        }
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, width, height, true);
        // The false argument lets each child keep its own interpolator and timing. The first 800
        // ms shrinks the image around its centre. Then, over 300 ms, it moves left by half and up
        // by the full parent size while fading out, so the whole set lasts 1100 ms.
        AnimationSet animationSet = new AnimationSet(false);
        long initialDuration = 800;
        final ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.5f,
                1, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(initialDuration);
        scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.addAnimation(scaleAnimation);
        long duration = 300;
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -0.5f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f);
        translateAnimation.setDuration(duration);
        translateAnimation.setStartOffset(initialDuration);
        animationSet.addAnimation(translateAnimation);
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(duration);
        fadeOut.setStartOffset(initialDuration);
        animationSet.addAnimation(fadeOut);
        ScaleAnimation scaleAnimation2 = new ScaleAnimation(1, 0.5f,
                1, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation2.setDuration(duration);
        scaleAnimation2.setDuration(initialDuration);
        animationSet.addAnimation(scaleAnimation2);
        screenshot.setImageBitmap(scaledBitmap);
        screenshotRootView.setVisibility(View.VISIBLE);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Runs once the full set finishes. The notification gets the same scaled bitmap that
            // was shown. Hiding the root view before finish() keeps the animated view from
            // reappearing at full size.
            @Override
            public void onAnimationEnd(Animation animation) {
                // Show notification
                ScreenLockUtils.showVideoRecordNotification(ScreenRecorderActivity.this, scaledBitmap, s);
                screenshotRootView.setVisibility(View.INVISIBLE);
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        screenshotRootView.startAnimation(animationSet);
    }

    /**
     * Ready means a cached consent result exists and none of the permissions for the current audio
     * setting are denied. Both are needed to start the service without showing any UI.
     */
    public static boolean isProjectionReady(Context context) {
        return getProjectionData() != null
                && !PermissionRequester.anyDenied(ScreenRecorderConfig.fromContext(context).isAudioEnabled() ? audioPermissions : videoPermissions);
    }

    /**
     * When everything is ready it goes straight to the service with a fresh config. Otherwise it
     * opens this activity with the countdown flag, to collect permissions and consent first. The
     * zero transition only applies when the caller is itself an Activity.
     */
    public static void startRecording(Context context, boolean withCountdow) {
        if (context == null) {
            return;
        }
        if (isProjectionReady(context)) {
            ScreenRecorderConfig config = ScreenRecorderConfig.fromContext(context);
            if (withCountdow) {
                ScreenRecorderService.startCountDown(context, config);
            } else {
                ScreenRecorderService.startRecord(context, config);
            }
        } else {
            Intent intent = new Intent(context, ScreenRecorderActivity.class);
            intent.putExtra("countDown", withCountdow);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
            if (context instanceof Activity) {
                ((Activity)context).overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Sends an implicit intent for the given action, carrying the config under "record_config",
     * the key onCreate reads back. It first tries a one-shot PendingIntent with request code 100.
     * If sending it throws, it falls back to startActivity on the same intent.
     */
    public static void sendRecordIntent(Context context, String action, ScreenRecorderConfig config) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("record_config", config);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_ONE_SHOT);
        try {
            pendingIntent.send();
        } catch (Exception e) {
            context.startActivity(intent);
        }
    }

    @Override
    protected String getScreenName() {
        return isFinishRecord ? "Screen_Record_Finish" : "Screen_Record";
    }

    /**
     * Without cached consent it shows the system screen capture dialog under request code 1000,
     * which onActivityResult matches. If that dialog cannot be opened, it shows a toast and
     * finishes. With consent already cached, it starts the service at once and finishes.
     */
    protected void init() {
        if (getProjectionData() == null) {
            MediaProjectionManager projectionManager = (MediaProjectionManager)getApplicationContext()
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (projectionManager != null) {
                try {
                    startActivityForResult(projectionManager.createScreenCaptureIntent(), 1000);
                } catch (ActivityNotFoundException e) {
                    ScreenLockUtils.showLongToast(ScreenLockUtils.getAppContext().getString(R.string.warning_not_support));
                    finish();
                }
            } else {
                Toast.makeText(this, getString(R.string.warning_not_support), Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            ScreenRecorderConfig config = ScreenRecorderConfig.fromContext(this);
            if (countDown) {
                ScreenRecorderService.startCountDown(this, config);
            } else {
                ScreenRecorderService.startRecord(this, config);
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the consent dialog's code is handled. An OK result with data is cached in
        // projectionData before the service starts, so isProjectionReady succeeds for later
        // recordings. Cancel or missing data restores the floating icon and closes.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                projectionData = data;
                if (countDown) {
                    ScreenRecorderService.startCountDown(this, ScreenRecorderConfig.fromContext(this));
                } else {
                    ScreenRecorderService.startRecord(this, ScreenRecorderConfig.fromContext(this));
                }
                finish();
            } else {
                FloatingShortcutService.sendIconVisibility(this, true);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_record);
        Intent intent = getIntent();
        if (intent != null) {
            // Both finish actions take the same path and return early, so countDown and the
            // permission flow are skipped for them. A null action simply fails both comparisons.
            if ("com.welsaro.screenlock.action.FINISH_RECORD".equalsIgnoreCase(intent.getAction())) {
                isFinishRecord = true;
                handleFinishRecord(intent.getParcelableExtra("record_config"));
                return;
            } else if ("com.welsaro.screenlock.action.FINISH_RECORD_ERROR".equalsIgnoreCase(intent.getAction())) {
                isFinishRecord = true;
                handleFinishRecord(intent.getParcelableExtra("record_config"));
                return;
            }
            countDown = intent.getBooleanExtra("countDown", false);
        }
        permissionHelper = new PermissionRequester(this);
        if (ScreenRecorderConfig.fromContext(this).isAudioEnabled()) {
            currentPermissions = audioPermissions;
        } else {
            currentPermissions = videoPermissions;
        }
        // When any permission is missing, the request result arrives in
        // onRequestPermissionsResult, which calls init itself. So init runs on only one of the two
        // paths.
        if (PermissionRequester.anyDenied(currentPermissions)) {
            permissionHelper.requestPermissions(currentPermissions);
        } else {
            init();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing zero for both transitions, here and in onStart, removes the enter and exit
        // animations. This keeps the short-lived gate activity from flashing on screen.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The helper gets the result before the denied check, and the check reads the permission
        // state again rather than grantResults. Anything still denied brings back the floating
        // icon and closes without recording.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionRequester.anyDenied(currentPermissions)) {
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
